/*
 * Mutable holder of a theme's background colour string, e.g. "#FAFAFA".
 */
package com.wellaren.data;

public class Theme {

	public String PrimaryBgColor;

	public Theme(String primaryBgColor) {
		PrimaryBgColor = primaryBgColor;
	}
}
