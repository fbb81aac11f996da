/*
 * Shows one web module in a WebView. It loads a remote page (type "Link", sent with an
 * Accept-Language header) or inline HTML against a fixed base URL, both taken from the Web record
 * found by the "ModuleId" argument. The inner WebViewClient intercepts navigation and sends custom
 * schemes, media, downloads and most http(s) links to other activities or to the DownloadManager.
 * It also keeps the pageFinished and navigating flags that onPrepareOptionsMenu reads to choose
 * between cancel and refresh. The inner chrome client stores file-chooser callbacks that
 * onActivityResult completes under request code 1, and it drives the progress bar and the title.
 * The errorPending flag, set when an error page is shown, changes what refresh does.
 */
package com.wellaren.web;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Web;
import com.wellaren.helper.LocaleHelper;
import com.wellaren.manager.ExceptionHandler;
import com.wellaren.manager.ThemeManager.ThemeMode;
import com.wellaren.util.FileUtils;
import com.wellaren.util.MimeTypeUtils;
import com.science.news.online.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Deprecation warnings are suppressed because the class calls legacy WebView and cookie APIs such
 * as setSavePassword, setPluginState and CookieSyncManager.
 */
@SuppressWarnings("deprecation")
public final class WebFragment extends Fragment {

	private Long moduleId;
	private com.wellaren.data.Module module;
	private Web webItem;
	private ApplicationContext appContext;
	private ProgressBar progressBar;
	private WebView webView;

	/**
	 * Callback from the older single-Uri file chooser callbacks; the chrome client sets it and
	 * onActivityResult completes it and then clears it.
	 */
	private ValueCallback<Uri> filePathCallback;
	/**
	 * Array-form callback from onShowFileChooser; it is handled the same way as the single-Uri
	 * callback but receives a one-element array.
	 */
	private ValueCallback<Uri[]> filePathCallbacks;
	/**
	 * True after onReceivedError has replaced the content with the built-in error HTML, so refresh
	 * repeats the original load instead of reloading the error page; each full load resets it.
	 */
	private boolean errorPending;

