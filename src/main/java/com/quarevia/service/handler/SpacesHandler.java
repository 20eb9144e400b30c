/*
 * Places a product's files and reports its state from a standalone application in the program
 * directory: an .app bundle on macOS and an .exe elsewhere. Entries named with the Spaces_Reverbs
 * prefix go to an IRData folder under the installer directory. Chunk and doc entries get no
 * destination, and all others go under the product directory.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationState;

import java.io.File;
import java.io.IOException;

public class SpacesHandler extends PlatformInstallHandler {

	@Override
	public File resolveDestination(Product product, Content content, File productDirectory, String name) {
		File destinationFile = null;

		if (null != content.getType())
			switch (content.getType()) {
			case "chunk":
			case "doc":
				break;
			default:
				if (name.startsWith("Spaces_Reverbs")) {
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

	/**
	 * A null result means the file would escape base or could not be canonicalized.
	 */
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

			// Versions must match exactly as strings: installed "1.0.0" against product "1.0"
			// gives OUTDATED, as does any newer installed version.
			if (!installedVersion.equals(product.getVersion()))
				return InstallationState.OUTDATED;

			return InstallationState.INSTALLED;
		}

		return InstallationState.NOT_INSTALLED;
	}

	@Override
	public String getInstalledVersion(Product product) {
		return Services.osService.getFileVersion(getPath().getAbsolutePath());
	}

	/**
	 * The same path serves both the existence check and the version read.
	 */
	File getPath() {
		File path = null;

		if (Config.isMac())
			path = new File(Services.osService.getProgramDir(), "QL Spaces.app");
		else
			path = new File(Services.osService.getProgramDir(), "QL Spaces x64.exe");

		return path;
	}
}
