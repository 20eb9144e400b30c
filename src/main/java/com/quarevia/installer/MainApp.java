/*
 * Starts the JavaFX installer application and keeps it wired to the operating system. main sets
 * network system properties, logs the environment, loads settings and translations, and prepares
 * Config and Services in a fixed order before calling launch. start shows the splash and main
 * stage and ties stage events to Services broadcasts and saved window bounds. It then runs
 * Services.updateAll in the background, and the task's handler opens either the login screen or
 * the product list. Volume and USB callbacks from the OS service feed back into listeners and
 * license locations. stop waits for the update thread, tears down the tray icon, monitors and
 * downloads, then arms a forced exit.
 */
package com.quarevia.installer;

import com.quarevia.installer.login.LoginController;
import com.quarevia.installer.productlist.ProductListController;
import com.quarevia.installer.splash.SplashScreen;
import com.quarevia.service.OsService;
import com.quarevia.service.production.URLSigner;
import com.quarevia.util.AlertDialog;
import com.quarevia.util.ServiceException;
import com.quarevia.util.StopWatch;
import com.quarevia.util.Translater;

import java.awt.Desktop;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point into the app
 *
 */
public class MainApp extends Application implements OsService.VolumeChangedListener, OsService.USBChangedListener {
    /**
     * Also serves as the lock that guards volumesInvalid in volumeChanged and in its timer task.
     */
    static final Logger LOG = LogManager.getLogger(MainApp.class.getName());
    
    public static Stage stage;
    public static Application self;
    /**
     * True while a coalesced volume refresh is pending. It is read and written only while holding
     * the LOG monitor.
     */
    static Boolean volumesInvalid = false;

