package com.quarevia.installer.license;

import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.installer.activation.ActivationPopupController;
import com.quarevia.model.License;
import com.quarevia.util.Translater;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.apache.logging.log4j.LogManager;

/**
 * Controller for the library info/activation overlay pane.
 */
public class ActivationPaneController implements Initializable {

    /**
     * Injected by the loader in create, which sets this instance as controller.
     */
    @FXML private Pane activationPane;
    @FXML private Button activateButton;
    @FXML private Label detailsLabel;
    @FXML private Button closeButton;

    private Runnable onHideCallback;

    /**
     * Returns true if the pane should be shown (not hidden in settings).
     */
    public boolean shouldShow() {
        return !Settings.getActivationPaneHidden();
    }

    /**
     * Creates and returns the activation pane node.
     */
    public Pane create() {
        return create(null);
    }

    /**
     * Creates and returns the activation pane node with a callback for when it's hidden.
     * @param onHideCallback Called when pane should be hidden (to restore normal layout)
     */
    public Pane create(Runnable onHideCallback) {
        // Stored before loading because initialize runs inside loader.load and wires the close
        // handler that reads it.
        this.onHideCallback = onHideCallback;
        try {
            ResourceBundle bundle = Translater.getBundle();
            FXMLLoader loader = new FXMLLoader( ActivationPaneController.class.getResource("/fxml/ActivationPane.fxml"), bundle);
            // The FXML must not name its own controller, or FXMLLoader refuses the preset one.
            loader.setController( this );
            return loader.load();
        } catch ( Exception ex ) {
            LogManager.getLogger( ActivationPaneController.class.getName() ).error( "", ex );
            // Callers get null when loading fails.
            return null;
        }
    }

    @Override
    public void initialize( URL location, ResourceBundle resources ) {
        // Get activation available licenses
        List<License> licenses = Services.licenseService.getActivationAvailable();

        // Set up Activate button to open activation popup
        activateButton.setOnAction(e -> new ActivationPopupController().show( licenses, true ));

        // Set up Close button
        closeButton.setOnAction(e -> {
            // Persisted, so shouldShow returns false from now on.
            Settings.setActivationPaneHidden( true );
            if ( onHideCallback != null ) onHideCallback.run();
        });

        // Show message or list activation-available products
        if ( licenses.isEmpty() ) {
            detailsLabel.setText( Translater.get("activation.noNewLicenses") );
            // With nothing to activate, the button stays disabled.
            activateButton.setDisable(true);
        }
        else {
            StringBuilder sb = new StringBuilder();
            // Joins product names, e.g. "A, B, C".
            licenses.forEach( l -> {
                if ( sb.length() > 0 )
                    sb.append( ", " );

                sb.append( l.getProductName() );
            });

            detailsLabel.setText( sb.toString() );
        }
    }
}
