/*
 * Renders the library form of a product's action column and builds the library-specific entries of
 * its drop-down menu. Which menu items appear depends on the controller's current action code, on
 * whether the installer service holds a task for the product, and on its installation state.
 */
package com.quarevia.installer.productlist;

import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService;
import com.quarevia.util.Translater;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;

public class LibraryProductAction extends ProductAction {

	public LibraryProductAction(ProductController controller) {
		super(controller);
	}

	/**
	 * Shows a "locate" label below a centred "find" button, which starts `findProduct()`.
	 */
	@Override
	protected void renderFindCase(BorderPane box) {
		Label label = new Label();
		label.setText(Translater.get("locate"));
		label.getStyleClass().add("listLabel");
		setAlignment(label, Pos.CENTER);
		box.setBottom(label);

		Button button = new Button(Translater.get("find"));
		button.getStyleClass().add("searchButton");
		button.getStyleClass().add("listIcon");
		button.setOnAction(e -> {
			controller.findProduct();
		});
		setAlignment(button, Pos.CENTER);
		box.setCenter(button);
	}

	/**
	 * Force-reinstall is added before the task check, so it appears even while a task runs, for
	 * every action other than INSTALL and CONTINUE.
	 */
	@Override
	protected void addTypeSpecificMenuItems(MenuButton menu) {
		Product product = controller.getProduct();
		if (controller.getAction() != INSTALL && controller.getAction() != CONTINUE) {
			MenuItem forceItem = new MenuItem(Translater.get("force-download-and-reinstall"));
			forceItem.setOnAction(e -> {
				controller.installProduct(InstallerService.InstallationType.REINSTALL, true);
			});
			menu.getItems().addAll(forceItem);
		}
		// If there's a task, we're processing this, and we can't do anything about it.
		if (Services.installerService.getTask(product) != null) {
			return;
		}
		MenuItem item = new MenuItem(Translater.get("locate-directory"));
		item.setOnAction((e) -> {
			controller.findProduct();
		});
		menu.getItems().addAll(item);
		item = new MenuItem(Translater.get("locate-directory-and-reinstall"));
		item.setOnAction((e) -> {
			controller.relocateProduct();
		});
		menu.getItems().addAll(item);
		// Update entries need an existing installation, so they are skipped for FIND, INSTALL and
		// CONTINUE; samples are offered only if the product reports a sample update.
		if (controller.getAction() != FIND &&
				controller.getAction() != INSTALL &&
				controller.getAction() != CONTINUE) {
			item = new MenuItem(Translater.get("update-instruments"));
			item.setOnAction((e) -> {
				controller.updateProduct();
			});
			menu.getItems().addAll(item);

			if (product.hasSampleUpdate()) {
				item = new MenuItem(Translater.get("update-samples"));
				item.setOnAction((e) -> {
					controller.updateSamples();
				});
				menu.getItems().addAll(item);
			}
		}
		// Uninstall is offered for any state except NOT_INSTALLED, but never while a download is
		// at CONTINUE.
		InstallerService.InstallationState state = Services.installerService.getState(product, false);
		if (state != InstallerService.InstallationState.NOT_INSTALLED && controller.getAction() != CONTINUE) {
			item = new MenuItem(Translater.get("uninstall"));
			item.setOnAction((e) -> {
				controller.uninstallProduct();
			});
			menu.getItems().addAll(item);
		}
	}

}
