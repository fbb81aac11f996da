package com.wellaren.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

public class FileManager {

	private final File downloadDirectory;

	public FileManager(Context context) {
		downloadDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	public void ensureDirectories() {
		downloadDirectory.mkdirs();
	}

	public String getDownloadFileName(String contentDisposition, String url, String mimeType) {
		return URLUtil.guessFileName(url, contentDisposition, mimeType);
	}

	public Uri getDownloadUri(String fileName) {
		return Uri.fromFile(new File(downloadDirectory, fileName));
	}
}
