/*
 * Declares the installer coordinator. It tracks per-product download tasks and their saved state,
 * sizes downloads, installs and uninstalls products, and exposes progress through observable
 * JavaFX properties. The product-specific decisions are delegated to InstallationHandler instances
 * that are registered by id and looked up per product.
 */
package com.quarevia.service;

import com.quarevia.model.Product;
import com.quarevia.service.production.DownloadTask;

import java.io.File;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;

public interface InstallerService
{
	/**
	 * DefaultHandler's getState yields NOT_INSTALLED, INSTALLED, MISSING or OUTDATED, and
	 * DependentHandler and ExecutableHandler return from the same set.
	 */
	public static enum InstallationState
	{
		UNDEFINED, NOT_INSTALLED, INSTALLED, MISSING, OUTDATED, PARTIAL
	}

	/**
	 * DefaultHandler keys behaviour on these values: UPDATE changes content filtering, RELOCATE
	 * skips version writes after unpacking, and only INSTALL and REINSTALL launch a platform
	 * installer.
	 */
	public static enum InstallationType
	{
		INSTALL, REINSTALL, RELOCATE, CONTINUE, UPDATE
	}

	void terminate();

	void cancelAllDownloadsAndSaveState();

	InstallationState getState(Product product, boolean force);

	int checkVersion(Product product, String version);

	String getInstalledVersion(Product product);

	DownloadTask getTask(Product p);

	void removeTask(Product p);

	void cancel(DownloadTask task);

	void cancelAndDiscard(Product product, Runnable completionHandler);

	void removeLogFile(Product product);

	void resetDownload(Product product);

	File readDownloadState(Product p);

	void verifyDownloadState(File stateFile, Product product);

	long calcTotalDownloadSize(Product product, InstallationType installationType);

	long calcDownloadedSize(Product product);

	void installProduct(Product product, File downloadDir, InstallationType installationType);

	void uninstallProduct(Product product);

	IntegerProperty stateProperty();

	StringProperty messageProperty();

	StringProperty remainingProperty();

	void registerHandler(String id, InstallationHandler handler);

	InstallationHandler lookupHandler(Product product);

	boolean canInstall(Product product);
}
