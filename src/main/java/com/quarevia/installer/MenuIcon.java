/*
 * Keeps a single tray menu icon controller in step with settings and with the main window. The
 * first get creates it, and it subscribes to Services broadcasts. It installs the branded icon
 * through the OS service only when the menu-icon setting is on, and reinstalls or removes it on
 * branding or settings changes. The show and hide menu items toggle the stage except on mac, then
 * rebroadcast appShown or appHidden.
 */
package com.quarevia.installer;

import com.quarevia.util.MessageListener;
import com.quarevia.util.ResourceExtractor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the tray icon
 *
 */
class MenuIcon implements MessageListener {

    static final Logger LOG = LogManager.getLogger(MenuIcon.class.getName());

    private MenuIcon() {
        // Registration happens in the constructor, so the single instance made by get subscribes
        // exactly once.
        Services.addListener(this);
    }

    private static MenuIcon menuIcon = null;

    public static MenuIcon get() {
        if (menuIcon == null) {
            menuIcon = new MenuIcon();
        }
        return menuIcon;
    }

    @Override
    public void messageReceived(String message, Object target) {
        switch (message) {
            case "brandingChanged":
                install();
                break;
            case "settingsChanged":
                if (Settings.getMenuIcon()) {
                    install();
                } else {
                    uninstall();
                }
                break;
            case "menuItemShown":
                LOG.debug("appShown");
                // On mac the stage is not shown or hidden here; only the broadcast is sent.
                if (!Config.isMac()) {
                    MainApp.stage.show();
                }
                Services.notifyListeners("appShown", MainApp.stage);
                break;
            case "menuItemHidden":
                LOG.debug("appHidden");
                if (!Config.isMac()) {
                    MainApp.stage.hide();
                }
                Services.notifyListeners("appHidden", MainApp.stage);
                break;
            default:
                break;
        }
    }

    public void install() {
        try {
            if (Settings.getMenuIcon()) {
                String branding = Settings.getBranding();
                String iconName = branding + "MenuIcon.png";
                String hiresIconName = branding + "MenuIcon@2x.png";
                String path = ResourceExtractor.extractResource("/images/",iconName, hiresIconName);
                Services.osService.installMenuIcon(path, this);
            }
        } catch (Throwable t) {
            LOG.error("Could not install menu icon", t);
        }
    }

    public void uninstall() {
        Services.osService.uninstallMenuIcon();
    }
}
