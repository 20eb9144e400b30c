/*
 * Shows one license as a list row: an icon, the product name over a status line, and an action
 * column that offers activation only for pending licenses. The status is fixed at construction.
 * The row's HBox is built on the first `updateCell()` call and reused by every later call, so its
 * contents reflect the license as it was at that moment. The icon comes from the product catalog
 * where possible and otherwise falls back to a logo chosen by license type.
 */
package com.quarevia.installer.productlist;

import com.quarevia.installer.Services;
import com.quarevia.installer.activation.ActivationPopupController;
import com.quarevia.model.License;
import com.quarevia.model.Product;
import com.quarevia.util.ImageCache;
import com.quarevia.util.Translater;

import java.util.Collections;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

public class LicenseRow extends Row {
	private final License license;
	private final Status status;
	private HBox box = null;

	public LicenseRow(ListView<Row> listView, ProductListController controller,
			License license, Status status) {
		super(listView, controller);
		// The license is also stored in the inherited `model` field.
		this.model = license;
		this.license = license;
		this.status = status;
	}

	@Override
	public void updateCell(ProductCell cell) {
		// Built once and cached, so cell reuse does not rebuild the nodes.
		if (box == null) {
			box = buildBox();
		}
		// The 56-pixel height matches the icon pane's width and height.
		cell.setPrefHeight(56);
		cell.setGraphic(box);
	}

	/**
	 * License rows have no highlight state, so this is left empty.
	 */
	@Override
	public void hilite(ProductCell cell, boolean state) { }

	public License getLicense() {
		return license;
	}

	public Status getStatus() {
		return status;
	}

	private HBox buildBox() {
		HBox box = new HBox();
		box.getChildren().add(buildIcon());
		box.getChildren().add(buildTitle());
		box.getChildren().add(buildAction());
		return box;
	}

	private Pane buildIcon() {
		Pane box = new Pane();
		box.setPrefWidth(56);
		box.setMinWidth(56);
		box.setPrefHeight(56);
		Image img = resolveProductIcon();
		if (img == null) {
			img = loadFallbackIcon();
		}
		if (img != null) {
			ImageView iv = new ImageView(img);
			iv.setFitHeight(48);
			iv.setFitWidth(48);
			// Expired licenses show a dimmed icon at 40% opacity.
			iv.setOpacity(status == Status.EXPIRED ? 0.4 : 1);
			box.getChildren().add(iv);
		}
		return box;
	}

	/**
	 * Tries a Composer Cloud icon first, then a catalog product whose title equals the license's
	 * product name, then the first product matching the GUID that has an icon. It returns null
	 * when the catalog is not loaded or any step throws.
	 */
	private Image resolveProductIcon() {
		try {
			if (license.isComposerCloud()) {
				return ImageCache.load("ComposerCloud");
			}
			if (Services.productService.getCatalog() == null) {
				return null;
			}
			if (license.getProductName() != null) {
				Product product = Services.productService.findProductByTitle(license.getProductName());
				if (product != null && product.getIcon() != null) {
					return ImageCache.load(product.getIcon());
				}
			}
			if (license.getProductGuid() != null) {
				for (Product p : Services.productService.getCatalog().getProducts()) {
					if (p.matchesGuid(license.getProductGuid()) && p.getIcon() != null) {
						return ImageCache.load(p.getIcon());
					}
				}
			}
			return null;
		}
		catch (Exception e) {
			// The caller falls back to the default logo.
			return null;
		}
	}

	private Image loadFallbackIcon() {
		// A "subscription" type gives CCLogo; any other type, including null, gives EWLogo.
		String name = "subscription".equals(license.getType()) ? "CCLogo" : "EWLogo";
		return ImageCache.load(name);
	}

	private Pane buildTitle() {
		// Note: HBox hgrow makes this expand.
		Pane box = new Pane();
		box.setPrefWidth(330);
		box.setMinWidth(0);
		// The pane starts at 330 pixels but may shrink to zero or take all spare width in the
		// HBox.
		HBox.setHgrow(box, Priority.ALWAYS);

		Label titleLabel = new Label(license.getProductName());
		titleLabel.setLayoutX(0);
		titleLabel.setLayoutY(3);
		// Both labels follow the pane width, so long text is cut to the space left between icon
		// and action column.
		titleLabel.prefWidthProperty().bind(box.widthProperty());
		titleLabel.getStyleClass().add("listTitle");
		box.getChildren().add(titleLabel);

		Label statusLabel = new Label(statusText());
		statusLabel.setLayoutX(0);
		statusLabel.setLayoutY(27);
		statusLabel.prefWidthProperty().bind(box.widthProperty());
		statusLabel.getStyleClass().add("listLabel");
		statusLabel.setAlignment(Pos.CENTER_LEFT);
		box.getChildren().add(statusLabel);

		return box;
	}

	private BorderPane buildAction() {
		BorderPane box = new BorderPane();
		// The width comes from `ActionWidth`, the same measure product rows use, so the action
		// columns line up.
		box.setPrefWidth(ActionWidth.preferred());
		box.setMinWidth(ActionWidth.preferred());

		// Only pending licenses offer an action: activation.
		if (status == Status.PENDING) {
			Button activate = new Button(Translater.get("activation.activate"));
			activate.getStyleClass().addAll("listButton", "listColumnButton");
			activate.setOnAction(e ->
					new ActivationPopupController().show(Collections.singletonList(license), true));
			box.setCenter(activate);
		}
		return box;
	}

	/**
	 * Null counts are shown as 0, e.g. used 2 and max null give "licenses.activated" with 2 and 0.
	 */
	private String statusText() {
		switch (status) {
			case PENDING:
				return Translater.get("licenses.pending");
			case ACTIVATED:
				Integer used = license.getActivationCount();
				Integer max = license.getMaxActivationCount();
				return Translater.get("licenses.activated",
						used == null ? 0 : used,
						max == null ? 0 : max);
			case EXPIRED:
				return Translater.get("licenses.expired");
			default:
				return "";
		}
	}

	public enum Status { PENDING, ACTIVATED, EXPIRED }
}
