/*
 * Supplies the Windows versions of the `OsServiceBase` hooks. It resolves where standalone
 * executables and plugins live, starting from folders reported by `helper`. It launches installers
 * and Explorer through `ProcessBuilder` and derives a drive's display name. The path methods strip
 * " (x86)" from the program folder so that results point into the 64-bit Program Files tree.
 * `collectPluginPaths` runs fixed plugin names through `getPluginPath`. Failures to start a
 * process are logged and give null or nothing instead of propagating.
 */
package com.quarevia.service.production;

import com.quarevia.installer.Services;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.filechooser.FileSystemView;

public class WindowsService extends OsServiceBase {

    @Override
    public String getStandalonePath(String filename) {
        if ("Opus".equals(filename)) {
            // Resolved through `Services.osService` rather than `this`, so the result depends on
            // whichever OS service is registered there.
            return new File(Services.osService.getProgramDir(), "Opus.exe").getAbsolutePath();
        } else if ("Play".equals(filename)) {
            // specific folder for Play x64 installer
            String installerDir = helper.getFolder("installer");
            // Joined without a separator, so the installer folder string must end with one:
            // "C:\Inst\" gives "C:\Inst\Play_x64.exe".
            return installerDir + filename + "_x64.exe";
        }

        // not supported
        return "";
    }

    @Override
    public File getProgramDir() {
        String dir = helper.getFolder("program");
        // always use the 64-bit program folder
        dir = dir.replace(" (x86)", "");
        return new File(dir);
    }

    @Override
    public String getPluginPath(String pluginFilename, String protocol) {
        String programFolder = helper.getFolder("program");
        // Cuts the program folder at the last occurrence of the searched segment to reach the
        // Program Files root. If that segment is absent, `lastIndexOf` returns -1 and `substring`
        // throws `StringIndexOutOfBoundsException`.
        String programFolder32 = programFolder.substring(0, programFolder.lastIndexOf("\\EastWest"));
        String programFolder64 = programFolder32.replace(" (x86)", "");

        switch (protocol) {
            case "vst3":
                return programFolder64 + "\\Common Files\\VST3\\" + pluginFilename;
            case "vst":
                return programFolder64 + "\\VSTPlugins\\" + pluginFilename;
            case "aax":
                // AAX paths point inside the bundle: "X.aaxplugin" resolves to
                // "...\Plug-Ins\X.aaxplugin\Contents\x64\X.aaxplugin".
                return programFolder64 + "\\Common Files\\Avid\\Audio\\Plug-Ins\\" + pluginFilename + "\\Contents\\x64\\" + pluginFilename;
        }
        // Any other protocol gives the literal "undefined"; a null protocol throws
        // `NullPointerException` at the switch.
        return "undefined";
    }

    @Override
    Object[] collectPluginPaths() {
        // Collects nine entries: three per plugin, in vst, vst3, aax order.
        ArrayList<String> result = new ArrayList<>();

        result.add(getPluginPath("play_VST_x64.dll", "vst"));
        result.add(getPluginPath("play_VST_x64.dll", "vst3"));
        result.add(getPluginPath("Play.aaxplugin", "aax"));

        result.add(getPluginPath("Opus.dll", "vst"));
        result.add(getPluginPath("Opus.vst3", "vst3"));
        result.add(getPluginPath("Opus.aaxplugin", "aax"));

        result.add(getPluginPath("EW Spaces II.dll", "vst"));
        result.add(getPluginPath("EW Spaces II.vst3", "vst3"));
        result.add(getPluginPath("EW Spaces II.aaxplugin", "aax"));

        return result.toArray();
    }

    @Override
    public Process launchInstaller(File installerFile) {
        try {
            ProcessBuilder builder = null;
            // The extension check is case-sensitive, so a file ending in ".MSI" matches neither
            // branch and gets null.
            if (installerFile.getPath().endsWith(".msi")) {
                builder = new ProcessBuilder("msiexec.exe", "/i", installerFile.getAbsolutePath());
            } else if (installerFile.getPath().endsWith(".exe")) {
                builder = new ProcessBuilder(installerFile.getAbsolutePath());
            }

            if (builder == null) {
                return null;
            }

            // Each installer starts in the user's home directory.
            builder.directory(new File(System.getProperty("user.home")));
            return builder.start();
        } catch (IOException ex) {
            LOG.error("", ex);
        }
        return null;
    }

    @Override
    public Process launchApplication(String relativePath) {
        return null;
    }

    @Override
    public void showDirectory(File path) {

        try {
            // Explorer is started without waiting for it or checking its exit.
            ProcessBuilder builder = new ProcessBuilder("explorer.exe", path.getAbsolutePath());
            builder.start();
        } catch (IOException ex) {
            LOG.error("", ex);
        }
    }

    @Override
    public String extractVolumeName(File path) {
        String pathString = path.getAbsolutePath();
        // Only paths containing a drive colon are handled; a UNC path such as "\\server\share"
        // returns null.
        if (pathString.contains(":")) {

            // Keeps the text before the first colon, e.g. "D" from "D:\Samples".
            pathString = pathString.substring(0, pathString.indexOf(":"));

            FileSystemView view = FileSystemView.getFileSystemView();
            File dir = new File(pathString);

            String name = view.getSystemDisplayName(dir);
            if (name == null) {
                return null;
            }
            name = name.trim();
            if (name == null || name.length() < 1) {
                return null;
            }
            // remove ' (X:)' endpart from volume name
            int index = name.lastIndexOf(" (");
            // "Data (D:)" becomes "Data". Because the index must be above 0, a name that begins
            // with " (" is returned unchanged.
            if (index > 0) {
                name = name.substring(0, index);
            }
            return name;
        }
        return null;
    }
}
