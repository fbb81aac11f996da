/*
 * Starts whichever activity the manifest names as launcher, found through the package manager as a
 * home screen would find it, and checks what it shows first: a WebFragment on the first module,
 * that module's page, the app name as title, and the module marked read.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.science.news.online.R;
import com.wellaren.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher intent opens MainActivity with WebFragment on the first module of modules.json. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherIntentOpensTheFirstModule() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass fails at once if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();

		assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof WebFragment);
		WebView webView = activity.findViewById(R.id.web);
		assertEquals("https://www.sciencenews.org/", shadowOf(webView).getLastLoadedUrl());
		assertEquals(context.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
		// The module's Guid is the key in the ReadState preferences file; true means opening the
		// module marked it read.
		assertTrue(context.getSharedPreferences("ReadState", Context.MODE_PRIVATE).getBoolean("0b6d5a52-6c1e-4f7e-9a51-1f3c2d7e8a01", false));
	}
}
