/*
 * Runs the jobs of one library row in a fixed order, each test starting from the disk state the
 * one before left: install, update, show and move and relocate, uninstall and reinstall with a
 * paused download, a folder that cannot be made, and install with a dependency. All share the
 * static product and pc set in start. run starts a job on the FX thread under the installer's lock
 * and waits for its DownloadTask to end; state re-reads the controller's state from disk. The
 * tests raise the global Config.diskSpaceBufferGB and Config.development and set them back to 10
 * and false.
 */
package com.quarevia.installer.productlist;

import static com.quarevia.installer.ProgramTestSupport.*;
import static com.quarevia.service.InstallerService.InstallationState.*;
import static org.junit.jupiter.api.Assertions.*;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.model.Product;
import com.quarevia.model.ProductCatalog;
import com.quarevia.service.InstallerService.InstallationState;
import com.quarevia.service.InstallerService.InstallationType;
import com.quarevia.service.production.DownloadTask;
import com.quarevia.service.production.InstallerServiceImpl;
import com.quarevia.util.Translater;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of a library row, started behind the licence check as the row starts them: the
 * ProductController of the catalog's "Meadow Strings" (its row's controller), with the library
 * folder as the default directory. One program run; the methods follow each other.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LibraryJobsTest {

    /**
     * The layout an install produces under the library folder: the product folder, its instruments
     * folder with one instrument file, and one sample file in the samples folder.
     */
    static final File LIB = new File(BASE, "Library");
    static final File DIR = new File(LIB, "Meadow Strings");
    static final File INSTR = new File(DIR, "Meadow Strings Instruments");
    static final File CELLOS_EWI = new File(INSTR, "Cellos.ewi");
    static final File CELLOS_EWS = new File(DIR, "Meadow Strings Samples/Cellos.ews");
    /**
     * The chunk file records the install path and exists while the product is registered; the
     * resume log exists while a download is paused.
     */
    static final File EWL = new File(INSTALLER, "ProductChunks/MeadowStrings.ewl");
    static final File RESUME_LOG = new File(INSTALLER, "InstallationCenter/Meadow Strings.log");
    /**
     * Set once in start and read by every test and by run and state.
     */
    static Product product;
    static ProductController pc;

    @BeforeAll
    static void start() throws Exception {
        prepare();
        startServer();
        storeToken();
        LIB.mkdirs();
        Settings.setDefaultDirectory(LIB);
        launch();
        waitFor("the product list", () -> "list".equals(screen()), 30);
        // Services keeps its listeners in a private static field, read by reflection to reach the
        // ProductListController the running window registered; get() fails the start if none is
        // there.
        Field listeners = Services.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ProductListController list = (ProductListController) ((List<?>) listeners.get(null)).stream()
                .filter(l -> l instanceof ProductListController).findFirst().get();
        product = Services.productService.getCatalog().findById("9001");
        // The controller is made on the FX thread as the list makes it for a row.
        pc = fx(() -> list.getProductController(product, false));
    }

    @Test
    @Order(1)
    void installIntoTheLibraryFolderAfterRefusingWithTooLittleSpace() throws Exception {
        // A buffer of a million GB makes the space check fail, so the install stops at the
        // insufficient-space dialog; Cancel leaves the product not installed, and the buffer goes
        // back to 10 before any assert can fail.
        Config.diskSpaceBufferGB = 1_000_000;
        fxLater(() -> pc.installProduct(InstallationType.INSTALL, false));
        String text = answerDialog(Translater.get("cancel"));
        Config.diskSpaceBufferGB = 10;
        // The message is formatted with the title and blank values and only its first line is
        // compared, since the real dialog fills the other values.
        String head = Translater.get("disk-space.insufficient.short", product.getTitle(), "", "", "").split("\n")[0];
        assertTrue(text.contains(head) && text.contains(LIB.getAbsolutePath())
                && text.endsWith(Translater.get("disk-space.select-new-directory")), text);
        assertEquals(NOT_INSTALLED, state());

        // With the buffer back at 10 the same call runs the whole install.
        run(() -> pc.installProduct(InstallationType.INSTALL, false));
        assertEquals(INSTALLED, state());
        assertTrue(CELLOS_EWI.isFile() && CELLOS_EWS.isFile());
        // No archive left in the library folder and no resume log show the download finished and
        // was cleaned up.
        assertEquals(List.of(), zips());
        assertFalse(RESUME_LOG.exists());
        assertTrue(read(EWL).contains("<installPath>" + INSTR.getAbsolutePath() + "</installPath>"), read(EWL));
        assertEquals("1.1.0", Services.installerService.getInstalledVersion(product));
        assertTrue(read(new File(DIR, "MeadowStrings.ewus")).contains("<version>1.0.0</version>"));
        // read back as the next start reads it
        ProductCatalog saved = new ObjectMapper().readValue(new File(INSTALLER, "IC Catalog.txt"), ProductCatalog.class);
        // fixLocations is called as the next start calls it, so that the saved location resolves
        // to the product folder.
        saved.fixLocations();
        assertEquals(DIR, saved.findById("9001").getLocation().getDirectory());
    }

    @Test
    @Order(2)
    void updateOfOlderInstrumentsFetchesOnlyTheInstruments() throws Exception {
        File ewui = new File(DIR, "MeadowStrings.ewui");
        // Turning the installed version in the .ewui file back to 1.0.0 makes the state OUTDATED;
        // the update then unpacks the instruments and leaves the deleted sample file absent.
        Files.writeString(ewui.toPath(), read(ewui).replace("1.1.0", "1.0.0"));
        Files.delete(CELLOS_EWI.toPath());
        Files.delete(CELLOS_EWS.toPath());
        assertEquals(OUTDATED, state());

        run(pc::updateProduct);
        assertEquals(INSTALLED, state());
        assertTrue(CELLOS_EWI.isFile(), "instruments unpacked again");
        assertFalse(CELLOS_EWS.exists(), "samples not fetched");
        assertEquals(List.of(), zips());
    }

    @Test
    @Order(3)
    void showDirectoryMissingVolumesFindAndLocateAndReinstall() throws Exception {
        // The folder showDirectory opens is written by the explorer command to explorer.log as one
        // line.
        fxRun(pc::showDirectory);
        File explorerLog = new File(BASE, "explorer.log");
        waitFor("explorer.log", () -> explorerLog.length() > 0, 10);
        assertEquals(DIR.getAbsolutePath() + "\n", read(explorerLog));

        // Moved away: MISSING. The Windows build names a volume by the text before ':', which a
        // Linux path lacks; the folder it moved to is named like a drive ("E:"), its name holds an
        // '&', which the chunk file escapes.
        File drive = new File(BASE, "E:/Sounds & Library");
        drive.mkdirs();
        // Moving the product folder away makes the recorded install path point at nothing, so the
        // state turns MISSING.
        Files.move(DIR.toPath(), new File(drive, DIR.getName()).toPath());
        assertEquals(MISSING, state());
        // A list of one null entry: the recorded path yields no volume name.
        assertEquals(Arrays.asList((String) null), Services.fileService.getMissingVolumes(List.of(product)),
                "a Linux path has no drive letter");
        // Find: what ProductController.findProduct does with the folder its DirectoryChooser gives
        File moved = new File(drive, "Meadow Strings/" + INSTR.getName());
        // Run on the FX thread in the order findProduct uses: record the new location, tell the
        // listeners, then reset the download.
        fxRun(() -> {
            Services.fileService.updateLocation(product, moved);
            Services.notifyListeners("productLocationInvalidated", null);
            Services.installerService.resetDownload(product);
        });
        assertEquals(INSTALLED, state());
        // The chunk file stores the path with its '&' written as "&amp;".
        assertTrue(read(EWL).contains(moved.getAbsolutePath().replace("&", "&amp;")));

        // Moving the folder back leaves the record pointing into "E:", so the state is MISSING
        // again and the missing volume is "E".
        Files.move(moved.getParentFile().toPath(), DIR.toPath());
        assertEquals(MISSING, state()); // recorded under "E:" now
        assertEquals(List.of("E"), Services.fileService.getMissingVolumes(List.of(product)));
        // Locate and reinstall: what ProductController.relocateProduct does after its chooser
        run(() -> {
            Services.fileService.updateLocation(product, INSTR);
            Services.installerService.installProduct(product, product.getLocation().getParent(), InstallationType.RELOCATE);
            Services.notifyListeners("productListInvalidated", null);
        });
        assertEquals(INSTALLED, state());
        assertTrue(read(EWL).contains(INSTR.getAbsolutePath()));
        assertEquals(List.of(), zips());
    }

    @Test
    @Order(4)
    void uninstallReinstallRestartAndDiscardAPausedDownload() throws Exception {
        // Uninstalling drops the registration, the chunk file and the stored location, but leaves
        // the files on disk.
        fxRun(pc::uninstallProduct);
        assertEquals(NOT_INSTALLED, state());
        assertFalse(EWL.exists());
        assertNull(product.getLocation().getDirectory());
        assertTrue(CELLOS_EWI.isFile(), "files stay");

        // Reinstall finds the library in the library folder and registers it without a download
        Files.delete(CELLOS_EWI.toPath());
        // With the instrument file deleted, a REINSTALL that does not bring it back shows the
        // library was registered from the folder without a download.
        run(() -> pc.installProduct(InstallationType.REINSTALL, false));
        assertEquals(INSTALLED, state());
        assertFalse(CELLOS_EWI.exists());

        // Leaves the install paused: state PARTIAL, a resume log and the instruments archive still
        // in the library folder.
        pauseForDiskSpace();
        assertEquals(PARTIAL, state());
        assertTrue(RESUME_LOG.exists() && zips().contains("MeadowStrings_Instruments.zip"), zips().toString());
        // The true flag restarts the download, which ends with every file unpacked and no archive
        // left.
        run(() -> pc.installProduct(InstallationType.REINSTALL, true)); // restart download
        assertEquals(INSTALLED, state());
        assertTrue(CELLOS_EWI.isFile());
        assertEquals(List.of(), zips());

        pauseForDiskSpace();
        // cancelDownload asks first; answering with the delete-download button discards the paused
        // download, which ends later, so its state is polled.
        fxLater(pc::cancelDownload);
        answerDialog(Translater.get("delete-download"));
        waitFor("the discard", () -> fx(() -> pc.getInstallerState()) == NOT_INSTALLED, 30);
        assertFalse(RESUME_LOG.exists());
        assertEquals(List.of(), zips());
        assertEquals(NOT_INSTALLED, state());
    }

    @Test
    @Order(5)
    void installFailsWhenAFolderCannotBeMade() throws Exception {
        // the samples' folder links to a drive that is not there
        delete(DIR);
        DIR.mkdirs();
        // The samples folder's path becomes a link to a path that does not exist, so the install
        // cannot make that folder and fails.
        Files.createSymbolicLink(CELLOS_EWS.getParentFile().toPath(), new File(BASE, "unmounted").toPath());
        run(() -> pc.installProduct(InstallationType.INSTALL, false));
        // The failure shows as the installer service's message, formatted with the product title.
        assertEquals(Translater.get("download.failed", product.getTitle()), fx(() -> Services.installerService.messageProperty().get()));
        assertNotEquals(INSTALLED, state());
    }

    @Test
    @Order(6)
    void installWithAnUninstalledPlayerDependencyInstallsBoth() throws Exception {
        // Clears the folder and link the failed install left before installing again.
        delete(DIR); // the failed install's folder
        Product opus = Services.productService.getCatalog().findById("9100");
        // Adds the OPUS player as a dependency of the library, so the install also downloads the
        // player into the download folder.
        product.addDependency(opus.getId());
        run(() -> pc.installProduct(InstallationType.INSTALL, false));
        assertEquals(INSTALLED, state());
        assertTrue(CELLOS_EWI.isFile() && CELLOS_EWS.isFile());
        assertTrue(new File(BASE, "download/OPUS/OPUS Installer.exe").isFile(), "the player in the download folder");
    }

    /** Force reinstall as the row's menu starts it, paused by the unpack's disk-space check. */
    static void pauseForDiskSpace() {
        // The finally block restores both settings even when the install fails, so later tests run
        // with the usual checks.
        Config.development = true; // the earlier space checks are skipped, the unpack's is not
        Config.diskSpaceBufferGB = 1_000_000;
        try {
            run(() -> pc.installProduct(InstallationType.REINSTALL, true));
        } finally {
            Config.development = false;
            Config.diskSpaceBufferGB = 10;
        }
    }

    /** Runs the action on the FX thread and waits for the download task it starts. */
    static void run(Runnable action) {
        // The task cannot save its state, so cannot end, before the installer's lock is free.
        DownloadTask task = fx(() -> {
            // Holding the lock while the action starts the job and getTask reads its task keeps
            // the task from finishing before it is read.
            synchronized (((InstallerServiceImpl) Services.installerService).getLock()) {
                action.run();
                return Services.installerService.getTask(product);
            }
        });
        assertNotNull(task);
        // awaitFinished waits for the work; the Worker state reaches SUCCEEDED, CANCELLED or
        // FAILED, each ordered after RUNNING, only later on the FX thread, so it is polled.
        assertTrue(task.awaitFinished(60, TimeUnit.SECONDS));
        waitFor("the task's end", () -> fx(() -> task.getState().compareTo(Worker.State.RUNNING) > 0), 30);
    }

    static InstallationState state() {
        return fx(() -> {
            // updateState first, so the state comes from the disk as it is now.
            pc.updateState();
            return pc.getInstallerState();
        });
    }

    static List<String> zips() {
        // Names of the .zip archives left directly in the library folder, where a download puts
        // them until unpacked.
        return Arrays.asList(LIB.list((d, name) -> name.endsWith(".zip")));
    }
}
