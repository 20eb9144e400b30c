package com.quarevia.installer.productlist;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Computes a width for the product-list navigation so that none of the
 * entries (category titles + their count badges) are clipped, clamped to a
 * minimum and maximum. A {@link Text} is used for layout measurement.
 */
final class NavWidth {
	private static final double TITLE_FONT_SIZE = 14.0;
	private static final double BADGE_FONT_SIZE = 12.0;

	/** Cell padding around the content. */
	private static final double CELL_PADDING = 28.0;

	/** Spacing between the title label and the count badge in {@link NavCell}'s HBox. */
	private static final double GAP = 8.0;

	/** Border width of the list. */
	private static final double BORDER = 1.0;

	private static final double MIN = 180.0;
	private static final double MAX = 280.0;

	private NavWidth() {}

	static double preferred() {
		double widest = 0.0;
		for ( CategoryType c : CategoryType.values() ) {
			widest = Math.max( widest, textWidth( c.title(), TITLE_FONT_SIZE ) );
		}
		widest = Math.max( widest, textWidth( LicensesNavItem.INSTANCE.title(), TITLE_FONT_SIZE ) );
		// Badge width is measured on "888" as a sample three-digit count.
		double badge = textWidth( "888", BADGE_FONT_SIZE );
		double needed = widest + GAP + badge + CELL_PADDING + BORDER;
		// Example: widest title 120 + gap 8 + badge 22 + padding 28 + border 1 = 179, clamped up
		// to 180. Ceil rounds fractional widths up so text is not cut by a partial pixel.
		return Math.ceil( Math.min( MAX, Math.max( MIN, needed ) ) );
	}

	private static double textWidth( String s, double fontSize ) {
		Text t = new Text( s );
		t.setFont( Font.font( fontSize ) );
		return t.getLayoutBounds().getWidth();
	}
}
