package com.miletia.rattlesnakesounds;

/**
 * One cached audio item.
 */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public Status status = Status.NONE;
	public int progress;
	public boolean pinned;
	public String fileName = "";

	/**
	 * The item of a key that the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
