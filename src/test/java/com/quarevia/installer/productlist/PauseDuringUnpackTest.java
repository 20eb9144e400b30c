package com.quarevia.installer.productlist;

import static com.quarevia.installer.ProgramTestSupport.*;
import static com.quarevia.installer.productlist.RowDriver.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.StandinServer;

/**
 * Pause while a downloaded archive is being unpacked, then Continue: the archive is in, so
 * Continue unpacks it and the install ends as without the pause. The player's archive here also
 * holds a folder of many small files, which sort before its installer, so the unpacking lasts.
 */
class PauseDuringUnpackTest {

    @Test
    void continueUnpacksAnArchivePausedWhileUnpacking() throws Exception {
        prepare();
        File copy = stubsCopy();
        File data = new File(copy, "data/content/OPUS_Installer/OPUS/Data");
        data.mkdirs();
        for (int i = 0; i < 4000; i++) {
            Files.writeString(new File(data, "part" + i).toPath(), "part " + i);
        }
        server = StandinServer.start(port, new File(BASE, "server"), copy);
        storeToken();
        launch();
        File unpacked = new File(BASE, "download/OPUS/Data");
        click(waitForRowNode("OPUS", "installButton", 30), false);
        waitFor("the unpacking", () -> unpacked.list() != null && unpacked.list().length > 0, 30);
        click(waitForRowNode("OPUS", "listProgressPause", 5), false);

        click(waitForRowNode("OPUS", "continueButton", 30), false);
        waitForSoftwareRow("OPUS");
    }
}
