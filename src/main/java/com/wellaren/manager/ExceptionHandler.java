/*
 * Logs an exception with its stack trace under one tag, then returns normally.
 */
package com.wellaren.manager;

import android.util.Log;

public final class ExceptionHandler {

	public static void handle(Exception ex) {
		Log.e("WellaRen", String.valueOf(ex.getMessage()), ex);
	}
}
