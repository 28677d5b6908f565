package com.miletia.rattlesnakesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache other than the current one: on SET_DOWNLOADED, marks KEY
 * downloaded and pinned with the file at PATH in the cache of AUDIO_CACHE_FILENAME, writes that
 * cache's file and broadcasts SAVED with the request's extras, or ERROR, or CANCELLED when stopped
 * before that.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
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
		if (!"com.miletia.rattlesnakesounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.KEY");
		String path = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.PATH");
		String result = "ERROR";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				if (file.exists()) {
					cache.load(file);
				}
			}
			cache.setFileName(key, new File(path).getName());
			cache.setPinned(key, true);
			cache.setState(key, CacheItem.Status.DOWNLOADED);
			if (!cancelled) {
				cache.save(file);
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.miletia.rattlesnakesounds.AudioCacheUpdater.broadcast." + (cancelled ? "CANCELLED" : result))
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
