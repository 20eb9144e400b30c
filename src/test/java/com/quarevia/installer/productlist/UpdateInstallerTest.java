package com.quarevia.installer.productlist;

import static com.quarevia.installer.ProgramTestSupport.*;
import static com.quarevia.installer.productlist.RowDriver.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Update of the program itself from its row: the Update button downloads the installer's
 * archive, starts its setup program and ends the program so that the setup can replace it. The
 * end of the program is the last thing in this JVM: MainApp.stop ends the JVM shortly after.
 */
class UpdateInstallerTest {

    @Test
    void updateButtonStartsSetupAndEndsTheProgram() throws Exception {
        prepare();
        startServer();
        storeToken();
        launch();
        nav(CategoryType.UPDATE);
        click(waitForRowNode("EW Installation Center", "updateButton", 30), false);

        waitFor("the program's end", RowDriver::programEnded, 30);
        waitFor("the setup program", () -> new File(BASE, "installers.log").length() > 0, 10);
        assertTrue(read(new File(BASE, "installers.log")).startsWith("IC Setup.exe 9.0.0"));
        assertTrue(new File(BASE, "download/EW Installation Center/IC Setup.exe").isFile());
        assertFalse(new File(INSTALLER, "InstallationCenter/EW Installation Center.log").exists(), "no download left to continue");
    }
}
