package com.quarevia.installer;

import static com.quarevia.installer.AccountJobsTest.*;
import static com.quarevia.installer.ProgramTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevia.installer.productlist.ProductRow;

import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * A start with a remembered sign-in: the product list at once with its feeds, the licence monitor
 * taking a change of the account's version, and sign-out and sign-in with remember on.
 */
class RememberedAccountTest {

    @Test
    void storedTokenOpensListAndMonitorNoticesVersionChange() throws Exception {
        prepare();
        startServer();
        Settings.setFirstname("Tess");
        Settings.setLastname("Tester");
        storeToken();

        launch();
        waitFor("the product list", () -> "list".equals(screen()), 30);
        assertEquals(List.of("splash", "list"), screens);
        assertEquals("Tess Tester", text("nameLabel"));
        ListView<?> rows = node("productListView");
        assertTrue(fx(() -> rows.getItems().stream().anyMatch(r -> r instanceof ProductRow)));

        // the monitor checks every 10 s and updates the services when the version changed
        assertEquals(1, Settings.getAccountVersion());
        setAccountVersion(3);
        waitFor("the monitor's update", () -> Integer.valueOf(3).equals(Settings.getAccountVersion()), 25);
        waitFor("the end of the update", () -> !Services.updating, 10);

        // sign-out forgets the token but keeps the remembered email; sign-in with remember on stores it
        fxRun(() -> menuItem("signoutMenuItem").fire());
        waitFor("the login screen", () -> "login".equals(screen()), 10);
        assertNull(Settings.getToken());
        assertNull(prefs().get("token", null));
        TextField email = node("emailField"), password = node("passwordField");
        assertEquals(EMAIL, fx(email::getText));
        assertTrue(fx(((CheckBox) node("rememberCheckbox"))::isSelected));
        fxRun(() -> {
            password.setText(PASSWORD);
            enter(password);
        });
        waitFor("the product list", () -> "list".equals(screen()), 30);
        assertEquals("Tess Tester", text("nameLabel"));
        assertTrue(Settings.getToken() != null && Settings.getToken().equals(prefs().get("token", null)));
        assertEquals(EMAIL, prefs().get("email", null));
    }
}
