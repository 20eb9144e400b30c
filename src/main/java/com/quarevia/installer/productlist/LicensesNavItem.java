package com.quarevia.installer.productlist;

import com.quarevia.util.Translater;

/**
 * Navigation entry for the licenses list. Unlike {@link CategoryType}
 * members, it is not tied to any product action code.
 */
public final class LicensesNavItem implements NavItem {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final LicensesNavItem INSTANCE = new LicensesNavItem();

	private LicensesNavItem() {
	}

	@Override
	public String title() {
		return Translater.get("licenses");
	}

}
