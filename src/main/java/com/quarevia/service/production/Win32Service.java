/*
 * Handles Windows-specific operating system tasks. It builds standalone installer paths from the
 * "installer" folder, starts installers (.msi through msiexec, .exe directly), opens folders in
 * Explorer, and turns a path's drive into its display name. When starting a process throws an
 * IOException, the error is logged and the caller gets null or nothing back.
 */
package com.quarevia.service.production;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

public class Win32Service extends OsServiceBase
{
    @Override
    public String getStandalonePath(String name) {
        String installerDir = helper.getFolder("installer");
        // The name is appended directly to the folder string, so name "setup" yields that folder's
        // text followed by "setup.exe".
        return installerDir + name + ".exe";
    }

    @Override
    public String getPluginPath(String name, String format) {
        return "undefined";
    }

    @Override
    public Process launchInstaller(File installerFile) {
        try {
            ProcessBuilder builder = null;
            // The suffix checks are case-sensitive, so a file such as "a.MSI" or "a.zip" leaves
            // builder null and nothing is started.
            if (installerFile.getPath().endsWith(".msi")) {
                builder = new ProcessBuilder("msiexec.exe", "/i", installerFile.getAbsolutePath());
            }
            else if (installerFile.getPath().endsWith(".exe")) {
                builder = new ProcessBuilder(installerFile.getAbsolutePath());
            }
            if (builder == null) return null;

            return builder.start();
        }
        catch (IOException ex) {
            LOG.error("", ex);
        }
        // Reached only after start() threw an IOException.
        return null;
    }

    @Override
    public Process launchApplication(String relativePath) {
        return null;
    }
    
    @Override
    public void showDirectory(File path) {
        try {
            ProcessBuilder builder = new ProcessBuilder("explorer.exe", path.getAbsolutePath());
            builder.start();
        }
        catch (IOException ex) {
            LOG.error("", ex);
        }
    }

    @Override
    public String extractVolumeName(File path) {
        String pathString = path.getAbsolutePath();
        if (pathString.contains(":")) {
            // Keeps only the text before the first colon, so "C:\Music\a.wav" becomes "C".
            pathString = pathString.substring(0, pathString.indexOf(":"));

            // get VolumeName (including label)
            FileSystemView view = FileSystemView.getFileSystemView();
            File dir = new File(pathString);
            String name = view.getSystemDisplayName(dir);
            if (name == null) return null;

            name = name.trim();
            if (name == null || name.length() < 1) return null;

            // Display names look like "Data (D:)", which becomes "Data". Index > 0 keeps a name
            // that begins with " (" whole.
            int index = name.lastIndexOf(" (");   // remove Label
            if (index > 0) name = name.substring(0, index);

            return name;
        }
        // A path with no colon returns null.
        return null;
    }
}
