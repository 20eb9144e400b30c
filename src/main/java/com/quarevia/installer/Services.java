/*
 * Acts as the program's service registry and message bus. startup creates every service, using
 * mock session and license services when test is set and picking the OS service from Config.isMac,
 * so Config.initPlatform must run first. Listeners receive string messages through
 * notifyListeners, which posts them to the FX thread and runs them directly when posting throws.
 * Two observable properties carry progress text and state for the UI. updateAll runs one
 * background update at a time: it validates the session, loads the catalog and refreshes licenses,
 * and waitForUpdate lets shutdown join that thread.
 */
package com.quarevia.installer;

import com.quarevia.service.FileService;
import com.quarevia.service.InstallerService;
import com.quarevia.service.LicenseService;
import com.quarevia.service.OsService;
import com.quarevia.service.ProductService;
import com.quarevia.service.SessionService;
import com.quarevia.service.production.FileServiceImpl;
import com.quarevia.service.production.InstallerServiceImpl;
import com.quarevia.service.production.LicenseServiceImpl;
import com.quarevia.service.production.MacOSXService;
import com.quarevia.service.production.ProductServiceImpl;
import com.quarevia.service.production.SessionServiceImpl;
import com.quarevia.service.production.WindowsService;
import com.quarevia.service.test.LicenseServiceMock;
import com.quarevia.service.test.SessionServiceMock;
import com.quarevia.util.DaemonThreadFactory;
import com.quarevia.util.MessageListener;
import com.quarevia.util.ProgressState;
import com.quarevia.util.ServiceException;
import com.quarevia.util.StopWatch;
import com.quarevia.util.Translater;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.event.EventHandler;

public class Services {
    /**
     * Selects the mock session and license services in startup.
     */
    static boolean test = false;
    static List<MessageListener> listeners = new ArrayList<>();
    static Thread updateThread;
    /**
     * True from just before the update thread starts until the task finishes, whether it succeeds
     * or fails.
     */
    static boolean updating = false;
    public static ProductService productService;
    public static SessionService sessionService;
    public static LicenseService licenseService;
    public static InstallerService installerService;
    public static OsService osService;
    public static FileService fileService;
    public static final StringProperty progressMessage = new SimpleStringProperty();
    
    /**
     * Current progress state; reset to null when a plain message is set.
     */
    public static final ObjectProperty<ProgressState> progressState = new SimpleObjectProperty<>();

    public static void startup() {
        if (test) {
            productService = new ProductServiceImpl();
            sessionService = new SessionServiceMock();
            licenseService = new LicenseServiceMock();
            installerService = new InstallerServiceImpl();
            fileService = new FileServiceImpl();
        } else {
            productService = new ProductServiceImpl();
            sessionService = new SessionServiceImpl();
            licenseService = new LicenseServiceImpl();
            installerService = new InstallerServiceImpl();
            fileService = new FileServiceImpl();
        }

        // Needs Config.platform to be set; isMac throws NullPointerException while it is null.
        if (Config.isMac()) {
            osService = new MacOSXService();
        } else {
            osService = new WindowsService();
        }
    }

    public static void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public static void notifyListeners(String message, Object source) {
        try {
            if (isJavaFXAvailable()) {
                // Platform.runLater throws IllegalStateException before the FX toolkit starts; the
                // catch then delivers on the calling thread.
                Platform.runLater(() -> {
                    listeners.stream().forEach((listener) -> {
                        listener.messageReceived(message, source);
                    });
                });
            } else {
                listeners.stream().forEach((listener) -> {
                    listener.messageReceived(message, source);
                });
            }
        } catch (Exception e) {
            try {
                // Exceptions from listeners on this path are swallowed.
                listeners.stream().forEach((listener) -> {
                    listener.messageReceived(message, source);
                });
            } catch (Exception e2) {
                // Listener execution failed outside FX thread
            }
        }
    }

