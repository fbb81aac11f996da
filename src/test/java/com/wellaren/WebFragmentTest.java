/*
 * Checks WebFragment's own behaviour by starting MainActivity on a chosen module and driving the
 * fragment's WebView, its captured clients and the activity's options menu, then reading results
 * from Robolectric shadows. The static helpers start, webView and app are shared with
 * LinkRoutingTest, and each test gets a fresh application, so preferences written in one test do
 * not reach another.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.science.news.online.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.ThemeManager;
import com.wellaren.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The web screen's own jobs, through WebFragment as MainActivity hosts it. Module 1 is a Link, module 2 Html. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class WebFragmentTest {

	static final String LINK_URL = "https://www.sciencenews.org/";

	/**
	 * The ModuleId extra overrides MainActivity's default of the data file's first module; setup
	 * runs the lifecycle through resume.
	 */
	static ActivityController<MainActivity> start(long moduleId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ModuleId", moduleId);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static WebView webView(MainActivity activity) {
		return activity.findViewById(R.id.web);
	}

	static ApplicationContext app() {
		return (ApplicationContext) RuntimeEnvironment.getApplication();
	}

	@Test
	public void linkModuleLoadsItsUrlWithLanguageUserAgentAndJavaScript() {
		WebView webView = webView(start(1).get());
		assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());
		// Robolectric's default locale is en-US, which LocaleHelper turns into this header.
		assertEquals(Collections.singletonMap("Accept-Language", "en-US,en;q=0.8"), shadowOf(webView).getLastAdditionalHttpHeaders());
		// The WebView reports the user agent ApplicationContext read once at start.
		assertEquals(app().userAgent, webView.getSettings().getUserAgentString());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void htmlModuleLoadsItsHtmlAtTheBaseUrl() {
		WebView webView = webView(start(2).get());
		// Html modules go through loadDataWithBaseURL with this base, so their relative links
		// resolve under wellaren_base.
		assertEquals("http://wellaren_base", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(app().dataManager.getWeb(2L).getData(), shadowOf(webView).getLastLoadDataWithBaseURL().data);
		// Null shows loadUrl was never called for an Html module.
		assertNull(shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void loadErrorShowsNotFoundPageThenRefreshLoadsTheModuleAgain() {
		MainActivity activity = start(1).get();
		WebView webView = webView(activity);
		// Loaded first so the failing URL is the WebView's current page when the error arrives.
		webView.loadUrl("https://www.sciencenews.org/missing");
		// The error's description is shown as a toast, and an error page is loaded in place of the
		// failed one.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.sciencenews.org/missing");
		assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains(activity.getString(R.string.page_not_found)) && page.contains(activity.getString(R.string.page_not_found_desc)));

		// The first refresh after an error loads the module URL anew, header included, rather than
		// calling reload.
		select(activity, R.id.menu_refresh);
		assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());
		assertEquals("en-US,en;q=0.8", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));
		assertEquals(0, shadowOf(webView).getReloadInvocations());
		// With the module page current again, the next refresh is a plain reload.
		select(activity, R.id.menu_refresh);
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void menuShowsItemsByPageStateWithTheIconsOfTheThemeMode() {
		MainActivity activity = start(1).get();
		WebView webView = webView(activity);
		Menu menu = menu(activity);
		// At start only refresh shows, and the light icons are used.
		assertVisible(menu, false, false, false, true);
		assertIcons(menu, R.drawable.holo_light_navigation_back, R.drawable.holo_light_navigation_forward,
				R.drawable.holo_light_navigation_cancel, R.drawable.ic_refresh_black_24dp);

		// Two history entries make going back possible; onPageStarted marks a load in progress,
		// which shows cancel.
		shadowOf(webView).pushEntryToHistory("https://a/");
		shadowOf(webView).pushEntryToHistory("https://b/");
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://b/", null);
		// The icons follow the ThemeMode preference at each menu build, so DARK takes effect on
		// the next menu without a new ThemeManager.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ThemeMode", "DARK").commit();
		menu = menu(activity);
		assertVisible(menu, true, false, true, true);
		assertIcons(menu, R.drawable.holo_dark_navigation_back, R.drawable.holo_dark_navigation_forward,
				R.drawable.holo_dark_navigation_cancel, R.drawable.ic_refresh_white_24dp);

		// After going back to the first entry and the page finishing, back hides and forward
		// shows.
		select(activity, R.id.menu_backward);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://a/");
		assertVisible(menu(activity), false, true, false, true);
		select(activity, R.id.menu_forward);
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());
		select(activity, R.id.menu_cancel);

		// An Html module shows no items at all, refresh included.
		assertVisible(menu(start(2).get()), false, false, false, false);
	}

	@Test
	public void progressBarFollowsLoadingAndThePageTitleBecomesTheActionBarTitle() {
		MainActivity activity = start(1).get();
		WebView webView = webView(activity);
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		View progress = activity.findViewById(R.id.web_progress);
		// Below 100 the bar is visible and shows the value; at 100 it is GONE.
		chrome.onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, ((android.widget.ProgressBar) progress).getProgress());
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, progress.getVisibility());

		// An empty title is ignored, so the last non-empty one stays.
		chrome.onReceivedTitle(webView, "Science News");
		chrome.onReceivedTitle(webView, "");
		assertEquals("Science News", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void javascriptBridgeShowsToastsAndGivesTheThemeBackground() {
		WebView webView = webView(start(1).get());
		WebFragment.JavascriptBridge bridge = (WebFragment.JavascriptBridge) shadowOf(webView).getJavascriptInterface("WellaRen");
		bridge.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		String light = bridge.getDisplayTheme();
		// A new ThemeManager is needed, since currentTheme is fixed when one is built; the bridge
		// reads the app's current manager on each call.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ThemeMode", "DARK").commit();
		app().themeManager = new ThemeManager(app());
		assertEquals(app().themeManager.currentTheme.PrimaryBgColor, bridge.getDisplayTheme());
		assertNotEquals(light, bridge.getDisplayTheme());

		// below Android 4.2 a page could reach every public method of the bridge by reflection: no bridge there
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
		// A fresh start under the lowered level registers no interface.
		assertNull(shadowOf(webView(start(1).get())).getJavascriptInterface("WellaRen"));
	}

	@Test
	public void rotationRestoresThePageInsteadOfLoadingItAgain() {
		ActivityController<MainActivity> controller = start(1);
		// A history entry makes the saved state differ from a fresh load of the module.
		shadowOf(webView(controller.get())).pushEntryToHistory("https://www.sciencenews.org/article");
		WebView restored = webView(controller.recreate().get());
		// The recreated WebView shows the saved entry and no extra headers were sent, so the
		// module was not loaded again through loadUrl.
		assertEquals("https://www.sciencenews.org/article", shadowOf(restored).getLastLoadedUrl());
		assertNull(shadowOf(restored).getLastAdditionalHttpHeaders());
	}

	@Test
	public void disqusSignOutAndSignInReloadTheModule() {
		WebView webView = webView(start(1).get());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		CookieManager.getInstance().setCookie("http://disqus.com", "session=1");
		webView.loadUrl("https://disqus.com/embed/");
		// Finishing the logout page clears all cookies, loads the module again and clears the
		// history.
		client.onPageFinished(webView, "http://disqus.com/logout/");
		assertFalse(CookieManager.getInstance().hasCookies());
		assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).wasClearHistoryCalled());

		webView.loadUrl("https://disqus.com/embed/");
		// Finishing the login-success page also loads the module again.
		client.onPageFinished(webView, "http://disqus.com/next/login-success/");
		assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());

		webView.loadUrl("https://disqus.com/embed/");
		// Leaving the embed page for another site, seen at onPageStarted, loads the module
		// instead.
		client.onPageStarted(webView, "http://comments.example/", null);
		assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());
	}

	private static Menu menu(MainActivity activity) {
		// A fresh RoboMenu each time, passed through onCreatePanelMenu then onPreparePanel as the
		// framework would, so visibility and icons reflect the state at this moment.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(0, menu);
		activity.onPreparePanel(0, null, menu);
		return menu;
	}

	private static void select(MainActivity activity, int itemId) {
		// Builds a fresh menu first, so the item is taken from the current state, then dispatches
		// it as a tap would.
		activity.onMenuItemSelected(0, menu(activity).findItem(itemId));
	}

	private static void assertVisible(Menu menu, boolean back, boolean forward, boolean cancel, boolean refresh) {
		assertEquals(back, menu.findItem(R.id.menu_backward).isVisible());
		assertEquals(forward, menu.findItem(R.id.menu_forward).isVisible());
		assertEquals(cancel, menu.findItem(R.id.menu_cancel).isVisible());
		assertEquals(refresh, menu.findItem(R.id.menu_refresh).isVisible());
	}

	private static void assertIcons(Menu menu, int back, int forward, int cancel, int refresh) {
		// getCreatedFromResId gives the drawable resource each icon was loaded from.
		assertEquals(back, shadowOf(menu.findItem(R.id.menu_backward).getIcon()).getCreatedFromResId());
		assertEquals(forward, shadowOf(menu.findItem(R.id.menu_forward).getIcon()).getCreatedFromResId());
		assertEquals(cancel, shadowOf(menu.findItem(R.id.menu_cancel).getIcon()).getCreatedFromResId());
		assertEquals(refresh, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
	}
}
