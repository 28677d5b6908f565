package com.miletia.rattlesnakesounds;

import android.app.PendingIntent;

/**
 * What a client bound to the audio cache can do with its items and downloads.
 */
public interface AudioCacheOperations {
	void setItemProgress(String key, int progress);

	void setItemStatus(String key, int progress, CacheItem.Status newStatus);

	void setItemState(String key, CacheItem.Status newStatus);

	void setItemPinned(String key, boolean isPinned);

	CacheItem getItem(String file);

	boolean hasItem(String file);

	boolean isItemReady(String file);

	String getItemPath(String file);

	String getItemFilename(String file);

	String getCurrentPath();

	boolean queueDownload(String item);

	boolean deleteCached(String name);

	boolean download(String name, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);
}
