/*
 * Walks the main window through one launched program, the tests running in order and sharing its
 * state. start sets up development mode, a stored token, two library folders with an unregistered
 * "Meadow Strings" under the first, and a resume log for OPUS, and subscribes bus to the message
 * of each Services notification. Later tests clear bus and wait on it for messages such as
 * "notification", "productLocationInvalidated", "librariesChanged", "volumeChanged" and
 * "licenseChanged". The helpers read the window on the FX thread: cells and navCells render shown
 * cells as text, waitForRebuild polls until the rows differ from a copy taken before, and
 * progressDialog and options find open windows.
 */
package com.quarevia.installer.productlist;

import static com.quarevia.installer.ProgramTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.service.FileService;
import com.quarevia.service.production.LicenseServiceImpl;
import com.quarevia.util.Translater;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The main window's jobs through one launch, signed in (a token stored), with development=true,
 * an OPUS download paused (a resume log) and two library folders stored, one holding an
 * unregistered "Meadow Strings": browse, search, refresh, reconnect volumes, options, volume and
 * USB changes, the development test items.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowJobsTest {
    /**
     * Listeners add to it on the FX thread while the test thread reads and clears it, so a
     * copy-on-write list is used.
     */
    static final List<String> bus = new CopyOnWriteArrayList<>();
    static File lib, other, resumeLog;

    @BeforeAll
    static void start() throws Exception {
        prepare("development=true");
        startServer();
        storeToken();
        lib = new File(BASE, "Libraries");
        other = new File(BASE, "More Libraries");
        // Both mkdirs must return true, so the folders must be made afresh by this run.
        assertTrue(new File(lib, "Meadow Strings/Meadow Strings Instruments").mkdirs() && other.mkdirs());
        Settings.setLibraryDirectories(List.of(lib.getPath(), other.getPath()));
        Settings.write();
        resumeLog = new File(INSTALLER, "InstallationCenter/OPUS.log");
        resumeLog.getParentFile().mkdirs();
        // A resume log naming the download folder makes OPUS a paused download, shown as Continue
        // under NEW and ONGOING until the refresh test deletes it.
        Files.writeString(resumeLog.toPath(), "[{\"downloadPath\":\"" + new File(BASE, "download") + "\"}]");
        launch();
        waitFor("the product list", () -> "list".equals(screen()), 30);
        // Subscribed after the list is shown, so messages sent during start-up are not in bus.
        fxRun(() -> Services.addListener((message, target) -> bus.add(message)));
    }

    @Test
    @Order(1)
    void browseShowsCategoriesWithCountsAndRows() {
        ListView<NavItem> nav = node("navListView");
        // Each entry reads "title count: cell, cell"; for example the update category holds one
        // row, "EW Installation Center" with its Update button.
        List<String> expected = List.of(CategoryType.UPDATE.title() + " 1: EW Installation Center " + Translater.get("update"),
                CategoryType.NEW.title() + " 1: OPUS " + Translater.get("continue"),
                CategoryType.ONGOING.title() + " 1: OPUS " + Translater.get("continue"),
                CategoryType.MISSING.title() + " 0: ", CategoryType.INSTALLED.title() + " 0: ",
                CategoryType.SOFTWARE.title() + " 0: ", CategoryType.LEGACY.title() + " 0: ",
                LicensesNavItem.INSTANCE.title() + " 0: ");
        // NEW is selected after start; the loop selects each item in turn and waits for its shown
        // cells, then NEW is selected again for the tests after.
        assertEquals(CategoryType.NEW, fx(() -> nav.getSelectionModel().getSelectedItem()));
        List<NavItem> items = fx(() -> List.copyOf(nav.getItems()));
        assertEquals(expected.size(), items.size(), items.toString());
        for (int i = 0; i < items.size(); i++) {
            int index = i;
            fxRun(() -> nav.getSelectionModel().select(items.get(index)));
            // navCells is indexed like items, which holds while every nav item has a shown cell.
            waitFor(expected.get(i), () -> expected.get(index).equals(navCells(nav).get(index) + ": " + String.join(", ", cells())), 10);
        }
        fxRun(() -> nav.getSelectionModel().select(CategoryType.NEW));
    }

    @Test
    @Order(2)
    void searchFiltersEveryCategoryByTitle() {
        TextField field = node("searchField");
        click("searchIcon");
        assertTrue(fx(field::isVisible));
        // With the search open the rows come from every category, so both titles show before a
        // term is typed.
        assertEquals(List.of("EW Installation Center", "OPUS"), titles());
        fxRun(() -> field.setText("cent"));
        assertEquals(List.of("EW Installation Center"), titles());
        // A term padded with spaces matches both titles, unlike "cent".
        fxRun(() -> field.setText(" ce "));
        assertEquals(List.of("EW Installation Center", "OPUS"), titles());
        fxRun(() -> field.setText("OPU"));
        assertEquals(List.of("OPUS"), titles());
        fxRun(() -> field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
        assertFalse(fx(field::isVisible));
        // Once the search is hidden the list shows the selected NEW category again, which holds
        // OPUS alone.
        assertEquals(List.of("OPUS"), titles());
        click("searchIcon");
        fxRun(() -> field.setText("cent"));
        click("searchCloseIcon");
        // The close icon hides both the field and itself and, like Escape, returns the list to
        // NEW.
        assertFalse(fx(() -> field.isVisible() || node("searchCloseIcon").isVisible()));
        assertEquals(List.of("OPUS"), titles());
    }

    @Test
    @Order(3)
    void refreshRerunsTheUpdateAndRebuildsTheList() throws Exception {
        // Without the resume log the refresh drops the ONGOING category and OPUS turns from
        // Continue to Install.
        Files.delete(resumeLog.toPath());
        bus.clear();
        List<Row> before = fx(() -> List.copyOf(rows().getItems()));
        click("refreshIcon");
        waitFor("the update", () -> bus.contains("notification")
                && Translater.get("notification.updating-done").equals(text("messageLabel")), 30);
        waitForRebuild(before);
        assertFalse(fx(() -> ((ListView<NavItem>) node("navListView")).getItems().contains(CategoryType.ONGOING)));
        waitFor("OPUS to install", () -> List.of("OPUS " + Translater.get("install")).equals(cells()), 10);
        // a feed's escaped character is kept with the text around it
        assertEquals("Harbor Brass & Horns", Services.productService.findProductById("9301").getTitle());
    }

    @Test
    @Order(4)
    void reconnectFindsLibrariesWithItsProgressDialog() throws Exception {
        // Absent before, because the library under the first folder is not registered.
        File chunk = new File(INSTALLER, "ProductChunks/MeadowStrings.ewl");
        assertFalse(chunk.exists());
        bus.clear();
        List<Row> before = fx(() -> List.copyOf(rows().getItems()));
        MenuItem item = menuItem("reconnectMenuItem");
        // Fired and checked in one FX call: the disabled item and the progress dialog exist only
        // while the reconnect runs.
        assertTrue(fx(() -> {
            item.fire();
            return item.isDisable() && progressDialog() != null;
        }));
        waitFor("the reconnect", () -> bus.contains("productLocationInvalidated"), 30);
        waitFor("the dialog to close", () -> progressDialog() == null && !fx(item::isDisable), 10);
        waitForRebuild(before);
        assertTrue(read(chunk).contains(new File(lib, "Meadow Strings/Meadow Strings Instruments").getPath()));

        // a reconnect that fails closes its dialog and enables the item again
        FileService files = Services.fileService;
        // A task that throws, returned by a proxy in place of reconnectVolumes; every other
        // FileService call is passed to the real service.
        Task<Void> failing = new Task<>() {
            @Override
            protected Void call() {
                throw new IllegalStateException("reconnect failed");
            }
        };
        fxRun(() -> {
            Services.fileService = (FileService) Proxy.newProxyInstance(FileService.class.getClassLoader(),
                    new Class<?>[] {FileService.class}, (p, m, a) -> m.getName().equals("reconnectVolumes") ? failing : m.invoke(files, a));
            // The proxy is put back right after fire, so this relies on fire calling
            // reconnectVolumes before it returns.
            try {
                item.fire();
            } finally {
                Services.fileService = files;
            }
        });
        // Once the failing task is done, the dialog must be closed and the item enabled again.
        waitFor("the failed reconnect's dialog to close", () -> fx(failing::isDone) && progressDialog() == null && !fx(item::isDisable), 10);
    }

    @Test
    @Order(5)
    void optionsChangeTheLibraryFoldersAndReconnect() throws Exception {
        fxRun(() -> menuItem("optionsMenuItem").fire());
        // The options window is found by its "#directoryList" node.
        waitFor("the options window", () -> options() != null, 10);
        Parent options = options();
        ListView<String> list = (ListView<String>) options.lookup("#directoryList");
        CheckBox byDefault = (CheckBox) options.lookup("#defaultCheckBox");
        assertEquals(List.of(lib.getPath(), other.getPath()), fx(() -> List.copyOf(list.getItems())));
        // Remove and Default with nothing selected do nothing.
        fxRun(() -> ((Button) options.lookup("#removeButton")).fire());
        // CheckBox.fire toggles it; with no folder selected no default is set, and the second fire
        // turns the box back before a folder is selected.
        fxRun(byDefault::fire);
        assertEquals(List.of(lib.getPath(), other.getPath()), fx(() -> List.copyOf(list.getItems())));
        assertNull(Settings.getDefaultDirectory());
        fxRun(byDefault::fire);
        fxRun(() -> {
            list.getSelectionModel().select(0);
            byDefault.fire();
        });
        assertEquals(lib, Settings.getDefaultDirectory());
        fxRun(() -> {
            list.getSelectionModel().select(1);
            ((Button) options.lookup("#removeButton")).fire();
        });
        assertEquals(List.of(lib.getPath()), fx(() -> List.copyOf(list.getItems())));
        // The removal is saved to LibraryFolders.json and to Settings at once.
        String json = read(new File(INSTALLER, "LibraryFolders.json"));
        assertTrue(json.contains(lib.getPath()) && !json.contains(other.getPath()), json);
        assertEquals(List.of(lib.getPath()), Settings.getLibraryDirectories());
        bus.clear();
        fxRun(() -> ((Button) options.lookup("#closeButton")).fire());
        assertNull(options());
        // The library folder is known to be in bus, so the index check needs
        // "productLocationInvalidated" after it: the close sends the change, then the reconnect.
        waitFor("the reconnect", () -> bus.contains("librariesChanged")
                && bus.indexOf("productLocationInvalidated") > bus.indexOf("librariesChanged"), 30);
    }

    @Test
    @Order(6)
    void volumeAndUsbChangesRebuildListAndLocations() throws Exception {
        File volume = new File(BASE, "volume");
        volume.mkdirs();
        bus.clear();
        List<Row> before = fx(() -> List.copyOf(rows().getItems()));
        // A real tmpfs mount needs the right to mount; when it fails, volumeChanged is called
        // directly so the same path runs, and umount runs only after a real mount.
        boolean mounted = new ProcessBuilder("mount", "-t", "tmpfs", "none", volume.getPath()).start().waitFor() == 0;
        try {
            if (!mounted) {
                ((MainApp) MainApp.getSelf()).volumeChanged();
            }
            waitFor("the volume change", () -> bus.contains("volumeChanged"), 15);
            waitForRebuild(before);
        } finally {
            if (mounted) {
                new ProcessBuilder("umount", volume.getPath()).start().waitFor();
            }
        }
        LicenseServiceImpl licenses = (LicenseServiceImpl) Services.licenseService;
        // Emptied so that usbChanged has to fill the locations again; the first one is of type
        // "machine".
        licenses.availableLocations = Collections.emptyList();
        bus.clear();
        ((MainApp) MainApp.getSelf()).usbChanged();
        assertEquals("machine", licenses.getAvailableLocations().get(0).getType());
        waitFor("licenseChanged", () -> bus.contains("licenseChanged"), 10);
    }

    @Test
    @Order(7)
    void developmentItemsDriveTheStatusBar() {
        // Each development item drives the status bar with its own message, checked by its first
        // line or by parts of the progress pane.
        fxRun(() -> menuItem("testProgressMenuItem").fire());
        waitFor("the connecting message", () -> text("messageLabel").startsWith(Translater.get("download.connecting")), 5);
        waitFor("the progress pane", () -> fx(() -> node("progressRoot").isVisible() && !node("messageRoot").isVisible()
                && text("titleLabel").equals(Translater.get("download.downloading", "Hollywood Strings"))
                && text("percentLabel").endsWith("%") && text("bytesLabel").endsWith("MB")), 10);
        fxRun(() -> menuItem("testErrorMenuItem").fire());
        waitFor("the error message", () -> text("messageLabel")
                .equals(Translater.get("download.connection-lost", "Symphonic Orchestra", "10").split("\n")[0]), 5);
        fxRun(() -> menuItem("testSlowMenuItem").fire());
        waitFor("the slow download", () -> text("titleLabel").equals(Translater.get("download.slow-connection", "Goliath")), 10);
    }

    static ListView<Row> rows() {
        return node("productListView");
    }

    static void waitForRebuild(List<Row> before) {
        // Polls until the items no longer equal the copy taken before the action.
        waitFor("the rebuilt list", () -> !fx(() -> rows().getItems().equals(before)), 10);
    }

    static List<String> titles() {
        return fx(() -> rows().getItems().stream().map(r -> ((ProductRow) r).getProduct().getTitle()).sorted()
                .collect(Collectors.toList()));
    }

    static String text(String id) {
        return fx(() -> ((Label) node(id)).getText());
    }

    static void click(String id) {
        // A single primary-button click event fired at the node, without moving a real pointer.
        fxRun(() -> node(id).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    /** The shown nav cells as "title count". */
    static List<String> navCells(ListView<NavItem> nav) {
        // Cells come from lookupAll in scene order, so they are sorted by their list index; empty
        // cells are skipped and each cell's labels are joined with a space.
        return fx(() -> nav.lookupAll(".list-cell").stream()
                .filter(c -> c instanceof NavCell cell && cell.getItem() != null)
                .sorted((a, b) -> ((NavCell) a).getIndex() - ((NavCell) b).getIndex())
                .map(c -> ((HBox) ((NavCell) c).getGraphic()).getChildren().stream()
                        .map(l -> ((Label) l).getText()).collect(Collectors.joining(" ")))
                .collect(Collectors.toList()));
    }

    /** The shown product cells as "title action", each with its icon. */
    static List<String> cells() {
        return fx(() -> rows().lookupAll(".productCell").stream()
                .filter(c -> ((ProductCell) c).getItem() != null && ((ProductCell) c).getGraphic() != null)
                .sorted((a, b) -> ((ProductCell) a).getIndex() - ((ProductCell) b).getIndex())
                .map(c -> {
                    // A cell's graphic holds the icon pane first, then the part with the
                    // ".listTitle" label, then the part with its action button; assertInstanceOf
                    // fails when the icon is not an ImageView.
                    List<Node> parts = ((HBox) ((ProductCell) c).getGraphic()).getChildren();
                    assertInstanceOf(ImageView.class, ((Pane) parts.get(0)).getChildren().get(0));
                    return ((Label) parts.get(1).lookup(".listTitle")).getText() + " "
                            + ((Button) parts.get(2).lookup(".button")).getText();
                })
                .collect(Collectors.toList()));
    }

    static Stage progressDialog() {
        // A showing application-modal Stage whose scene holds a ProgressBar, or null when none is
        // open.
        return fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && s.getModality() == Modality.APPLICATION_MODAL && w.isShowing()
                        && w.getScene().getRoot().lookup(".progress-bar") instanceof ProgressBar)
                .findFirst().orElse(null));
    }

    static Parent options() {
        // The root of the showing window that holds "#directoryList", or null once the options
        // window is closed.
        return fx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                .filter(r -> r.lookup("#directoryList") != null).findFirst().orElse(null));
    }
}
