/*
 * Starts each screen that links open on its own with Robolectric, passing the URL as an extra, and
 * inspects the one view each screen sets as its content; the audio case hooks MediaPlayer creation
 * to reach the player the activity keeps private.
 */
package com.wellaren;

import static com.wellaren.WebFragmentTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** The screens that links open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static <T extends Activity> T open(Class<T> screen, String url) {
		// setup runs create, start and resume, so onCreate's loading or playback has already
		// begun.
		return Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra("URL", url)).setup().get();
	}

	private static Object content(Activity activity) {
		// setContentView places the screen's view as the first child of the content frame.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void browserAndActionScreensLoadTheirUrl() {
		assertEquals("https://www.nature.com/", shadowOf((WebView) content(open(WebBrowserActivity.class, "https://www.nature.com/"))).getLastLoadedUrl());
		assertEquals("https://a.org/photo.jpg", shadowOf((WebView) content(open(WebActionActivity.class, "https://a.org/photo.jpg"))).getLastLoadedUrl());
	}

	@Test
	public void videoScreenPlaysItsUrl() {
		VideoView video = (VideoView) content(open(ExoMediaPlayerActivity.class, "https://a.org/clip.mp4"));
		assertEquals("https://a.org/clip.mp4", shadowOf(video).getVideoURIString());
		// START shows that start was the last call made on the VideoView.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void audioScreenPlaysThePlaylistAndReleasesThePlayer() {
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Set before the activity is built, since the player is created in a field initializer
		// during construction.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
				player[0] = shadow;
			}
		});
		// Registering a 60000 ms duration and zero preparation delay makes the shadow accept this
		// data source instead of failing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://a.org/talk.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Set before building, because the activity reads the playlist only in onCreate.
		app().mediaPlayerManager.setPlaylist("https://a.org/talk.mp3", "Weekly talk");

		ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class).setup();
		// prepareAsync completes on the main looper; idling it runs onPrepared, which starts the
		// player.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Weekly talk", controller.get().getTitle());
		assertEquals(DataSource.toDataSource("https://a.org/talk.mp3"), player[0].getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		assertTrue(app().mediaPlayerManager.isPlaying());

		// Destroy releases the player, which ends in END, and lowers the playing flag.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		assertFalse(app().mediaPlayerManager.isPlaying());
	}
}
