/*
 * Renders a list header row for a subscription product, titled from the product and drawn with a
 * dark background, a 28-pixel logo and light title text.
 */
package com.quarevia.installer.productlist;

import com.quarevia.model.Product;

import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class SubscriptionHeaderRow extends HeaderRow {

	/**
	 * Loaded once per row and reused by each logo view built in updateCell.
	 */
	Image image = new Image("/images/CCLogo.png");
	Product subscriptionProduct;
	
	public SubscriptionHeaderRow(ListView<Row> listView, ProductListController controller, Product subscriptionProduct) {
		// The title is read from the product here, so the product must not be null.
		super(listView, controller, subscriptionProduct.getTitle());
		this.subscriptionProduct = subscriptionProduct;
	}

	@Override
	public void updateCell(ProductCell cell) {
		super.updateCell(cell);
		cell.setStyle("-fx-background-color: #222233");      
		ImageView logo = new ImageView(image);
		logo.setFitHeight(28);
		logo.setFitWidth(28);
		logo.setLayoutX(5);
		logo.setLayoutY(2);
		box.getChildren().add(logo);
		cell.setPrefHeight(38);
		titleLabel.setStyle("-fx-text-fill: #eeeeee");
		titleLabel.setLayoutY(5);
	}
}
