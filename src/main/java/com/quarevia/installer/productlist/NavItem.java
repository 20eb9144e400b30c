package com.quarevia.installer.productlist;

/**
 * An entry in the left navigation list.
 */
public interface NavItem {
	/**
	 * Shown in NavCell. NavWidth also measures it to size the list.
	 */
	String title();
}
