/*
 * A modal JavaFX wizard that activates or deactivates a set of licenses. show builds a window and
 * loads one of two FXML layouts with this object as controller, which runs initialize. initialize
 * wires the tab navigation, drops the license-choice tab when there is at most one license, and
 * drops the intro and authorization tabs when a license session opens at once. Selecting the
 * location tab fills a rail of buttons from the session, and each button starts a background task
 * over every selected license. The session, the selected licenses and the stage are shared by all
 * handlers, and close releases all three.
 */
package com.quarevia.installer.activation;

import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.model.Activation;
import com.quarevia.model.ActivationLocation;
import com.quarevia.model.License;
import com.quarevia.service.LicenseService;
import com.quarevia.util.AlertDialog;
import com.quarevia.util.DaemonThreadFactory;
import com.quarevia.util.MessageListener;
import com.quarevia.util.ServiceException;
import com.quarevia.util.Translater;
import com.quarevia.util.WindowMover;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActivationPopupController implements Initializable, MessageListener {
  private static final Logger LOG = LogManager.getLogger(ActivationPopupController.class);

  /**
   * The popup window, assigned in show before the FXML load so initialize can attach the window
   * mover and close handler to it; close sets it back to null.
   */
  private Stage stage;

  /**
   * Candidate licenses passed to show; when there are two or more they are sorted in place by
   * product name.
   */
  private List<License> licenses;

  /**
   * Licenses the chosen location acts on, edited by the list checkboxes; with at most one
   * candidate it is replaced by the candidate list itself.
   */
  private List<License> selectedLicenses = new ArrayList<>();

  /**
   * Open license session, or null while none is available; started in initialize or after
   * authorization and closed in close.
   */
  private LicenseService.Session session;

  /**
   * Chooses the layout and whether the location tab lists activation locations or existing
   * activations.
   */
  private boolean forActivation;

  /**
   * Set only when the location tab is filled with a session, so the rail is built once; it stays
   * false when the session is missing, so selecting the tab again retries.
   */
  private boolean populated = false;

  @FXML
  AnchorPane background;

  @FXML
  TabPane container;

  @FXML
  Tab introTab;

  @FXML
  Tab licenseTab;

  @FXML
  Tab authorizeTab;

  @FXML
  Label locationMessage;

  @FXML
  Tab locationTab;

  @FXML
  Button introNextButton;

  @FXML
  Button licenseNextButton;

  @FXML
  ListView<License> licenseList;

  @FXML
  Button authorizeNextButton;

  @FXML
  Button locationNextButton;

  @FXML
  HBox locationRail;

  @FXML
  Text locationText;

  @FXML
  ProgressIndicator progressIndicator;

  @FXML
  public void closeAction(ActionEvent event) {
    close();
  }

  /**
   * Any failure while building the window is only logged, and no window is shown.
   */
  public void show(List<License> licenses, boolean forActivation) {
    try {
      this.licenses = licenses;
      this.forActivation = forActivation;
      String paceId = Settings.getPaceId();
      // Without a PACE id the user gets a warning and no window is created.
      if (paceId == null) {
        AlertDialog.warning(Translater.get("pace.account-problem"), Translater.get("pace.account-notdefined"));
        return;
      }

      stage = new Stage();
      stage.initStyle(StageStyle.UTILITY);            
      stage.initOwner(MainApp.stage);
      stage.initModality(Modality.WINDOW_MODAL);      
      stage.setX(MainApp.stage.getX());
      // Opens aligned with the main window's left edge, 200 pixels below its top.
      stage.setY(MainApp.stage.getY() + 200);
      stage.setResizable(false);
      ResourceBundle bundle = Translater.getBundle();
      FXMLLoader loader;
      if (forActivation) {
        loader = new FXMLLoader(ActivationPopupController.class.getResource("/fxml/ActivationPopup.fxml"), bundle);
      } else {
        loader = new FXMLLoader(ActivationPopupController.class.getResource("/fxml/DeactivationPopup.fxml"), bundle);
      }
      // The loader injects the @FXML fields into this instance and calls initialize during load,
      // so licenses, forActivation and stage must already be set.
      loader.setController(this);

      Parent parent = loader.load();
      parent.setStyle("-fx-background-color: #333333;");
      printNode(parent);
      parent.setVisible(true);
      Scene scene = new Scene(parent);
      scene.getStylesheets().add("/styles/Styles.css");
      stage.setScene(scene);          
      stage.show();
    } catch (Exception ex) {
      LOG.error("", ex);
    }
  }

  /**
   * Recursively visits every descendant of a Parent without changing any node.
   */
  void printNode(Node node) {
    if (node instanceof Parent) {
      Parent p = ((Parent) node);
      for (Node n : p.getChildrenUnmodifiable()) {
        printNode(n);
      }
    }
  }
  
  @Override
  public void initialize(URL url, ResourceBundle rb) {
    try {
      // Registering here lets messageReceived advance the wizard after authentication; close
      // removes the registration.
      Services.addListener(this);
      WindowMover.install(background, stage);
      // The null checks on the intro and authorize buttons let a layout omit them.
      if (introNextButton != null) {
        introNextButton.setOnAction((e) -> {
          SingleSelectionModel<Tab> selectionModel = container.getSelectionModel();
          selectionModel.selectNext();
        });
      }      
      // Example: candidates [B, A] become [A, B] and are shown as checkboxes; a single candidate
      // skips the choice tab and is selected directly.
      if (licenses.size() > 1) {
        licenses.sort((l1, l2) -> l1.getProductName().compareTo(l2.getProductName()));         
        initLicenseList();
      } else {
        container.getTabs().remove(licenseTab);
        selectedLicenses = licenses;
      }
      // Advancing requires at least one ticked license, so later steps never see an empty
      // selection from this tab.
      licenseNextButton.setOnAction((e) -> {
        if (!selectedLicenses.isEmpty()) {
          SingleSelectionModel<Tab> selectionModel = container.getSelectionModel();
          selectionModel.selectNext();
        }
      });
      if (authorizeNextButton != null) {
        authorizeNextButton.setOnAction((e) -> {
          AuthPopupController.showWebpage();
          // After the web page opens, the next focus change of the popup tries to start a session;
          // the listener removes itself once a session exists, so it advances only once, and it
          // keeps retrying on later focus changes while the session stays null.
          stage.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
              if (session == null) {
                session = Services.licenseService.startSession(true);
              }
              if (session != null) {
                stage.focusedProperty().removeListener(this);
                SingleSelectionModel<Tab> selectionModel = container.getSelectionModel();
                selectionModel.selectNext();
              }
            }
          });
        });
      }
      // The location tab is filled lazily, only when selected, because it needs both a session and
      // the final license selection.
      locationTab.setOnSelectionChanged((e) -> {
        if (locationTab.isSelected() && !populated) {
          if (session != null) {
            populated = true;
            if (forActivation) {
              populateLocationsSync();
            } else {
              populateActivationsSync();
            }
          } else {
            LOG.warn("Session is not available, can not populate locations");
            locationMessage.setText(Translater.get("activation.session-not-available"));
          }
        }
      });
      // If a session opens immediately, no authorization is needed, so the intro and authorize
      // tabs are removed and the wizard starts at license choice or location.
      session = Services.licenseService.startSession(true);
      if (session != null) {
        container.getTabs().remove(introTab);
        container.getTabs().remove(authorizeTab);
      }
      stage.setOnCloseRequest((e) -> {
        // Clearing stage first keeps close from closing a window that is already closing.
        stage = null;
        close();
      });
    } catch (Exception ex) {
      LOG.error("Init activation dialog failed", ex);
    }
  }

  /**
   * Runs on the FX thread from the tab handler, so the session call blocks until the locations
   * arrive.
   */
  private void populateLocationsSync() {
    try {
      progressIndicator.setVisible(true);
      locationMessage.setText("");
      List<ActivationLocation> locations = session.getActivationLocations(selectedLicenses);
      progressIndicator.setVisible(false);
      if (locations != null && !locations.isEmpty()) {
        for (ActivationLocation loc : locations) {
          Image image = null;
          // Subtypes "1", "2" and "4" get an icon, a null subtype gets a plain button, and any
          // other subtype sets a message and adds no button. Example: subtypes "1", "3", null
          // yield two buttons, the first with the machine icon.
          if (null != loc.getSubType()) switch (loc.getSubType()) {
            case "1" -> image = new Image("/images/Machine.png");
            case "2" -> image = new Image("/images/iLok1.png");
            case "4" -> image = new Image("/images/iLok2.png");
            default -> {
              locationMessage.setText(Translater.get("activation.invalid-location"));
              continue;
            }
          }
          Button button = new Button(loc.getName());
          button.setContentDisplay(ContentDisplay.TOP);
          if (image != null) {            
            button.setGraphic(new ImageView(image));
          }
          button.setOnAction((e) -> {
            // Each button activates every selected license on its own location.
            activate(loc, selectedLicenses);
          });
          locationRail.getChildren().add(button);
        }
      } else {
        locationMessage.setText(Translater.get("activation.no-valid-locations"));
      }
    } catch (Exception ex) {
      LOG.error("Populate locations failed", ex);      
      Platform.runLater(() -> {
        locationMessage.setText(Translater.get("activation.unexpected-error", ex.getMessage()));        
        progressIndicator.setVisible(false);      
      });
    }
  }
  
  /**
   * Fetches the locations on a daemon thread and builds the rail on the FX thread; a fetch error
   * is logged and yields an empty list.
   */
  private void populateLocationsAsync() {
    progressIndicator.setVisible(true);
    locationMessage.setText("");
    Task<List<ActivationLocation>> updateTask = new Task<List<ActivationLocation>>() {
      @Override
      protected List<ActivationLocation> call() throws InterruptedException {
        List<ActivationLocation> locations = new ArrayList<>();
        try {
          locations.addAll(session.getActivationLocations(selectedLicenses));
        } catch (Exception ex) {
          LOG.error("Populate locations failed", ex);
          Platform.runLater(() -> {
            locationMessage.setText(Translater.get("activation.error", ex.getMessage()));
          });
        }
        return locations;
      }
    };
    // One handler covers success, cancellation and failure; after cancellation or failure getValue
    // is null, so the no-locations message is shown.
    EventHandler<WorkerStateEvent> handler = (workerStateEvent) -> {
      Platform.runLater(() -> {
        progressIndicator.setVisible(false);
        List<ActivationLocation> locations = updateTask.getValue();
        if (locations != null && !locations.isEmpty()) {
          for (ActivationLocation loc : locations) {
            Image image = null;
            // Unlike the synchronous path, an unknown subtype still gets a button, just without an
            // icon.
            if (null != loc.getSubType()) switch (loc.getSubType()) {
              case "1" -> image = new Image("/images/Machine.png");
              case "2" -> image = new Image("/images/iLok1.png");
              case "4" -> image = new Image("/images/iLok2.png");
            }
            Button button = new Button(loc.getName());
            button.setContentDisplay(ContentDisplay.TOP);
            if (image != null) {         
              button.setGraphic(new ImageView(image));
            }
            button.setOnAction((e) -> {
              activate(loc, selectedLicenses);
            });
            locationRail.getChildren().add(button);
          }
        } else {
          locationMessage.setText(Translater.get("activation.no-valid-locations"));
        }
      });
    };
    updateTask.setOnSucceeded(handler);
    updateTask.setOnCancelled(handler);
    updateTask.setOnFailed(handler);
    DaemonThreadFactory.start(updateTask, "ic-activation-locations");
  }
  
  /**
   * Lists only the activations of the first selected license, but each button deactivates every
   * selected license from that location.
   */
  private void populateActivationsSync() {
    try {
      progressIndicator.setVisible(true);
      // On a ServiceException the handler hides the progress indicator and shows the error text
      // later on the FX thread.
      List<Activation> activations = session.getActivations(selectedLicenses.get(0));
      progressIndicator.setVisible(false);
      for (Activation act : activations) {
        Image image = null;
        if (null != act.getLocationSubType()) switch (act.getLocationSubType()) {
          case "1" -> image = new Image("/images/Machine.png");
          case "2" -> image = new Image("/images/iLok1.png");
          case "4" -> image = new Image("/images/iLok2.png");
        }
        Button button = new Button(act.getLocationName());
        button.setContentDisplay(ContentDisplay.TOP);
        if (image != null) {            
          button.setGraphic(new ImageView(image));
        }
        button.setOnAction((e) -> {
          deactivate(act, selectedLicenses);
        });
        locationRail.getChildren().add(button);            
      }
    } catch (ServiceException ex) {
      LOG.error("Exception in populate activations", ex);
      Platform.runLater(() -> {
        progressIndicator.setVisible(false);
        locationMessage.setText(Translater.get("activation.error", ex.getMessage()));
      });
    }
  }

  /**
   * Fetches the activations on a daemon thread; a fetch error is logged and leaves an empty list,
   * so no buttons appear.
   */
  private void populateActivationsAsync() {
    progressIndicator.setVisible(true);
    Task<List<Activation>> updateTask = new Task<List<Activation>>() {
      @Override
      protected List<Activation> call() throws InterruptedException {
        List<Activation> activations = new ArrayList<>();
        try {
          activations.addAll(session.getActivations(selectedLicenses.get(0)));
        } catch (Exception ex) {
          LOG.error("Exception in populate activations", ex);
          Platform.runLater(() -> {
            locationMessage.setText(Translater.get("activation.error", ex.getMessage()));
          });
        }
        return activations;
      }
    };
    EventHandler handler = (workerStateEvent) -> {
      Platform.runLater(() -> {
        progressIndicator.setVisible(false);
        List<Activation> activations = updateTask.getValue();
        for (Activation act : activations) {
          Image image = null;
          if (null != act.getLocationSubType()) switch (act.getLocationSubType()) {
            case "1" -> image = new Image("/images/Machine.png");
            case "2" -> image = new Image("/images/iLok1.png");
            case "4" -> image = new Image("/images/iLok2.png");
          }
          Button button = new Button(act.getLocationName());
          button.setContentDisplay(ContentDisplay.TOP);
          if (image != null) {            
            button.setGraphic(new ImageView(image));
          }
          button.setOnAction((e) -> {
            deactivate(act, selectedLicenses);
          });
          locationRail.getChildren().add(button);            
        }
      });
    };
    updateTask.setOnSucceeded(handler);
    updateTask.setOnCancelled(handler);
    updateTask.setOnFailed(handler);
    DaemonThreadFactory.start(updateTask, "ic-activation-list");
  }

  /**
   * Maps license type codes to translated labels and returns any other code unchanged. Example:
   * "full" gives the perpetual label, "beta" stays "beta".
   */
  String mapType(String type) {
    switch (type) {
      case "full" -> {
        return Translater.get("license.type.perpetual");
      }
      case "subscription" -> {
        return Translater.get("license.type.subscription");
      }
      case "trial" -> {
        return Translater.get("license.type.trial");
      }
      case "nfr" -> {
        return Translater.get("license.type.nfr");
      }
      default -> {
        return type;
      }
    }
  }

  /**
   * Deactivate all selected licenses from given location
   */
  private void deactivate(Activation act, List<License> selectedLicenses) {
    // The rail is hidden while the task runs so no second location can be clicked.
    progressIndicator.setVisible(true);
    locationRail.setVisible(false);
    locationText.setText(Translater.get("activation.deactivating"));
    Task task = new Task() {
      @Override
      protected Object call() throws Exception {
        // Each license is deactivated separately: a failure restores the rail and shows a warning,
        // but the loop goes on, and the dialog still notifies listeners and closes after all
        // attempts.
        for (License selectedLicense : selectedLicenses) {
          try {
            // With no session nothing is deactivated, yet listeners are still notified and the
            // dialog closes.
            if (session != null) {
              session.deactivate(act, selectedLicense);
              LOG.info("Deactivated " + selectedLicense.getProductName() + " from " + act.getLocationName() + " -> License: " + selectedLicense.getLicenseGuid() + ", Location: " + act.getLocationId());
            }
          } catch (ServiceException ex) {
            Platform.runLater(() -> {
              progressIndicator.setVisible(false);
              locationRail.setVisible(true);              
              LOG.info("Deactivation failed " + selectedLicense.getProductName() + " from " + act.getLocationName() + " -> License: " + selectedLicense.getLicenseGuid() + ", Location: " + act.getLocationId());
              LOG.info("  Error " + ex.getMessage());
              AlertDialog.warning(Translater.get("activation.license-error"), Translater.get("activation.deactivate-failed", ex.getMessage()));
            });
          }
        }
        // Listeners learn of the change from the worker thread; only the UI work goes through
        // Platform.runLater.
        Services.notifyListeners("licenseChanged", selectedLicenses);
        Platform.runLater(() -> {
          close();
        });
        return null;
      }
    };
    DaemonThreadFactory.start(task, "ic-deactivate");
  }

  /**
   * Activate all selected licenses on given activation location
   */
  private void activate(ActivationLocation loc, List<License> selectedLicenses) {
    // The rail is hidden during the task so the user can't start a second activation.
    progressIndicator.setVisible(true);
    locationRail.setVisible(false);
    locationText.setText(Translater.get("activation.activating"));
    Task task = new Task() {
      @Override
      protected Object call() throws Exception {
        try {
          if (session != null) {
            // Activation stops at the first failing license; licenses activated before it stay
            // activated, no change is broadcast and the dialog stays open with the rail shown for
            // another try.
            for (License l : selectedLicenses) {
              session.activate(loc, l);
              LOG.info("Activated " + l.getProductName() + " on " + loc.getName() + " -> License: " + l.getLicenseGuid() + ", Location: " + loc.getId());
            }
          }
          // Reached only when no ServiceException was thrown, including when there is no session.
          Services.notifyListeners("licenseChanged", selectedLicenses);
          Platform.runLater(() -> {
            close();
          });
        } catch (ServiceException ex) {          
          Platform.runLater(() -> {
            progressIndicator.setVisible(false);
            locationRail.setVisible(true);
            for (License l : selectedLicenses) {
              LOG.info("Activation failed " + l.getProductName() + " on " + loc.getName() + " -> License: " + l.getLicenseGuid() + ", Location: " + loc.getId());
            }
            LOG.info("  Error " + ex.getMessage());
            AlertDialog.warning(Translater.get("activation.license-error"), Translater.get("activation.activate-failed", ex.getMessage()));
          });          
        }
        return null;
      }
    };
    DaemonThreadFactory.start(task, "ic-activate");
  }

  /**
   * The observable list wraps licenses rather than copying it, and each row is drawn by a
   * LicenseCell checkbox.
   */
  void initLicenseList() {
    if (licenses != null) {
      ObservableList<License> licenseItems = FXCollections.observableList(licenses);
      licenseList.setItems(licenseItems);
      licenseList.setCellFactory(listView -> new LicenseCell());     
    }
  }

  @Override
  public void messageReceived(String message, Object target) {
    // Authentication reported elsewhere opens a session if none exists and moves the wizard one
    // tab forward.
    if ("authenticateSuccess".equals(message)) {
      if (session == null) {
        session = Services.licenseService.startSession(true);
      }      
      SingleSelectionModel<Tab> selectionModel = container.getSelectionModel();
      selectionModel.selectNext();
    }
  }

  /**
   * The listener is removed and the session closed first; the finally block clears the session and
   * closes the window even when closing the session throws.
   */
  private void close() {
    try {
      Services.removeListener(this);
      if (session != null) {
        session.close();
      }
    } catch (ServiceException ex) {
      LOG.error("", ex);
    } finally {
      session = null;
      if (stage != null) {
        stage.close();      
        stage = null;
      }
    }
  }

  /**
   * Cells are reused, so each update builds a new checkbox whose ticked state is read from
   * selectedLicenses; this keeps recycled rows in step with the selection.
   */
  public class LicenseCell extends ListCell<License> {
    @Override
    public void updateItem(License item, boolean empty) {
      super.updateItem(item, empty);
      setStyle("-fx-background-color: #222222; -fx-text-fill: #eeeeee");
      // Empty rows get no graphic, which clears any checkbox left from an earlier item.
      if (item == null) {
        setGraphic(null);
        return;
      } 
      CheckBox checkBox = new CheckBox(item.getProductName() + " - " + mapType(item.getType()));
      checkBox.setSelected(selectedLicenses.contains(item));
      checkBox.setOnAction((e) -> {
        if (checkBox.isSelected()) {
          // The contains checks stop a license from being added twice or removed when absent.
          if (!selectedLicenses.contains(item)) {
            selectedLicenses.add(item);
          }
        } else if (selectedLicenses.contains(item)) {
          selectedLicenses.remove(item);
        }
      });
      setGraphic(checkBox);
    }
  }
}
