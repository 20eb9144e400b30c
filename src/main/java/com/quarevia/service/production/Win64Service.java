/*
 * Provides the 64-bit Windows variant. It inherits every Win32 operation but points standalone
 * installers at "_x64.exe" names and drops the " (x86)" part from the program folder.
 */
package com.quarevia.service.production;

import java.io.File;

public class Win64Service extends Win32Service
{
    @Override
    public String getStandalonePath(String name) {
        String installerDir = helper.getFolder("installer");
        return installerDir + name + "_x64.exe";
    }

    @Override
    public File getProgramDir() {
        String dir = helper.getFolder("program");
        // Replaces every occurrence, so "C:\Program Files (x86)\App" becomes "C:\Program
        // Files\App".
        dir = dir.replace(" (x86)", "");
        return new File(dir);
    }
}
