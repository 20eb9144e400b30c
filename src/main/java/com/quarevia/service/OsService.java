/*
 * Declares operating-system specific services. These are file-version lookup, plugin and
 * standalone paths, launching installers and applications, menu icons, USB and volume change
 * notifications, and the standard program, installer, chunk and download directories. The handlers
 * rely on getProgramDir, getInstallerDir, getChunkDir, launchInstaller and getFileVersion.
 */
package com.quarevia.service;

import com.quarevia.util.MessageListener;

import java.io.File;
import java.util.Map;

public interface OsService
{
	String getFileVersion(String filePath);

	String getStandalonePath(String name);

	boolean isPlayInstalled();

	String getPluginPath(String name, String format);

	Process launchInstaller(File installer);

	Process launchApplication(String exePath);

	void showDirectory(File bestLocation);

	void installMenuIcon(String imageName, MessageListener listener);

	void uninstallMenuIcon();

	void installUSBListener(USBChangedListener listener);

	void removeUSBListener();

	void installVolumeListener(VolumeChangedListener listener);

	void removeVolumeListener();

	File getInstallerDir();

	File getChunkDir();

	File getDownloadDir();

	File getProgramDir();

	String extractVolumeName(File path);

	Map<String, String> collectLogFiles();

	/**
	 * Callback contracts passed to installUSBListener and installVolumeListener, each carrying no
	 * event details.
	 */
	public interface USBChangedListener
	{
		void usbChanged();
	}

	public interface VolumeChangedListener
	{
		void volumeChanged();
	}
}
