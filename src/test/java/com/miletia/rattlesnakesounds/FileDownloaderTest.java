/*
 * Robolectric tests of the FileDownloader IntentService, run on the test thread through
 * handleIntent. Each request carries a source URI, an optional target path and text/html as an
 * unacceptable MIME type. A BroadcastLog records the DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED broadcasts, and LocalHttp serves fixed responses, so tests check both the broadcast
 * sequence and the bytes on disk. Cancellation runs the download on a second thread, with latches
 * holding the response open until the cancel has been delivered.
 */
package com.miletia.rattlesnakesounds;

import static com.miletia.rattlesnakesounds.FileDownloader.BROADCAST_CANCELLED;
import static com.miletia.rattlesnakesounds.FileDownloader.BROADCAST_DOWNLOADED;
import static com.miletia.rattlesnakesounds.FileDownloader.BROADCAST_DOWNLOADING;
import static com.miletia.rattlesnakesounds.FileDownloader.BROADCAST_ERROR;
import static com.miletia.rattlesnakesounds.FileDownloader.BROADCAST_PROGRESS;
import static com.miletia.rattlesnakesounds.FileDownloader.EXTRA_ERROR_MESSAGE;
import static com.miletia.rattlesnakesounds.FileDownloader.EXTRA_FROM_URI;
import static com.miletia.rattlesnakesounds.FileDownloader.EXTRA_TO_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final byte[] SOUND = "rattle rattle".getBytes();
	private Application app;
	private LocalHttp http;
	private BroadcastLog log;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		http = new LocalHttp();
		log = new BroadcastLog(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED,
				BROADCAST_ERROR, BROADCAST_CANCELLED);
	}

	@After
	public void tearDown() {
		log.close();
		http.stop();
	}

	private Intent request(String uri, File to) {
		Intent intent = new Intent(app, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, uri);
		// A null target leaves TO_PATH out, which the invalid-parameters case uses.
		if (to != null) {
			intent.putExtra(EXTRA_TO_PATH, to.getPath());
		}
		// Every request rejects text/html, which is what turns the HTML page response into an
		// error.
		intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
				new ArrayList<>(Arrays.asList("text/html")));
		return intent;
	}

	private void download(Intent intent) {
		// handleIntent calls onHandleIntent on this thread, so the download is over when this
		// returns; its broadcasts arrive when the log next idles the looper.
		Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
	}

	@Test
	public void downloadsTheServedFile() throws Exception {
		File to = new File(app.getFilesDir(), "rattle.mp3");
		download(request(http.serve("/rattle.mp3", 200, "audio/mpeg", SOUND), to));
		assertEquals(Arrays.asList(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED), log.actions());
		// One PROGRESS broadcast, carrying the whole body: "rattle rattle" is 13 bytes.
		assertEquals(SOUND.length, log.last(BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		assertArrayEquals(SOUND, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void directoryTargetIsNamedAfterTheUri() {
		// The files directory as target makes the service add the URI's last segment, so
		// /dir/hiss.mp3 lands at files/hiss.mp3.
		download(request(http.serve("/dir/hiss.mp3", 200, "audio/mpeg", SOUND), app.getFilesDir()));
		assertEquals(new File(app.getFilesDir(), "hiss.mp3").getPath(),
				log.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
	}

	@Test
	public void badResponsesAndRequestsEndInAnError() {
		File to = new File(app.getFilesDir(), "bad.mp3");
		download(request(http.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]), to));
		assertTrue(log.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
		// The Content-Type has a charset parameter yet still counts as the rejected text/html.
		download(request(http.serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes()), to));
		assertTrue(log.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
		// Neither the 404 nor the HTML response leaves a file at the target.
		assertFalse(to.exists());

		// Without TO_PATH the error message is the app's invalid-parameters string and no
		// DOWNLOADED follows.
		download(request(http.url("/rattle.mp3"), null));
		assertEquals(app.getString(R.string.error_invalid_parameters),
				log.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
		assertFalse(log.actions().contains(BROADCAST_DOWNLOADED));
	}

	@Test
	public void existingFileIsKeptWithoutOverwrite() throws Exception {
		File to = new File(app.getFilesDir(), "kept.mp3");
		Files.write(to.toPath(), "old".getBytes());
		Intent intent = request(http.serve("/kept.mp3", 200, "audio/mpeg", SOUND), to);
		intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
		download(intent);
		// With overwrite off and the target present, only DOWNLOADED is sent, with no DOWNLOADING
		// or PROGRESS, and the old bytes stay.
		assertEquals(Arrays.asList(BROADCAST_DOWNLOADED), log.actions());
		assertEquals("old", new String(Files.readAllBytes(to.toPath())));
	}

	@Test
	public void cancelForTheRunningUriEndsInCancelled() throws Exception {
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		http.server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// A length of 0 makes the JDK server use chunked encoding, so the body can follow
			// later; the handler then signals the arrival and blocks up to five seconds for the
			// release.
			exchange.sendResponseHeaders(200, 0);
			requested.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseBody().write(SOUND);
			exchange.close();
		});
		String uri = http.url("/slow.mp3");
		Intent intent = request(uri, new File(app.getFilesDir(), "slow.mp3"));
		// get() gives the created service without handling the intent, so onHandleIntent can run
		// on a worker thread while the test thread sends the cancel.
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();
		assertTrue(requested.await(5, TimeUnit.SECONDS));

		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD_FILE);
		cancel.putExtra(EXTRA_FROM_URI, uri);
		// The cancel reaches onStartCommand while the worker is blocked mid-download, matched to
		// it by FROM_URI.
		service.onStartCommand(cancel, 0, 2);
		// Releasing only after the cancel means the body arrives after the cancel was recorded.
		release.countDown();
		worker.join(5000);
		assertTrue(log.actions().contains(BROADCAST_CANCELLED));
		assertFalse(log.actions().contains(BROADCAST_DOWNLOADED));
	}

	@Test
	public void cancelsWithoutExtrasOrForAnotherUriEndNoDownloadAndSendNoError() {
		Intent bare = new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD_FILE);
		Robolectric.buildIntentService(FileDownloader.class, bare).create().get().onStartCommand(bare, 0, 1);
		// A bare cancel with no FROM_URI still broadcasts CANCELLED once.
		assertEquals(Arrays.asList(BROADCAST_CANCELLED), log.actions());

		Intent other = new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD_FILE);
		other.putExtra(EXTRA_FROM_URI, http.url("/other.mp3"));
		download(other);
		// The cancel for a URI that is not downloading, run through handleIntent, adds no
		// broadcast: the list stays at the one CANCELLED from before.
		assertEquals(Arrays.asList(BROADCAST_CANCELLED), log.actions());
	}
}
