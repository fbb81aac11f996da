/*
 * Shared playback state: the URL and title to play, always set together, and a flag the player
 * screen raises and lowers.
 */
package com.wellaren.manager;

public class MediaPlayerManager {

	private String url;
	private String title;
	private boolean playing;

	public void setPlaylist(String url, String title) {
		this.url = url;
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}
}
