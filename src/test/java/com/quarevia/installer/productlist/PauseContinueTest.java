package com.quarevia.installer.productlist;

import static com.quarevia.installer.ProgramTestSupport.*;
import static com.quarevia.installer.productlist.RowDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quarevia.installer.Services;

import java.io.File;
import java.util.List;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

/**
 * Pause and Continue of a download over a slow content host, paused from its row and then from the
 * status bar (with Alt: all downloads): the paused row offers Continue with the share already
 * downloaded, and Continue asks for the rest of the archive with a Range from where it stopped.
 * The last time the host answers the Range with the whole archive, which then starts again.
 */
class PauseContinueTest {

    @Test
    void pausedRowOffersContinueWhichResumesWithRange() throws Exception {
        prepare();
        SlowHost slow = startServerWithSlowOpus();
        storeToken();
        launch();
        File archive = new File(BASE, "download/OPUS_Installer.zip");
        click(waitForRowNode("OPUS", "installButton", 30), false);
        waitFor("a part of the archive", () -> archive.length() >= 64, 20);
        click(waitForRowNode("OPUS", "listProgressPause", 5), false);

        Node resume = waitForContinue("OPUS");
        long stopped = archive.length();
        click(resume, false);
        // the status bar's pause button, with Alt: every download
        waitFor("more of the archive", () -> archive.length() >= stopped + 64, 20);
        Node statusPause = node("progressPauseButton");
        waitFor("the status bar's pause button", () -> fx(statusPause::isVisible), 5);
        click(statusPause, true);
        resume = waitForContinue("OPUS");
        long stoppedAgain = archive.length();
        slow.wholeFiles = true;
        click(resume, false);

        waitForSoftwareRow("OPUS");
        assertEquals(List.of("", "bytes=" + stopped + "-", "bytes=" + stoppedAgain + "-"), slow.ranges);
        long length = fx(() -> Services.productService.getCatalog().findById("9100").getContents().get(0).getLength());
        assertEquals(new File(BASE, "server/content/OPUS_Installer.zip").length(), length, "the part kept is not added to the whole archive");
    }
}
