/*
 * Keeps installer settings in static fields and mirrors them to and from the user Preferences
 * node. read() loads every stored key into the fields and falls back to defaults for missing ones,
 * while write() rewrites or removes each key from the current field values and then flushes. Most
 * setters call write() straight away, so each such call also saves any pending library-list
 * change. accountVersion and loggedIn are read and written by neither method, so they live only in
 * memory.
 */
package com.quarevia.installer;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static holder for user settings kept in the user Preferences node "com.quarevia.installer". Most
 * setters save at once; the account version, the logged-in flag and the library list stay in
 * memory until the next write().
 */
public class Settings {
    private static final Logger LOG = LogManager.getLogger(Settings.class.getName());

    /**
     * Each constant is the Preferences key for one field; write() and read() must use the same key
     * for a value to survive a restart.
     */
    static final String DOWNLOAD_DIR       = "downloadDirectory";
    static final String LIBRARY_DIRS       = "libraries";
    static final String REMEMBER_KEY       = "remember";
    static final String EMAIL_KEY          = "email";
    static final String FIRSTNAME_KEY      = "firstname";
    static final String LASTNAME_KEY       = "lastname";
    static final String TOKEN_KEY          = "token";
    static final String PACE_KEY          = "pace";
    static final String BRANDING_KEY = "branding";
    static final String MENU_ICON_KEY = "menuicon";
    static final String ACTIVATION_PANE_HIDDEN_KEY = "activationPaneHidden";
    static final String LANGUAGE_KEY = "language";

    /**
     * Decides whether write() keeps or removes the account details; it is never null because
     * read() sets it from an equals() test.
     */
    static Boolean rememberLogin     = false;

    static File defaultDirectory ;
    static String libraryDirectories ;
    static String email;
    static String firstname;
    static String lastname;
    static String token;
    /**
     * Neither loggedIn nor accountVersion appears in write() or read().
     */
    static Boolean loggedIn;
    static String paceId;
    static Integer accountVersion;
    static Boolean menuIcon          = true;
    static String branding = "EW";
    static Boolean activationPaneHidden = false;
    static String language;

    public static final String STRING_SEPARATOR  = "@|$|@";
    /**
     * Escaped form of STRING_SEPARATOR for String.split, where '|' and '$' would otherwise be
     * regex operators.
     */
    public static final String STRING_SEPARATOR_REGEX  = "@\\|\\$\\|@";

    public static void write() {
        
        try
        {
            // The node is looked up on every call and created if it does not exist yet.
            Preferences prefs =  Preferences.userRoot().node("com.quarevia.installer");
            if(defaultDirectory!=null)
                prefs.put  ( DOWNLOAD_DIR , defaultDirectory.getAbsolutePath() );
            else
                prefs.remove(DOWNLOAD_DIR);

            if(libraryDirectories!=null) prefs.put  ( LIBRARY_DIRS , libraryDirectories );
            else              prefs.remove( LIBRARY_DIRS );

            // Only a true value is stored; read() treats a missing key as "false", so removing it
            // means the same thing.
            if(rememberLogin)prefs.put  ( REMEMBER_KEY, rememberLogin ? "true" : "false" );
            else               prefs.remove(REMEMBER_KEY);

            // Account details are only kept when the user chose to be remembered
            if(rememberLogin && email!=null)prefs.put(EMAIL_KEY, email);
            else                             prefs.remove(EMAIL_KEY);

            if(rememberLogin && firstname!=null)prefs.put(FIRSTNAME_KEY, firstname);
            else                                             prefs.remove(FIRSTNAME_KEY);

            if(rememberLogin && lastname!=null)prefs.put(LASTNAME_KEY, lastname);
            else                                            prefs.remove(LASTNAME_KEY);

            // Turning remember off and calling write() removes the stored token and names, but the
            // in-memory fields keep their values.
            if(rememberLogin && token!=null)prefs.put(TOKEN_KEY, token);
            else                          prefs.remove(TOKEN_KEY);

            if(paceId!=null)prefs.put(PACE_KEY, paceId);
            else                          prefs.remove(PACE_KEY);

            if(menuIcon!=null)prefs.put(MENU_ICON_KEY, menuIcon.toString());
            else                            prefs.remove(MENU_ICON_KEY);

            if(branding!=null)prefs.put(BRANDING_KEY, branding);
            else                            prefs.remove(BRANDING_KEY);

            // Written on every call with no null check, unlike the neighbouring keys.
            prefs.put    ( ACTIVATION_PANE_HIDDEN_KEY, Boolean.toString(activationPaneHidden) );

            if(language!=null)prefs.put(LANGUAGE_KEY, language);
            else                            prefs.remove(LANGUAGE_KEY);

            // Pushes the changes to the backing store; a BackingStoreException from here or from
            // remove is logged and the fields stay unchanged.
            prefs.flush();
        }
        catch(BackingStoreException ex)
        {
            LOG.error("",ex);

        }
    }

