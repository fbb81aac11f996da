/*
 * Builds an Accept-Language header value from the context's configured locale.
 */
package com.wellaren.helper;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public final class LocaleHelper {

	/** The Accept-Language header of the context's locale, e.g. "en-US,en;q=0.8". */
	@SuppressWarnings("deprecation")
	public static String getAcceptLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (TextUtils.isEmpty(locale.getCountry())) {
			return language;
		}
		// Region first, then the bare language at weight 0.8; a locale without a country gives
		// just the language, e.g. "fr".
		return language + "-" + locale.getCountry() + "," + language + ";q=0.8";
	}
}
