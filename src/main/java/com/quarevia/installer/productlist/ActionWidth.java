package com.quarevia.installer.productlist;

import com.quarevia.util.Translater;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Calculates the width of each row's action column from the text that can
 * appear there, measured with JavaFX's own font metrics and clamped between
 * {@link #MIN} and {@link #MAX}.
 */
final class ActionWidth {

	private ActionWidth() {
	}

	/**
	 * About 10.67 px.
	 */
	private static final double LABEL_FONT_SIZE = 32.0 / 3.0;
	private static final double BUTTON_FONT_SIZE = 13.0;
	private static final double BUTTON_PADDING = 10.0;
	// Extra space added to the widest measured text.
	private static final double BREATHING_ROOM = 6.0;
	private static final double MIN = 90.0;
	private static final double MAX = 140.0;

	private static final String[] LABELS = {
			"no-activation",
			"activate",
			"ilok-missing",
			"locate",
			"update",
			"continue",
			"from-hd",
	};

	private static final String[] BUTTONS = {
			"buy",
			"activation.activate",
	};

	/**
	 * A negative value means the width has not been computed yet. It is computed once per process,
	 * so a later change of language is not reflected.
	 */
	private static double preferred = -1.0;

	/**
	 * The width of the action column, in pixels. Computed once.
	 */
	static double preferred() {
		if (preferred < 0.0) {
			preferred = compute();
		}
		return preferred;
	}

	/**
	 * Horizontal position of the menu button within the action column.
	 */
	static double menuX() {
		// The menu button sits 25 px left of the column's right edge.
		return preferred() - 25.0;
	}

	/**
	 * How much wider the column is than {@link #MIN}.
	 */
	static double growth() {
		return preferred() - MIN;
	}

	private static double compute() {
		// The widest size string the column may show.
		double available = textWidth("888.8 GB", LABEL_FONT_SIZE);
		for (String key : LABELS) {
			available = Math.max(available, textWidth(Translater.get(key), LABEL_FONT_SIZE));
		}

		// Room for a progress percentage after the continue text.
		available = Math.max(available, textWidth(Translater.get("continue") + " (99%)", LABEL_FONT_SIZE));

		for (String key : BUTTONS) {
			available = Math.max(available, textWidth(Translater.get(key), BUTTON_FONT_SIZE) + BUTTON_PADDING);
		}

		// Example: a widest text of 100 gives 106. A text of 150 gives 156, clamped to 140. A text
		// of 70 gives 76, raised to 90.
		return Math.ceil(Math.min(MAX, Math.max(MIN, available + BREATHING_ROOM)));
	}

	private static double textWidth(String s, double size) {
		Text text = new Text(s);
		text.setFont(Font.font(size));
		return text.getLayoutBounds().getWidth();
	}

}