    private static void syslog(String property) {
        LOG.info(property + ": " + System.getProperty(property));
    }
    public static void main(String[] args) {
        // PWD is not set in every environment, in which case this prints null.
        String currentDir = System.getenv("PWD");
        System.out.println("Current dir:" + currentDir);

        // These are set before any network code runs, because the default SSL context reads them
        // when it is first used. The relative store path resolves against the working directory.
        System.setProperty("javax.net.ssl.trustStore", "cacerts");
        System.setProperty("javax.net.ssl.trustStorePassword","");
        System.setProperty("java.net.preferIPv4Stack" , "true");
        System.setProperty("javax.net.debug","trustmanager");

        syslog("java.library.path");
        syslog("java.class.path");
        syslog("java.home");
        syslog("java.vendor");
        syslog("java.version");
        syslog("os.arch");
        syslog("os.version");
        syslog("user.home");
        syslog("user.dir");
        syslog("javax.net.ssl.trustStore");
        // Raises the JUL level of this Jersey logger so that only its SEVERE records are emitted.
        java.util.logging.Logger.getLogger("org.glassfish.jersey.client.innate.inject.NonInjectionManager").setLevel(Level.SEVERE);
        Settings.read();
        Translater.init();
        URLSigner.initialize();

        try {
            StopWatch w = new StopWatch("Config init");
            Config.initPlatform(); // independent of Services
            // startup chooses the OS service through Config.isMac, so it needs the platform set on
            // the line above.
            Services.startup();
            Config.initServer(); // reads IC.config via osService
            w.stop();
            LOG.info(Config.getVersionLabel());
            // Where the desktop supports it, the OS may end the process without sending quit
            // events.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_SUDDEN_TERMINATION)) {
                Desktop.getDesktop().enableSuddenTermination();
            }
            // launch blocks until the JavaFX application exits and calls start on the FX thread;
            // exceptions it throws reach the catch below.
            launch(args);
        } catch (Exception e) {
            LOG.error("Exception in main", e);
        }
    }

    @Override
    public void stop() {
        // Wait for the background update thread before tearing down.
        Services.waitForUpdate();
        // Now tear down UI + monitors
        MenuIcon.get().uninstall();
        // Reverses installMonitor(true) from the success path of the update handler in start.
        Services.licenseService.installMonitor(false);

        // Ensure download states are saved before closing
        Services.installerService.cancelAllDownloadsAndSaveState();

        // Stop the background installer service
        Services.installerService.terminate();

        // Removes the volume and USB listeners that start installs as its last step.
        removeSystemListener();

        // Safety net: if anything leaves the JVM alive on teardown,
        // force a hard exit after a short grace period.
        java.util.Timer exitTimer = new java.util.Timer("ic-exit-watchdog", true);
        // The timer thread is a daemon, so it cannot keep the JVM alive by itself. After 3000 ms,
        // System.exit also runs the shutdown hook from start, which saves download state a second
        // time.
        exitTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                LOG.info("Exit watchdog forcing process termination");
                System.exit(0);
            }
        }, 3000);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // These statics let MenuIcon, openWebSite and other code reach the stage and the host
        // services.
        MainApp.stage = stage;
        MainApp.self = this;
        // With implicit exit on, closing the last window ends the FX runtime, which then calls
        // stop.
        Platform.setImplicitExit(true);

        setUserAgentStylesheet("MODENA");

        MenuIcon.get().install();
        
        // Install shutdown hook to save download states on any shutdown scenario
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOG.info("Application shutdown hook triggered - saving download states");
            try {
                if (Services.installerService != null) {
                    Services.installerService.cancelAllDownloadsAndSaveState();
                }
            } catch (Exception e) {
                LOG.error("Error in shutdown hook", e);
            }
        }));

        // A failed splash is retried once; a second failure is only logged and startup continues.
        try {
            new SplashScreen().create();
        } catch (Exception e1) {
            try {
                new SplashScreen().create();
            } catch (Exception e2) {
                LOG.error("Could not open splash screen", e2);
            }
        }

        try {
            stage.setTitle("EastWest Installation Center");
            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/EWLogo@2x.png")));
            // Both branches make the stage undecorated and show it; only non-mac also sets it
            // resizable and fully opaque.
            if (Config.isMac()) {
                stage.initStyle(StageStyle.UNDECORATED);
                stage.show();
            } else {
                stage.initStyle(StageStyle.UNDECORATED);
                stage.setResizable(true);
                stage.setOpacity(1);
                stage.show();
            }
            stage.setOnCloseRequest((WindowEvent event1) -> {
                LOG.info("Application OnCloseRequest");
                stage.close();
            });
            // On every hide, listeners get appHidden and the window bounds are stored under the
            // user Preferences node "Stage" as X, Y, W and H. flush forces the write, and its
            // BackingStoreException is logged.
            stage.setOnHidden((WindowEvent event1) -> {
                try {
                    Services.notifyListeners("appHidden", stage);
                    Preferences preferences = Preferences.userRoot().node("Stage");
                    preferences.putDouble("X", stage.getX());
                    preferences.putDouble("Y", stage.getY());
                    preferences.putDouble("W", stage.getWidth());
                    preferences.putDouble("H", stage.getHeight());
                    preferences.flush();
                } catch (BackingStoreException ex) {
                    LOG.error("", ex);
                }
            });
            // Fires before the window becomes visible; the broadcast itself is posted to the FX
            // thread.
            stage.setOnShowing((WindowEvent event) -> {
                Services.notifyListeners("appShown", stage);
            });
        } catch (Exception e) {
            LOG.error("Could not open splash screen", e);
        }

        try {
            // Services.updateAll registers this handler for success, cancellation and failure. A
            // failure shows the login screen with a message built from the task's exception.
            // Success or cancellation installs the license monitor and opens the product list when
            // the task marked the user logged in, or else the login screen. An exception there is
            // also turned into a login message.
            EventHandler<WorkerStateEvent> handler = (WorkerStateEvent event) -> {
                if (event.getEventType() == WorkerStateEvent.WORKER_STATE_FAILED) {
                    LoginController.show(getStartupErrorMessage(event.getSource().getException()));
                } else {
                    Platform.runLater(() -> {
                        try {
                            Services.licenseService.installMonitor(true);
                            if (Settings.getLoggedIn()) {
                                new ProductListController().create();
                            } else {
                                LoginController.show(null);
                            }
                        } catch (Exception ex) {
                            LoginController.show(getStartupErrorMessage(ex));
                        }
                    });
                }
            };
            // updateAll returns at once if an update is already running, and then this handler is
            // never called.
            Services.updateAll(handler);
        } catch (Exception e) {
            LOG.error("Could not start login", e);
        }
        // Runs whatever the update's outcome, since the task finishes later on its own thread.
        installSystemListener();
    }

    public static Stage getStage() {
        return stage;
    }

    public static Application getSelf() {
        return MainApp.self;
    }

    public static void openWebSite(String url) {
        // self is set in start, so this needs start to have run.
        self.getHostServices().showDocument(url);
    }

    public static void sendLogFiles() {
        int result = AlertDialog.question(
                Translater.get("system-info.title"),
                Translater.get("system-info.explanation"),
                Translater.get("system-info.dont"),
                Translater.get("system-info.send"));
        // Only a result of 2 collects and uploads the logs; any other answer does nothing.
        if (result == 2) {
            try {
                Map<String, String> logFiles = Services.osService.collectLogFiles();
                Services.sessionService.sendLogFiles(Settings.getToken(), logFiles);
            } catch (ServiceException ex) {
                // The early return keeps the confirmation dialog from following the error.
                // Exceptions other than ServiceException propagate to the caller.
                AlertDialog.information(Translater.get("system-info.title"), Translater.get("system-info.error", ex.getLocalizedMessage()));
                return;
            }
            AlertDialog.information(Translater.get("system-info.title"), Translater.get("system-info.confirmation"));
        }
    }

    private void installSystemListener() {
        // If installing fails, the app runs on without volume or USB notifications.
        try {
            Services.osService.installVolumeListener(this);
            Services.osService.installUSBListener(this);
        } catch (Exception e) {
            LOG.error("Could not install system listener", e);
        }
    }

    private void removeSystemListener() {
        Services.osService.removeVolumeListener();
        Services.osService.removeUSBListener();
    }

    @Override
    public void volumeChanged() {
        LOG.debug("Volumes changed");
        // The first change sets the flag and arms a daemon timer; changes arriving while the flag
        // is set are dropped. For example, changes at 0, 0.5 and 1.8 s produce one "volumeChanged"
        // broadcast at 2 s, and a change at 2.1 s arms a new timer.
        synchronized (LOG) {
            if (!volumesInvalid) {
                volumesInvalid = true;
                // Coalesce volume notifications arriving within 2 seconds into a single refresh
                (new Timer(true)).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (LOG) {
                            volumesInvalid = false;
                            Platform.runLater(() -> {
                                Services.notifyListeners("volumeChanged", null);
                            });
                        }
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void usbChanged() {
        try {
            LOG.info("USB changed");
            // The locations are refreshed on the thread that delivered the USB callback.
            Services.licenseService.updateAvailableLocations();
        } catch (ServiceException ex) {
            LOG.error("", ex);
        }
    }
    
    /**
     * Extracts a friendly error message from a startup exception
     * @param ex The exception that occurred
     * @return A user-friendly error message suitable for display in the login dialog
     */
    private static String getStartupErrorMessage(Throwable ex) {
        // Try to get the actual underlying exception message
        String message = ex.getMessage();
        // An exception without a message is described by its simple class name, e.g.
        // "NullPointerException".
        if (message == null) {
            message = ex.getClass().getSimpleName();
        }
        
        // Build rich error message with technical details
        StringBuilder technicalDetails = new StringBuilder();
        
        // Add server URL to connection-related errors
        if (Config.licenseServerUrl != null) {
            try {
                URL url = new URL(Config.licenseServerUrl);
                technicalDetails.append("\n\nServer: ").append(url.getHost());
                if (url.getPort() != -1) {
                    technicalDetails.append(":").append(url.getPort());
                }
            } catch (Exception urlEx) {
                // If URL parsing fails, just use the raw URL
                technicalDetails.append("\n\nServer: ").append(Config.licenseServerUrl).append(" ").append(urlEx.getMessage());
            }
        }
        
        // Add technical details from the exception
        if (message != null && !message.equals(ex.getClass().getSimpleName())) {
            // Don't repeat class name, but include meaningful technical info
            if (!message.toLowerCase().contains("exception") && !message.toLowerCase().contains("java.") && !message.trim().isEmpty()) {
                // Details are added only when the message differs from the class name, is not
                // blank, and contains neither "exception" nor "java." in any case. "Connection
                // refused: connect" passes; "java.net.ConnectException: x" does not.
                technicalDetails.append("\nDetails: ").append(message);
            }
        }
        
        // Empty when there is no server URL and no details qualified, so the fallback return adds
        // nothing.
        String serverInfo = technicalDetails.toString();
        
        // Check for connection-related errors with specific user-friendly messages
        if (ex instanceof ConnectException || 
            (message != null && message.toLowerCase().contains("connection refused"))) {
            // ConnectException is a subclass of SocketException, so it has to be tested before the
            // SocketException branch below. A message containing "connection refused" is matched
            // here whatever its type.
            return Translater.get("startup.connection-error") + serverInfo;
        } else if (ex instanceof UnknownHostException) {
            // DNS lookup failed
            return Translater.get("connection.server-unreachable") + serverInfo;
        } else if (ex instanceof SocketTimeoutException) {
            // Connection timed out
            return Translater.get("connection.timeout") + serverInfo;
        } else if (ex instanceof SocketException) {
            // Only these two phrases map to the no-internet text; any other socket error gets the
            // general connection text.
            if (message != null && (message.toLowerCase().contains("network is unreachable") ||
                                   message.toLowerCase().contains("no route to host"))) {
                return Translater.get("connection.no-internet") + serverInfo;
            }
            // For other socket errors, use generic connection error but still show server
            return Translater.get("connection.general-error") + serverInfo;
        } else if (ex instanceof ServiceException) {
            // Check the underlying cause for the actual error
            Throwable cause = ex.getCause();
            if (cause != null) {
                // The cause is analysed from scratch, so a ServiceException wrapping an
                // UnknownHostException yields the server-unreachable text. A ServiceException with
                // no cause falls through to the keyword check.
                return getStartupErrorMessage(cause); // Recursively analyze the cause
            }
        }
        // A case-insensitive keyword fallback: a message such as "Read timeout" gets the
        // connection-error text; anything else is returned as is, followed by any server info.
        if (message != null && (
                   message.toLowerCase().contains("connection") ||
                   message.toLowerCase().contains("network") ||
                   message.toLowerCase().contains("host") ||
                   message.toLowerCase().contains("timeout"))) {
            // For any other network-related error, use the generic connection message with details
            return Translater.get("startup.connection-error") + serverInfo;
        }
        // For application errors, show the clear message with technical details if available
        return message + (serverInfo.isEmpty() ? "" : serverInfo);
    }
}