    public static void setMessage(String string) {
        try {
            if (isJavaFXAvailable()) {
                Platform.runLater(() -> {
                    // Clearing the state before setting the text means observers of the text never
                    // see a stale progress state.
                    progressState.set(null);
                    progressMessage.set(string);
                });
            } else {
                progressState.set(null);
                progressMessage.set(string);
            }
        } catch (Exception e) {
            // JavaFX not available or not initialized, fall back to direct operation
            try {
                progressState.set(null);
                progressMessage.set(string);
            } catch (Exception e2) {
                // Property not available either
            }
        }
    }

    /**
     * Sets the current progress state.
     */
    public static void setProgressState(ProgressState state) {
        try {
            if (isJavaFXAvailable()) {
                // Unlike setMessage, this leaves progressMessage unchanged.
                Platform.runLater(() -> progressState.set(state));
            } else {
                progressState.set(state);
            }
        } catch (Exception e) {
            try {
                progressState.set(state);
            } catch (Exception e2) {
                // Property not available
            }
        }
    }

    public static void updateAll(EventHandler handler) {
        // A call made while an update runs is dropped, along with its handler.
        if (updating) {
            return;
        }
        Task<Void> updateTask = new Task<Void>() {
            @Override
            protected Void call() throws ServiceException {
                boolean validToken = false;
                try {
                    String token = Settings.getToken();
                    if (token != null) {
                        // A validation result of 0 or more counts as valid; with no token, the
                        // user is never logged in.
                        validToken = Services.sessionService.validate(token) >= 0;
                    }
                    String version = Services.licenseService.getServiceInformation();
                    MainApp.LOG.info(version);
                    // Login needs both a valid token and service information containing this text.
                    // A null service information string throws here and fails the task.
                    boolean loggedIn = validToken && version.contains("PACE");
                    Settings.setLoggedIn(loggedIn);
                    StopWatch w = new StopWatch("catalog update");
                    Services.notifyListeners("notification", Translater.get("notification.updating-products"));
                    Services.setMessage(Translater.get("notification.updating-products"));
                    // The catalog loads for every user; licenses load only when logged in.
                    Services.productService.loadCatalog();
                    w.stop();
                    w = new StopWatch("license update");
                    if (loggedIn) {
                        Services.setMessage(Translater.get("notification.updating-licenses"));
                        Services.notifyListeners("notification", Translater.get("notification.updating-licenses"));
                        Services.licenseService.updateLicenses(null);
                    }
                    w.stop();
                    Services.notifyListeners("notification", Translater.get("notification.updating-done"));
                    // The flag is cleared before returning, so a handler that calls updateAll
                    // again is not rejected.
                    updating = false;
                    return null;
                } catch (Exception ex) {
                    // The rethrow marks the task failed, and the handler builds the login message
                    // from it. The precise rethrow satisfies the ServiceException clause, since
                    // the try body throws no other checked exception.
                    MainApp.LOG.error("Could not update services", ex);
                    updating = false;
                    // Rethrow the exception so the login screen can handle it
                    throw ex;
                }
            }
        };
        if (handler != null) {
            updateTask.setOnSucceeded(handler);
            updateTask.setOnCancelled(handler);
            updateTask.setOnFailed(handler);
        }
        // Set before the thread starts, so a second call right after this one is rejected.
        updating = true;
        // The thread is a daemon and is kept so that waitForUpdate can join it.
        updateThread = DaemonThreadFactory.start(updateTask, "ic-services-update");
    }

    /**
     * Waits for the background services update thread to finish. Called on shutdown.
     */
    public static void waitForUpdate() {
        // The join has no timeout, so it waits until the task ends; an interrupt ends the wait
        // quietly.
        Thread thread = updateThread;
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException ignore) {
            }
        }
    }
    
    /**
     * Check if JavaFX Platform is available
     */
    private static boolean isJavaFXAvailable() {
        try {
            Class.forName("javafx.application.Platform");
            // Returns true whenever the Platform class loads, on any thread. Callers rely on their
            // own catch when the toolkit has not started.
            return Platform.isFxApplicationThread() || true;
        } catch (ClassNotFoundException | IllegalStateException | NoClassDefFoundError e) {
            return false;
        } catch (Exception e) {
            // Platform not initialized
            return false;
        }
    }
}
