/*
 * Keeps per-key download state for cached audio (status, progress, pin and file name), in
 * insertion order and bounded by capacity. Each setter goes through obtain, which creates a
 * missing item. When the map is full, obtain first evicts the first unpinned entry and deletes its
 * file on a background task, reporting the result through deleteListener. Status changes reach
 * statusListener outside the lock. save and load write and read the whole map as a JSON array, and
 * mergeFrom adds another map's missing keys.
 */
package com.miletia.rattlesnakesounds;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached audio items by key, oldest first, at most capacity of them. Adding past the capacity
 * drops the oldest unpinned item and deletes its file.
 */
public class AudioCacheMap {
	public interface DeleteResultListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	public static final AudioCacheMap defaultInstance =
			new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

	private final int capacity;
	/**
	 * The LinkedHashMap is in insertion order, not access order, so the first entry is the oldest
	 * added and get does not move it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * Each listener field is copied into a local before the null check and the call, so a swap
	 * from another thread cannot null it in between.
	 */
	public volatile DeleteResultListener deleteListener;
	public volatile StatusListener statusListener;

	public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * The item of key, added (dropping the oldest unpinned item when full) if the map lacks it.
	 */
	private synchronized CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			// If every item is pinned, nothing is dropped and the map grows past capacity.
			// Example: with capacity 2, holding a (pinned) and b, adding c drops b.
			if (items.size() >= capacity) {
				dropOldestUnpinned();
			}
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void dropOldestUnpinned() {
		Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, CacheItem> entry = entries.next();
			if (!entry.getValue().pinned) {
				final String key = entry.getKey();
				// The path is read before removal, because getFilePath looks the key up in items
				// and gives no path once the key is gone.
				final String path = getFilePath(key);
				// Removing through the iterator keeps the loop valid. The file is deleted only
				// after the entry is gone, and the result arrives later on the main thread.
				entries.remove();
				if (path.length() > 0 && new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean success) {
							DeleteResultListener listener = deleteListener;
							if (listener != null) {
								listener.onDeleteResult(key, path, success);
							}
						}
					}).execute(path);
				}
				// At most one item is dropped per call.
				return;
			}
		}
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields a fresh default item, not null, and the map is left unchanged, so
		// writes to that object are not kept.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The swap happens under the lock, but the lock is not held while the listener runs. The
	 * listener hears only real changes.
	 */
	public void setState(String key, CacheItem.Status status) {
		CacheItem.Status previous;
		synchronized (this) {
			CacheItem item = obtain(key);
			previous = item.status;
			item.status = status;
		}
		StatusListener listener = statusListener;
		if (listener != null && previous != status) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Progress is set first, so a listener told of the new status already reads the new progress.
	 */
	public void setStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setState(key, status);
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized void setPinned(String key, boolean pinned) {
		obtain(key).pinned = pinned;
	}

	public synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
	}

	/**
	 * READY and DOWNLOADED both count as ready. A missing key reads as NONE, so it is not ready.
	 */
	public synchronized boolean isReady(String key) {
		CacheItem.Status status = getItem(key).status;
		return status == CacheItem.Status.READY || status == CacheItem.Status.DOWNLOADED;
	}

	public synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	/**
	 * The folder of the cached files: one audio folder in the app's own files.
	 */
	public String getDirectory() {
		// Needs App.onCreate to have run, because it reads the context stored there.
		return new File(App.getContext().getFilesDir(), "audio").getPath();
	}

	public synchronized String getFilePath(String key) {
		String fileName = getFileName(key);
		// A key without a file name gives an empty path, which dropOldestUnpinned treats as no
		// file to delete.
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	/**
	 * A file name for key that no other item has, with the key's extension. A key that has a file
	 * name keeps it.
	 */
	public synchronized String generateFileName(String key) {
		String fileName = getFileName(key);
		if (fileName.length() > 0) {
			return fileName;
		}
		// The extension is read from the key as a URL. For example, a key ending in /rattle.mp3
		// gives the suffix .mp3.
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		String suffix = extension.length() > 0 ? "." + extension : "";
		// Numbering starts at the item count and counts up past taken names. With 3 items, one
		// named audio3.mp3, the result is audio4.mp3. The name is only returned, not stored, so
		// until setFileName records it, a second call can give the same name.
		int number = items.size();
		do {
			fileName = "audio" + number++ + suffix;
		} while (isFileNameTaken(fileName));
		return fileName;
	}

	private boolean isFileNameTaken(String fileName) {
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the other map's items that this one lacks.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			// The other map is copied under its own lock, and that lock is released before this
			// one is taken, so the two locks are never held together.
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				// Keys already present keep their own values. Copied items go through obtain, so
				// they can still evict an unpinned item at capacity.
				if (!items.containsKey(entry.getKey())) {
					CacheItem item = obtain(entry.getKey());
					CacheItem from = entry.getValue();
					item.status = from.status;
					item.progress = from.progress;
					item.pinned = from.pinned;
					item.fileName = from.fileName;
				}
			}
		}
	}

	/**
	 * Writes the items to file as JSON.
	 */
	public synchronized void save(File file) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
						.put("progress", item.progress).put("pinned", item.pinned)
						.put("fileName", item.fileName));
			}
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(array.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			// JSON failures are wrapped, so callers handle only IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Adds the items of a file written by save.
	 */
	public synchronized void load(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		try {
			JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// Loaded entries go through obtain, so they overwrite same-named keys and can
				// trigger eviction. An unknown status name makes valueOf throw, which becomes
				// IOException, and items read before the bad one stay in the map.
				CacheItem item = obtain(object.getString("key"));
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
				item.pinned = object.getBoolean("pinned");
				item.fileName = object.getString("fileName");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
