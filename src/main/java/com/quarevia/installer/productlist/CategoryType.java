package com.quarevia.installer.productlist;

import com.quarevia.util.Translater;

/**
 * The types of category that can be found in the vertical navigation box on
 * the left side of the main window.
 *
 * <p>Each type lists the action codes that place a row under it.</p>
 */
public enum CategoryType implements NavItem {

	/**
	 * A row goes under the first type, in declaration order, whose codes contain its action. Types
	 * without codes never match.
	 */
	UPDATE("updates", ProductAction.UPDATE),
	NEW("new-downloads", ProductAction.CONTINUE, ProductAction.INSTALL),
	ONGOING("ongoing-downloads"),
	MISSING("missing-data", ProductAction.FIND),
	INSTALLED("installed-libraries", ProductAction.UPTODATE),
	SOFTWARE("software"),
	LEGACY("old-libraries");

	private final String titleKey;
	private final int[] actionCodes;

	private CategoryType(String titleKey, int... actionCodes) {
		this.titleKey = titleKey;
		this.actionCodes = actionCodes;
	}

	/**
	 * Whether this category is hidden from the navigation bar when it
	 * contains no products.
	 */
	public boolean hidesWhenEmpty() {
		return this == ONGOING;
	}

	public boolean matches(int actionId) {
		for (int code : actionCodes) {
			if (code == actionId) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String title() {
		return Translater.get(titleKey);
	}

	/**
	 * Returns null when no type lists the action.
	 */
	public static CategoryType forAction(int actionId) {
		for (CategoryType categoryType : CategoryType.values()) {
			if (categoryType.matches(actionId)) {
				return categoryType;
			}
		}
		return null;
	}

}
