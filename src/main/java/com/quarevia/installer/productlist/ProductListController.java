package com.quarevia.installer.productlist;

import com.quarevia.installer.Config;
import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.installer.login.LoginController;
import com.quarevia.installer.options.OptionsController;
import com.quarevia.installer.status.StatusPaneController;
import com.quarevia.model.License;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService;
import com.quarevia.service.production.DownloadTask;
import com.quarevia.util.AlertDialog;
import com.quarevia.util.DaemonThreadFactory;
import com.quarevia.util.DownloadSimulator;
import com.quarevia.util.MessageListener;
import com.quarevia.util.ProgressDialog;
import com.quarevia.util.ProgressMessageFormatter;
import com.quarevia.util.ProgressState;
import com.quarevia.util.Translater;
import com.quarevia.util.WindowMover;
import com.quarevia.util.WindowSizer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductListController implements Initializable, MessageListener {
    private static final Logger LOG = LogManager.getLogger(ProductListController.class.getName());
    private static final double PRODUCT_AREA_WIDTH = 500;

    @FXML
    private Pane toolbar;
    @FXML
    private Pane statusbar;
    @FXML
    private Label messageLabel;
    @FXML
    private Label messageDetail;
    @FXML
    private VBox messageRoot;
    @FXML
    private VBox progressRoot;
    @FXML
    private Label titleLabel;
    @FXML
    private Label bytesLabel;
    @FXML
    private Label speedLabel;
    @FXML
    private Label etaLabel;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Label percentLabel;
    @FXML
    private Button progressPauseButton;
    @FXML
    private Label nameLabel;
    @FXML
    private VBox navPane;
    @FXML
    private VBox topContainer;
    @FXML
    private BorderPane container;
    @FXML
    private MenuItem optionsMenuItem;
    @FXML
    private Menu languageMenu;
    @FXML
    private MenuItem reconnectMenuItem;
    @FXML
    private MenuItem signoutMenuItem;
    @FXML
    private MenuItem registerMenuItem;
    @FXML
    private MenuItem logMenuItem;
    @FXML
    private MenuItem helpMenuItem;
    @FXML
    private MenuItem aboutMenuItem;
    @FXML
    private MenuItem quitMenuItem;
    @FXML
    private Button closeButton;
    @FXML
    private Button minimizeButton;
    @FXML
    private MenuItem testProgressMenuItem;
    @FXML
    private MenuItem testErrorMenuItem;
    @FXML
    private MenuItem testSlowMenuItem;
    @FXML
    private ImageView headerLogo;
    @FXML
    private ListView<Row> productListView;
    @FXML
    private ListView<NavItem> navListView;
    @FXML
    private HBox mainSplit;
    @FXML
    private TextField searchField;
    @FXML
    private ImageView searchIcon;
    @FXML
    private ImageView searchCloseIcon;
    @FXML
    private ImageView refreshIcon;

    private Map<String, ProductController> controllerMap;
    private ObservableList<Row> productRows;
    private ObservableList<Row> allProductRows; // Store all rows for filtering

    // The left-hand navigation model. Built by recreateRows().
    private final List<NavItem> navItems = new ArrayList<>();
    private final Map<NavItem, List<Row>> navRows = new LinkedHashMap<>();
    // The nav node the user is on. Persists across the recreateRows() rebuilds.
    private NavItem selectedNav;
    
    private Scene scene;
    private final StatusPaneController statusController = new StatusPaneController();
    private DownloadSimulator downloadSimulator;
    
    private static final Comparator<ProductRow> ROW_ORDER = (o1, o2) -> {
        boolean o1Software = o1 instanceof SoftwareRow;
        boolean o2Software = o2 instanceof SoftwareRow;
        if (o1Software != o2Software) {
            return o1Software ? -1 : 1;
        }

        // String.compareTo is case-sensitive code-point order, so "Zeta" sorts before "alpha".
        return o1.getProduct().getTitle().compareTo(o2.getProduct().getTitle());
    };

    // Prioritizes downloading/paused items first
    private static final Comparator<Row> ONGOING_ORDER = Comparator.comparingInt(row -> {
        // Rank 0 is a row with a live download task, 1 is action 7 without a task, and 2 is
        // everything else, including non-product rows. List.sort is stable, so rows of equal rank
        // keep the ROW_ORDER they arrive in from recreateRows. getTask is queried again on every
        // comparison.
        if (row instanceof ProductRow productRow) {
            if (Services.installerService.getTask(productRow.getProduct()) != null) {
                return 0;
            }
            if (productRow.getProductController().getAction() == ProductAction.CONTINUE) {
                return 1;
            }
        }
        return 2;
    });

    public ProductListController() {
        controllerMap = new HashMap<>();
    }
    
    // This creates the scene including the listview for the products that
    // can be installed.
    public void create() {
        try {
            ResourceBundle bundle = Translater.getBundle();
            FXMLLoader loader = new FXMLLoader(LoginController.class.getResource("/fxml/ProductList.fxml"), bundle);
            // setController must precede load(). load() injects the @FXML fields and calls
            // initialize() before returning, so initialize runs before this scene is put on the
            // stage.
            loader.setController(this);
            AnchorPane productListPane = loader.load();

            scene = new Scene(productListPane);
            scene.getStylesheets().add("/styles/Styles.css");
            scene.getStylesheets().add("/styles/Tabs.css");
            // Application-wide keyboard shortcuts.
            EventHandler<KeyEvent> keyEventHandler = new EventHandler<>() {
                public void handle(KeyEvent keyEvent) {
                    handleKey(keyEvent);
                }
            };
            scene.setOnKeyPressed(keyEventHandler);
            // The same handler runs on press and on release, so Cmd-Q calls close on both events.
            scene.setOnKeyReleased(keyEventHandler);

            // Size the nav column and the window.
            double navWidth = NavWidth.preferred();
            navPane.setMinWidth(navWidth);
            navPane.setPrefWidth(navWidth);
            navPane.setMaxWidth(navWidth);
            // searchField sits above productListView (between navPane and main split),
            // so its left anchor must match the nav column width to align correctly.
            AnchorPane.setLeftAnchor(searchField, navWidth);
            // The product area grows with the width of the Actions column.
            double productWidth = PRODUCT_AREA_WIDTH + ActionWidth.growth();
            MainApp.stage.setScene(scene);
            // The minimum width is the nav width plus 500 plus the Actions growth. For example, a
            // nav width of 200 and growth of 40 give 740. The window opens at exactly that
            // minimum.
            MainApp.stage.setMinWidth(navWidth + productWidth);
            MainApp.stage.setMinHeight(400);
            MainApp.stage.setWidth(navWidth + productWidth);
            MainApp.stage.setHeight(700);
        } catch (IOException ex) {
            // On failure the error is only logged, scene stays null, and the stage keeps its
            // previous scene.
            LOG.error("", ex);
        }
   }

    private void handleKey(KeyEvent keyEvent) {
        // Cmd-Q quits, following the macOS convention, from anywhere in the app.
        if (keyEvent.getCode() == KeyCode.Q && keyEvent.isMetaDown()) {
            MainApp.stage.close();
        }
    }

    public void messageReceived(String message, Object target) {
        switch (message) {
            case "installComplete" -> {
                Product product = (Product) target;
                // With false, this creates a controller if the title has none yet.
                getProductController(product, false).updateLocation();
                // contains is case-sensitive. Only titles carrying these markers, or the listed
                // handlers, rebuild the rows. updateRows leaves controller state as it is.
                if (product.getTitle().contains("PLAY") || product.getTitle().contains("OPUS")
                        || product.getTitle().contains("Product Support")) {
                    updateRows();
                } else if ("spaces".equals(product.getHandler())
                        || "spaces2".equals(product.getHandler())
                        || "exe".equals(product.getHandler())) {
                    updateRows();
                }
            }
            case "licenseChanged" -> {
                // This is an unchecked cast. A null list updates every product row. Only rows in
                // productRows are touched, which is the shown list and possibly a search-filtered
                // one.
                List<License> licenses = (List<License>) target;
                for (Row row : productRows) {
                    if (row instanceof ProductRow productRow
                            && (licenses == null || productRow.getProduct().hasLicense(licenses))) {
                        productRow.getProductController().updateLicense();
                        productRow.update();
                    }
                }
                // Rebuild only the Licenses rows, without re-running precondition scans.
                navRows.put(LicensesNavItem.INSTANCE, buildLicenseRows());
                navListView.refresh();
                if (selectedNav == LicensesNavItem.INSTANCE) {
                    applySelectedNav();
                }
                updateTopPane();
            }
            case "downloadFinished" -> {
                Product product = (Product) target;
                ProductController controller = getProductController(product, false);
                controller.updateState();
                // Full reload so the finished row leaves Ongoing.
                updateAll();
            }
            case "librariesChanged" ->
                reconnect();
            case "volumeChanged", "productLocationInvalidated", "productListInvalidated" ->
                updateAll();
            case "notification" ->
                setMessage(target.toString());
        }
    }

    /**
     * For example, "Done\nline a\nline b" shows "Done" with the detail "line a line b". A message
     * without a newline clears the detail.
     */
    private void setMessage(String message) {
        // The headline is the part before the first newline; the remainder
        // is shown as a detail line, which is hidden when empty.
        String head = message;
        String tail = "";
        int split = message.indexOf('\n');
        if (split >= 0) {
            head = message.substring(0, split);
            tail = message.substring(split + 1).replace('\n', ' ').trim();
        }
        messageLabel.setText(head);
        messageDetail.setText(tail);
        messageDetail.setVisible(!tail.isEmpty());
        messageDetail.setManaged(!tail.isEmpty());

        // Every message, including each change of the installer's message property, clears the
        // progress state. Through the listener in initialize, that swaps the message pane back in.
        Services.progressState.set(null);
    }

    // Shows the in-flight download/install when a ProgressState is present,
    // the message otherwise. The two panes swap rather than stack.
    private void applyProgressState(ProgressState state) {
        if (state == null) {
            progressRoot.setVisible(false);
            progressRoot.setManaged(false);
            messageRoot.setVisible(true);
            messageRoot.setManaged(true);
            return;
        }

        titleLabel.setText(Translater.get(state.getAction(), state.getProductName()));

        long done = state.getBytesDone();
        long total = state.getBytesTotal();
        // Bytes show only when both counts are positive, so an unknown total shows nothing.
        if (done > 0 && total > 0) {
            bytesLabel.setText(ProgressMessageFormatter.formatBytes(done) + " / "
                    + ProgressMessageFormatter.formatBytes(total));
        } else {
            bytesLabel.setText("");
        }

        // Speed is carried in bytes/sec; the formatters work in MB/s.
        double speedMBps = state.getSpeedBytesPerSec() / (1024.0 * 1024.0);
        speedLabel.setText(speedMBps > 0 ? ProgressMessageFormatter.formatSpeed(speedMBps) : "");

        int eta = state.getEtaSeconds();
        etaLabel.setText(eta > 0 ? "ETA " + ProgressMessageFormatter.formatTime(eta) : "");

        if (state.isIndeterminate()) {
            progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
            percentLabel.setText("");
        } else {
            // A percent of 42 gives progress 0.42.
            progressBar.setProgress(state.getProgressPercent() / 100.0);
            percentLabel.setText(state.getProgressPercent() + "%");
        }

        // Hiding and unmanaging together stop the hidden pane from keeping its layout space.
        messageRoot.setVisible(false);
        messageRoot.setManaged(false);
        progressRoot.setVisible(true);
        progressRoot.setManaged(true);
    }

    // This method is called by the FXMLLoader when initialization is complete
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Services.addListener(this);
        WindowMover.install(toolbar, MainApp.stage);
        WindowSizer.install(statusbar, MainApp.stage);

        applyProgressState(null);
        // The explicit null call above sets the starting panes; this listener handles every later
        // change.
        Services.progressState.addListener((observable, oldValue, newValue) ->
                applyProgressState(newValue));
        // Once bound, these properties cannot be set directly; the button follows progressRoot
        // only.
        progressPauseButton.visibleProperty().bind(progressRoot.visibleProperty());
        progressPauseButton.managedProperty().bind(progressRoot.managedProperty());
        // Screen reader label plus a hover hint.
        progressPauseButton.setAccessibleText(Translater.get("pause-download"));
        progressPauseButton.setTooltip(new Tooltip(Translater.get("pause-download")));
        progressPauseButton.setOnMouseClicked(e -> {
            // Alt-click cancels every running download; a plain click only
            // the one of the product shown in the progress state.
            if (e.isAltDown()) {
                Services.installerService.cancel(null);
            } else {
                ProgressState s = Services.progressState.get();
                // With no state, no product, or no task for that product, a plain click does
                // nothing.
                if (s != null && s.getProduct() != null) {
                    DownloadTask task = Services.installerService.getTask(s.getProduct());
                    if (task != null) Services.installerService.cancel(task);
                }
            }
        });

        if (Config.isDevelopment()) {
            // The simulator exists only in development. The test items are wired only in that case
            // and hidden otherwise, so their handlers never see a null simulator.
            downloadSimulator = new DownloadSimulator(Services.installerService);
        }
        // Rows are not selectable; the ListView would otherwise take SPACE for selection.
        productListView.setSelectionModel(new DisabledSelectionModel<>());
        productListView.setCellFactory((ListView<Row> lv) -> {
            return new ProductCell();
        });

        // Left-hand navigation; the controller reacts to the selection.
        navListView.setCellFactory(lv -> new NavCell(navRows));
        navListView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> {
                    // The equality guard stops programmatic re-selection of the remembered item
                    // from re-applying it. A null selection, as when the nav items are replaced,
                    // leaves selectedNav as it was so chooseDefault can restore it.
                    if (newVal != null && newVal != selectedNav) {
                        selectedNav = newVal;
                        applySelectedNav();
                        // This must run after selectedNav changes. recreateRows keeps an empty
                        // transient category only while it is the selected item, so it is dropped
                        // here once left.
                        pruneEmptyTransientNav(oldVal);
                    }
                });

        Services.installerService.messageProperty().addListener((o, oldVal, newVal) -> {
            // newVal is ignored; the property is read again and yields the same value.
            setMessage(Services.installerService.messageProperty().get());
        });

        optionsMenuItem.setOnAction(e -> new OptionsController().create());
        buildLanguageMenu();
        registerMenuItem.setOnAction(e -> MainApp.openWebSite("https://www.vendor.example/register"));
        logMenuItem.setOnAction(e -> MainApp.sendLogFiles());
        helpMenuItem.setOnAction(e -> MainApp.openWebSite("https://media.vendor.example/docs/Quick-Guide_IC.pdf"));
        reconnectMenuItem.setOnAction(e -> reconnect());
        // Sign out cancels all downloads first
        signoutMenuItem.setOnAction(e -> {
            // Downloads are cancelled before logout, so none keep running into the signed-out
            // state.
            Services.installerService.cancel(null);
            Services.sessionService.logout(null);
            LoginController.show("You have been signed out");
        });
        quitMenuItem.setOnAction(e -> MainApp.getStage().close());
        closeButton.setOnAction(e -> MainApp.getStage().close());
        minimizeButton.setOnAction(e -> MainApp.getStage().setIconified(true));
        // Shows version information of the installer, Opus, iLok and Java
        aboutMenuItem.setOnAction(e -> AlertDialog
                        .information("Northwind Installation Center",
                                "IC Version " + Config.getVersionLabel()
                                        + "\nOpus Version " + Services.installerService.getInstalledVersion(Services.productService.getOpus())
                                        + "\niLok Version " + Services.licenseService.getServiceInformation()
                                        + "\nJava Version " + System.getProperty("java.version") + " " + System.getProperty("os.arch")
                                        + "\nJavaFX Version " + System.getProperty("javafx.version")));

        if (Config.isDevelopment()) {
            testProgressMenuItem.setOnAction(e -> downloadSimulator.simulateDownloadProgress("Hollywood Strings"));
            testErrorMenuItem.setOnAction(e -> downloadSimulator.simulateDownloadError("Symphonic Orchestra", "network"));
            testSlowMenuItem.setOnAction(e -> downloadSimulator.simulateSlowDownload("Goliath"));
        } else {
            testProgressMenuItem.setVisible(false);
            testErrorMenuItem.setVisible(false);
            testSlowMenuItem.setVisible(false);
        }

        nameLabel.setText(Settings.getFirstname() + " " + Settings.getLastname());

        setupSearchHandlers();

        // Refresh re-runs the precondition checks for every product.
        refreshIcon.setOnMouseClicked(e -> refresh());

        updateRows();
        updateTopPane();
        // Tell the user when Opus is already installed
        Product opus = Services.productService.getOpus();
        if (Services.installerService.getState(opus, false) == InstallerService.InstallationState.INSTALLED) {
            setMessage(Translater.get("opus-installed"));
        }

        // Refresh iLok subscriptions so the Licenses counts are accurate.
        Services.licenseService.refreshSubscriptions();
    }

    // Builds the Language menu: "System Default" follows the OS, plus the
    // supported languages as a grouped radio list; switching shows a
    // restart note (see selectLanguage).
    private void buildLanguageMenu() {
        ToggleGroup group = new ToggleGroup();
        String selected = Translater.getSelectedLanguage();

        RadioMenuItem systemItem = new RadioMenuItem(Translater.get("menu.language.system"));
        systemItem.setToggleGroup(group);
        // A null selection means the system default. The ToggleGroup keeps exactly one item
        // checked.
        systemItem.setSelected(selected == null);
        systemItem.setOnAction(e -> selectLanguage(null));
        languageMenu.getItems().add(systemItem);
        languageMenu.getItems().add(new SeparatorMenuItem());

        for (Map.Entry<String, String> language : Translater.SUPPORTED_LANGUAGES.entrySet()) {
            RadioMenuItem item = new RadioMenuItem(language.getValue());
            item.setToggleGroup(group);
            item.setSelected(language.getKey().equals(selected));
            // Each item captures its own entry's key. The map's iteration order sets the menu
            // order.
            item.setOnAction(e -> selectLanguage(language.getKey()));
            languageMenu.getItems().add(item);
        }
    }

    // Records the new language and tells the user, in that language, that
    // a restart is needed.
    private void selectLanguage(String code) {
        // Re-choosing the current language, including the system default, shows nothing.
        if (Objects.equals(code, Translater.getSelectedLanguage())) {
            return;
        }
        Translater.setSelectedLanguage(code);

        // The note is fetched in the target locale, so it appears in the new language while the
        // rest of the UI keeps the old one.
        Locale target = Translater.getSelectedLocale();
        AlertDialog.information(Translater.get(target, "menu.language"),
                Translater.get(target, "language.restart"));
    }

    private List<ProductRow> createRows(boolean updateState) {
        List<ProductRow> newRows = new ArrayList<>();
        // Checked once for the whole pass rather than per product.
        boolean playInstalled = Services.osService.isPlayInstalled();

        for (Product product: Services.productService.getCatalog().getProducts()) {
            if (product.getTitle().contains("PLAY") || product.getTitle().contains("Product Support")) {
                // Play and Product Support are not listed
           } else if ((Services.productService.isProductSupported(product, playInstalled) || Services.installerService.getTask(product) != null)
                    && (!product.isBeta() || Config.beta) && Services.installerService.canInstall(product)) {
                // Unsupported products stay listed while a download is underway.
                ProductRow row = createProductRow(product, updateState);
                row.update();
                newRows.add(row);
            }
        }

        newRows.sort(ROW_ORDER);
        return newRows;
    }

    private ProductRow createProductRow(Product product, boolean updateState) {
        // Installable products are Software, the rest Library.
        ProductController productController = getProductController(product, updateState);
        // isInstallable picks the row class, which drives ROW_ORDER and the Software category for
        // action -1.
        return product.isInstallable()
                ? new SoftwareRow(productListView, this, productController)
                : new LibraryRow(productListView, this, productController);
    }

    // Evaluates every product once and buckets the results into the nav
    // model; everything downstream works off navRows.
    private void recreateRows(boolean updateState) {
        // Without a catalog the previous navItems and navRows are left untouched.
        if (Services.productService.getCatalog() == null) {
            return;
        }

        List<ProductRow> newRows = createRows(updateState);
        navItems.clear();
        navRows.clear();

        Map<CategoryType, List<Row>> byCategory = new HashMap<>();
        // Every category is pre-filled, so byCategory.get never returns null below.
        for (CategoryType c : CategoryType.values()) {
            byCategory.put(c, new ArrayList<>());
        }
        for (ProductRow row : newRows) {
            ProductController productController = row.getProductController();
            int action = productController.getAction();
            CategoryType c = categoryFor(row, action);
            // A null category means the row is listed nowhere except possibly Ongoing.
            if (c != null) byCategory.get(c).add(row);

            // Downloading and paused (action == 7) rows are also listed under Ongoing.
            boolean downloading = Services.installerService.getTask(row.getProduct()) != null;
            // Either a live task or action 7 puts the row in Ongoing as well as its own category.
            // The same Row instance is shared between the lists.
            if (downloading || action == ProductAction.CONTINUE) {
                byCategory.get(CategoryType.ONGOING).add(row);
                // The row also appears under its home category.
                CategoryType home = categoryFor(row, productController.getHomeAction());
                if (home != null && home != c) {
                    byCategory.get(home).add(row);
                }
            }
        }
        List<Row> ongoing = byCategory.get(CategoryType.ONGOING);
        ongoing.sort(ONGOING_ORDER);

        for (CategoryType c : CategoryType.values()) {
            List<Row> rows = byCategory.get(c);
            // Empty transient categories leave the list, unless the user is on it.
            if (c.hidesWhenEmpty() && rows.isEmpty() && c != selectedNav) {
                continue;
            }
            navItems.add(c);
            navRows.put(c, rows);
        }
        // Licenses is always present, even with no rows.
        navItems.add(LicensesNavItem.INSTANCE);
        navRows.put(LicensesNavItem.INSTANCE, buildLicenseRows());
    }

    private static CategoryType categoryFor(ProductRow row, int action) {
        // The -1 check comes before the legacy check, so a legacy software row with action -1
        // stays under Software.
        if (action == ProductAction.UPTODATE && row instanceof SoftwareRow) {
            return CategoryType.SOFTWARE;
        } else if (row.getProduct().isLegacy() && CategoryType.NEW.matches(action)) {
            // Legacy products leave "New" for their own category.
            return CategoryType.LEGACY;
        } else {
            return CategoryType.forAction(action);
        }
    }

    // Builds the Licenses nav rows from the service's pending-activation
    // list, sorted by product name.
    private List<Row> buildLicenseRows() {
        // A null list yields an empty Licenses view.
        List<License> pending = Services.licenseService.getActivationAvailable();
        if (pending == null) {
            return new ArrayList<>();
        }

        // One row per product (keyed by product GUID, then name).
        LinkedHashMap<String, License> unique = new LinkedHashMap<>();
        for (License l : pending) {
            // The GUID wins over the name. Two licenses with the same GUID give one row, holding
            // the first one seen. Licenses with neither a GUID nor a name share one key, so only
            // the first of them gets a row.
            String key = l.getProductGuid() != null ? l.getProductGuid()
                    : (l.getProductName() != null ? l.getProductName() : "");
            unique.putIfAbsent(key, l);
        }

        List<License> sorted = new ArrayList<>(unique.values());
        // Null names sort as the empty string, so they come first. The sort is stable, so equal
        // names keep their first-seen order.
        sorted.sort(Comparator.comparing(l -> l.getProductName() == null ? "" : l.getProductName()));

        List<Row> rows = new ArrayList<>();
        for (License l : sorted) {
            rows.add(new LicenseRow(productListView, this, l, LicenseRow.Status.PENDING));
        }
        return rows;
    }

    // Publishes the nav model into the nav list.
    private void rebuildNav() {
        // The copy means later edits to navItems reach the view only on the next rebuildNav.
        navListView.setItems(FXCollections.observableArrayList(navItems));
        navListView.refresh();
    }

    // An empty transient category is removed once it is left.
    private void pruneEmptyTransientNav(NavItem previous) {
        // Only hide-when-empty categories are pruned; Licenses and permanent categories always
        // stay.
        if (!(previous instanceof CategoryType) || !((CategoryType) previous).hidesWhenEmpty()) {
            return;
        }
        List<Row> rows = navRows.get(previous);
        // A null entry means the category was already removed.
        if (rows == null || !rows.isEmpty()) {
            return;
        }
        navItems.remove(previous);
        navRows.remove(previous);
        rebuildNav();
        // rebuildNav replaces the items, which drops the selection. Re-selecting selectedNav
        // restores it, and the listener's guard prevents a second apply.
        navListView.getSelectionModel().select(selectedNav);
    }

    // Keeps the remembered nav item if it still exists; otherwise selects
    // the preferred default, the first non-empty item, or the first item.
    private void chooseDefault() {
        if (selectedNav != null && navItems.contains(selectedNav)) {
            // Re-selecting the current item is skipped to avoid a needless selection event.
            if (!selectedNav.equals(navListView.getSelectionModel().getSelectedItem())) {
                navListView.getSelectionModel().select(selectedNav);
            }
            return;
        }

        NavItem pick = preferredDefaultNav();
        if (pick == null) {
            for (NavItem item : navItems) {
                List<Row> rows = navRows.get(item);
                if (rows != null && !rows.isEmpty()) {
                    pick = item;
                    break;
                }
            }
        }
        if (pick == null && !navItems.isEmpty()) {
            pick = navItems.get(0);
        }
        // selectedNav is set before the select call, so the selection listener sees an equal value
        // and skips its own applySelectedNav; the callers apply the nav themselves right after
        // chooseDefault.
        selectedNav = pick;
        if (pick != null) {
            navListView.getSelectionModel().select(pick);
        }
    }

    // Software when Opus is installed, New otherwise; null if that
    // category has no rows.
    private NavItem preferredDefaultNav() {
        Product opus = Services.productService.getOpus();
        boolean opusInstalled = Services.installerService.getState(opus, false)
                == InstallerService.InstallationState.INSTALLED;
        CategoryType target = opusInstalled ? CategoryType.SOFTWARE : CategoryType.NEW;
        List<Row> rows = navRows.get(target);
        // A null result sends chooseDefault on to the first non-empty item.
        return rows != null && !rows.isEmpty() ? target : null;
    }

    // Points the product list at the selected nav item's rows.
    private void applySelectedNav() {
        if (selectedNav == LicensesNavItem.INSTANCE) {
            // Rebuild the license rows whenever the Licenses item is shown.
            navRows.put(LicensesNavItem.INSTANCE, buildLicenseRows());
        }
        List<Row> rows = selectedNav == null ? new ArrayList<>()
                : navRows.getOrDefault(selectedNav, new ArrayList<>());
        // Only Ongoing gets the custom empty-list text.
        productListView.setPlaceholder(selectedNav == CategoryType.ONGOING
                ? new Label(Translater.get("no-ongoing-downloads")) : null);
        // A fresh list goes to the view, so filtering never changes the lists held in navRows.
        // allProductRows is the unfiltered base used by filterProducts.
        productRows = FXCollections.observableArrayList();
        productRows.addAll(rows);
        allProductRows = FXCollections.observableArrayList(productRows);
        productListView.setItems(productRows);
        navListView.refresh();
        // Re-apply an open search to the rebuilt set.
        if (searchField != null && searchField.isVisible()) {
            filterProducts(searchField.getText());
        }
    }

    // All product rows across the nav items, duplicates folded in.
    private List<Row> gatherAllProductRows() {
        // A LinkedHashSet folds rows listed under several categories into one entry and keeps
        // first-seen order. License rows are left out.
        Set<Row> all = new LinkedHashSet<>();
        for (List<Row> rows : navRows.values()) {
            for (Row r : rows) {
                if (r instanceof ProductRow) {
                    all.add(r);
                }
            }
        }
        return new ArrayList<>(all);
    }

    // Rebuilds the navigation after products change, without updating
    // the product controllers' state.
    public void updateRows() {
        recreateRows(false);
        rebuildNav();
        chooseDefault();
        applySelectedNav();
    }

    // Updates every product controller's state and then rebuilds the navigation.
    public void updateAll() {
        recreateRows(true);
        rebuildNav();
        chooseDefault();
        applySelectedNav();
    }

    private void refresh() {
        EventHandler<WorkerStateEvent> handler = workerStateEvent -> {
            // runLater posts the rebuild to the FX thread, whatever thread invokes the handler.
            Platform.runLater(() -> {
                updateAll();
                updateTopPane();
            });
        };
        Services.updateAll(handler);
    }
    
    // This will reconnect any volumes and update and refresh all product rows.
    private void reconnect() {
        Task<Void> task = Services.fileService.reconnectVolumes();
        ProgressDialog progressDialog = new ProgressDialog(Translater.get("reconnecting"));
        progressDialog.activateProgressBar(task);
        task.setOnSucceeded(e -> {
            progressDialog.getDialogStage().close();
            reconnectMenuItem.setDisable(false);
            Services.notifyListeners("productLocationInvalidated", null);
        });
        task.setOnFailed(e -> {
            progressDialog.getDialogStage().close();
            reconnectMenuItem.setDisable(false);
        });
        // The item is disabled before the thread starts, so a second reconnect cannot begin while
        // this one runs. Success or failure re-enables it.
        reconnectMenuItem.setDisable(true);
        progressDialog.getDialogStage().show();
        // Run the reconnect on a daemon thread.
        DaemonThreadFactory.start(task, "ic-reconnect");
    }
    
    private void updateTopPane() {
        double height = container.getHeight();
        topContainer.getChildren().clear();
        if (statusController.shouldShow()) {
            topContainer.getChildren().add(statusController.create());
        }
        container.setPrefHeight(height);
        productListView.setPrefHeight(height - topContainer.getHeight());
    }
    
    // Methods for ProductCell class
    public ObservableList<Row> getProductRows() {
        return productRows;
    }

    ProductController getProductController(Product product, boolean updateState) {
        // Controllers are keyed by title, so products sharing a title share one controller.
        ProductController controller = controllerMap.get(product.getTitle());
        if (controller == null) {
            controller = new ProductController(this, product);
            controllerMap.put(product.getTitle(), controller);
        } else if (updateState) {
            // In case this is updated...
            controller.setProduct(product);
            controller.updateState();
        }
        return controller;
    }

    private void setupSearchHandlers() {
        // Search icon click to toggle search field
        searchIcon.setOnMouseClicked(e -> toggleSearchField());

        // Close icon click to close search
        searchCloseIcon.setOnMouseClicked(e -> closeSearchField());
        
        // Text change listener for search functionality
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            filterProducts(newValue);
        });
        
        // Handle ESC key to close search
        searchField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                closeSearchField();
            } else if (event.getCode() == KeyCode.ENTER) {
                // Prevent Enter key from causing any action on the listview
                event.consume();
            }
        });
    }
    
    private void toggleSearchField() {
        if (searchField.isVisible()) {
            closeSearchField();
        } else {
            openSearchField();
        }
    }
    
    private void openSearchField() {
        searchField.setVisible(true);
        searchCloseIcon.setVisible(true);
        // Clearing fires the text listener against the old allProductRows. That list is replaced
        // just below.
        searchField.clear();

        // Search across the rows of every nav item, not just the shown ones.
        allProductRows = FXCollections.observableArrayList(gatherAllProductRows());
        productRows = FXCollections.observableArrayList(allProductRows);
        productListView.setItems(productRows);

        searchField.requestFocus();

        // The guard avoids adding the style class twice.
        if (!searchIcon.getStyleClass().contains("active")) {
            searchIcon.getStyleClass().add("active");
        }

        // Adjust container position to make room for search field
        adjustContainerPosition();
    }
    
    private void closeSearchField() {
        // The field is hidden before applySelectedNav runs, so the filter is not re-applied to the
        // restored rows.
        searchField.setVisible(false);
        searchField.clear();
        searchCloseIcon.setVisible(false);
        searchIcon.getStyleClass().remove("active");

        // Restore the selected nav item's rows.
        applySelectedNav();

        // Adjust container position back to normal
        adjustContainerPosition();
    }
    
    private void adjustContainerPosition() {
        // Add top anchor to container when search is visible
        double topAnchor = searchField.isVisible() ? 110.0 : 70.0;
        AnchorPane.setTopAnchor(mainSplit, topAnchor);
    }
    
    private void filterProducts(String searchText) {
        // This is null until applySelectedNav or openSearchField first fills it.
        if (allProductRows == null) return;
        
        // Fewer than 3 non-blank characters shows the whole base: " ab " trims to 2 and shows
        // everything, while "abc" filters.
        if (searchText == null || searchText.trim().length() < 3) {
            // Show all products when search is cleared or under 3 characters
            productRows = FXCollections.observableArrayList(allProductRows);
            productListView.setItems(productRows);
            return;
        }
        
        // Both sides are lowercased the same way, and matching is by substring. Only ProductRows
        // survive a filter, so license rows drop out once three characters are typed.
        String searchLower = searchText.toLowerCase().trim();
        ObservableList<Row> filteredRows = FXCollections.observableArrayList();
        
        for (Row row : allProductRows) {
            if (row instanceof ProductRow pr) {
                String productTitle = pr.getProduct().getTitle().toLowerCase();
                if (productTitle.contains(searchLower)) {
                    filteredRows.add(row);
                }
            }
        }
        
        productRows = filteredRows;
        productListView.setItems(productRows);
    }

    /**
     * Selects nothing: the rows are not selectable, and the ListView does not take SPACE or the
     * arrow keys for selection.
     */
    static class DisabledSelectionModel<T> extends javafx.scene.control.MultipleSelectionModel<T> {

        @Override
        public ObservableList<Integer> getSelectedIndices() {
            return FXCollections.emptyObservableList();
        }

        @Override
        public ObservableList<T> getSelectedItems() {
            return FXCollections.emptyObservableList();
        }

        @Override
        public void selectIndices(int index, int... indices) {
        }

        @Override
        public void selectAll() {
        }

        @Override
        public void selectFirst() {
        }

        @Override
        public void selectLast() {
        }

        @Override
        public void clearAndSelect(int index) {
        }

        @Override
        public void select(int index) {
        }

        @Override
        public void select(T obj) {
        }

        @Override
        public void clearSelection(int index) {
        }

        @Override
        public void clearSelection() {
        }

        @Override
        public boolean isSelected(int index) {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void selectPrevious() {
        }

        @Override
        public void selectNext() {
        }
    }
}
