package com.miletia.rattlesnakesounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file of the request's FILENAME into a new map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras, or CANCELLED when stopped
 * before that.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		String result;
		try {
			cache.load(getFileStreamPath(filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		if (cancelled) {
			result = "CANCELLED";
		} else if ("LOADED".equals(result)) {
			AudioCacheService.putCache(filename, cache);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.miletia.rattlesnakesounds.AudioCacheLoader.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
