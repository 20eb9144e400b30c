package com.quarevia.jni;

import com.quarevia.service.OsService;
import com.quarevia.util.MessageListener;

/**
 * Some OS dependent helpers.
 */
public class NativeHelper {
    static {
        // Runs once when the class is initialized. If the library cannot be found, the first use
        // of NativeHelper throws UnsatisfiedLinkError and later uses fail with
        // NoClassDefFoundError, so every method here depends on the library being present.
        System.loadLibrary("ewhelper"); // Load native library
    }

    /**
     * Get various system folders.
     *
     * @param name Name of the folder to get.
     * @return The path
     */
    public native String getFolder(String name);

    /**
     * Get the version number of an executable or DLL file
     * @param executableFileName the full path
     * @return The version as a String
     */
    public native String getFileVersion(String executableFileName);

    /**
     * Install the application tray or Mac OS menu icon
     *
     * @param url URL of the icon to display
     */
    public native void installMenuIcon(String url, MessageListener messageListener);

    /**
     * Remove the application tray or menu icon
     */
    public native void uninstallMenuIcon();

    /**
     * Install the USB device listener. When USB devices are inserted or removed the listener is called.
     *
     * @param listener the listener object
     */
    public native void installUSBListener(OsService.USBChangedListener listener);

    /**
     * Remove the USB device listener. The listener won't be called anymore
     */
    public native void removeUSBListener();

    /**
     * Install the disk volume change listener
     */
    public native void installVolumeListener(OsService.VolumeChangedListener volumeChangedListener);

    /**
     * Remove the disk volume change listener
     */
    public native void removeVolumeListener();

}
