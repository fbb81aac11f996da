/*
 * Records a Guid as read in its own private preferences file; apply updates memory at once and
 * writes to disk in the background.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class ReadStateManager {

	private final SharedPreferences preferences;

	public ReadStateManager(Context context) {
		preferences = context.getSharedPreferences("ReadState", Context.MODE_PRIVATE);
	}

	public void markRead(String guid) {
		preferences.edit().putBoolean(guid, true).apply();
	}
}