	/**
	 * Base URL for inline HTML and the error page; shouldOverrideUrlLoading sends links under this
	 * prefix to WebBrowserActivity, and onPageStarted ignores this exact URL.
	 */
	private String baseUrl = "http://wellaren_base";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		// getArguments() must be non-null; a missing "ModuleId" key yields 0, and both lookups
		// below then use that id.
		moduleId = getArguments().getLong("ModuleId");
		webItem = appContext.dataManager.getWeb(moduleId);
		// Both webItem and module must be found: onViewCreated and onPrepareOptionsMenu
		// dereference them without null checks.
		module = appContext.dataManager.getModule(moduleId);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);

		// Without this flag the options menu callbacks below would never be called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's XML layout params are dropped and the host
		// container decides its size.
		return inflater.inflate(R.layout.web_toolbar, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// All setup shares one catch; an exception at any step is passed to ExceptionHandler and
		// leaves the WebView partly configured, possibly with nothing loaded.
		try	{
			progressBar = view.findViewById(R.id.web_progress);
			progressBar.setMax(100);
			
			webView = view.findViewById(R.id.web);
			// DOM storage settings exist only from API 7 on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				webView.getSettings().setDomStorageEnabled(true);
			}
			webView.getSettings().setSaveFormData(false);
			webView.getSettings().setSavePassword(false);
			webView.getSettings().setJavaScriptEnabled(true);
			// With multiple windows also unsupported below, pages cannot open popups, and link
			// navigation stays in this view, where shouldOverrideUrlLoading sees it.
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			webView.getSettings().setUserAgentString(appContext.userAgent);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
			webView.getSettings().setSupportMultipleWindows(false);
			webView.getSettings().setLoadWithOverviewMode(false);
			webView.getSettings().setGeolocationEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.getSettings().setDisplayZoomControls(false);
			}
			// With wide viewport off, the layout width is the view's own width rather than a
			// desktop-sized viewport.
			webView.getSettings().setUseWideViewPort(false);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setWebChromeClient(new AppWebChromeClient((AppCompatActivity) getActivity()));
			webView.setWebViewClient(new AppWebViewClient());
			webView.setFocusableInTouchMode(true);
			webView.setFocusable(true);
			webView.setHorizontalScrollBarEnabled(false);
			// Requesting focus on touch down and up lets input fields in the page receive the
			// keyboard; returning false leaves the touch to the WebView's normal handling.
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
					}
					return false;
				}
			});

			webView.setDownloadListener(new DownloadListener() {
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					// old version
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
						// Below API 9 there is no DownloadManager, so the URL is handed to any app
						// that can view it.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						return;
					}

					// new version
					String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
					// Without storage permission the request is made with code 123, and this call
					// does not queue the download afterwards, so the user has to start it again.
					if (EasyPermissions.hasPermissions(getActivity(), perms)) {
						appContext.fileManager.ensureDirectories();
						DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
						Request request = new Request(Uri.parse(url));
						// The file name comes from the URL and the server's MIME type; it is used
						// for the destination, the notification title and the toast.
						String fileName = appContext.fileManager.getDownloadFileName(null, url, mimetype);
						request.setDestinationUri(appContext.fileManager.getDownloadUri(fileName));

						// Below API 11 only the older running-notification flag is available.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						} else {
							request.setShowRunningNotification(true);
						}

						// The app's Wi-Fi-only preference limits which networks DownloadManager
						// may use; roaming is always disallowed.
						if (appContext.networkManager.isWifiOnly()) {
							request.setAllowedNetworkTypes(Request.NETWORK_WIFI);
						} else {
							request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
						}

						request.setAllowedOverRoaming(false);

						request.setTitle(fileName);
						request.setDescription(url);
						request.setMimeType(mimetype);
						manager.enqueue(request);
						Toast.makeText(appContext, getString(R.string.downloading) + ": " + fileName, Toast.LENGTH_LONG).show();
					} else {
						EasyPermissions.requestPermissions(getActivity(), 123, perms);
					}
				}
			});

			// The bridge is added only from API 17, where page scripts can call just the
			// @JavascriptInterface methods; scripts reach it under the name "WellaRen".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webView.addJavascriptInterface(new JavascriptBridge(getActivity()), "WellaRen");
			}
			try {
				// createInstance has to run before CookieSyncManager.getInstance() below, or
				// getInstance throws.
				CookieSyncManager.createInstance(getActivity());
				CookieManager cookieManager = CookieManager.getInstance();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// From Lollipop, third-party cookies are off by default per WebView, so they
					// are turned on for embedded content that needs them.
					cookieManager.setAcceptThirdPartyCookies(webView, true);
				}
				CookieSyncManager.getInstance().sync();
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
			
			// On recreation the saved back/forward list is restored instead of loading fresh, and
			// errorPending keeps its default false.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				// For "Link" items the data is a URL; for any other type it is an HTML document
				// loaded against baseUrl.
				if (webItem.getType().equals("Link")) {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
					webView.loadUrl(webItem.getData(), extraHeaders);
				} else {
					webView.loadDataWithBaseURL(baseUrl, webItem.getData(),
							"text/html", "UTF-8", "");
				}
				errorPending = false;
			}
			// Runs on every view creation, including restores, so the module is marked read each
			// time it is shown.
			appContext.readStateManager.markRead(module.getGuid());
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (webView != null) {
			// WebView.onPause became public in API 11; older versions reach the hidden method by
			// reflection and only print a failure.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.onPause();
			} else {
				try {
					Class.forName("android.webkit.WebView")
							.getMethod("onPause", (Class[]) null)
							.invoke(webView, (Object[]) null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private String lastUrl;

	@Override
	public void onResume() {
		// Clearing lastUrl lets a link that was tapped before leaving be opened again, because
		// shouldOverrideUrlLoading ignores a URL equal to lastUrl.
		lastUrl = null;

		if (webView != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.onResume();
			} else {
				try {
					Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// The host must be MainActivity here, a stricter cast than the AppCompatActivity cast in
		// onCreate.
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (webView != null) {
			// The WebView is destroyed but the field is not cleared, so nothing may use webView
			// after this.
			webView.destroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each navigation action invalidates the menu so onPrepareOptionsMenu recomputes which
		// back, forward, cancel and refresh items show.
		int itemId = item.getItemId();
		if (itemId == R.id.menu_backward) {
			webView.goBack();
			getActivity().supportInvalidateOptionsMenu();
		} else if (itemId == R.id.menu_cancel) {
			webView.stopLoading();
			getActivity().supportInvalidateOptionsMenu();
		} else if (itemId == R.id.menu_forward) {
			webView.goForward();
			getActivity().supportInvalidateOptionsMenu();
		} else if (itemId == R.id.menu_refresh) {
			// After an error the original load is issued again with its headers, because the
			// current entry is the error page; otherwise "Link" pages use reload() and inline HTML
			// is loaded again.
			if (errorPending) {
				if (webItem.getType().equals("Link")) {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
					webView.loadUrl(webItem.getData(), extraHeaders);
				} else {
					webView.loadDataWithBaseURL(baseUrl, webItem.getData(),
							"text/html", "UTF-8", "");
				}
				errorPending = false;
			} else {
				if (webItem.getType().equals("Link")) {
					webView.reload();
				} else {
					webView.loadDataWithBaseURL(baseUrl, webItem.getData(),
							"text/html", "UTF-8", "");
				}
			}

			getActivity().supportInvalidateOptionsMenu();
		}

		// The result of super (false for Fragment) is returned even for handled items, so the
		// activity may still see them.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.web_fragment_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * False from the start of a page until a finish that is not preceded by an interrupted load;
	 * the menu shows cancel while it is false.
	 */
	boolean pageFinished = true;
	/**
	 * Set when a new URL is requested while a page is still loading. The next onPageFinished only
	 * clears it and leaves pageFinished false, so it takes a second finish to set pageFinished
	 * true and refresh the menu.
	 */
	boolean navigating = false;

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Back and forward are shown only while the WebView has history in that direction.
		if (webView != null && webView.canGoBack()) {
			menu.findItem(R.id.menu_backward).setVisible(true);
		} else {
			menu.findItem(R.id.menu_backward).setVisible(false);
		}

		if (webView != null && webView.canGoForward()) {
			menu.findItem(R.id.menu_forward).setVisible(true);
		} else {
			menu.findItem(R.id.menu_forward).setVisible(false);
		}

		if (pageFinished == false || navigating) {
			menu.findItem(R.id.menu_cancel).setVisible(true);
			menu.findItem(R.id.menu_refresh).setVisible(false);
		} else {
			menu.findItem(R.id.menu_cancel).setVisible(false);
			menu.findItem(R.id.menu_refresh).setVisible(true);
		}

		// -----------------------------
		// set menu icon based on theme
		// -----------------------------
		MenuItem refresh = menu.findItem(R.id.menu_refresh);
		MenuItem cancel = menu.findItem(R.id.menu_cancel);
		MenuItem forward = menu.findItem(R.id.menu_forward);
		MenuItem backward = menu.findItem(R.id.menu_backward);
		// Icons follow the theme mode: white/dark variants for DARK, black/light variants
		// otherwise.
		if (appContext.themeManager.getThemeMode() == ThemeMode.DARK) {
			refresh.setIcon(R.drawable.ic_refresh_white_24dp);
			cancel.setIcon(R.drawable.holo_dark_navigation_cancel);
			forward.setIcon(R.drawable.holo_dark_navigation_forward);
			backward.setIcon(R.drawable.holo_dark_navigation_back);
		} else {
			refresh.setIcon(R.drawable.ic_refresh_black_24dp);
			cancel.setIcon(R.drawable.holo_light_navigation_cancel);
			forward.setIcon(R.drawable.holo_light_navigation_forward);
			backward.setIcon(R.drawable.holo_light_navigation_back);
		}

		// This runs after the loading check above, so it has the last word on refresh: "Link"
		// items always show refresh, even next to cancel, and inline HTML never does.
		if (webItem.getType().equals("Link")) {
			menu.findItem(R.id.menu_refresh).setVisible(true);
		} else {
			menu.findItem(R.id.menu_refresh).setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the back/forward list in the bundle that onViewCreated passes to restoreState.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request code 1 is used by all four file-chooser entry points in the chrome client.
        switch (requestCode) {
            case 1: {
                if (null != filePathCallback) {
                    Uri result = null;

                    // A cancelled or empty pick leaves result null, and null is passed to the
                    // callback so the page's file input is released.
                    if(data != null && resultCode == Activity.RESULT_OK){
                        result = data.getData();
                    }

                    if (null != result) {
                        String filePath = FileUtils.getPath(getActivity(), result);
                        Uri selectedFile = filePath != null ? Uri.fromFile(new File(filePath)) : result;
                        filePathCallback.onReceiveValue(selectedFile);
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                }

                if (null != filePathCallbacks) {
                	Uri result = null;

	                if(data != null && resultCode == Activity.RESULT_OK){
	                    result = data.getData();
	                }

	                if (null != result) {
	                    String filePath = FileUtils.getPath(getActivity(), result);
	                    Uri selectedFile = filePath != null ? Uri.fromFile(new File(filePath)) : result;
	                    filePathCallbacks.onReceiveValue(new Uri[]{selectedFile});
	                } else {
	                    filePathCallbacks.onReceiveValue(null);
	                }
                }
                
                // Both callbacks are cleared so a later result is not delivered to an old
                // callback.
                filePathCallback = null;
                filePathCallbacks = null;
                break;
            }
        }
    }
	
	/**
	 * Handles load errors, page start and finish, and all link interception for the fragment's
	 * WebView, reading and updating the fragment's flags and lastUrl.
	 */
	final class AppWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The toast shows the WebView's error description, and the page is then replaced by a
			// built-in error document made from localized strings and loaded against baseUrl.
			Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();

			errorPending = true;
			webView.loadDataWithBaseURL(baseUrl, "<html><head><meta charset=\"utf-8\"> "
					+ "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> "
					+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> "
					+ "<title>" + getString(R.string.page_not_found) + "</title> "
					+ "<style type=\"text/css\"> "
					+ "body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif} "
					+ ".material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} "
					+ ".container{width:95%;vertical-align:middle;} "
					+ "div.material404 h1{color:#FFFFFF;font-size:1.75em;} "
					+ "div.material404 p{color:#FFFFFF;font-size:1.4em;} "
					+ "@media only screen and (min-width : 990px) { "
					+ ".container{width:80%;}"
					+ "div.material404 h1{color:#FFFFFF;font-size:3em;}"
					+ "div.material404 p{color:#FFFFFF;font-size:2.0em;}"
					+ " } "
					+ "</style> </head> <body> <center> <div class=\"container\"> <center><div class=\"material404\">"
					+ "<h1>" + getString(R.string.page_not_found) + "</h1> <br /> <p>" + getString(R.string.page_not_found_desc) + "<br></p></div></center> <br /> </div> </center> </body> </html>","text/html", "UTF-8", "");

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A request while the previous page is unfinished counts as navigating; every request
			// marks a page as unfinished.
			if (!pageFinished) {
				navigating = true;
			}

			pageFinished = false;

			// Requests for the loading placeholder page are swallowed and nothing is loaded.
			if (url.endsWith("simple-loading.html")) {
				return true;
			}

			// Feed URLs are handed to an external viewer rather than shown as raw XML.
			if (url.endsWith("/latest.rss")) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
				return true;
			}

			if (url.contains("//redirect.disqus.com")
					|| url.startsWith("https://www.facebook.com/sharer.php")
					|| url.startsWith("https://twitter.com/intent/tweet?url=")
					|| url.equals("http://disqus.com/")
					|| url.equals("http://disqus.com/account/")
					|| url.startsWith("http://docs.disqus.com/kb")) {
				if (url.startsWith("//")) {
					url = "http:" + url;
				}

				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
				return true;
			}

			if (url == null)
				return false;

			// A request equal to the previous one is swallowed, which suppresses a repeated
			// callback for one tap; the checks above run before lastUrl is recorded, so they are
			// never deduplicated.
			if (lastUrl != null && lastUrl.equals(url)) {
				return true;
			}

			lastUrl = url;

			try {
				if (url != null && url.startsWith("market://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
					return true;
				}

				// check for youtube video
				try {
					// The custom prefix is stripped and the rest is used as a video id:
					// "wellaren.youtube:abc" opens "vnd.youtube:abc" with extra VIDEO_ID "abc". A
					// bare prefix with no id falls through to the later checks.
					if (url.startsWith("wellaren.youtube:")) {
						if (url.startsWith("wellaren.youtube:") && url.length() > "wellaren.youtube:".length()) {
							String videoId = url.substring("wellaren.youtube:".length());
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
							intent.putExtra("VIDEO_ID", videoId);
							startActivity(intent);
							return true;
						}
					}
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}

				// if it is a internal exoplayer include link
				try {
					if (url.startsWith("wellaren.video:")) {
						// replace removes every occurrence of the prefix, not only the leading
						// one; the rest goes to ExoMediaPlayerActivity as "URL", and true is
						// returned even if starting it fails.
						String mediaUrl = url.replace("wellaren.video:", "");
						try {
							Intent intent = new Intent(appContext, ExoMediaPlayerActivity.class);
							intent.putExtra("URL", mediaUrl);
							startActivity(intent);
						} catch (Exception ex) {
							ExceptionHandler.handle(ex);
						}
						return true;
					}
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}

				// if it is a internal media link
		    	try
		        {
					if (url.startsWith("wellaren.audio:")) {
						// The stripped URL is set as a one-entry playlist, given as both
						// arguments, and left not playing before the player screen opens.
						String mediaUrl = url.replace("wellaren.audio:", "");
						try {
							appContext.mediaPlayerManager.setPlaylist(mediaUrl, mediaUrl);
							appContext.mediaPlayerManager.setPlaying(false);
							Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
							startActivity(intent);
						} catch (Exception ex) {
							ExceptionHandler.handle(ex);
						}
						return true;
					}
		        }
		        catch (Exception ex)
		        {
		        	ExceptionHandler.handle(ex);
		        }

				try {
					if (url.startsWith("http://wellaren_base")) {
						Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
						intent.putExtra("URL", url.replace("http://wellaren_base", "http://"));
						getActivity().startActivity(intent);
						return true;
					}
				} catch (Exception e1) {
					ExceptionHandler.handle(e1);
				}

				try {
					if (url.startsWith("wtai://wp/")) {
						if (url.startsWith("wtai://wp/mc;")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(13)));
							startActivity(intent);
							return true;
						}
					}
				} catch (Exception e1) {
					ExceptionHandler.handle(e1);
					return false;
				}

				try {
					if (url.startsWith("tel:")) {
						// ACTION_DIAL only fills in the dialer; the user places the call.
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse(url));
						startActivity(intent);
						return true;
					}
				} catch (Exception e1) {
					ExceptionHandler.handle(e1);
					return false;
				}

				// about: URLs are left to the WebView itself.
				if (url.startsWith("about:")) {
					return false;
				}

				if (url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(url));
					startActivity(intent);
					return true;
				}

				// A request made while a page is still loading is loaded here in place with the
				// Accept-Language header; this comes before the scheme checks, so it applies to
				// any URL that reaches this point.
				if (navigating) {
					try {
						Map<String, String> extraHeaders = new HashMap<String, String>();
						extraHeaders.put("Accept-Language",
								LocaleHelper.getAcceptLanguage(appContext));
						view.loadUrl(url, extraHeaders);
						return true;
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}
				}

				// If the URL is not a web page, try to find a match activity.
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					// Other schemes are parsed as intent URIs; a syntax error returns false so the
					// WebView tries the URL itself.
					Intent intent = null;
					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException ex) {
						Log.w("Browser", "Bad URI " + url + ": "
								+ ex.getMessage());
						return false;
					}

					try {
						// When no installed activity resolves the intent but it names a package, a
						// store search for that package opens; without a package the code
						// continues.
						if (appContext.getPackageManager().resolveActivity(intent,
								0) == null) {
							String packagename = intent.getPackage();
							if (packagename != null) {
								intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://search?q=pname:"
												+ packagename));
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								startActivity(intent);
								return true;
							}
						}
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
						return false;
					}

					// sanitize the Intent, ensuring web pages can not bypass browser
					// security (only access to BROWSABLE activities).
					if (intent != null) {
						// Clearing the component and selector stops the page from naming a
						// specific activity directly.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
					}
					try {
						// If this returns false or throws, control leaves the try and reaches the
						// generic ACTION_VIEW fallback at the end.
						if (getActivity().startActivityIfNeeded(intent, -1)) {
							return true;
						}
					} catch (ActivityNotFoundException ex) {
						// No applications can handle it. Ignore.
						ExceptionHandler.handle(ex);
					}
				} else {
					// if it is an image, audio or video, open it in the web action screen
					String mimeType = MimeTypeUtils.getMimeType(url);
					// Every http(s) URL that reaches this branch returns true, so ordinary links
					// never load in this WebView but go to WebActionActivity for media types, to
					// DownloadManager for application types other than xhtml on API 9+, or to
					// WebBrowserActivity. For example, a URL whose type comes back as
					// "application/pdf" is downloaded.
					if (mimeType != null && (mimeType.contains("video")
							|| mimeType.contains("audio") || mimeType.contains("image"))) {
						Intent intent = new Intent(getActivity(), WebActionActivity.class);
						intent.putExtra("URL", url);
						getActivity().startActivity(intent);
					} else if (mimeType != null && mimeType.contains("application") && mimeType.contains("xhtml") == false
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
						// This is the same download setup as the DownloadListener, but it is keyed
						// on the MIME type guessed from the URL instead of the server's type.
						if (EasyPermissions.hasPermissions(getActivity(), perms)) {
							appContext.fileManager.ensureDirectories();
							DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
							Request request = new Request(Uri.parse(url));
							String fileName = appContext.fileManager.getDownloadFileName(null, url, mimeType);
							request.setDestinationUri(appContext.fileManager.getDownloadUri(fileName));

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							} else {
								request.setShowRunningNotification(true);
							}

							if (appContext.networkManager.isWifiOnly()) {
								request.setAllowedNetworkTypes(Request.NETWORK_WIFI);
							} else {
								request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);
							}

							request.setAllowedOverRoaming(false);

							request.setTitle(fileName);
							request.setDescription(url);
							request.setMimeType(mimeType);
							manager.enqueue(request);
							Toast.makeText(appContext, getString(R.string.downloading) + ": " + fileName, Toast.LENGTH_LONG).show();
						} else {
							EasyPermissions.requestPermissions(getActivity(), 123, perms);
						}
					} else {
						Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
						intent.putExtra("URL", url);
						getActivity().startActivity(intent);
						return true;
					}
					return true;
				}
			} catch (Exception ex) {
				// Any unexpected exception above falls through to the generic fallback below.
				ExceptionHandler.handle(ex);
			}

			// Otherwise allow the OS to handle it
			try {
				// If no app can view the URL, false is returned and the WebView tries to load it
				// itself.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(intent);
				return true;
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
				return false;
			}
		}
		
		/**
		 * Repeats the initial load of the module content, but unlike the refresh path it leaves
		 * errorPending unchanged.
		 */
		private void loadContent(WebView view) {
			try {
				if (webItem.getType().equals("Link")) {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
					view.loadUrl(webItem.getData(), extraHeaders);
				} else {
					view.loadDataWithBaseURL(baseUrl, webItem.getData(),
							"text/html", "UTF-8", "");
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The menu is invalidated only while attached, because getActivity() is null after
			// detach.
			pageFinished = false;

			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}

			// Loading the inline content itself needs no further handling.
			if (url.equals("http://wellaren_base")) {
				return;
			}

			// URLs under this prefix cause the module content to be loaded again instead.
			if (url.startsWith("http://comment")) {
				loadContent(view);
				return;
			}

			if (url.startsWith("http://disqus.com/_ax/google/complete/")
					|| url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
				super.onPageStarted(view, url, favicon);
				return;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// See the navigating field: an interrupted load takes two finishes before the page
			// counts as finished and the menu is refreshed.
			if (!navigating) {
				pageFinished = true;
			}

			if (pageFinished && navigating == false) {
				if (getActivity() != null) {
					getActivity().supportInvalidateOptionsMenu();
				}
			} else {
				navigating = false;
			}

			// disqus logout
			if (url.startsWith("http://disqus.com/logout")) {
				// On logout all cookies are removed and the module content is reloaded; the
				// history is cleared so back cannot return to the session pages.
				CookieManager.getInstance().removeAllCookie();
				loadContent(view);
				webView.clearHistory();
				return;
			}

			// disqus login success
			if (url.startsWith("http://disqus.com/next/login-success/") || url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
				// After a successful login the module content is reloaded and the history is
				// cleared so back does not lead into the login pages.
				loadContent(view);
				webView.clearHistory();
				return;
			}
		}
	}

	/**
	 * Connects the WebView's file inputs, progress and titles to the fragment; its own appContext
	 * field hides the fragment's field of the same name inside this class.
	 */
	final class AppWebChromeClient extends WebChromeClient {
        private final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        private ApplicationContext appContext;
        private AppCompatActivity activity;
        private ProgressBar videoProgressView;

		public AppWebChromeClient(AppCompatActivity _activity) {
			activity = _activity;
			appContext = (ApplicationContext) activity.getApplicationContext();
		}

		/**
		 * The three openFileChooser overloads serve older WebViews that call them by name; each
		 * ignores the accept type and capture hint, offers any file type, and uses request code 1.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        	filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        	filePathCallbacks = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
            return true;
        }
        
        @Override
        public View getVideoLoadingProgressView() {
            // The spinner for video loading is created once and reused.
            if (videoProgressView == null) {
                videoProgressView = new ProgressBar(appContext);
            }
            return videoProgressView;
        }

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is shown for values below 100; at 100 it is hidden and reset to 0 for the
			// next load.
			if (newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			} else {
				progressBar.setVisibility(View.GONE);
				progressBar.setProgress(0);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

			try {
				// Empty titles are skipped, so the action bar keeps the app name set in onCreate
				// until a page supplies a title.
				if (!TextUtils.isEmpty(title)) {
					ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
					actionBar.setTitle(title);
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
	}

	public final class JavascriptBridge {
		Context context;

		JavascriptBridge(Context c) {
			this.context = c;
		}

		@JavascriptInterface
		public void showToast(String str) {
			Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public String getDisplayTheme() {
			// Gives the page the current theme's primary background colour so its styling can
			// match the app.
			return appContext.themeManager.currentTheme.PrimaryBgColor;
		}
	}

}
