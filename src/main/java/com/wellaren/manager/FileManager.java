/*
 * Places downloads in the app's external Downloads folder, resolved again on every call, and names
 * them with URLUtil's guess from the URL, Content-Disposition and MIME type.
 */
package com.wellaren.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

public class FileManager {

	private final Context context;

	public FileManager(Context context) {
		this.context = context;
	}

	/** The app's download folder; looked up when a download starts, not when the app does. */
	private File getDownloadDirectory() {
		return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	public void ensureDirectories() {
		getDownloadDirectory().mkdirs();
	}

	public String getDownloadFileName(String contentDisposition, String url, String mimeType) {
		return URLUtil.guessFileName(url, contentDisposition, mimeType);
	}

	public Uri getDownloadUri(String fileName) {
		return Uri.fromFile(new File(getDownloadDirectory(), fileName));
	}
}
