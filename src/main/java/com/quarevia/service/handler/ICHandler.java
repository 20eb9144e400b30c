/*
 * Installs a product by running its unpacked platform installer and then closing the application.
 * resolveDestination places each entry under the product directory after dropping its first path
 * segment. findInstaller picks the file the base class runs, and getState compares the version
 * from Config against the product's version. Once postUnpack has started the installer, the task
 * is removed before Platform.exit() ends the JavaFX application.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationState;
import com.quarevia.service.InstallerService.InstallationType;
import com.quarevia.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ICHandler extends PlatformInstallHandler {

	private static final Logger	LOG	= LogManager.getLogger(ICHandler.class.getName());

	@Override
	public File resolveDestination(Product product, Content content, File productDirectory, String path) {	
		path = path.substring(path.indexOf("/") + 1);	
		return resolveWithin(productDirectory, path);
	}

	/**
	 * A null result means the resolved file would lie outside base or could not be canonicalized.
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
		
		if (product == null)
			return InstallationState.MISSING;
		
		String version = getInstalledVersion(product);
		
		if (version == null)
			return InstallationState.MISSING;
		
		if (product.getVersion() == null)
			return InstallationState.OUTDATED;
		
		// Compares dot-separated parts as numbers, left to right, and only as far as the shorter
		// version goes. Installed "1.4.0" against "1.10.0" gives 4 < 10, so OUTDATED. "1.2"
		// against "1.2.3" runs out of parts and counts as INSTALLED.
		StringTokenizer t1 = new StringTokenizer(version, ".");
		StringTokenizer t2 = new StringTokenizer(product.getVersion(), ".");
		
		while (t1.hasMoreTokens() && t2.hasMoreTokens()) {
			String v1 = t1.nextToken();
			String v2 = t2.nextToken();
			
			if (Utils.parseLong(v1) < Utils.parseLong(v2))
				return InstallationState.OUTDATED;
			else if (Utils.parseLong(v1) > Utils.parseLong(v2)) {
				break;
			}
		}
			
		return InstallationState.INSTALLED;
	}
	
	@Override
	protected File findInstaller(File unpackDir, Product product) {
		File installerFile = Services.fileService.find(unpackDir, false, product.getInstaller(), null, 0);
		
		// Falls back to a .pkg on macOS or an .exe on Windows; on any other system the result
		// stays null.
		if (installerFile == null) {
			
			if (Config.isMac())
				installerFile = Services.fileService.find(unpackDir, false, ".pkg", null, 0);
			else if (Config.isWindows())
				installerFile = Services.fileService.find(unpackDir, false, ".exe", null, 0);
			
		}
		
		return installerFile;
	}

	@Override
	public String getInstalledVersion(Product product) {
		return Config.getVersion();
	}
	
	@Override
	public boolean postUnpack(Product product, File downloadDirectory, File unpackDirectory, InstallationType type) {
		
		if (!runPlatformInstaller(product, downloadDirectory, false))
			return false;
		
		// Reached only when runPlatformInstaller returned true. The download is done: it must not be
		// saved as a paused one when the exit stops the active downloads.
		Services.installerService.removeTask(product);
		Platform.exit();
		return true;
	}
	
}
