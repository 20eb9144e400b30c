/*
 * Loads the status pane layout with this object as its controller and decides whether the pane
 * should appear at all.
 */
package com.quarevia.installer.status;

import com.quarevia.installer.Services;
import com.quarevia.util.MessageListener;
import com.quarevia.util.Translater;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

import org.apache.logging.log4j.LogManager;

public class StatusPaneController implements Initializable, MessageListener {
    @FXML
    private Button closeButton;

    public boolean shouldShow() {
        // True whenever the license service reports any missing-locations value, even an empty
        // one; only null hides the pane.
        if (Services.licenseService.getMissingLocations() != null)
            return true;

        return false;
    }

    /**
     * Returns the loaded pane, or null after logging when the layout cannot be loaded, so callers
     * must check for null.
     */
    public Pane create() {
        try {
            ResourceBundle bundle = Translater.getBundle();
            FXMLLoader loader = new FXMLLoader(StatusPaneController.class.getResource("/fxml/StatusPane.fxml"), bundle);
            loader.setController(this);

            return loader.load();

        } catch(Exception ex) {
            LogManager.getLogger(StatusPaneController.class.getName()).error("", ex);
        }

        return null;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        closeButton.setOnAction((event)-> { });
    }

    @Override
    public void messageReceived(String message, Object data) {

    }

}
