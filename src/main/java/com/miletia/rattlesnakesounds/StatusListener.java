/*
 * Callback taking a string key and its new CacheItem status.
 */
package com.miletia.rattlesnakesounds;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
