/*
 * Plays fake download runs against the UI for testing. Two methods start a daemon thread that
 * pushes a ProgressState through Services.setProgressState on a fixed timer, and the error method
 * posts a single translated message. Text messages go through setMessage, which calls
 * InstallerServiceImpl's non-public setMessage by reflection and sets messageProperty instead when
 * that call throws.
 */
package com.quarevia.util;

import com.quarevia.installer.Services;
import com.quarevia.service.InstallerService;

import java.lang.reflect.Method;

/**
 * Utility for simulating download progress and testing UI behavior.
 * USAGE: For testing only - simulates various download scenarios.
 */
public class DownloadSimulator {

    /**
     * Receives text messages only; progress states go through Services instead.
     */
    private final InstallerService installerService;

    public DownloadSimulator(InstallerService installerService) {
        this.installerService = installerService;
    }

    /**
     * Simulate a complete download with progress updates.
     * @param productName Product name to show in progress
     */
    public void simulateDownloadProgress(String productName) {
        // A null name falls back to "Test Product", and the final copy lets the lambda capture it.
        final String finalProductName = productName != null ? productName : "Test Product";

        // The sleeps run on this thread, so the method returns at once.
        Thread simulationThread = new Thread(() -> {
            try {
                // Phase 1: Connecting
                setMessage(Translater.get("download.connecting") + " " + finalProductName);
                Thread.sleep(1000);

                // Phase 2: Downloading with progress
                long totalBytes = 250_000_000L; // 250MB simulated file
                // Progress steps by 5 from 0 to 100, so 21 updates at 800 ms each take about 17 s.
                // An interrupt ends the run, either at the loop check or by waking the sleep.
                for (int progress = 0; progress <= 100 && !Thread.currentThread().isInterrupted(); progress += 5) {

                    // Multiplying before dividing keeps integer precision: at progress 40,
                    // 250,000,000 × 40 / 100 = 100,000,000 bytes.
                    long downloadedBytes = (totalBytes * progress) / 100;
                    // Randomised on every step, so the speed and the ETA jitter between updates.
                    double speedMBps = 2.1 + Math.random() * 1.5; // 2.1-3.6 MB/s variation
                    double speedBytesPerSec = speedMBps * 1024 * 1024;
                    // The ETA comes from the MB/s figure, while the state carries the
                    // bytes-per-second value from the line above.
                    int remainingSeconds = ProgressMessageFormatter.calculateETA(totalBytes - downloadedBytes, speedMBps);

                    ProgressState progressState = new ProgressState(
                        null,
                        finalProductName,
                        "download.downloading",
                        progress,
                        downloadedBytes,
                        totalBytes,
                        speedBytesPerSec,
                        remainingSeconds
                    );

                    Services.setProgressState(progressState);
                    Thread.sleep(800); // Update every 800ms
                }

                // Phase 3: Extracting
                Services.setProgressState(new ProgressState(
                    null,
                    finalProductName,
                    "download.extracting",
                    100,
                    totalBytes,
                    totalBytes,
                    0.0,
                    0
                ));

                // The extraction state, with zero speed and ETA, stays the last progress state for
                // 2 s before the completion message is set.
                Thread.sleep(2000); // 2 second extraction simulation

                // Phase 4: Complete
                setMessage(Translater.get("download.installation-complete", finalProductName));

            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared; the thread then ends without
                // posting completion.
                Thread.currentThread().interrupt();
            }
        });

        // As a daemon, an unfinished simulation does not keep the JVM running at exit.
        simulationThread.setDaemon(true);
        simulationThread.start();
    }

    /**
     * Simulate download error scenarios.
     * @param productName Product name
     * @param errorType Type of error to simulate
     */
    public void simulateDownloadError(String productName, String errorType) {
        // Reassigning is fine here because no lambda captures productName.
        if (productName == null) productName = "Test Product";

        String errorMessage;
        // A null errorType is treated as "network", and an unmatched string falls to the generic
        // failure text. "10" and "250 MB" are fixed sample values filled into the translations.
        switch (errorType != null ? errorType : "network") {
            case "network":
                errorMessage = Translater.get("download.connection-lost", productName, "10");
                break;
            case "disk":
                errorMessage = Translater.get("download.disk-space", productName, "250 MB");
                break;
            case "server":
                errorMessage = Translater.get("download.server-unavailable", productName);
                break;
            case "checksum":
                errorMessage = Translater.get("download.checksum-failed", productName);
                break;
            default:
                errorMessage = Translater.get("download.failed", productName, "Unknown error");
                break;
        }

        // Posted once, on the calling thread, with no delay.
        setMessage(errorMessage);
    }

    /**
     * Simulate slow download for testing progress display.
     * @param productName Product name
     */
    public void simulateSlowDownload(String productName) {
        // A null name becomes "Large Product".
        final String finalProductName = productName != null ? productName : "Large Product";

        Thread simulationThread = new Thread(() -> {
            try {
                long totalBytes = 5_000_000_000L; // 5GB large file

                // 101 steps of 1% at 2 s each take about 202 s.
                for (int progress = 0; progress <= 100 && !Thread.currentThread().isInterrupted(); progress += 1) {
                    long downloadedBytes = (totalBytes * progress) / 100;
                    double speedKBps = 150 + Math.random() * 100; // Slow 150-250 KB/s
                    double speedBytesPerSec = speedKBps * 1024;
                    // Example at progress 50 and 200 KB/s: 2,500,000,000 / 200,000 = 12,500 s
                    // remaining, truncated to int.
                    int remainingSeconds = (int) ((totalBytes - downloadedBytes) / (speedKBps * 1000));

                    ProgressState progressState = new ProgressState(
                        null,
                        finalProductName,
                        "download.slow-connection",
                        progress,
                        downloadedBytes,
                        totalBytes,
                        speedBytesPerSec,
                        remainingSeconds
                    );

                    Services.setProgressState(progressState);
                    Thread.sleep(2000); // Slower updates for slow connection
                }

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        simulationThread.setDaemon(true);
        simulationThread.start();
    }

    /**
     * Helper to call setMessage on InstallerServiceImpl.
     * Uses reflection to reach the non-public method.
     */
    private void setMessage(String message) {
        try {
            // Matching by simple name means any other implementation gets no message, since no
            // exception is raised to reach the fallback.
            if (installerService.getClass().getSimpleName().equals("InstallerServiceImpl")) {
                Method setMessageMethod =
                    installerService.getClass().getDeclaredMethod("setMessage", String.class);
                // The method is not public, so without this invoke throws IllegalAccessException
                // and the catch takes over.
                setMessageMethod.setAccessible(true);
                setMessageMethod.invoke(installerService, message);
            }
        } catch (Exception e) {
            // Fallback: just set the JavaFX property directly
            installerService.messageProperty().set(message);
        }
    }
}
