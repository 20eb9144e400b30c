/*
 * Places a product's files and reports its state from a VST3 bundle at a fixed system location.
 * resolveDestination sends entries named with the Spaces_Reverbs prefix to an IRData folder under
 * the installer directory and all others to the product directory; chunk and doc entries get no
 * destination. getState and getInstalledVersion both read the bundle from getPath, and its file
 * version is compared with the product's through VersionIdentifier.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationState;
import com.quarevia.util.VersionIdentifier;

import java.io.File;
import java.io.IOException;

public class Spaces2Handler extends PlatformInstallHandler {

	@Override
	public File resolveDestination(Product product, Content content, File productDirectory, String name) {
		File destinationFile = null;

		// A null type, or a chunk or doc entry, leaves the result null.
		if (null != content.getType())
			switch (content.getType()) {
			case "chunk":
			case "doc":
				break;
			default:
				
				if (name.startsWith("Spaces_Reverbs")) {
					// Drops the first segment, so "Spaces_Reverbs/a.bin" becomes "a.bin" inside
					// the IRData folder.
					name = name.substring(name.indexOf("/") + 1);
					File destinationFolder = new File(Services.osService.getInstallerDir(), "QL Spaces/IRData");
					destinationFolder.mkdirs();
					destinationFile = resolveWithin(destinationFolder, name);
				} 
				else {
					name = name.substring(name.indexOf("/") + 1);
					destinationFile = resolveWithin(productDirectory, name);
				}
			}

		return destinationFile;
	}

	private static File resolveWithin(File base, String path) {
		File file = new File(base, path);
		try {
			if (!file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath()))
				return null;
		} catch (IOException ex) {
			return null;
		}
		return file;
	}

	@Override
	public InstallationState getState(Product product) {
		File path = getPath();

		if (path != null && path.exists()) {
			String installedVersion = getInstalledVersion(product);
			int result = VersionIdentifier.compare(installedVersion, product.getVersion());
			
			// Only a negative comparison gives OUTDATED; a missing bundle gives NOT_INSTALLED.
			if (result < 0)
				return InstallationState.OUTDATED;
			else if (result >= 0)
				return InstallationState.INSTALLED;
		}

		return InstallationState.NOT_INSTALLED;
	}

	@Override
	public String getInstalledVersion(Product product) {
		return Services.osService.getFileVersion(getPath().getAbsolutePath());
	}

	File getPath() {
		
		if (Config.isMac()) {
			File path = new File("/Library");

			path = new File(path, "Audio");
			path = new File(path, "Plug-Ins");
			path = new File(path, "VST3");
			path = new File(path, "EW Spaces II.vst3");
			
			return path;
		} 
		else {
			// Outside macOS the bundle lives under Common Files/VST3 in the parent of the program
			// directory.
			File path = Services.osService.getProgramDir().getParentFile();	
			path = new File(path, "Common Files");
			path = new File(path, "VST3");
			path = new File(path, "EW Spaces II.vst3");

			return path;
		}
	}
}
