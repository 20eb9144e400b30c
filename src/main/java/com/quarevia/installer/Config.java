/*
 * Holds process-wide static settings: the build version and label from the bundled
 * version.properties, the platform taken from os.name, and the license server, catalog and probe
 * addresses from the bundled server.properties. An IC.config file in the installer directory can
 * override any of those keys one by one. initPlatform must run before Services.startup, which
 * picks the OS service through isMac. initServer needs Services.osService to find IC.config, so
 * MainApp calls initPlatform, Services.startup and initServer in that order. init runs the two
 * back to back, so there the override is read only if osService was already set.
 */
package com.quarevia.installer;

import com.quarevia.util.Translater;
import com.quarevia.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;

public class Config {
    // initServer rebuilds these from the key xml.root when IC.config or server.properties sets it.
    public static String xmlRootSite = "https://s3.amazonaws.com/ic-resources/";
    public static String iconRootSite = xmlRootSite + "icons/";
    public static String mainXML = xmlRootSite + "EWProducts3.xml";
    public static String betaXML = xmlRootSite + "EWBetaProducts2.xml";
    // Address that NetworkConnectionChecker probes, key probe.host
    public static String probeHost = "8.8.8.8";
    public static final String registrationUrl = "https://www.vendor.example/account";
    public static final String forgotUrl = "https://www.vendor.example/account/forgot-password";
    public static final String helpUrl = "https://media.vendor.example/docs/Quick-Guide_IC.pdf";
    public static final String authKeyUrl = "https://register.example/register";
    public static String contentHostDefault = "https://software.vendor.example/";
    public static String contentHost = contentHostDefault;
    public static String licenseServerUrl;
    public static boolean development = false;
    public static boolean beta = false;
    public static String betaGUID = "39B6CA80-2702-11EA-8282-005056920FF7";
    public static String versionLabel;
    public static String version;
    public static String platform;

    public static int interleavedQueueCapacity = 1;
    
    // Free space to keep on the installation drive, in GB
    public static long diskSpaceBufferGB = 10;
    
    public static void init() {
        initPlatform();
        initServer();
    }

    public static void initPlatform() {
        // A missing resource gives a null stream, and load then throws NullPointerException; the
        // catch logs it and leaves version and versionLabel unset, or only version set if a later
        // step fails.
        try (InputStream in = Config.class.getResourceAsStream("/version.properties")) {
            Properties props = new Properties();
            props.load(in);
            version = props.getProperty("build.version");
            String dateString = props.getProperty("build.date");
            // build.date is read as epoch milliseconds, since it goes straight into new
            // Date(long); the label is version, a dash, build.number, the translated built-on
            // text, then that time as yyyy-MM-dd HH:mm in the default time zone.
            long timestamp = Utils.parseLong(dateString);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            versionLabel = version + "-" + props.getProperty("build.number") + " " + Translater.get("version.buildOn") + " " + sdf.format(new Date(timestamp));
        } catch (Exception ex) {
            LogManager.getLogger(Config.class.getName()).error("", ex);
        }

        // Any OS that is not mac runs as the Windows build, as Services.startup gives it
        // WindowsService.
        String osName = System.getProperty("os.name").toLowerCase();
        // Matching is done on the lowercased name, so "Mac OS X" becomes "mac os x" and selects
        // mac.
        if (osName.contains("mac")) {
            platform = "mac";
        } else {
            platform = "win64";
        }

        LogManager.getLogger(Config.class.getName()).info("Platform {} (os.name={}, os.arch={})", platform, System.getProperty("os.name"), System.getProperty("os.arch"));
    }

    public static void initServer() {
        Properties bundled = new Properties();
        try (InputStream in = Config.class.getResourceAsStream("/server.properties")) {
            bundled.load(in);
        } catch (Exception ex) {
            LogManager.getLogger(Config.class.getName()).error("", ex);
        }

        // Optional IC.config override in the installer directory takes precedence.
        Properties merged = new Properties(bundled);
        // merged takes bundled as its defaults, so getProperty falls back to bundled for each key
        // IC.config does not set. osService is assigned only by Services.startup; without it the
        // bundled values apply alone.
        if (Services.osService != null) {
            File overrideFile = new File(Services.osService.getInstallerDir(), "IC.config");
            if (overrideFile.isFile()) {
                try (InputStream in = new FileInputStream(overrideFile)) {
                    merged.load(in);
                    LogManager.getLogger(Config.class.getName()).info("Applied IC.config override from {}, server.url={}", overrideFile.getAbsolutePath(), merged.getProperty("server.url"));
                } catch (Exception ex) {
                    LogManager.getLogger(Config.class.getName()).debug("Failed to read IC.config override at " + overrideFile.getAbsolutePath() + " (falling back to bundled config)", ex);
                }
            }
        }

        // Stays null when neither source has server.url; MainApp.getStartupErrorMessage checks for
        // that.
        licenseServerUrl = merged.getProperty("server.url");
        // A missing key yields null, and parseBoolean returns true only for "true" in any letter
        // case.
        development = Boolean.parseBoolean(merged.getProperty("development"));
        // The current value is the fallback, so a second call without xml.root keeps the earlier
        // root. Names are appended with no separator: a root "r/" yields "r/icons/" and
        // "r/EWProducts3.xml".
        xmlRootSite = merged.getProperty("xml.root", xmlRootSite);
        iconRootSite = xmlRootSite + "icons/";
        mainXML = xmlRootSite + "EWProducts3.xml";
        betaXML = xmlRootSite + "EWBetaProducts2.xml";
        probeHost = merged.getProperty("probe.host", probeHost);

        LogManager.getLogger(Config.class.getName()).info("License server: {}", licenseServerUrl);
    }

    public static String getVersionLabel() {
        return versionLabel;
    }

    public static String getVersion() {
        return version;
    }

    public static String getPlatform() {
        return platform;
    }

    public static boolean isWindows() {
        // platform is null until initPlatform runs, and these equals calls would then throw
        // NullPointerException.
        return platform.equals("win64");
    }

    public static boolean isMac() {
        return platform.equals("mac");
    }

    public static String getUserAgent() {
        // With branding "X", version 1.2 and platform mac this gives EWInstallationCenterX/1.2
        // (mac).
        return "EWInstallationCenter" + Settings.getBranding() + "/" + getVersion() + " (" + platform + ")";
    }

    public static boolean isDevelopment() {
        return development;
    }

    /**
     * Gets the disk space buffer in bytes.
     * 
     * @return Buffer size in bytes
     */
    public static long getDiskSpaceBufferBytes() {
        // The default of 10 gives 10 × 1024 × 1024 × 1024 = 10,737,418,240 bytes.
        return diskSpaceBufferGB * 1024L * 1024L * 1024L; // Convert GB to bytes
    }
}
