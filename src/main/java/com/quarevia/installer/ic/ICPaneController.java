/*
 * Builds an installer pane for the product returned by getIC and shows whether it is missing or
 * which version is installed and which is available. The FXML layout is loaded with this object as
 * its controller. shouldShow lets a caller skip the pane once the installer service reports the
 * product as INSTALLED. The install button starts an install through the installer service.
 * updatePane then binds the progress indicator to that product's pending task, if there is one,
 * and removes the task from the service.
 */
package com.quarevia.installer.ic;

import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService;
import com.quarevia.util.MessageListener;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Pane;

import org.apache.log4j.Logger;

public class ICPaneController implements Initializable, MessageListener {

    @FXML
    private Label                 versionLabel;

    @FXML
    private Button                installButton;

    @FXML
    private Label                 installLabel;

    @FXML
    private ProgressIndicator     progress;

    /**
     * True for any installer state other than INSTALLED.
     */
    public boolean shouldShow() {
        Product ic = Services.productService.getIC();
        return Services.installerService.getState(ic, true) != InstallerService.InstallationState.INSTALLED;
    }

    /**
     * Returns the loaded root, or null after logging when the FXML cannot be read; the bundle is
     * always English whatever the default locale.
     */
    public Pane create() {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("fxml.ICPane", Locale.ENGLISH);
            FXMLLoader loader = new FXMLLoader(ICPaneController.class.getResource("/fxml/ICPane.fxml"), bundle);
            // Set before load so the FXML fields and initialize are bound to this instance.
            loader.setController(this);
            return loader.load();
        } catch (IOException ex) {
            Logger.getLogger(ICPaneController.class.getName()).error("", ex);
            return null;
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        progress.setVisible(false);
        installButton.setOnAction((ActionEvent event) -> {
            install();
        });
        Product product = Services.productService.getIC();
        InstallerService.InstallationState state = Services.installerService.getState(product, true);
        // Every state except MISSING, including INSTALLED, shows both versions.
        if (state == InstallerService.InstallationState.MISSING) {
            installLabel.setText("Not installed yet");
            versionLabel.setText("");
        } else {
            installLabel.setText("Version " + product.getVersion() + " is available");
            versionLabel.setText("Version " + Services.installerService.getInstalledVersion(product) + " is installed");
        }
        updatePane();
    }

    private void install() {
        Product ic = Services.productService.getIC();
        // No install is started when the service returns no product.
        if (ic != null) {
            Services.installerService.installProduct(ic, null, InstallerService.InstallationType.INSTALL);
            updatePane();
        }
    }

    private void updatePane() {
        Task task = Services.installerService.getTask(Services.productService.getIC());
        if (task != null) {
            installButton.setVisible(false);
            progress.setVisible(true);
            // Drops any binding to an earlier task before binding to the current one.
            progress.progressProperty().unbind();
            progress.progressProperty().bind(task.progressProperty());
            Services.installerService.removeTask(Services.productService.getIC());
        } else {
            // With no pending task the indicator is detached and hidden and the button shown
            // again.
            progress.progressProperty().unbind();
            installButton.setVisible(true);
            progress.setVisible(false);
        }
    }

    /**
     * Messages are ignored.
     */
    @Override
    public void messageReceived(String message, Object target) {
    }
}
