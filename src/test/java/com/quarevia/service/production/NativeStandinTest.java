package com.quarevia.service.production;

import static com.quarevia.installer.ProgramTestSupport.BASE;
import static com.quarevia.installer.ProgramTestSupport.INSTALLER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The native stand-ins as the program's services read them.
 */
class NativeStandinTest {

    @BeforeAll
    static void start() {
        Config.initPlatform();
        Services.startup();
    }

    @Test
    void licenceManagerVersionMakesTheServiceInformation() {
        assertTrue(Services.licenseService.getServiceInformation().startsWith("PACE "));
    }

    @Test
    void osServiceFindsItsFoldersAndFileVersions() throws Exception {
        assertEquals(INSTALLER.getCanonicalFile(), Services.osService.getInstallerDir().getCanonicalFile());
        assertEquals(new File(INSTALLER, "ProductChunks").getCanonicalFile(), Services.osService.getChunkDir().getCanonicalFile());
        assertEquals(new File(BASE, "download").getCanonicalFile(), Services.osService.getDownloadDir().getCanonicalFile());
        File program = Services.osService.getProgramDir();
        assertTrue(program.isDirectory());

        File exe = new File(program, "Opus.exe");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("header".getBytes(StandardCharsets.US_ASCII));
        bytes.write("FileVersion\0".getBytes(StandardCharsets.UTF_16LE));
        bytes.write("2.5.1\0".getBytes(StandardCharsets.UTF_16LE));
        Files.write(exe.toPath(), bytes.toByteArray());
        assertEquals("2.5.1", Services.osService.getFileVersion(exe.getAbsolutePath()));
        assertEquals(exe.getAbsolutePath(), Services.osService.getStandalonePath("Opus"));
        assertEquals("", Services.osService.getFileVersion(new File(program, "missing.exe").getAbsolutePath()));
        // The plug-in paths of the log report cut the program folder at its vendor segment.
        assertTrue(Services.osService.getPluginPath("Opus.vst3", "vst3").startsWith(program.getParent()));
    }
}
