package com.quarevia.installer;

import static com.quarevia.installer.ProgramTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevia.util.Translater;

import java.util.List;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/**
 * Start-up through MainApp's own path with no token stored and the server down: the splash, then
 * the login screen with the program's connection message.
 */
class StartupTest {

    @Test
    void startShowsSplashThenLoginWithConnectionMessage() throws Exception {
        prepare();
        launch();
        waitFor("the login screen", () -> "login".equals(screen()), 30);
        assertEquals(List.of("splash", "login"), screens);
        String message = fx(() -> ((Label) node("messageLabel")).getText());
        assertTrue(message.startsWith(Translater.get("startup.connection-error")), message);
        assertTrue(message.contains("127.0.0.1:" + port), message);
    }
}
