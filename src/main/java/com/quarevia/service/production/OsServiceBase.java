/*
 * Provides shared behaviour for the OS services. Folder lookups, the menu icon and the USB and
 * volume listeners are delegated to a NativeHelper created in the constructor. collectLogFiles
 * assembles a diagnostic report keyed by section name from Config and Settings values, license
 * text from the license service, a table of plug-in files, the installer log and recent Opus logs.
 * Subclasses supply collectPluginPaths and may override getFileVersion, which dumpFile calls for
 * each listed file, so the report's version column depends on the platform subclass.
 */
package com.quarevia.service.production;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.jni.NativeHelper;
import com.quarevia.model.Activation;
import com.quarevia.model.ActivationLocation;
import com.quarevia.model.License;
import com.quarevia.service.OsService;
import com.quarevia.util.MessageListener;
import com.quarevia.util.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for all operating system services.
 */
public abstract class OsServiceBase implements OsService {

    /**
     * The logger is named after the OsService interface, so every subclass logs under one
     * category.
     */
    protected static final Logger LOG = LogManager.getLogger(OsService.class.getName());
    protected NativeHelper helper;
    
    public OsServiceBase() {
        // Because Throwable is caught, a failure to create the native helper, even an Error, is
        // only logged; helper then stays null and the object is still constructed.
        try {
            helper = new NativeHelper();
        } catch (Throwable t) {
            LOG.error(this, t);
        }
    }

    @Override
    public String getFileVersion(String path) {
        // The default version lookup goes through the native helper, and MacOSXService replaces it
        // with an Info.plist read.
        return helper.getFileVersion(path);
    }

    @Override
    public boolean isPlayInstalled() {
        String path = null;
        try {
            path = getStandalonePath("Play");
            // Play counts as installed only when the subclass returns a non-empty path that exists
            // on disk; any Throwable is logged and reported as not installed.
            boolean installed = path != null && !path.isEmpty() && new File(path).exists();
            LOG.info("Play {} at {}", installed ? "found" : "not found", path);
            return installed;
        } catch (Throwable t) {
            LOG.error("Could not determine whether Play is installed at " + path, t);
            return false;
        }
    }

    @Override
    public File getInstallerDir() {
        return new File(helper.getFolder("installer"));
    }

    @Override
    public File getChunkDir() {
        // Chunks live in a ProductChunks subfolder of the same native installer folder that
        // getInstallerDir returns.
        return new File(new File(helper.getFolder("installer")), "ProductChunks");
    }

    @Override
    public File getDownloadDir() {
        return new File(helper.getFolder("download"));
    }

    @Override
    public File getProgramDir() {
        return new File(helper.getFolder("program"));
    }

    @Override
    public void installMenuIcon(String iconPath, MessageListener listener) {
        helper.installMenuIcon(iconPath, listener);
    }

    @Override
    public void uninstallMenuIcon() {
        helper.uninstallMenuIcon();
    }

    @Override
    public void installUSBListener(OsService.USBChangedListener listener) {
        helper.installUSBListener(listener);
    }

    @Override
    public void removeUSBListener() {
        helper.removeUSBListener();
    }

    @Override
    public void installVolumeListener(OsService.VolumeChangedListener listener) {
        helper.installVolumeListener(listener);
    }

    @Override
    public void removeVolumeListener() {
        helper.removeVolumeListener();
    }

