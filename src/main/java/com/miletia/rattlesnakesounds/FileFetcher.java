package com.miletia.rattlesnakesounds;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP, reporting its progress.
 */
final class FileFetcher {
	interface ProgressCallback {
		/**
		 * How many more bytes arrive between two progress reports.
		 */
		int getChunkSize();

		/**
		 * Returns true to stop the transfer.
		 */
		boolean onProgress(long bytes);

		void setTotalBytes(long totalBytes);
	}

	private FileFetcher() {
	}

	/**
	 * Writes the body at fromUri to toFile. A response that is not 2xx, or whose content type is
	 * one of unacceptableMimeTypes, throws and leaves toFile as it was.
	 */
	static void fetch(@NonNull String fromUri, @NonNull File toFile, @Nullable String acceptHeader,
	                  @Nullable Collection<String> unacceptableMimeTypes,
	                  @NonNull ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setInstanceFollowRedirects(true);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
				}
			}
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

			try (InputStream in = connection.getInputStream();
			     OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long nextReport = callback.getChunkSize();
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes >= nextReport) {
						if (callback.onProgress(bytes)) {
							return;
						}
						nextReport = bytes + callback.getChunkSize();
					}
				}
				callback.onProgress(bytes);
			}
		} finally {
			connection.disconnect();
		}
	}
}
