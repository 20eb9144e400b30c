/*
 * Product row whose action column is a `LibraryProductAction` and whose detail text is the product
 * location's display name, or empty when there is no location.
 */
package com.quarevia.installer.productlist;

import javafx.scene.control.ListView;

public class LibraryRow extends ProductRow {
	
	public LibraryRow(ListView<Row> listView, ProductListController parent, ProductController controller) {
		super(listView, parent, controller, new LibraryProductAction(controller));
	}

	@Override
	protected String getDetailText() {
		return product.getLocation() == null ? "" : product.getLocation().getDisplayName();
	}

}
