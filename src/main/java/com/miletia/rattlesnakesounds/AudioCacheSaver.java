/*
 * Background writer for the audio caches registered with AudioCacheService. Each request names a
 * file; the map registered under that name is saved to that file in the app's private files. A
 * local broadcast then reports SAVED, ERROR or CANCELLED, with the request's extras copied back.
 */
package com.miletia.rattlesnakesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under the request's FILENAME to its file, then broadcasts SAVED,
 * or ERROR, or CANCELLED when stopped before that.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// started with startForegroundService
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
		// A name with no registered cache gives null, which ends as ERROR without writing
		// anything.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		try {
			if (cache != null && !cancelled) {
				cache.save(getFileStreamPath(filename));
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cancellation overrides the result even after a successful save, so CANCELLED can be sent
		// for a file that was written.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.miletia.rattlesnakesounds.AudioCacheSaver.broadcast." + (cancelled ? "CANCELLED" : result))
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
