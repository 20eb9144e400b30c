/*
 * Renders each navigation entry as a title and a count badge laid out in one HBox that the cell
 * builds once and reuses. On every update the badge shows the size of the row list that the shared
 * map holds for the entry, and empty cells clear their graphic.
 */
package com.quarevia.installer.productlist;

import java.util.List;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class NavCell extends ListCell<NavItem> {
	private final HBox box = new HBox( 8 );
	private final Label title = new Label();
	private final Label count = new Label();
	/**
	 * Kept by reference, so each update counts whatever the map holds at that moment.
	 */
	private final Map<NavItem, List<Row>> rowsByNav;

	public NavCell( Map<NavItem, List<Row>> rowsByNav ) {
		// An unbounded max width plus ALWAYS grow lets the title take all spare space, and the
		// ellipsis truncates it before the badge is pushed out.
		title.setMaxWidth( Double.MAX_VALUE );
		title.setTextOverrun( OverrunStyle.ELLIPSIS );
		HBox.setHgrow( title, Priority.ALWAYS );

		count.getStyleClass().add( "count-badge" );

		box.setAlignment( Pos.CENTER_LEFT );
		box.getChildren().addAll( title, count );
		this.rowsByNav = rowsByNav;
	}

	@Override
	protected void updateItem( NavItem item, boolean empty ) {
		super.updateItem( item, empty );
		// A zero preferred width keeps long titles from widening the list, so the list decides the
		// cell width.
		setPrefWidth( 0 );
		if ( empty || (item == null) ) {
			setText( null );
			setGraphic( null );
		} else {
			title.setText( item.title() );
			List<Row> rows = rowsByNav.get( item );
			// An entry missing from the map shows a blank badge, while an entry mapped to an empty
			// list shows "0".
			count.setText( rows == null ? "" : String.valueOf( rows.size() ) );
			setText( null );
			setGraphic( box );
		}
	}
}
