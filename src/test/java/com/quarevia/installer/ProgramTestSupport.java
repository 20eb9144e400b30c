package com.quarevia.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;

import standin.StandinServer;

/**
 * Runs the program as the start command does: the stand-in base folder of IC_STANDIN_HOME (the
 * tests' working directory is its installer folder), IC.config pointing at the stand-in server on
 * this machine, empty preferences, and NewMain on its own thread. Every test class runs in a JVM
 * of its own, as the program launches JavaFX once.
 */
public final class ProgramTestSupport {
    public static final File BASE = new File(System.getenv("IC_STANDIN_HOME"));
    public static final File INSTALLER = new File(BASE, "installer");
    public static final File STUBS = new File(System.getProperty("basedir"), "stubs");
    public static final String EMAIL = "tester@example.com";
    public static final String PASSWORD = "standin-pass";

    public static int port;
    public static StandinServer server;

    private ProgramTestSupport() {
    }

    /**
     * Empties the base folder and the preferences and writes IC.config for a free port. The
     * server is not started.
     */
    public static void prepare(String... configLines) throws Exception {
        for (File f : BASE.listFiles() == null ? new File[0] : BASE.listFiles()) {
            if (!f.equals(INSTALLER)) {
                delete(f);
            }
        }
        for (File f : INSTALLER.listFiles() == null ? new File[0] : INSTALLER.listFiles()) {
            if (!f.getName().equals("InstallationCenter.log")) {
                delete(f);
            }
        }
        new File(INSTALLER, "ProductChunks").mkdirs();
        new File(BASE, "download").mkdirs();
        Preferences.userRoot().node("com.quarevia.installer").removeNode();
        Preferences.userRoot().flush();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        StringBuilder config = new StringBuilder();
        config.append("server.url=http://127.0.0.1:").append(port).append("/\n");
        config.append("xml.root=http://127.0.0.1:").append(port).append("/ic-resources/\n");
        config.append("probe.host=127.0.0.1\n");
        for (String line : configLines) {
            config.append(line).append('\n');
        }
        Files.writeString(new File(INSTALLER, "IC.config").toPath(), config);
    }

    public static StandinServer startServer() throws IOException {
        server = StandinServer.start(port, new File(BASE, "server"), STUBS);
        return server;
    }

    /** The screens the main stage has shown, in order: splash, login, list or other. */
    public static final List<String> screens = new CopyOnWriteArrayList<>();

    /**
     * Signs in over HTTP to the running stand-in server and stores the token as a remembered
     * sign-in, as the login screen does with remember on.
     */
    public static void storeToken() throws IOException {
        String body;
        HttpURLConnection post = (HttpURLConnection) new URL(server.getUrl() + "session/signin").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("email=" + EMAIL + "&password=" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = post.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
        if (!m.find()) {
            throw new AssertionError(body);
        }
        Settings.setRemember(true);
        Settings.setEmail(EMAIL);
        Settings.setToken(m.group(1));
    }

    /**
     * Starts the program and waits until its stage shows.
     */
    public static void launch() {
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            if (MainApp.stage != null && screens.isEmpty() && MainApp.stage.getScene() != null) {
                screens.add(screen(MainApp.stage.getScene()));
                MainApp.stage.sceneProperty().addListener((o, old, scene) -> screens.add(screen(scene)));
            }
        });
        Thread main = new Thread(() -> NewMain.main(new String[0]), "test-main");
        main.setDaemon(true);
        main.start();
        waitFor("the stage", () -> MainApp.stage != null && fx(() -> MainApp.stage.isShowing()), 30);
    }

    static String screen(Scene scene) {
        Parent root = scene.getRoot();
        return root.lookup("#buildLabel") != null ? "splash" : root.lookup("#emailField") != null ? "login"
                : root.lookup("#productListView") != null ? "list" : "other";
    }

    /**
     * @return the screen the main stage shows now
     */
    public static String screen() {
        return fx(() -> screen(MainApp.stage.getScene()));
    }

    /**
     * Runs the call on the FX thread and returns its result.
     */
    public static <T> T fx(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void fxRun(Runnable run) {
        fx(() -> {
            run.run();
            return null;
        });
    }

    /**
     * Posts the action without waiting, for actions that open a modal dialog.
     */
    public static void fxLater(Runnable run) {
        Platform.runLater(run);
    }

    public static void waitFor(String what, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * @return the node with this fx:id in the main stage, or null
     */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(String id) {
        return (T) fx(() -> MainApp.stage.getScene() == null ? null : MainApp.stage.getScene().lookup("#" + id));
    }

    /**
     * Waits until the main stage shows the node with this fx:id.
     */
    public static <T extends Node> T waitForNode(String id, int seconds) {
        waitFor("#" + id, () -> node(id) != null, seconds);
        return node(id);
    }

    /**
     * @return the menu item with this fx:id in the main window's menu
     */
    public static MenuItem menuItem(String id) {
        return fx(() -> {
            for (Node n : MainApp.stage.getScene().getRoot().lookupAll(".menu-button")) {
                for (MenuItem item : ((MenuButton) n).getItems()) {
                    if (id.equals(item.getId())) {
                        return item;
                    }
                }
            }
            return null;
        });
    }

    /**
     * @return the pane of the dialog that shows, or null
     */
    public static DialogPane dialog() {
        return fx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                    return (DialogPane) w.getScene().getRoot();
                }
            }
            return null;
        });
    }

    /**
     * Waits for a dialog and presses its button with this text.
     *
     * @return the dialog's text
     */
    public static String answerDialog(String buttonText) {
        waitFor("a dialog", () -> dialog() != null, 30);
        DialogPane pane = dialog();
        return fx(() -> {
            String text = pane.getHeaderText() + "\n" + pane.getContentText();
            for (ButtonType type : pane.getButtonTypes()) {
                if (buttonText == null || type.getText().equals(buttonText)) {
                    ((Button) pane.lookupButton(type)).fire();
                    break;
                }
            }
            return text;
        });
    }

    public static String read(File file) throws IOException {
        return file.exists() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
    }

    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null && !Files.isSymbolicLink(f.toPath())) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
