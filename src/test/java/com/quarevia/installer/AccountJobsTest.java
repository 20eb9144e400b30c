package com.quarevia.installer;

import static com.quarevia.installer.ProgramTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationType;
import com.quarevia.service.production.DownloadTask;
import com.quarevia.util.Translater;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

/**
 * The account jobs from a start with the server down (StartupTest checks its message): sign-in
 * while it is down, then with the server up a wrong password, a password with a space, '+' and '&',
 * Enter with an empty field, sign-in by Enter with remember off, refresh, and sign-out during a
 * download.
 */
class AccountJobsTest {

    @Test
    void serverDownThenSignInRefreshAndSignOut() throws Exception {
        prepare();
        launch();
        waitFor("the login screen", () -> "login".equals(screen()), 30);
        TextField email = node("emailField"), password = node("passwordField");
        Button submit = node("submitButton");
        fxRun(() -> {
            email.setText(EMAIL);
            password.setText("wrong");
            submit.fire();
        });
        waitFor("the connection message",
                () -> text("messageLabel").startsWith(Translater.get("login.connection-error")), 15);

        startServer();
        fxRun(submit::fire);
        waitFor("the server's message", () -> text("messageLabel").startsWith("wrong password"), 15);
        assertTrue(text("messageLabel").contains(Translater.get("login.explanation")));
        assertEquals("Sam", Services.sessionService.login("second@example.com", "p@ss w+rd&x=1%", false).getFirstname());

        // Enter with an empty field does not sign in (signin() would disable the form at once)
        fxRun(() -> {
            password.clear();
            enter(email);
            enter(password);
            email.clear();
            password.setText(PASSWORD);
            enter(password);
        });
        assertFalse(fx(submit::isDisabled));
        assertTrue(text("messageLabel").startsWith("wrong password"));

        fxRun(() -> {
            email.setText(EMAIL);
            enter(password);
        });
        waitFor("the product list", () -> "list".equals(screen()), 30);
        assertEquals("Tess Tester", text("nameLabel"));
        assertTrue(Settings.getToken() != null && prefs().get("token", null) == null);

        // refresh runs the update again after the failed one at start: it takes the new version
        setAccountVersion(7);
        Node refresh = node("refreshIcon");
        fxRun(() -> refresh.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        waitFor("the refreshed account version", () -> Integer.valueOf(7).equals(Settings.getAccountVersion()), 15);

        // a download that cannot reach the server keeps running until sign-out stops it
        server.stop();
        Product product = Services.productService.findProductByTitle("Meadow Strings");
        fxRun(() -> Services.installerService.installProduct(product, new File(BASE, "download"), InstallationType.INSTALL));
        DownloadTask task = Services.installerService.getTask(product);
        waitFor("the download", () -> fx(task::isRunning), 10);
        fxRun(() -> menuItem("signoutMenuItem").fire());
        waitFor("the login screen", () -> "login".equals(screen()), 10);
        waitFor("the stopped download", () -> fx(task::isDone), 10);
        assertTrue(fx(task::isCancelled));
        assertNull(Services.installerService.getTask(product));
        assertNull(Settings.getToken());
        assertNull(prefs().get("token", null));
    }

    static String text(String id) {
        return fx(() -> ((Label) node(id)).getText());
    }

    static void enter(Node target) {
        target.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
    }

    static Preferences prefs() {
        return Preferences.userRoot().node("com.quarevia.installer");
    }

    static void setAccountVersion(int version) throws Exception {
        File accounts = new File(BASE, "server/accounts.properties");
        Files.writeString(accounts.toPath(),
                read(accounts).replace("account.1.version=1", "account.1.version=" + version));
    }
}
