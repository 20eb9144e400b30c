/*
 * Builds the pane that offers to install the product returned by `getPlay`, loading its layout
 * from FXML with this object as controller. `shouldShow` decides whether the pane is needed at
 * all, and `create` loads the layout, which calls back into `initialize` to fill the labels and
 * wire the button and link. Clicking install starts an installation through the installer service
 * and swaps the button for a progress indicator bound to the running task.
 */
package com.quarevia.installer.play;

import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService;
import com.quarevia.util.MessageListener;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Pane;

import org.apache.log4j.Logger;

public class PlayPaneController implements Initializable, MessageListener {

    @FXML
    private Label versionLabel;
    @FXML
    private Button installButton;
    @FXML
    private Hyperlink releaseNotesLink;
    @FXML
    private Label installLabel;
    @FXML
    private ProgressIndicator progress;

    public PlayPaneController(){        
    }
    
    /**
     * The pane is needed while an install task for the product is running, or whenever its state
     * is anything other than INSTALLED.
     */
    public boolean shouldShow(){
        Product play = Services.productService.getPlay();
        if (Services.installerService.getTask(play) != null){
            return true;
        }
        return Services.installerService.getState(play, true) != InstallerService.InstallationState.INSTALLED;
    }
    
    public Pane create() {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("fxml.PlayPane", Locale.ENGLISH);
            FXMLLoader loader = new FXMLLoader(PlayPaneController.class.getResource("/fxml/PlayPane.fxml"), bundle);
            // The controller must be set before `load`, so that `load` injects the `@FXML` fields
            // into this instance and calls `initialize` on it; on an `IOException` the error is
            // logged and `null` is returned.
            loader.setController(this);
            return loader.load();
        } catch (IOException ex) {
            Logger.getLogger(PlayPaneController.class.getName()).error("", ex);
            return null;
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        progress.setVisible(false);
        installButton.setOnAction(e->{
            installPlay();
        });
        Product playProduct = Services.productService.getPlay();
        InstallerService.InstallationState state = Services.installerService.getState(playProduct, true);
        // A MISSING product has no installed version to report, so only the other states show both
        // the available and the installed version.
        if (state == InstallerService.InstallationState.MISSING){
            installLabel.setText("Not installed yet");
            versionLabel.setText("");
        } else {
            installLabel.setText("Version " + playProduct.getVersion() + " is available");
            versionLabel.setText("Version " + Services.installerService.getInstalledVersion(playProduct) + " is installed");
        }
        releaseNotesLink.setOnAction(e->{
            MainApp.openWebSite(playProduct.getReleaseNotesLink());
        });
        updatePlayPane();        
    }
    

    private void installPlay(){
        Product playProduct = Services.productService.getPlay();
        // When there is no product, nothing is installed and the pane is left as it is.
        if (playProduct != null){
            Services.installerService.installProduct(playProduct, null, InstallerService.InstallationType.INSTALL);
            // Refreshing right after the start call lets the pane pick up the new task, if
            // `getTask` already returns one, and show its progress.
            updatePlayPane();    
        }
    }
    
    private void updatePlayPane(){
        Task task = Services.installerService.getTask(Services.productService.getPlay());
        if (task != null){
            installButton.setVisible(false);
            progress.setVisible(true);        
            // Unbinding first drops any binding to an earlier task before binding the indicator to
            // the current task's progress.
            progress.progressProperty().unbind();
            progress.progressProperty().bind(task.progressProperty());
        } else {
            // With no task, the indicator is released from any earlier binding and hidden again.
            progress.progressProperty().unbind();
            installButton.setVisible(true);
            progress.setVisible(false);                    
        }
        
    }
    
    @Override
    public void messageReceived(String message, Object target) {
        
    }    
}
