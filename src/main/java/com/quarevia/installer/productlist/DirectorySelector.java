package com.quarevia.installer.productlist;

import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService;
import com.quarevia.util.AlertDialog;
import com.quarevia.util.Translater;
import com.quarevia.util.Utils;

import java.io.File;

import javafx.stage.DirectoryChooser;

public class DirectorySelector {
	/**
	 * Shared across all products for the session.
	 */
	private static File previousDirectory = null;

	/**
	 * Returns a writable directory that passed the disk space check, or null on cancel. In these
	 * dialogs, 1 is the first button (cancel) and 2 is the second.
	 */
	public static File selectDownloadDirectory(Product product, File selectedDirectory, InstallerService.InstallationType type) {
		boolean newDirectory = false;
		if (selectedDirectory != null && !selectedDirectory.canWrite()) {
			// We can't write to the default directory. Ask what to do.
			int result = AlertDialog.question(
					Translater.get("directorychooser.title"),
					Translater.get("directorychooser.path-does-exist", selectedDirectory.getAbsolutePath()),
					Translater.get("cancel"),
					Translater.get("select")
			);
			if (result == 1) {
				// Cancel
				return null;
			}
			// Fall through to prompt for a new directory
			selectedDirectory = null;
		}
		if (selectedDirectory == null) {
			DirectoryChooser directoryChooser = new DirectoryChooser();
			directoryChooser.setTitle(Translater.get("directorychooser.title"));
			selectedDirectory = directoryChooser.showDialog(null);
			if (selectedDirectory == null) {
				// Cancel
				return null;
			}
			newDirectory = true;
		}
		// Space is checked before writability. Recursing with null always reopens the chooser, and
		// that inner call asks whether to remember the new path.
		if (!Utils.checkDiskSpace(product, selectedDirectory, type)) {
			int result = AlertDialog.question(
					Translater.get("directorychooser.title"),
					Utils.getDiskSpaceErrorMessage(product, selectedDirectory, type)
							+ "\n\n" + Translater.get("disk-space.select-new-directory"),
					Translater.get("cancel"),
					Translater.get("select")
			);
			if (result == 1) {
				// Cancel
				return null;
			}
			// Reprompt for a new directory. This is recursive because
			// we have to check the writeability of the newly selected
			// path.
			return selectDownloadDirectory(product, null, type);
		}
		if (!selectedDirectory.canWrite()) {
			// We can't write to the newly selected directory. Ask what to do.
			int result = AlertDialog.question(
					Translater.get("directorychooser.title"),
					Translater.get("directorychooser.not-writable"),
					Translater.get("cancel"),
					Translater.get("select")
			);
			if (result == 1) {
				// Cancel
				return null;
			}
			// Reprompt for a new directory. This is recursive because the user
			// might select yet another directory that is not writable, and so on.
			return selectDownloadDirectory(product, null, type);
		}
		// Only a directory picked in the chooser is offered for remembering, never the one passed
		// in.
		if (newDirectory) {
			// Ask if this should be remembered.
			int result = AlertDialog.question(
					Translater.get("directorychooser.title"),
					Translater.get("directorychooser.remember-path"),
					Translater.get("ignore"),
					Translater.get("remember")
			);
			// Remembering stores the path in the settings, makes it the default, and registers it
			// with the file service.
			if (result == 2) {
				Settings.addDirectory(selectedDirectory);
				Settings.setDefaultDirectory(selectedDirectory);
				Services.fileService.addLibraryDirectory(selectedDirectory.getAbsolutePath());
			}
		}
		return selectedDirectory;
	}

	/**
	 * Returns a directory whose path ends with the instrument directory name, ignoring case.
	 * Otherwise it returns that subdirectory of the choice, or null on cancel. It asks again until
	 * one of these holds.
	 */
	public static File selectInstrumentDirectory(Product product) {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		if (previousDirectory != null) {
			directoryChooser.setInitialDirectory(previousDirectory);
		}
		directoryChooser.setTitle("Select instrument directory for " + product.getTitle());
		File selectedDirectory = directoryChooser.showDialog(null);
		if (selectedDirectory != null) {
			String instrumentDirName = product.getInstrumentDirName();
			if (!selectedDirectory.getAbsolutePath().toLowerCase().endsWith(instrumentDirName.toLowerCase())) {
				// Don't assume the selected directory is the one containing
				// the instruments; look for it in a subdirectory with the
				// expected name.
				selectedDirectory = new File(selectedDirectory, instrumentDirName);
				// If it's not there, warn the user and ask again.
				if (!selectedDirectory.exists()) {
					AlertDialog.warning(
							Translater.get("directorychooser.folder-invalid"),
							Translater.get("directorychooser.folder-invalid-message", instrumentDirName)
					);
					return selectInstrumentDirectory(product);
				}
			}
		}
		if (selectedDirectory != null) {
			// The next chooser opens two levels above the accepted directory.
			previousDirectory = selectedDirectory.getParentFile().getParentFile();
		}
		return selectedDirectory;
	}

}
