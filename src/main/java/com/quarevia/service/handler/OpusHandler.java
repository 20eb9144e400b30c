/*
 * Tracks a standalone application that is installed by running a platform installer. getState
 * checks that the standalone path from osService exists. It then compares the file version read
 * there, after Utils.stripBuildNumber, with the product's version through VersionIdentifier.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Services;
import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationState;
import com.quarevia.util.Utils;
import com.quarevia.util.VersionIdentifier;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpusHandler extends PlatformInstallHandler {
	
	private static final Logger	LOG	= LogManager.getLogger(OpusHandler.class.getName());

	@Override
	public File resolveDestination(Product product, Content content, File productDirectory, String path) {	
		path = path.substring(path.indexOf("/") + 1);	
		return resolveWithin(productDirectory, path);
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
		
		if (product == null) {
			LOG.warn("Opus product definition missing");
			return InstallationState.MISSING;
		}
		
		LOG.debug("Looking for Opus");
		File pluginPath = new File(Services.osService.getStandalonePath("Opus"));
		
		// A missing file gives NOT_INSTALLED here; MISSING is kept for a null product definition.
		if (pluginPath.exists()) {
			
			try {
				String installedVersion = getInstalledVersion(product);
				String availableVersion = product.getVersion();
				
				LOG.debug("Opus installed="+installedVersion+" available=" + availableVersion + " at " + pluginPath.getAbsolutePath());
				
				// An unreadable installed version counts as INSTALLED, while a product with no
				// version counts as OUTDATED.
				if (installedVersion == null) {
					LOG.error("Opus installed version could not be read");
					return InstallationState.INSTALLED;
				}
				else if (availableVersion == null) {
					LOG.error("Opus available version not defined");
					return InstallationState.OUTDATED;
				}		
				else {
					// Only a negative result gives OUTDATED; zero or positive gives INSTALLED.
					int result = VersionIdentifier.compare(installedVersion, availableVersion);
					
					if (result < 0)
						return InstallationState.OUTDATED;
					else if (result >= 0)
						return InstallationState.INSTALLED;
				}
			}
			catch (Throwable t) {
				// Any Throwable from reading or comparing versions, errors included, is logged and
				// reported as OUTDATED instead of reaching the caller.
				LOG.error("Exception while reading Opus version", t);
				return InstallationState.OUTDATED;
			}
			
			return InstallationState.INSTALLED;
		}
		
		LOG.info("Opus does not exist at " + pluginPath.getAbsolutePath());
		return InstallationState.NOT_INSTALLED;
	}
	
	@Override
	public String getInstalledVersion(Product product) {
		// Reads the file version at the standalone path and passes it through
		// Utils.stripBuildNumber before getState compares it.
		String path = Services.osService.getStandalonePath("Opus");
        return Utils.stripBuildNumber(Services.osService.getFileVersion(path));
	}
}
