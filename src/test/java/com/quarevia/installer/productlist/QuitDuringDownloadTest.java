package com.quarevia.installer.productlist;

import static com.quarevia.installer.ProgramTestSupport.*;
import static com.quarevia.installer.productlist.RowDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationType;
import com.quarevia.service.production.DownloadTask;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Quitting during a download keeps it resumable: a first run of the program, in a JVM of its own,
 * starts the player's download over a slow content host, queues a library's download behind it
 * and quits from the menu, which cancels both; the next start shows the row with Continue, which
 * asks for the rest of the archive with a Range.
 */
class QuitDuringDownloadTest {

    static final File ARCHIVE = new File(BASE, "download/OPUS_Installer.zip");

    @Test
    void nextStartAfterQuitShowsContinueAndResumes() throws Exception {
        prepare();
        SlowHost slow = startServerWithSlowOpus();
        storeToken();
        Process first = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djdk.gtk.version=3",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), FirstRun.class.getName())
                .directory(INSTALLER).redirectErrorStream(true).redirectOutput(new File(BASE, "first-run.out")).start();
        boolean quit = first.waitFor(90, TimeUnit.SECONDS);
        first.destroyForcibly();
        assertTrue(quit && first.exitValue() == 0, "the first run quit, see first-run.out");
        long stopped = ARCHIVE.length();
        assertTrue(stopped > 0 && stopped < new File(BASE, "server/content/OPUS_Installer.zip").length(), "a part: " + stopped);

        launch();
        click(waitForContinue("OPUS"), false);
        waitForSoftwareRow("OPUS");
        assertEquals(List.of("", "bytes=" + stopped + "-"), slow.ranges);
    }

    /**
     * The first run: Install, a second download queued, then Quit from the menu once a part of the
     * archive is in. Ends with 1 if the quit did not cancel the queued download.
     */
    public static final class FirstRun {
        public static void main(String[] args) {
            launch();
            click(waitForRowNode("OPUS", "installButton", 30), false);
            waitFor("a part of the archive", () -> ARCHIVE.length() >= 64, 20);
            Product library = Services.productService.getCatalog().findById("9001");
            DownloadTask queued = fx(() -> {
                Services.installerService.installProduct(library, new File(BASE, "download"), InstallationType.INSTALL);
                return Services.installerService.getTask(library);
            });
            fxLater(() -> menuItem("quitMenuItem").fire());
            waitFor("the program's end", RowDriver::programEnded, 20);
            if (!queued.isCancelled()) {
                System.out.println("the queued download was not cancelled");
                System.exit(1);
            }
        }
    }
}
