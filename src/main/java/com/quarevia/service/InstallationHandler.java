/*
 * Declares the per-product installation strategy. It covers which content to download, where each
 * unpacked entry goes, preparation steps per installation type, post-unpack work, and how
 * installed state and version are derived. InstallerService registers handlers by id and looks
 * them up per product. DefaultHandler is the base implementation, and subclasses override single
 * steps.
 */
package com.quarevia.service;

import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationState;
import com.quarevia.service.InstallerService.InstallationType;

import java.io.File;

public interface InstallationHandler
{
	boolean canInstall(Product product);

	boolean filterContent(Product product, Content content, InstallationType installationType);

	File resolveDestination(Product product, Content content, File sourceDir, String destSubDir);

	/**
	 * In DefaultHandler a false result means writing a version file failed or no platform
	 * installer was found.
	 */
	boolean postUnpack(Product product, File tempDir, File productDir, InstallationType installationType);

	void prepareInstall(Product product, File tempDir);

	void prepareRelocate(Product product, File tempDir);

	void prepareUpdate(Product product, File tempDir);

	InstallationState getState(Product product);

	String getInstalledVersion(Product product);

	int checkVersion(Product product, String version);
}
