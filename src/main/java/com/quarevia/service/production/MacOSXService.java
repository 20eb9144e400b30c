/*
 * Supplies the macOS side of the installer's OS service: fixed install locations for standalone
 * apps and plug-ins, version lookup from bundle Info.plist files, and launching of the system
 * Installer, apps and folder windows through ProcessBuilder. It extends OsServiceBase, which
 * builds its diagnostic report from the paths that collectPluginPaths returns here. That report
 * formats each path with the getFileVersion override defined here. The constructor sets the
 * process launch mechanism, and every launcher starts its process with the user's home directory
 * as its working directory.
 */
package com.quarevia.service.production;

import com.quarevia.installer.Config;
import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MacOSXService extends OsServiceBase {

    public MacOSXService() {
        super();
        // The JDK reads this property when it first starts a process, so it is set in the
        // constructor, ahead of the launch methods below, and only when Config reports a Mac.
        if (Config.isMac()) {
            System.setProperty("jdk.lang.Process.launchMechanism", "FORK");
        }
    }

    @Override
    public String getStandalonePath(String name) {
        if ("Opus".equals(name)) {
            return new File(Services.osService.getProgramDir(), "Opus.app").getAbsolutePath();
        }
        if ("Play".equals(name)) {
            String installerDir = helper.getFolder("installer");
            return installerDir+ name + ".app";
        }
        return "";
    }

    @Override
    public String getPluginPath(String name, String format) {
        // Each format maps to a fixed system-wide plug-in folder plus that format's bundle
        // extension, and an unknown format yields the literal text undefined rather than null.
        switch (format) {
            case "vst":
                return "/Library/Audio/Plug-ins/VST/"+ name + ".vst";
            case "vst3":
                return "/Library/Audio/Plug-ins/VST3/"+ name + ".vst3";
            case "aax":
                return "/Library/Application Support/Avid/Audio/Plug-Ins/"+ name + ".aaxplugin";
            case "au":
                return "/Library/Audio/Plug-ins/Components/"+ name + ".component";
            default:
                return "undefined";
        }
    }

    @Override
    Object[] collectPluginPaths() {
        // Returns twelve paths, three names times four formats, in a fixed order; the base class
        // turns each one into a report row and shows a missing bundle as not installed.
        ArrayList<String> result = new ArrayList<>();
        result.add(getPluginPath("Play", "vst"));
        result.add(getPluginPath("Play", "vst3"));
        result.add(getPluginPath("Play", "aax"));
        result.add(getPluginPath("Play", "au"));
        result.add(getPluginPath("Opus", "vst"));
        result.add(getPluginPath("Opus", "vst3"));
        result.add(getPluginPath("Opus", "aax"));
        result.add(getPluginPath("Opus", "au"));
        result.add(getPluginPath("EW Spaces II", "vst3"));
        result.add(getPluginPath("EW Spaces II", "vst"));
        result.add(getPluginPath("EW Spaces II", "aax"));
        result.add(getPluginPath("EW Spaces II", "au"));
        return result.toArray();
    }

    @Override
    public String getFileVersion(String path) {
        // The version comes from the bundle's Contents/Info.plist, and a missing file gives an
        // empty string without opening anything.
        File infoFile = new File(path + "/Contents/Info.plist");
        if (!infoFile.exists()) {
            return ""; 
        }
        FileInputStream fileInputStream = null;
        XMLStreamReader reader = null;
        try {
            fileInputStream = new FileInputStream(infoFile);
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Do not process DTDs or external entities from the plist
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            reader = factory.createXMLStreamReader(fileInputStream);
            boolean found = false;
            // Only character events are checked. Once the key text has been seen, the next
            // character event that is not whitespace is returned as the version.
            while(reader.hasNext()){
                int type = reader.next();
                if (type == XMLStreamConstants.CHARACTERS){
                    String text = reader.getText();
                    if ("CFBundleShortVersionString".equals(text)){
                        found = true;
                    } else if (found && !reader.isWhiteSpace()) {
                        // Example: a key element holding CFBundleShortVersionString followed by a
                        // string element holding 2.1.0 returns 2.1.0.
                        return text;
                    }
                }
            }
            return "";
        } catch (FileNotFoundException | XMLStreamException e) {
            // An unreadable or malformed plist reports an empty version, the same result as a
            // missing key, so callers cannot tell these cases apart.
            return "";
        } finally {
            // The stream and the reader are both closed on every path, including the early return
            // inside the loop, and a failure while closing the reader is ignored.
            Utils.closeStream(fileInputStream);
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException es) {
                }
            }
        } 
    }

    @Override
    public Process launchInstaller(File installerFile) {
        try {
            ProcessBuilder builder = new ProcessBuilder("/System/Library/CoreServices/Installer.app/Contents/MacOS/Installer",
                    installerFile.getAbsolutePath());
            // Runs the system Installer app directly, with the package path as its only argument.
            builder.directory(new File(System.getProperty("user.home")));
            Process process = builder.start();

            LOG.info("launchInstaller " + installerFile.getAbsolutePath());
            LOG.info("launchInstaller " + System.getProperty("user.home"));
            LOG.info("launchInstaller " + process.info().commandLine());
            // The process is checked once, right after it starts; if it has already exited, its
            // exit code and all of its stderr output are logged, and the finished process is still
            // returned.
            if (!process.isAlive()) {
                LOG.info("launchInstaller exit " + process.exitValue());
                StringBuilder output = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line + "\n");
                }
                LOG.info("launchInstaller " + output);
            }
            return process;
        } catch (Exception ex) {
            LOG.error("", ex);
            return null;
        }
    }

    @Override
    public Process launchApplication(String name) {
        // The trailing slash is ensured so that, for a code base of /A/B and a name of X, the
        // command becomes open /A/B/../X.app, which is a sibling of the code base folder.
        String wd = MainApp.self.getHostServices().getCodeBase();
        if (!wd.endsWith("/")) {
            wd += "/";
        }
        try {
            ProcessBuilder builder = new ProcessBuilder("open", wd + "../" + name + ".app");
            builder.directory(new File(System.getProperty("user.home")));
            return builder.start();
        } catch (IOException ex) {
            LOG.error("", ex);
            return null;
        }
    }

    @Override
    public void showDirectory(File path) {
        try {
            // The returned process is not kept, and a failure to start it is only logged.
            ProcessBuilder builder = new ProcessBuilder("open", path.getAbsolutePath());
            builder.directory(new File(System.getProperty("user.home")));
            builder.start();
        } catch (IOException ex) {
            LOG.error("", ex);
        }
    }
    
    @Override
    public String extractVolumeName(File path) {
        String pathString = path.getAbsolutePath();
        
        // Every occurrence of /Volumes/ is removed, and the text before the next slash is taken as
        // the volume name. Example: /Volumes/Backup/Sounds becomes Backup/Sounds, and index 6
        // gives Backup. /Volumes/Backup, which has no later slash, returns Unknown. So does a path
        // outside /Volumes, because its first slash is at index 0.
        pathString = pathString.replace("/Volumes/", "");
        int index = pathString.indexOf("/");
        if (index > 0) {
            return pathString.substring(0, index);
        }
        
        return "Unknown";
    }
}
