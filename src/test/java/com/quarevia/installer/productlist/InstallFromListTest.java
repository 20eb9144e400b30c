package com.quarevia.installer.productlist;

import static com.quarevia.installer.ProgramTestSupport.*;
import static com.quarevia.installer.productlist.RowDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevia.util.Translater;

import java.io.File;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/**
 * Install of the player program from its row: the Install button downloads its archive to the
 * download folder, the installer in it runs, and the row shows the program installed at the
 * version of the feed.
 */
class InstallFromListTest {

    @Test
    void installButtonDownloadsRunsInstallerAndShowsInstalledVersion() throws Exception {
        prepare();
        startServer();
        storeToken();
        launch();
        String opus = "OPUS";
        click(waitForRowNode(opus, "installButton", 30), false);

        assertEquals(ProductAction.UPTODATE, waitForSoftwareRow(opus).getProductController().getAction());
        assertTrue(new File(BASE, "download/OPUS/OPUS Installer.exe").isFile(), "unpacked in the download folder");
        assertTrue(read(new File(BASE, "installers.log")).startsWith("OPUS Installer.exe 1.2.0"));
        assertEquals(Translater.get("update.version-installed", "1.2.0"), ((Label) waitForRowNode(opus, "listLabel", 5)).getText());
    }
}
