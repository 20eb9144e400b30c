/*
 * Tracks a standalone application installed through a platform installer. Entries resolve under
 * the product directory after dropping their first path segment. getState compares the file
 * version at the standalone path from osService with the product's version, and checkVersion
 * compares a given version with that same installed version part by part. Log entries use the
 * InstallerService logger name.
 */
package com.quarevia.service.handler;

import com.quarevia.installer.Services;
import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService;
import com.quarevia.service.InstallerService.InstallationState;
import com.quarevia.util.Utils;
import com.quarevia.util.VersionIdentifier;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlayHandler extends PlatformInstallHandler {
	
	private static final Logger	LOG	= LogManager.getLogger(InstallerService.class.getName());

	@Override
	public File resolveDestination(Product product, Content content, File productDirectory, String path) {	
		path = path.substring(path.indexOf("/") + 1);	
		return resolveWithin(productDirectory, path);
	}

	/**
	 * A null result means the target lies outside base or canonicalizing failed.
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
		
		if (product == null) {
			LOG.warn("Play product definition missing");
			return InstallationState.MISSING;
		}
		
		LOG.debug("Looking for Play");
        File pluginPath = new File(Services.osService.getStandalonePath("Play"));
		
		// A missing file gives MISSING here, the same state as a null product.
		if (pluginPath.exists()) {
			
			try {
				String version = getInstalledVersion(product);
				LOG.debug("Play version " + version + " at " + pluginPath.getAbsolutePath());
				
				// An unreadable installed version counts as INSTALLED; a product with no version,
				// or any Throwable below, gives OUTDATED.
				if (version == null) {
					LOG.error("Play version could not be read");
					return InstallationState.INSTALLED;
				}
				else if (product.getVersion() == null) {
					LOG.error("Play product version not defined");
					return InstallationState.OUTDATED;
				}
				else {
					int result = VersionIdentifier.compare(version, product.getVersion());
					
					if (result < 0)
						return InstallationState.OUTDATED;
					else if (result >= 0)
						return InstallationState.INSTALLED;
				}
			}
			catch (Throwable t) {
				LOG.error("Exception while reading Play version", t);
				return InstallationState.OUTDATED;
			}
			
			return InstallationState.INSTALLED;
		}
	
		LOG.debug("Play does not exist at " + pluginPath.getAbsolutePath());
		return InstallationState.MISSING;
	}
	
	@Override
	public String getInstalledVersion(Product product) {
		String path = Services.osService.getStandalonePath("Play");
        return Services.osService.getFileVersion(path);
	}
	
	/**
	 * Returns -1, 1 or 0 from the first differing numeric part of version against the installed
	 * version, stopping at the shorter one. "2.1" against installed "2.0.5" gives 1, and "2.0"
	 * against "2.0.5" gives 0. Both strings must be non-null, since StringTokenizer throws
	 * NullPointerException on null.
	 */
	@Override
	public int checkVersion(Product product, String version) {
	
		StringTokenizer t1 = new StringTokenizer(version, ".");
		StringTokenizer t2 = new StringTokenizer(getInstalledVersion(product), ".");
		
		while (t1.hasMoreTokens() && t2.hasMoreTokens()) {
			String v1 = t1.nextToken();
			String v2 = t2.nextToken();
			
			if (Utils.parseLong(v1) < Utils.parseLong(v2))
				return -1;
			else if (Utils.parseLong(v1) > Utils.parseLong(v2))
				return 1;
		}
		
		return 0;
	}
}
