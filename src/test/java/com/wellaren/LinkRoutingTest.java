/*
 * Exercises WebFragment's link, download and upload handling by calling the WebView clients
 * Robolectric captured, with MainActivity showing module 1. Each case fires one callback and reads
 * its outcome from shadows: the next activity queued on the application, a queued download
 * request, a permission request, or a value handed back through a chooser. Robolectric gives every
 * test a fresh application, so preferences and managers start empty.
 */
package com.wellaren;

import static com.wellaren.WebFragmentTest.app;
import static com.wellaren.WebFragmentTest.start;
import static com.wellaren.WebFragmentTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Link routing, downloads and file upload, through WebFragment's own clients as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class LinkRoutingTest {

	private MainActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		// Runs the lifecycle through resume, so the fragment is attached and its WebView's clients
		// are set before any test calls them.
		activity = start(1).get();
		webView = webView(activity);
	}

	/** Follows a link from a page that has finished loading; gives the activity it started, if any. */
	private Intent follow(String url) {
		// A finished page comes first, so each link is followed as a tap on a loaded page would
		// be.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.sciencenews.org/");
		// True means the client took the link itself; every URL these tests follow must be taken
		// this way and never loaded in the WebView.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
		// Null when nothing was started, as for downloads and for links started through
		// startActivityIfNeeded.
		return shadowOf(app()).getNextStartedActivity();
	}

	private static void assertOpens(Intent intent, Class<?> screen, String url) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("URL"));
	}

	private static void assertView(Intent intent, String action, String data) {
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
	}

	@Test
	public void linksToTheAppsScreensOpenThem() {
		assertOpens(follow("https://www.nature.com/news"), WebBrowserActivity.class, "https://www.nature.com/news");
		// a relative link of an Html module; WebView's URL parser reads the extra slash away
		assertOpens(follow("http://wellaren_base/www.nature.com/"), WebBrowserActivity.class, "http:///www.nature.com/");
		// Links to image, audio and video files open WebActionActivity with the URL unchanged.
		for (String media : new String[] {"https://a.org/photo.jpg", "https://a.org/talk.mp3", "https://a.org/clip.mp4"}) {
			assertOpens(follow(media), WebActionActivity.class, media);
		}
		// Android 9 and later start an activity outside an activity only in a new task, for apps that target them
		app().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
		// The prefix is dropped and the rest becomes the URL extra.
		assertOpens(follow("wellaren.video:https://a.org/v.mp4"), ExoMediaPlayerActivity.class, "https://a.org/v.mp4");

		// Audio links are checked through the shared MediaPlayerManager, which MediaPlayerActivity
		// reads in onCreate, rather than through an extra; url and title both hold the bare URL.
		assertEquals(MediaPlayerActivity.class.getName(), follow("wellaren.audio:https://a.org/a.mp3").getComponent().getClassName());
		assertEquals("https://a.org/a.mp3", app().mediaPlayerManager.getUrl());
		assertEquals("https://a.org/a.mp3", app().mediaPlayerManager.getTitle());
	}

	@Test
	public void linksToOtherAppsOpenThem() {
		assertView(follow("tel:5551234"), Intent.ACTION_DIAL, "tel:5551234");
		assertView(follow("wtai://wp/mc;5554321"), Intent.ACTION_VIEW, "tel:5554321");
		assertView(follow("mailto:news@example.org"), Intent.ACTION_SENDTO, "mailto:news@example.org");
		assertView(follow("market://details?id=org.example"), Intent.ACTION_VIEW, "market://details?id=org.example");
		// The prefix becomes vnd.youtube: on the data, and the bare id also goes into the VIDEO_ID
		// extra.
		Intent youtube = follow("wellaren.youtube:dQw4w9WgXcQ");
		assertView(youtube, Intent.ACTION_VIEW, "vnd.youtube:dQw4w9WgXcQ");
		assertEquals("dQw4w9WgXcQ", youtube.getStringExtra("VIDEO_ID"));
		// A feed file and a share link leave the app unchanged through ACTION_VIEW rather than
		// opening an in-app screen.
		assertView(follow("https://www.sciencenews.org/latest.rss"), Intent.ACTION_VIEW, "https://www.sciencenews.org/latest.rss");
		String share = "https://twitter.com/intent/tweet?url=https://www.sciencenews.org/a";
		assertView(follow(share), Intent.ACTION_VIEW, share);
		// An intent: link naming a package becomes a market search for that package name.
		Intent market = follow("intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end");
		assertView(market, Intent.ACTION_VIEW, "market://search?q=pname:org.example.scanner");
	}

	@Test
	@Config(shadows = StartedIfNeeded.class)
	public void intentLinksOpenOnlyBrowsableActivities() {
		// The launched intent never reaches the application's queue, so the StartedIfNeeded shadow
		// catches it on its way to the system.
		assertNull(follow("intent:#Intent;action=android.intent.action.VIEW;SEL;scheme=geo;end"));
		// The link's SEL part set a selector; before starting, BROWSABLE is added and the selector
		// removed, so only activities that accept browsable intents can take it.
		assertTrue(StartedIfNeeded.intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(StartedIfNeeded.intent.getSelector());
	}

	/** Keeps the intent that Activity.startActivityIfNeeded hands to the system. */
	@Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
	public static class StartedIfNeeded {
		static Intent intent;

		@Implementation
		protected static IActivityTaskManager getService() {
			// A deep proxy answers every system call with a default value or a further proxy, so
			// calls other than startActivity still succeed.
			final Object system = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
			return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
					new Class<?>[] {IActivityTaskManager.class}, new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							// Matched by name only; the intent is the fourth argument of
							// startActivity in the IActivityTaskManager of the SDK level these
							// tests run on.
							if (method.getName().equals("startActivity")) {
								intent = (Intent) args[3];
							}
							return method.invoke(system, args);
						}
					});
		}
	}

	@Test
	public void downloadsAskForTheStoragePermissionFirst() {
		// Arguments are URL, user agent, Content-Disposition, MIME type and length; without the
		// permission, the download waits on a permission request and nothing is queued.
		shadowOf(webView).getDownloadListener().onDownloadStart("https://a.org/app.apk", "", null, "application/vnd.android.package-archive", 10);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(123, asked.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
		assertEquals(0, downloads().getRequestCount());
	}

	@Test
	public void downloadsAndLinksToApplicationFilesBecomeDownloadRequests() {
		// Granted first, so the same download is queued at once instead of asking.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(webView).getDownloadListener().onDownloadStart("https://a.org/app.apk", "", null, "application/vnd.android.package-archive", 10);
		// With WifiOnly unset, which reads as false, both mobile and Wi-Fi networks are allowed.
		assertRequest(downloads().getRequest(0), "https://a.org/app.apk", "app.apk", DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("WifiOnly", true).commit();
		// A PDF link opens no screen but becomes the second queued download, now allowed on Wi-Fi
		// only, since commit wrote the switch synchronously.
		assertNull(follow("https://a.org/paper.pdf"));
		assertRequest(downloads().getRequest(1), "https://a.org/paper.pdf", "paper.pdf", DownloadManager.Request.NETWORK_WIFI);
	}

	private static ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private static void assertRequest(DownloadManager.Request request, String url, String fileName, int networks) {
		ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
		assertEquals(url, shadow.getUri().toString());
		assertEquals(fileName, shadow.getTitle());
		// The destination is FileManager's Uri for the guessed name, a file in the app's external
		// Downloads folder.
		assertEquals(app().fileManager.getDownloadUri(fileName), shadow.getDestination());
		assertEquals(networks, shadow.getAllowedNetworkTypes());
	}

	@Test
	public void fileInputOpensAChooserAndHandsBackThePickedFile() {
		final Uri[][] picked = new Uri[1][];
		ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				picked[0] = value;
			}
		};
		// With null FileChooserParams the fragment still builds its own request, here GET_CONTENT
		// for any type, wrapped in a chooser's EXTRA_INTENT.
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("*/*", content.getType());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Download/notes.txt")));
		// A picked file Uri comes back as Uri.fromFile of its path, which equals the Uri that was
		// picked.
		assertArrayEquals(new Uri[] {Uri.fromFile(new File("/sdcard/Download/notes.txt"))}, picked[0]);

		// a picked document that has no file path goes back as it is
		Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/12");
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
		assertArrayEquals(new Uri[] {document}, picked[0]);

		// Cancelling must still answer the callback, with null; picked[0] held the document
		// before, so the null proves the call happened.
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(picked[0]);
	}
}