    @Override
    public Map<String, String> collectLogFiles() {
        
        // Each map key is a section title and each value is the plain text shown under it; a
        // HashMap keeps no order between sections.
        Map<String, String> result = new HashMap<>();
        result.put("IC version", Config.getVersionLabel());
        result.put("iLok account", Settings.getPaceId());
        result.put("iLok version", Services.licenseService.getServiceInformation());
        
        StringBuilder builder = new StringBuilder();
        
        // A ServiceException from the license service is only logged. Licenses appended before the
        // failure stay in the text.
        try {
            List<License> licenses = Services.licenseService.getLicenses();
            for (License l : licenses) {
                builder.append("\n").append(l.getProductName());
                builder.append("\n  Product GUID      ").append(l.getProductGuid());
                builder.append("\n  Product ID        ").append(l.getProductId());
                builder.append("\n  License GUID      ").append(l.getLicenseGuid());
                builder.append("\n  License ID        ").append(l.getLicenseId());
                builder.append("\n  License Type      ").append(l.getType());
                builder.append("\n  Expiration Date   ").append(l.getExpirationDate());
                builder.append("\n  Valid locations   ");
                // Valid locations is a bit mask with one label per bit. For example, a value of 5
                // sets bits 1 and 4 and appends the first and third labels, while 0 leaves the
                // line empty.
                builder.append((l.getValidLocations() & 1) != 0? "Machine ":"");
                builder.append((l.getValidLocations() & 2) != 0? "iLok1 ":"");
                builder.append((l.getValidLocations() & 4) != 0? "iLok2 ":"");
                builder.append((l.getValidLocations() & 8) != 0? "iLok3 ":"");
                for (Activation a : l.getActivations()) {
                    builder.append("\n     Act ID         ").append(a.getId());
                    builder.append("\n     Act License ID ").append(a.getLicenseId());
                    builder.append("\n     Act Loc Type   ").append(a.getLocationType());
                    builder.append("\n     Act Loc Name   ").append(a.getLocationName());
                    builder.append("\n     Act Loc ID     ").append(a.getLocationId());
                }
                builder.append("\n");
            }
        } catch (ServiceException e) {
            LOG.error("Could not list licenses", e);
        }
        result.put("Licenses", builder.toString());
        
        builder = new StringBuilder();
        // Locations are written one per line, as name, type and id separated by spaces.
        List<ActivationLocation> locations = Services.licenseService.getAvailableLocations();
        for (ActivationLocation a : locations)
            builder.append(a.getName()).append(" ").append(a.getType()).append(" ").append(a.getId()).append("\n");
        result.put("Locations", builder.toString());
        
        result.put("Token", Settings.getToken());
        try {
            // The paths come from the subclass's collectPluginPaths override, and passing null as
            // dir leaves out the header line in dumpFiles.
            result.put("Software", dumpFiles(collectPluginPaths(), null));
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(OsServiceBase.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        String logFileName = "InstallationCenter.log";
        try {
            File logFile = new File(Services.osService.getInstallerDir(), logFileName);
            // The whole log is read into memory and decoded with the platform default charset; if
            // reading fails, the section holds the error message instead.
            byte[] encoded = Files.readAllBytes(logFile.toPath());
            result.put(logFileName, new String(encoded, Charset.defaultCharset()));
        } catch (IOException ex) {
            LOG.error("Could not read InstallationCenter.log", ex);
            result.put(logFileName, "Exception while reading " + ex.getMessage());
        }

        File dir = new File(Services.osService.getInstallerDir(), "Opus");
        dir = new File(dir, "log");
        builder = new StringBuilder();
        File[] files = dir.listFiles();
        if (files != null) {
            // Files sort by path name in ascending order and the loop walks from the end, so at
            // most the last ten names are read, in descending order. With 15 files, entries 14
            // down to 5 are included and the loop breaks on its 11th pass. A missing folder makes
            // listFiles return null and leaves the section empty.
            Arrays.sort(files);
            int index = 1;
            for (int i = files.length-1; i >= 0; i--) {
                File file = files[i];
                if (index++ > 10)
                    break;
                try {
                    builder.append("-------------------------------------------------------------\n");
                    builder.append(file.getName());
                    builder.append("\n");
                    builder.append(FileUtils.readFileToString(file));
                } catch (IOException ex) {
                    LOG.error("Could not read log file", ex);
                    builder.append("Exception while reading " + ex.getMessage()).append("\n");
                }
            }
        }
       result.put("Opus Logs", builder.toString());
        return result;
    }
    /**
     * Day/month/year pattern used for the modification date column in dumpFile.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    String dumpFile(File file) throws IOException {
        // There are three outcomes. A .ewl file is copied whole between blank lines. Any other
        // existing file becomes one row of name, date, size and version, padded to 50, 20, 12 and
        // 12 characters. A missing file becomes a Not installed row.
        if (file.exists()) {
            if (file.getAbsolutePath().endsWith(".ewl")) {
                return "\n" + FileUtils.readFileToString(file) + "\n\n";
            } else {
                // getFileVersion is virtual, so a subclass override such as the Info.plist reader
                // fills this column.
                String version = getFileVersion(file.getAbsolutePath());
                return String.format("%-50s %-20s %-12s %-12s\n", file.getName(), dateFormat.format(file.lastModified()), file.length(), version);
            }
        } else {
            return String.format("%-50s Not installed\n", file.getName());
        }
    }

    String dumpFiles(File dir) {
        try {
            // A missing folder yields a one-line message instead of a listing, and an IOException
            // while dumping is logged and returns an empty string.
            if (!dir.exists())
                return dir.getAbsolutePath() + " does not exist";
            return dumpFiles(dir.listFiles(), dir.getAbsolutePath());
        } catch (IOException ex) {
            LOG.error("Could not dump " + dir.getAbsolutePath(), ex);
            return "";
        }
    }

    String dumpFiles(Object[] paths, String dir) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (dir != null)
            builder.append(dir).append("\n");
        // Each element must be either a File or a String path, and the dir header, when given, is
        // written once before the rows.
        for (Object path : paths) {
            File file = path instanceof File? (File)path: new File((String)path);
            builder.append(dumpFile(file));
        }
        return builder.toString();
    }
    
    /**
     * The base class supplies no paths; subclasses override this method with the files to list in
     * the Software section.
     */
    Object[] collectPluginPaths() {
        return null;
    }
}
