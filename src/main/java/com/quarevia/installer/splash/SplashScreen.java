/*
 * Builds the splash scene on the main application stage and fills in its labels and link. create
 * sets this object as the FXML controller, so loading the layout runs initialize on it with the
 * injected controls. The progress label stays bound to the shared progress message, so later
 * Services.setMessage calls update it.
 */
package com.quarevia.installer.splash;

import com.quarevia.installer.Config;
import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.util.Translater;
import com.quarevia.util.WindowMover;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SplashScreen implements Initializable {
    private static final Logger LOG = LogManager.getLogger(SplashScreen.class.getName());

    @FXML
    private ImageView splashImage;
    @FXML
    private Label buildLabel;

    @FXML
    private Label progressLabel;

    @FXML
    private Hyperlink link;

    public void create() {

        try {
            ResourceBundle bundle = Translater.getBundle();
            // The branding setting picks one of two layout files, and each one has to declare the
            // controls injected above for initialize to work.
            FXMLLoader loader = new FXMLLoader(SplashScreen.class.getResource("CC".equals(Settings.getBranding()) ? "/fxml/CCSplashScreen.fxml" : "/fxml/SplashScreen.fxml"), bundle);

            loader.setController(this);

            AnchorPane splashScreen = loader.load();

            Scene scene = new Scene(splashScreen);
            scene.getStylesheets().add("/styles/Styles.css");
            MainApp.stage.setScene(scene);

        } catch(Exception ex) {
            LOG.error("", ex);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        WindowMover.install(splashImage, MainApp.stage);
        buildLabel.setText(Config.getVersionLabel());
        link.setOnAction((event)-> {
            MainApp.openWebSite("https://store.example");
        });
        // Bound before the first message is set, so the initial translated text already shows on
        // the label.
        progressLabel.textProperty().bind(Services.progressMessage);
        Services.setMessage(Translater.get("splash.init"));
    }
}
