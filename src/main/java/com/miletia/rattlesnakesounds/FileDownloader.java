/*
 * Background service that handles one download request at a time on its worker thread and reports
 * through local broadcasts: DOWNLOADING before the fetch, PROGRESS during it, then DOWNLOADED,
 * ERROR or CANCELLED. Cancel requests are handled in onStartCommand on the main thread, before
 * queueing, by setting the service's cancelled flag and that of the current ProgressTracker, whose
 * onProgress return value passes cancellation to FileFetcher. fromUri and timestamp record the
 * request in progress so a cancel can be matched against it, and each broadcast carries the
 * request intent's extras.
 */
package com.miletia.rattlesnakesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL_DOWNLOAD_FILE =
			"com.miletia.rattlesnakesounds.FileDownloader.action.CANCEL";
	public static final String EXTRA_TIMESTAMP =
			"com.miletia.rattlesnakesounds.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH =
			"com.miletia.rattlesnakesounds.extra.TO_PATH";
	public static final String EXTRA_FROM_URI =
			"com.miletia.rattlesnakesounds.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE =
			"com.miletia.rattlesnakesounds.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER =
			"com.miletia.rattlesnakesounds.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
			"com.miletia.rattlesnakesounds.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES =
			"com.miletia.rattlesnakesounds.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES =
			"com.miletia.rattlesnakesounds.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE =
			"com.miletia.rattlesnakesounds.extra.ERROR_MESSAGE";
	public static final String BROADCAST_DOWNLOADING =
			"com.miletia.rattlesnakesounds.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
			"com.miletia.rattlesnakesounds.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR =
			"com.miletia.rattlesnakesounds.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED =
			"com.miletia.rattlesnakesounds.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_PROGRESS =
			"com.miletia.rattlesnakesounds.FileDownloader.broadcast.PROGRESS";

	/**
	 * Volatile because the worker thread writes these in onHandleIntent while onStartCommand reads
	 * them on the main thread.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Only ever set to true, by a matching cancel or by onDestroy.
	 */
	private volatile boolean cancelled;

	ProgressTracker progressListener;
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Nullable
	private File downloadFile(@Nullable String fromUri, @Nullable String toPath,
	                          @Nullable String acceptHeader,
	                          @Nullable Collection<String> unacceptableMimeTypes,
	                          boolean overwrite, @Nullable Intent intent) {
		File toFile = null;
		WifiManager.WifiLock wifiLock = null;

		// A null URI or path skips everything and returns null with no broadcast.
		if ((fromUri != null) && (toPath != null)) {
			toFile = new File(toPath);
			// A directory target gets a file name guessed from the URI appended inside it.
			if (toFile.isDirectory()) {
				// For example, fetching into a directory from a URI ending in "clip.mp3" would
				// give a file named clip.mp3 inside that directory.
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(
							getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, fileName);
			}
			// An existing file with overwrite off is returned as is; no DOWNLOADING broadcast or
			// fetch happens, but onHandleIntent still reports it as downloaded.
			if (!overwrite && toFile.exists()) {
				return toFile;
			}

			WifiManager wifiManager =
					(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"Andromo-FileDownloader");

			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in the finally block frees the
					// lock however often it was acquired.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException unsupportedOperationException) {
						unsupportedOperationException.printStackTrace();
					}
				}

				String absToPath = toFile.getAbsolutePath();

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADING);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					// Copies the request's extras first so the URI and absolute path put next
					// override any same-named extras.
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_TO_PATH, absToPath);
				broadcastManager.sendBroadcast(broadcastIntent);

				progressListener = new ProgressTracker(fromUri, new Intent(intent));
				// Progress goes through progressListener; onHandleIntent checks cancelled before
				// treating the returned file as downloaded.
				FileFetcher.fetch(fromUri, toFile, acceptHeader,
						unacceptableMimeTypes, progressListener);
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O failure broadcasts ERROR and falls through to return null, so no
				// DOWNLOADED follows.
				broadcastError(fromUri, e.getMessage(), intent);
			} finally {
				// Runs on success, failure and early return alike, so the lock is never left held
				// after this method.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}

		return null;
	}

	private void broadcastCancelled(String fromUri, @Nullable Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent);
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, @Nullable Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent);
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Lets a running fetch see cancellation at its next progress callback.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(@NonNull Intent intent) {
		// A cancel is handled in onStartCommand; queued after it, it is no download request.
		if (ACTION_CANCEL_DOWNLOAD_FILE.equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes =
				intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if ((fromUri != null) && (toPath != null)) {
			File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
					overwrite, intent);
			// Cancellation wins over a returned file, so a cancelled download is never reported as
			// downloaded.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (toFile != null) {
				broadcastDownloadedFile(fromUri, toFile.getAbsolutePath(), intent);
			}
		} else {
			// A missing URI or path gives ERROR; fromUri in it may be null.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	private void broadcastDownloadedFile(@NonNull String fromUri, @NonNull String toPath,
	                                     @Nullable Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && action.equals(ACTION_CANCEL_DOWNLOAD_FILE)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel matches by time when either timestamp is 0 (unset) or the cancel is not
				// older than the current request. E.g. current 1000: a cancel stamped 900 is
				// ignored, 1000 or 1200 cancels.
				boolean validTs = ((ts == 0) || (timestamp == 0) || (ts >= timestamp));
				// A null URI cancels whatever runs; an empty URI never matches; any other must
				// equal the URI being fetched.
				if ((uri == null) || (uri.length() > 0 && uri.equals(fromUri) &&
						validTs)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Cancel intents are still passed on and so queued, which is why onHandleIntent returns
		// early for them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Per-download callback for FileFetcher: broadcasts progress with the total, and its cancelled
	 * flag is set from the service's main thread.
	 */
	final class ProgressTracker implements FileFetcher.ProgressCallback {
		boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;

		ProgressTracker(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize() {
			// Reports progress every 5% of the total, but never more often than every 0x200000
			// bytes (2 MiB). For example, 100 MB gives 5 MB steps, 10 MB gives 2 MiB, and an
			// unknown total of 0 also gives 2 MiB.
			return Math.max((int) (totalBytes * .05d), 0x200000);
		}

		@Override
		public final boolean onProgress(long bytes) {
			if (!cancelled) {
				broadcastProgress(originalIntent, bytes);
			}

			// Returns the flag so the fetcher can stop; once cancelled no further progress
			// broadcast is sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			// Until set, the total is 0 and getChunkSize uses its 2 MiB floor.
			this.totalBytes = totalBytes;
		}

		private void broadcastProgress(@Nullable Intent originalIntent, long bytes) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PROGRESS);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null) {
				broadcastIntent.putExtras(originalIntent.getExtras());
			}
			broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
			// The total is sent with every update so receivers can compute a fraction; it is 0
			// while unknown.
			broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

	}
}
