/*
 * Shows a window-modal utility window for editing the list of library directories and marking one
 * of them as the default. `create()` loads the FXML with this object as controller, so JavaFX
 * injects the `@FXML` fields and calls `initialize()`, which wires the handlers and fills the
 * list. Each add or remove goes through `writeDirs()` to Settings and the file service, and then
 * `updateItems()` rebuilds the list from those sources. The default directory lives only in
 * Settings, and both the checkbox and `LabelCell` read it from there. Closing the window notifies
 * listeners with "librariesChanged" only if an add or remove happened.
 */
package com.quarevia.installer.options;

import com.quarevia.installer.MainApp;
import com.quarevia.installer.Services;
import com.quarevia.installer.Settings;
import com.quarevia.util.Translater;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OptionsController implements Initializable {
	private final static Logger LOG = LogManager.getLogger(OptionsController.class.getName());
	@FXML private Button addButton;
	@FXML private CheckBox defaultCheckBox;
	@FXML private Button removeButton;
	@FXML private Button closeButton;
	@FXML private ListView<String> directoryList;
	ObservableList<String> directoryItems;
	Scene scene;
	Stage stage;
	boolean changed = false;

	/**
	 * Builds and shows the window; any exception while loading or showing is logged and no window
	 * appears.
	 */
	public void create() {
		try {
			ResourceBundle bundle = Translater.getBundle();
			URL location = OptionsController.class.getResource("/fxml/Options.fxml");
			FXMLLoader loader = new FXMLLoader(location, bundle);
			// The loader must use this instance so that the `@FXML` fields below are filled and
			// `initialize()` runs on it during `load()`.
			loader.setController(this);
			Parent root = loader.load();
			scene = new Scene(root);
			scene.getStylesheets().add("/styles/Styles.css");
			stage = new Stage();
			stage.initStyle(StageStyle.UTILITY);
			stage.setScene(scene);
			stage.setTitle("Installation Center Options");
			// Owner and modality have to be set before `show()`; with WINDOW_MODAL only the main
			// window is blocked while this one is open.
			stage.initOwner(MainApp.getStage().getScene().getWindow());
			stage.initModality(Modality.WINDOW_MODAL);
			stage.show();
		}
		catch (Exception ex) {
			LOG.error("", ex);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		directoryList.setCellFactory((list) -> new LabelCell());
		// Keeps the checkbox in step with the clicked row by comparing the path string with the
		// default's absolute path, so only an exact string match ticks it.
		directoryList.setOnMouseClicked((event) -> {
			int index = directoryList.getSelectionModel().getSelectedIndex();
			if (index < 0 || index >= directoryItems.size()) {
				// No valid selection.
				return;
			}
			String path = directoryItems.get(index);
			File defaultDirectory = Settings.getDefaultDirectory();
			defaultCheckBox.setSelected(path != null && defaultDirectory != null && path.equals(defaultDirectory.getAbsolutePath()));
		});
		addButton.setOnAction((e) -> {
			DirectoryChooser directoryChooser = new DirectoryChooser();
			directoryChooser.setTitle("Add library path");
			File selectedDirectory = directoryChooser.showDialog(null);
			if (selectedDirectory != null) {
				String newPath = selectedDirectory.getAbsolutePath();
				if (!directoryItems.contains(newPath)) {
					directoryItems.add(newPath);
				}
				// The file service is notified even when the path was already listed.
				Services.fileService.libraryDirectoryChanged(newPath);
			}
			// The locally added entry is replaced when `updateItems()` builds a new list, so what
			// is shown afterwards is whatever Settings and the file service return.
			writeDirs();
			updateItems();
			// Forces the cells to redraw so the default marker is evaluated again.
			directoryList.refresh();
			changed = true;
		});
		removeButton.setOnAction((e) -> {
			int index = directoryList.getSelectionModel().getSelectedIndex();
			// No selection gives index -1, which this guard turns into a no-op.
			if (index < 0 || index >= directoryItems.size()) {
				return;
			}
			directoryItems.remove(index);
			writeDirs();
			updateItems();
			changed = true;
		});
		// Ticking makes the selected path the default, and does nothing if no row is selected;
		// unticking clears the default whichever row is selected.
		defaultCheckBox.setOnAction((e) -> {
			if (defaultCheckBox.isSelected()) {
				int index = directoryList.getSelectionModel().getSelectedIndex();
				if (index >= 0 && index < directoryItems.size()) {
					String path = directoryItems.get(index);
					Settings.setDefaultDirectory(new File(path));
				}
			}
			else {
				Settings.setDefaultDirectory(null);
			}
			// Moves the " <- Default" suffix to the new default row.
			directoryList.refresh();
		});
		closeButton.setOnAction((e) -> {
			((Stage) closeButton.getScene().getWindow()).close();
			if (changed) {
				Services.notifyListeners("librariesChanged", null);
			}
		});
		updateItems();
	}

	/**
	 * Merges two sources without duplicates, keeping first-seen order; e.g. settings [A, B] and
	 * found [B, C] give [A, B, C] when LibraryFolders.json is absent, but only [B, C] when it
	 * exists.
	 */
	private void updateItems() {
		directoryItems = FXCollections.observableArrayList();
		// Without a LibraryFolders.json, start from the directories
		// stored in the settings.
		if (!new File(Services.osService.getInstallerDir(), "LibraryFolders.json").exists()) {
			directoryItems.addAll(Settings.getLibraryDirectories());
		}
		for (String dir : Services.fileService.findLibraryDirectories()) {
			if (directoryItems.contains(dir)) {
				continue;
			}
			directoryItems.add(dir);
		}
		directoryList.setItems(directoryItems);
	}

	/**
	 * Persists the current list to both Settings and the file service's library folders.
	 */
	private void writeDirs() {
		Settings.setLibraryDirectories(directoryItems);
		Services.fileService.writeLibraryFolders(directoryItems);
	}

	/**
	 * An empty cell gets "" so that a reused cell does not keep the text of a previous item.
	 */
	static class LabelCell extends ListCell<String> {
		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (item != null) {
				boolean isDefault = false;
				File defaultDirectory = Settings.getDefaultDirectory();
				if (defaultDirectory != null && item.equals(defaultDirectory.getAbsolutePath())) {
					isDefault = true;
				}
				setText(isDefault ? item + " <- Default" : item);
			}
			else {
				setText("");
			}
		}
	}

}
