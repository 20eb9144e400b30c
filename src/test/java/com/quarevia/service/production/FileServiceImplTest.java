package com.quarevia.service.production;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file search the handlers use to find an installer in an unpacked folder.
 */
class FileServiceImplTest {

    @Test
    void findLooksForAFileInSubfolders(@TempDir Path root) throws Exception {
        File setup = new File(root.toFile(), "Setup/Player Setup x64.exe");
        setup.getParentFile().mkdirs();
        Files.writeString(setup.toPath(), "setup");

        assertEquals(setup, new FileServiceImpl().find(root.toFile(), false, ".exe", "64", 0));
    }
}
