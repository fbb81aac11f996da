/*
 * Reads the user's WifiOnly switch from the default shared preferences; it is false until set, and
 * each call reads the current value.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class NetworkManager {

	private final SharedPreferences preferences;

	public NetworkManager(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isWifiOnly() {
		return preferences.getBoolean("WifiOnly", false);
	}
}
