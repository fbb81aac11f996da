/*
 * Builds every app-wide manager once, when the process starts and before any activity, and exposes
 * them as public fields that activities reach by casting getApplicationContext to this class.
 */
package com.wellaren.context;

import android.app.Application;
import android.webkit.WebSettings;

import com.wellaren.manager.DataManager;
import com.wellaren.manager.FileManager;
import com.wellaren.manager.MediaPlayerManager;
import com.wellaren.manager.NetworkManager;
import com.wellaren.manager.ReadStateManager;
import com.wellaren.manager.ThemeManager;

public class ApplicationContext extends Application {

	public DataManager dataManager;
	public FileManager fileManager;
	public NetworkManager networkManager;
	public ReadStateManager readStateManager;
	public ThemeManager themeManager;
	public MediaPlayerManager mediaPlayerManager;
	public String userAgent;

	@Override
	public void onCreate() {
		super.onCreate();
		dataManager = new DataManager(this);
		fileManager = new FileManager(this);
		networkManager = new NetworkManager(this);
		readStateManager = new ReadStateManager(this);
		themeManager = new ThemeManager(this);
		mediaPlayerManager = new MediaPlayerManager();
		// Read once here; WebFragmentTest expects the fragment's WebView to report exactly this
		// string.
		userAgent = WebSettings.getDefaultUserAgent(this);
	}
}
