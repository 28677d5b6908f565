package com.miletia.rattlesnakesounds;

/**
 * The app's audio playback, as far as the playlist manager reaches it: it keeps the playlist that
 * it plays. No player is built here.
 */
public final class AudioService {
	/**
	 * The playlist that is played.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
