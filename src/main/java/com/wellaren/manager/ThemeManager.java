/*
 * Reads the ThemeMode preference, LIGHT by default, and fixes currentTheme's background colour
 * from it once, at construction; a later change of the preference needs a new ThemeManager.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellaren.data.Theme;

@SuppressWarnings("deprecation")
public class ThemeManager {

	public enum ThemeMode {
		LIGHT, DARK
	}

	private final SharedPreferences preferences;
	public Theme currentTheme;

	public ThemeManager(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		currentTheme = new Theme(getThemeMode() == ThemeMode.DARK ? "#212121" : "#FAFAFA");
	}

	public ThemeMode getThemeMode() {
		// A stored name other than LIGHT or DARK makes valueOf throw IllegalArgumentException.
		return ThemeMode.valueOf(preferences.getString("ThemeMode", ThemeMode.LIGHT.name()));
	}
}