    public static void read() {

        try
        {
            Preferences prefs =  Preferences.userRoot().node("com.quarevia.installer");

            // A missing key leaves defaultDirectory at its current value instead of clearing it.
            String path = prefs.get(DOWNLOAD_DIR, null );
            if( path!=null)
                defaultDirectory = new File(path);

            // Without a stored library list, fall back to the download directory
            libraryDirectories  = prefs.get(LIBRARY_DIRS, path);

            rememberLogin =  "true".equals(prefs.get(REMEMBER_KEY,"false"));

            email = prefs.get(EMAIL_KEY, null);

            firstname = prefs.get(FIRSTNAME_KEY, null);

            lastname = prefs.get(LASTNAME_KEY, null);

            token = prefs.get(TOKEN_KEY, null);

            paceId = prefs.get(PACE_KEY, null);

            // The current in-memory value, true at startup, serves as the default, so a missing
            // key keeps the icon on; branding falls back to "EW" the same way.
            menuIcon = Boolean.parseBoolean(prefs.get(MENU_ICON_KEY, menuIcon.toString()));

            branding = prefs.get(BRANDING_KEY, branding);

            activationPaneHidden = Boolean.parseBoolean(prefs.get(ACTIVATION_PANE_HIDDEN_KEY, "false"));

            language = prefs.get(LANGUAGE_KEY,null);
        }
        catch(Exception ex)
        {
            // Any failure is logged, and fields assigned before the failure keep their new values.
            LOG.error("", ex);
        }
    }


    public static File getDefaultDirectory() {
        return defaultDirectory;
    }

    public static void setDefaultDirectory(File newDefaultDirectory) {
        defaultDirectory = newDefaultDirectory;
        write();
    }

    public static List<String> getLibraryDirectories() {
        if(libraryDirectories != null)
        {
            List<String> libs = new ArrayList<String>();
            // Split on the separator and drop blank pieces, e.g. "/a@|$|@/b@|$|@" gives ["/a",
            // "/b"]; the result is a new list that callers may change.
            for (String s:libraryDirectories.split(STRING_SEPARATOR_REGEX))
            {
                if(!s.isBlank())
                    libs.add(s);
            }
            return libs;
        }
        return new ArrayList<String>();
    }

    /**
     * Does not call write(), so the new list is saved only by the next call to a setter that
     * writes or to write() itself.
     */
    public static void setLibraryDirectories(List<String> libraryDirectories) {

        StringBuilder sb = new StringBuilder();

        for(String s:libraryDirectories)
        {
            if(!s.isBlank())
            {
                // Each non-blank entry is followed by the separator, e.g. ["/a", " ", "/b"]
                // becomes "/a@|$|@/b@|$|@"; an empty list gives "" rather than null, so write()
                // keeps the key with an empty value.
                sb.append(s);
                sb.append(STRING_SEPARATOR);
            }
        }
        Settings.libraryDirectories = sb.toString();

    }

    public static void addDirectory(File newDir)
    {
        List<String> libs = getLibraryDirectories();

        // Duplicates are detected by exact absolute-path string match, so a path differing only in
        // case or form is added again.
        if (!libs.contains(newDir.getAbsolutePath()))
        {
            libs.add(newDir.getAbsolutePath());
            setLibraryDirectories(libs);
        }

    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String value) {
        email = value;
        write();
    }

    public static String getFirstname() {
        return firstname;
    }

    public static void setFirstname(String value) {
        firstname = value;
        write();
    }

    // The last name is held Base64-encoded
    public static String getLastname() {
        // Decodes with the platform default charset, the same one setLastname uses to encode; a
        // stored value that is not valid Base64 makes decode throw IllegalArgumentException.
        if (lastname == null)
            return null;
        return new String(Base64.getDecoder().decode(lastname.getBytes()));
    }

    public static void setLastname(String value) {

        // Encoding example: "Li" becomes "TGk=", and that encoded form is what write() stores
        // under LASTNAME_KEY.
        if (value == null)
            lastname = null;
        else
            lastname = Base64.getEncoder().encodeToString(value.getBytes());
        write();
    }

    public static String getPaceId() {
        return paceId;
    }

    public static void setPaceId(String value) {
        paceId = value;
        write();
    }

    public static Integer getAccountVersion() {
        return accountVersion;
    }

    /**
     * Does not call write().
     */
    public static void setAccountVersion(Integer value) {
        accountVersion = value;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String value) {
        token = value;
        write();
    }

    public static Boolean getLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(Boolean value) {
        loggedIn = value;
    }


    /**
     * Saving at once means that turning remember off immediately removes the stored email, names
     * and token.
     */
    public static void setRemember(boolean state) {
        rememberLogin = state;
        write();
    }

    public static boolean isRemember() {

        return rememberLogin;
    }

    public static boolean getMenuIcon() {
        // Unboxes the field; read() and setMenuIcon only ever assign non-null values.
        return menuIcon;
    }

    public static void setMenuIcon(boolean state) {
        menuIcon = state;
        write();
    }

    public static String getBranding() {
        return branding;
    }

    public static void setBranding(String branding) {
        Settings.branding = branding;
        write();
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String language) {
        Settings.language = language;
        write();
    }

    public static Boolean getActivationPaneHidden() {
        return activationPaneHidden;
    }

    public static void setActivationPaneHidden(Boolean value)
    {
        activationPaneHidden = value;
        write();
    }
    
}
