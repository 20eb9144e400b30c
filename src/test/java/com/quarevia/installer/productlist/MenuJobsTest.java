/*
 * Drives the menu and window controls of one running program, launched once for the whole class,
 * in a fixed order. Each test leaves the product list showing for the next one. The tests fire
 * controls on the FX thread through fxRun, or through fxLater when a dialog would block.
 * answerDialog reads the dialog and closes it, and the results are then checked in stored
 * preferences, the browser log, the server's upload folder and the stage geometry. The helpers at
 * the end build the synthetic mouse and key events and read files for these checks.
 */
package com.quarevia.installer.productlist;

import static com.quarevia.installer.ProgramTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevia.installer.Config;
import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.installer.login.LoginController;
import com.quarevia.util.Translater;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The main window's menu and window jobs, signed in with a stored token: language, about, the
 * pages opened in the (stand-in) browser, sending the log files, and the window controls. The
 * quit test ends the program and so runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuJobsTest {

    @BeforeAll
    static void showList() throws Exception {
        // The server and the stored token must be in place before launch, so the program comes up
        // signed in and the product list shows within 30 seconds.
        prepare();
        startServer();
        storeToken();
        launch();
        waitFor("the product list", () -> "list".equals(screen()), 30);
    }

    @Test
    @Order(1)
    void languageIsStoredForTheNextStart() throws Exception {
        Menu menu = (Menu) menuItem("languageMenu");
        List<String> names = new ArrayList<>();
        // RadioMenuItems give their text and anything else, such as the separator, is recorded as
        // "-". So the expected order is the system item, a separator, then the supported languages
        // in map order.
        fxRun(() -> menu.getItems().forEach(i -> names.add(i instanceof RadioMenuItem ? i.getText() : "-")));
        List<String> expected = new ArrayList<>(List.of(Translater.get("menu.language.system"), "-"));
        expected.addAll(Translater.SUPPORTED_LANGUAGES.values());
        assertEquals(expected, names);
        assertTrue(fx(() -> ((RadioMenuItem) menu.getItems().get(0)).isSelected()));

        // Index 3 is the second supported language, after the system item (0), the separator (1)
        // and the first language (2). fxLater keeps this thread free to answer the restart dialog,
        // whose text is already in German.
        fxLater(() -> menu.getItems().get(3).fire()); // Deutsch
        assertTrue(answerDialog(null).contains(Translater.get(Locale.GERMAN, "language.restart")));
        assertEquals("de", Preferences.userRoot().node("com.quarevia.installer").get("language", null));
        // choosing it again says nothing (a dialog would block this call)
        fxRun(() -> menu.getItems().get(3).fire());
        assertNull(dialog());
        // the next start reads the stored language
        Settings.read();
        Translater.init();
        assertEquals(Locale.GERMAN, Translater.getLocale());

        // Going back to the system default also asks for a restart and removes the stored key, so
        // the following tests and starts are not left in German.
        fxLater(() -> menu.getItems().get(0).fire()); // system default again
        answerDialog(null);
        assertNull(Preferences.userRoot().node("com.quarevia.installer").get("language", null));
    }

    @Test
    @Order(2)
    void aboutShowsTheVersions() {
        fxLater(() -> menuItem("aboutMenuItem").fire());
        String text = answerDialog(null);
        assertTrue(text.contains("IC Version " + Config.getVersionLabel()), text);
        assertTrue(text.contains("iLok Version " + Services.licenseService.getServiceInformation()), text);
        assertTrue(text.contains("Java Version " + System.getProperty("java.version")), text);
        assertTrue(text.contains("JavaFX Version " + System.getProperty("javafx.version")), text);
    }

    @Test
    @Order(3)
    void pagesOpenInTheBrowser() throws Exception {
        File log = new File(BASE, "browser.log");
        fxRun(() -> {
            menuItem("helpMenuItem").fire();
            menuItem("registerMenuItem").fire();
        });
        // A mouse release on the OPUS row's icon opens one more page.
        Node icon = RowDriver.waitForRowNode("OPUS", "image-view", 10);
        fxRun(() -> icon.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, 0, 0)));
        // Showing the login screen is needed to reach its register and forgot links.
        fxRun(() -> LoginController.show(null));
        Hyperlink register = waitForNode("registerLink", 10), forgot = node("forgotLink");
        fxRun(() -> {
            register.fire();
            forgot.fire();
        });
        // Five actions write five lines but the expected set holds four addresses, so two actions
        // open the same page and Set.copyOf merges them.
        waitFor("five pages", () -> lines(log).size() == 5, 15);
        assertEquals(Set.of("https://media.vendor.example/docs/Quick-Guide_IC.pdf",
                "https://www.vendor.example/register", server.getUrl() + "ic-resources/buy.html",
                "https://www.installer.example/account"), Set.copyOf(lines(log)));
        // The login screen replaced the list, so the list is built again for the later tests.
        fxRun(() -> new ProductListController().create());
        waitFor("the product list", () -> "list".equals(screen()), 10);
    }

    @Test
    @Order(4)
    void logFilesAreSentOnlyAfterConfirmation() throws Exception {
        File logs = new File(BASE, "server/logs");
        File opusLogs = new File(INSTALLER, "Opus/log");
        // Two player logs are written so the report must carry their contents.
        opusLogs.mkdirs();
        Files.writeString(new File(opusLogs, "opus-1.log").toPath(), "first run");
        Files.writeString(new File(opusLogs, "opus-2.log").toPath(), "second run");
        fxLater(() -> menuItem("logMenuItem").fire());
        answerDialog(Translater.get("system-info.dont"));
        // An empty FX run lets pending FX work finish before the checks that no dialog followed
        // and nothing was uploaded.
        fxRun(() -> { });
        assertNull(dialog());
        assertEquals(0, count(logs));

        fxLater(() -> menuItem("logMenuItem").fire());
        answerDialog(Translater.get("system-info.send"));
        assertTrue(answerDialog(null).contains(Translater.get("system-info.confirmation")));
        // After the confirmation exactly one report is in the server's log folder.
        assertEquals(1, count(logs));
        String report = read(logs.listFiles()[0]);
        assertTrue(report.contains(Settings.getToken()) && report.contains(Config.getVersionLabel()), report);
        assertTrue(report.contains("InstallationCenter.log") && report.contains("Software"), report);
        assertTrue(report.contains("first run") && report.contains("second run"), report);
    }

    @Test
    @Order(5)
    void windowMinimisesMovesAndResizes() {
        fxRun(() -> ((ButtonBase) node("minimizeButton")).fire());
        assertTrue(fx(() -> MainApp.stage.isIconified()));
        fxRun(() -> MainApp.stage.setIconified(false));

        // the window system answers a move or resize later: wait for the stage to settle
        double x = fx(() -> MainApp.stage.getX()), y = fx(() -> MainApp.stage.getY());
        Node toolbar = node("toolbar"), statusbar = node("statusbar");
        fxRun(() -> {
            // Pressing at (x+10, y+10) and dragging to (x+60, y+40) is an offset of 50 and 30, so
            // the stage should settle at x+50, y+30.
            toolbar.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, x + 10, y + 10));
            toolbar.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, x + 60, y + 40));
        });
        waitFor("the move", () -> List.of(x + 50, y + 30).equals(fx(() -> List.of(MainApp.stage.getX(), MainApp.stage.getY()))), 5);

        double h = fx(() -> MainApp.stage.getHeight());
        fxRun(() -> {
            // The status bar resizes by the screen-y difference: 580 − 500 = 80 pixels taller.
            statusbar.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 0, 500));
            statusbar.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 0, 580));
        });
        waitFor("80 px more", () -> fx(() -> MainApp.stage.getHeight()) == h + 80, 5);
        // A drag far up would shrink the window below its limit, so the height stops at 700.
        fxRun(() -> statusbar.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 0, 0)));
        waitFor("the minimum height", () -> fx(() -> MainApp.stage.getHeight()) == 700, 5);
    }

    /**
     * The close button and the quit item close the window (the toolkit's implicit exit held back
     * for them); the key shortcut then quits: stop() runs to its exit watchdog, which ends the JVM
     * 3 s later, after this last test has returned.
     */
    @Test
    @Order(6)
    void closeAndQuitEndTheProgram() {
        // With implicit exit off, hiding the only window does not end the toolkit, so the loop can
        // show the stage again after each close.
        Platform.setImplicitExit(false);
        for (Runnable close : List.<Runnable>of(() -> ((ButtonBase) node("closeButton")).fire(),
                () -> menuItem("quitMenuItem").fire())) {
            fxRun(close);
            assertFalse(fx(() -> MainApp.stage.isShowing()));
            fxRun(() -> MainApp.stage.show());
        }
        Platform.setImplicitExit(true);
        Node root = node("productListView");
        // Q without meta must leave the window open; only the meta shortcut quits.
        fxRun(() -> root.fireEvent(key(false)));
        assertTrue(fx(() -> MainApp.stage.isShowing()));
        fxRun(() -> root.fireEvent(key(true)));
        // The watchdog thread's name shows that stop() has run, since the JVM itself is still
        // alive for 3 s.
        waitFor("stop() and its watchdog", () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("ic-exit-watchdog")), 10);
        assertFalse(MainApp.stage.isShowing());
    }

    /**
     * The scene position is fixed at 10,10 and only the screen position varies, since the move and
     * resize handlers work from screen coordinates. The flags give no modifiers, the primary
     * button down, a synthesized event and still-since-press.
     */
    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double screenX, double screenY) {
        return new MouseEvent(type, 10, 10, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, true, null);
    }

    private static KeyEvent key(boolean meta) {
        // Only the meta flag varies; shift, control and alt stay up.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "q", "q", KeyCode.Q, false, false, false, meta);
    }

    /**
     * The checked exception is wrapped so the method can be used inside waitFor lambdas.
     */
    private static List<String> lines(File f) {
        try {
            return read(f).lines().toList();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * listFiles gives null while the folder does not exist yet, which counts as 0.
     */
    private static int count(File dir) {
        return dir.listFiles() == null ? 0 : dir.listFiles().length;
    }
}
