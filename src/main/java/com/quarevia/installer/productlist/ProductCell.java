/*
 * List cell for product rows that hands all rendering to the row through updateCell and forwards
 * mouse enter and exit to the row's hilite. Empty cells drop their handlers and keep a fixed
 * height.
 */
package com.quarevia.installer.productlist;

import javafx.scene.control.ListCell;

public class ProductCell extends ListCell<Row> {
	private static final String CELL = "productCell";

	public ProductCell() {
		getStyleClass().add( CELL );
	}

	@Override
	public void updateItem( Row row, boolean empty ) {
		super.updateItem( row, empty );
		setPrefWidth( 0 ); // Cells will be as wide as ListView.
		if ( empty || (row == null) ) {
			// Clearing the handlers stops a reused, now-empty cell from calling back into the row
			// it showed before.
			setOnMouseEntered( null );
			setOnMouseExited( null );
			// Empty cells keep a fixed 56 height.
			setPrefHeight( 56 );
			setGraphic( null );
			setText( null );

		} else {
			setOnMouseEntered( e -> row.hilite( this, true ) );
			setOnMouseExited( e -> row.hilite( this, false ) );
			row.updateCell( this );
		}
	}
}
