/*
 * Declares file-system operations for products and library folders. These include searching
 * directory trees, reading and updating where a product's instrument directory lives, tracking
 * which library volumes are missing, and running volume reconnection as a JavaFX task.
 */
package com.quarevia.service;

import com.quarevia.model.Product;

import java.io.File;
import java.util.List;

import javafx.concurrent.Task;

public interface FileService
{
	/**
	 * DefaultHandler passes either the product's installer name or a bare extension as name, an
	 * optional marker such as "64" as secondName, and level 0, and treats a null result as not
	 * found.
	 */
	File find(File root, boolean directory, String name, String secondName, int level);

	List<String> findLibraryDirectories();

	List<String> getMissingVolumes(List<Product> products);

	File findInstrumentDir(Product product, File path);
	
	File readInstrumentDir(Product product);

	void resetDownload(Product product, File downloadDir);

	void updateLocation(Product product, File newLocation) throws IllegalArgumentException;

	void libraryDirectoryChanged(String path);

	void updateInstallationDirectory(Product product);

	Task<Void> reconnectVolumes();

	void writeLibraryFolders(List<String> folders);

	void addLibraryDirectory(String path);
}
