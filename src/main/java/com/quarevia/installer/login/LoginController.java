/*
 * Runs the sign-in screen. show() swaps the main stage's scene for the FXML login pane, and
 * FXMLLoader then calls initialize(), which restores the remembered email and wires clicks, key
 * presses and links. signin() sends the credentials on a background task; on success it stores the
 * session in Settings, refreshes catalog and licenses, and opens the product list on the FX
 * thread. Each failure re-enables the form and shows either the server's message or one built by
 * getConnectionErrorMessage(). The static loginMessage carries the text passed to show() into
 * initialize().
 */
package com.quarevia.installer.login;

import com.quarevia.installer.Config;
import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.installer.productlist.ProductListController;
import com.quarevia.response.SigninResponse;
import com.quarevia.util.DaemonThreadFactory;
import com.quarevia.util.ServiceException;
import com.quarevia.util.Translater;
import com.quarevia.util.WindowMover;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginController implements Initializable {

    private static final Logger LOG = LogManager.getLogger(LoginController.class.getName());

    /**
     * Static because FXMLLoader creates the controller instance itself; show() stores the message
     * before loading so initialize() can read it. The first user interaction or sign-in attempt
     * clears it.
     */
    private static String loginMessage;

    @FXML
    private Pane toolbar;
    @FXML
    private TextField emailField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Label messageLabel;
    @FXML
    private CheckBox rememberCheckbox;
    @FXML
    private Hyperlink registerLink;
    @FXML
    private Hyperlink forgotLink;
    @FXML
    private Button submitButton;
    @FXML
    private Button closeButton;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private Label progressLabel;

    /**
     * The message may be null, which leaves the label empty.
     */
    public static void show(String message) {
        try {
            loginMessage = message;
            ResourceBundle bundle = Translater.getBundle();
            AnchorPane loginPane = FXMLLoader.load(LoginController.class.getResource("/fxml/Login.fxml"), bundle);
            // Sizes the login pane to the current stage so the scene swap keeps the window's size.
            loginPane.setPrefHeight(MainApp.getStage().getHeight());
            loginPane.setPrefWidth(MainApp.getStage().getWidth());
            Scene scene = new Scene(loginPane);
            scene.getStylesheets().add("/styles/Styles.css");
            MainApp.getStage().setScene(scene);
        } catch (IOException ex) {
            LOG.error("", ex);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Show initial message (if provided)
        messageLabel.setText(loginMessage);
        messageLabel.setAlignment(Pos.CENTER);
        // Clears the shared progress text, then binds the label so updates made by services during
        // sign-in appear under the spinner.
        Services.setMessage("");
        progressLabel.textProperty().bind(Services.progressMessage);

        registerLink.setOnAction(e -> MainApp.openWebSite("https://www.installer.example/account"));
        forgotLink.setOnAction(e -> MainApp.openWebSite("https://www.installer.example/account"));

        // Restore "remember me" state
        rememberCheckbox.setSelected(Settings.isRemember());
        // The email is restored only when remember-me is on and an email was saved.
        if (Settings.isRemember() && Settings.getEmail() != null) {
            emailField.setText(Settings.getEmail());
        }

        // Clear startup message on user interaction
        Runnable clearStartupMessage = () -> {
            // Guarded so the label is cleared once, on the first key or click in either field.
            if (loginMessage != null && !loginMessage.isEmpty()) {
                messageLabel.setText("");
                loginMessage = null;
            }
        };
        emailField.setOnKeyTyped(e -> clearStartupMessage.run());
        passwordField.setOnKeyTyped(e -> clearStartupMessage.run());
        emailField.setOnMouseClicked(e -> clearStartupMessage.run());
        passwordField.setOnMouseClicked(e -> clearStartupMessage.run());

        // Enter key triggers login
        emailField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                // Enter in the email field moves focus to an empty password field. It signs in
                // only when both fields are non-empty.
                if (passwordField.getText().isEmpty()) {
                    passwordField.requestFocus();
                }
                if (!emailField.getText().isEmpty() && !passwordField.getText().isEmpty()) {
                    signin();
                }
            }
        });
        passwordField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER && !emailField.getText().isEmpty() && !passwordField.getText().isEmpty()) {
                signin();
            }
        });

        submitButton.setOnAction(e -> signin());

        closeButton.setOnAction(e -> MainApp.getStage().close());

        WindowMover.install(toolbar, MainApp.getStage());
    }

    /**
     * Field values are read on the FX thread before the task starts; the task uses these copies.
     */
    void signin() {
        String email = emailField.getText();
        String password = passwordField.getText();
        messageLabel.setText("");
        loginMessage = null;

        // The form is re-enabled only on failure paths; on success the product list is created
        // instead.
        disable(true);

        Task<Void> loginTask = new Task<Void>() {
            @Override
            protected Void call() {
                try {
                    SigninResponse response = Services.sessionService.login(email, password, rememberCheckbox.isSelected());
                    // Only an exact "success" result counts. Any other result shows the server's
                    // message followed by the translated explanation.
                    if ("success".equals(response.getResult())) {
                        Settings.setRemember(rememberCheckbox.isSelected());
                        Settings.setToken(response.getToken());
                        Settings.setFirstname(response.getFirstname());
                        Settings.setLastname(response.getLastname());
                        // Session values, including the token, are stored before the catalog and
                        // license calls below run.
                        Settings.setPaceId(response.getPaceId());
                        Settings.setLoggedIn(true);

                        if (rememberCheckbox.isSelected()) {
                            Settings.setEmail(email);
                        } else {
                            Settings.setEmail(null);
                        }

                        // The catalog is fetched only if none is loaded yet; licenses are
                        // refreshed on every successful login.
                        if (Services.productService.getCatalog() == null) {
                            Services.productService.updateCatalog();
                        }
                        Services.licenseService.updateLicenses(null);

                        // UI changes from this background task go through Platform.runLater so
                        // they run on the FX thread.
                        Platform.runLater(() -> new ProductListController().create());
                    } else {
                        Platform.runLater(() -> {
                            disable(false);
                            messageLabel.setText("");
                            String errorMsg = response.getMessage() + "\n" + Translater.get("login.explanation");
                            messageLabel.setText(errorMsg);
                            LOG.debug("Login failed with server response: " + errorMsg);
                        });
                    }
                } catch (ServiceException ex) {
                    // A ServiceException from any call in the try block, including the catalog and
                    // license updates after a successful login, lands here, so the form is
                    // re-enabled with a connection-style message.
                    Platform.runLater(() -> {
                        disable(false);
                        messageLabel.setText("");
                        String errorMsg = getConnectionErrorMessage(ex);
                        messageLabel.setText(errorMsg);
                        LOG.error("Login exception with enhanced message: " + errorMsg, ex);
                    });
                }
                return null;
            }
        };
        // Returns at once; results reach the UI only through the runLater calls inside the task.
        DaemonThreadFactory.start(loginTask, "ic-login");
    }

    /**
     * The close button is not in this list, so the window can still be closed while a sign-in is
     * running.
     */
    private void disable(boolean state) {
        progressIndicator.setVisible(state);
        progressLabel.setVisible(state);
        emailField.setDisable(state);
        passwordField.setDisable(state);
        rememberCheckbox.setDisable(state);
        registerLink.setDisable(state);
        forgotLink.setDisable(state);
        submitButton.setDisable(state);
    }

    /**
     * Get user-friendly connection error message based on exception type.
     * Includes technical details (server name, error message) for troubleshooting.
     * @param ex The exception that occurred
     * @return A user-friendly error message including server details
     */
    private String getConnectionErrorMessage(Exception ex) {
        // A null message falls back to the simple class name, for example "ConnectException". The
        // Details filter below then drops it because it equals the class name.
        String message = ex.getMessage();
        if (message == null) {
            message = ex.getClass().getSimpleName();
        }

        // Build technical details section
        StringBuilder technicalDetails = new StringBuilder();

        // Extract server name from URL
        if (Config.licenseServerUrl != null) {
            try {
                URL url = new URL(Config.licenseServerUrl);
                technicalDetails.append("\n\nServer: ").append(url.getHost());
                if (url.getPort() != -1) {
                    technicalDetails.append(":").append(url.getPort());
                }
            } catch (Exception urlEx) {
                // If the configured value is not a parseable URL, the raw string is shown instead.
                technicalDetails.append("\n\nServer: ").append(Config.licenseServerUrl);
            }
        }

        // Add error message (but don't repeat class names already in text form)
        // If message is just the class name or very generic, skip it
        if (message != null &&
            !message.equals(ex.getClass().getSimpleName()) &&
            !message.toLowerCase().contains("exception") &&
            !message.toLowerCase().contains("java.") &&
            !message.trim().isEmpty()) {
            // Details are added only when the message is not blank, is not the class name, and
            // contains neither "exception" nor "java." in any case. So "Connection refused" is
            // shown, but "java.io.EOFException" is not.
            technicalDetails.append("\nDetails: ").append(message);
        }

        // Empty when no server URL is configured and the message was filtered out; every branch
        // below appends it unchanged.
        String serverInfo = technicalDetails.toString();

        // Check for specific exception types
        if (ex instanceof ConnectException ||
            message != null && message.toLowerCase().contains("connection refused")) {
            // ConnectException is a subclass of SocketException, so this test has to run before
            // the SocketException branch. A message containing "connection refused" also lands
            // here, whatever the exception type.
            return Translater.get("login.connection-error") + serverInfo;
        }

        // UnknownHostException is not a SocketException, so it needs its own branch.
        if (ex instanceof UnknownHostException) {
            return Translater.get("connection.server-unreachable") + serverInfo;
        }

        // SocketTimeoutException is not a SocketException either, so the order relative to the
        // next branch does not matter for it.
        if (ex instanceof SocketTimeoutException) {
            return Translater.get("connection.timeout") + serverInfo;
        }

        if (ex instanceof SocketException) {
            if (message != null && (message.toLowerCase().contains("network is unreachable") ||
                                   message.toLowerCase().contains("no route to host"))) {
                // Only these two phrases count as having no internet; every other SocketException
                // gets the general key.
                return Translater.get("connection.no-internet") + serverInfo;
            }
            return Translater.get("connection.general-error") + serverInfo;
        }

        // Check if it's a ServiceException
        if (ex instanceof ServiceException) {
            // An exception that is none of the socket types above but is a ServiceException gets
            // the same key as a refused connection.
            return Translater.get("login.connection-error") + serverInfo;
        }

        // Generic connection error detection for other exception types
        if (message != null && (
            message.toLowerCase().contains("connection") ||
            message.toLowerCase().contains("network") ||
            message.toLowerCase().contains("host") ||
            message.toLowerCase().contains("timeout"))) {
            // Reached only for other exception types. A keyword found anywhere in the message,
            // such as "host" or "timeout", is enough to pick the connection key; otherwise the raw
            // message plus server info is returned.
            return Translater.get("login.connection-error") + serverInfo;
        }

        // For other errors, show technical details if available
        return message + (serverInfo.isEmpty() ? "" : serverInfo);
    }
}
