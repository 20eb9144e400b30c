/*
 * Lets the user link an account by showing an authorization page, built from the stored pace id,
 * in a window-modal popup that closes itself when the page redirects back to REDIRECT_URL. show()
 * builds the stage and loads the FXML; that load creates a controller and calls initialize(),
 * which starts the page load and watches status changes. The static stage field is the shared
 * state: show() sets it before loading, and the status handler later closes it. showWebpage()
 * opens the same URL in the external browser, where no redirect is watched.
 */
package com.quarevia.installer.activation;

import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.util.AlertDialog;
import com.quarevia.util.Translater;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthPopupController implements Initializable {

    static final Logger LOG = LogManager.getLogger(AuthPopupController.class);

    static final String RESPONSE_TYPE    = "code";
    static final String SCOPE            = "read";
    static final String STATE            = "linkRequestFor";
    static final String CLIENT_ID        = "YOUR_CLIENT_ID";
    static final String REDIRECT_URL     = "https://licensing.installer.example/api/auth";
    /**
     * MessageFormat fills {0} with the response type, {1} with the client id and {3} with the
     * redirect URI; {2} receives the pace id in two places, as the state suffix and as the login
     * id.
     */
    static final String OAUTH_URL        = "https://www.ilok.com/auth?response_type={0}&client_id={1}&state=linkRequestFor{2}&login_id={2}&redirect_uri={3}";

    static Stage stage;

    @FXML private WebView browser;

    public static void show(Window owner) {
        try {
            String paceID = Settings.getPaceId();
            // With no stored id the URL cannot be built, so only a warning appears and no window
            // is created.
            if ( paceID == null ) {
                AlertDialog.warning( Translater.get("pace.account-problem"), Translater.get("pace.account-notdefined") );
                return;
            }

            stage = new Stage();
            stage.initStyle( StageStyle.UNIFIED );
            stage.initOwner( owner );
            stage.initModality(Modality.WINDOW_MODAL);
            // Places the popup 100 pixels left of the main window, at the same top edge.
            stage.setX( MainApp.stage.getX()-100 );
            stage.setY( MainApp.stage.getY() );
            stage.setResizable(true);

            ResourceBundle bundle = Translater.getBundle();
            // Loading runs initialize() on a new controller, so the page starts loading before
            // stage.show().
            Parent authScene = FXMLLoader.load( AuthPopupController.class.getResource("/fxml/AuthPopup.fxml"), bundle );
            Scene scene = new Scene( authScene );
            scene.getStylesheets().add("/styles/Styles.css");

            stage.setScene( scene );
            stage.show();
        } catch ( Exception ex ) {
            LOG.error( "", ex );
        }
    }

    public static void showWebpage() {
        String paceID = Settings.getPaceId();
        // Builds the same URL as initialize(), but the external browser reports nothing back, so
        // this path never sends a success notification.
        String uri = MessageFormat.format( OAUTH_URL, RESPONSE_TYPE, CLIENT_ID, paceID, REDIRECT_URL );
        MainApp.openWebSite( uri );
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            String paceID = Settings.getPaceId();
            String uri = MessageFormat.format( OAUTH_URL, RESPONSE_TYPE, CLIENT_ID, paceID, REDIRECT_URL );

            browser.setCache( false );
            WebEngine webEngine = browser.getEngine();

            webEngine.setJavaScriptEnabled(true);
            webEngine.load( uri );
            webEngine.setUserStyleSheetLocation(getClass().getResource("/styles/Browser.css").toExternalForm());

            webEngine.setOnStatusChanged( (WebEvent<String> event) -> {
                if (  event.getSource() instanceof WebEngine) {
                    WebEngine we = (WebEngine)event.getSource();
                    String location = we.getLocation();
                    LOG.debug( String.format( "%s %s", event.getEventType().getName(), location ) );

                    // Authorization page redirected back to our redirect URL
                    if ( location.startsWith( REDIRECT_URL ) ) {
                        LOG.info( String.format( "%s %s", event.getEventType().getName(), location ) );

                        // Any redirect whose location contains "code" counts as success: the popup
                        // closes and listeners get "authenticateSuccess" with a null payload. An
                        // "access_denied" redirect only closes the popup, and any other redirect
                        // leaves it open.
                        if ( location.contains( "code" ) ) {
                            stage.close();
                            Services.notifyListeners( "authenticateSuccess", null );
                        }
                        else if ( location.contains( "access_denied" ) ) {
                            stage.close();
                        }
                    }
                }
            });
        }
        catch ( Exception ex ) {
            LOG.error( "", ex );
        }
    }
}
