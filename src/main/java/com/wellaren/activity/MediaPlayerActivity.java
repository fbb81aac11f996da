/*
 * Builds one MediaPlayer per screen, feeds it the URL stored in the shared MediaPlayerManager and
 * takes the title from the same manager; playback starts in the prepared callback, and the
 * manager's playing flag is raised once preparation is requested and lowered on destroy.
 */
package com.wellaren.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.ExceptionHandler;
import com.wellaren.manager.MediaPlayerManager;

/** Plays MediaPlayerManager's playlist. */
public class MediaPlayerActivity extends AppCompatActivity {

	private MediaPlayerManager mediaPlayerManager;
	private final MediaPlayer player = new MediaPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediaPlayerManager = ((ApplicationContext) getApplicationContext()).mediaPlayerManager;
		setTitle(mediaPlayerManager.getTitle());
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
			}
		});
		try {
			player.setDataSource(mediaPlayerManager.getUrl());
			player.prepareAsync();
			// Reached only when setDataSource and prepareAsync did not throw, so a failure leaves
			// the flag as it was and is only logged.
			mediaPlayerManager.setPlaying(true);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	@Override
	protected void onDestroy() {
		player.release();
		mediaPlayerManager.setPlaying(false);
		super.onDestroy();
	}
}
