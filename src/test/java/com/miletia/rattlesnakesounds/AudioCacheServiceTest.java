/*
 * Robolectric tests that drive AudioCacheService through onStartCommand with action intents and
 * check the local broadcasts it sends, as recorded by a BroadcastLog. Work that the service passes
 * to other IntentServices stays queued until runStartedServices runs it on the test thread, so
 * each test decides when that work happens. A LocalHttp server gives real download responses, and
 * cachedItem fakes an already-downloaded entry by writing bytes to the path the service reports.
 * Each test gets a freshly created service; tearDown destroys it, unregisters the log and stops
 * the server.
 */
package com.miletia.rattlesnakesounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Joined with a suffix to form each broadcast action; the result must equal the service's
	 * action strings exactly, or the log records nothing.
	 */
	private static final String BROADCAST = "com.miletia.rattlesnakesounds.AudioCache.broadcast.";
	private static final String EXTRA = "com.miletia.rattlesnakesounds.extra.";
	private static final byte[] SOUND = "rattle rattle".getBytes();
	private Application app;
	private LocalHttp http;
	private BroadcastLog log;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		http = new LocalHttp();
		// The log is registered before the service is created, so broadcasts sent during creation
		// are recorded too.
		log = new BroadcastLog(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "ALREADY_IN_CACHE",
				BROADCAST + "SAVED");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		log.close();
		http.stop();
	}

	private void start(String action, String extra, String value) {
		Intent intent = new Intent("com.miletia.rattlesnakesounds.AudioCache.action." + action);
		// The extra key is EXTRA plus the given suffix: start("DELETE", "FROM_URI", uri) sends the
		// action ending in action.DELETE with the uri under extra.FROM_URI, using flags 0 and
		// start id 1.
		service.onStartCommand(intent.putExtra(EXTRA + extra, value), 0, 1);
	}

	/** Runs each service that the app has started, as Android would, and delivers its broadcasts. */
	private void runStartedServices() throws Exception {
		Intent next;
		// Robolectric queues started-service intents instead of running them; this pops them until
		// the queue is empty, so a service started by one that was just handled also runs.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			// The component names the class to build; asSubclass throws ClassCastException if a
			// started service is not an IntentService.
			Class<?> type = Class.forName(next.getComponent().getClassName());
			Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent();
			// Idling the main looper after each intent delivers that service's broadcasts before
			// the next one runs.
			log.actions();
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 polls, 10 ms apart, give about five seconds before giving up.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		// The final check makes a condition that never held fail the test instead of ending the
		// loop silently.
		assertTrue(condition.getAsBoolean());
	}

	private File cachedItem(String key) throws Exception {
		service.setItemState(key, CacheItem.Status.DOWNLOADED);
		// The file name is set before getItemPath is asked, so the bytes go to the path the
		// service will later look up.
		service.currentCache.setFileName(key, service.currentCache.generateFileName(key));
		File file = new File(service.getItemPath(key));
		// mkdirs creates the cache directory if it is missing; without it Files.write would throw
		// NoSuchFileException.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), SOUND);
		return file;
	}

	@Test
	public void downloadActionCachesTheFile() throws Exception {
		String uri = http.serve("/rattle.mp3", 200, "audio/mpeg", SOUND);
		start("DOWNLOAD", "FROM_URI", uri);
		runStartedServices();
		// The DOWNLOADED broadcast carries the source URI back in FROM_URI, and the item is keyed
		// by that same URI.
		assertEquals(uri, log.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(service.isItemReady(uri));
		assertTrue(service.getItem(uri).pinned);
		assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
	}

	@Test
	public void savedCacheLoadsBackWithTheSameItems() throws Exception {
		String key = "http://sounds/saved.mp3";
		// Status QUEUED with progress 40, pinned, and a fixed file name: four fields compared one
		// by one after the round trip.
		service.setItemStatus(key, 40, CacheItem.Status.QUEUED);
		service.setItemPinned(key, true);
		service.currentCache.setFileName(key, "saved.mp3");
		start("SAVE_CACHE", "FILENAME", "saved.cache");
		runStartedServices();
		assertTrue(log.actions().contains(BROADCAST + "SAVED"));

		start("LOAD_CACHE", "FILENAME", "saved.cache");
		runStartedServices();
		// assertNotSame then shows that getCache gave a separate map, not the live cache, so the
		// values really came from the file.
		AudioCacheMap loaded = AudioCacheService.getCache("saved.cache");
		assertNotSame(service.currentCache, loaded);
		CacheItem item = loaded.getItem(key);
		assertEquals(Arrays.asList(CacheItem.Status.QUEUED, 40, true, "saved.mp3"),
				Arrays.asList(item.status, item.progress, item.pinned, item.fileName));
	}

	@Test
	public void changeMadeWhileASaveRunsIsSavedAgain() throws Exception {
		service.setItemState("http://sounds/first.mp3", CacheItem.Status.QUEUED);
		start("SAVE_CACHE", "FILENAME", "again.cache");
		// The save intent is taken from the queue but handled only after a second item is added,
		// so that change arrives after the save was requested.
		Intent save = shadowOf(app).getNextStartedService();
		Thread.sleep(5);
		service.setItemState("http://sounds/second.mp3", CacheItem.Status.QUEUED);
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
		assertTrue(log.actions().contains(BROADCAST + "SAVED"));

		Intent ifChanged = new Intent("com.miletia.rattlesnakesounds.AudioCache.action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "again.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		// With ONLY_IF_CHANGED set, a new AudioCacheSaver start shows that the service still
		// counts the later change as unsaved.
		service.onStartCommand(ifChanged, 0, 2);
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void deleteActionRemovesTheFile() throws Exception {
		File file = cachedItem("http://sounds/old.mp3");
		start("DELETE", "FROM_URI", "http://sounds/old.mp3");
		// Deletion finishes off the test thread here, so the test polls for the DELETED broadcast
		// instead of running queued services.
		waitFor(() -> log.actions().contains(BROADCAST + "DELETED"));
		assertFalse(file.exists());
		assertFalse(service.getItem("http://sounds/old.mp3").pinned);
	}

	@Test
	public void readyItemIsNotFetchedAgainAndOfflineFetchesNothing() throws Exception {
		cachedItem("http://sounds/ready.mp3");
		start("DOWNLOAD", "FROM_URI", "http://sounds/ready.mp3");
		assertTrue(log.actions().contains(BROADCAST + "ALREADY_IN_CACHE"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A null active network makes the device look offline; download then returns false, starts
		// no service and leaves the foreground stopped.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download("http://sounds/new.mp3", false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadForAnotherCacheReachesItsFileThroughTheUpdater() throws Exception {
		String uri = http.serve("/other.mp3", 200, "audio/mpeg", SOUND);
		// AUDIO_CACHE_FILENAME names a cache other than the service's current one; the service
		// that the download starts is what writes the result into other.cache.
		Intent request = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "TO_PATH", new File(app.getFilesDir(), "other.mp3").getPath())
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache");
		Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
		log.actions();
		runStartedServices();

		// A fresh map with capacity 8 and no listener, loaded from the app's file stream path,
		// shows what reached the disk.
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.load(app.getFileStreamPath("other.cache"));
		assertTrue(other.isReady(uri));
		assertTrue(other.getItem(uri).pinned);
		assertEquals("other.mp3", other.getFileName(uri));
		// The service's own cache never gains the URI.
		assertFalse(service.hasItem(uri));
	}

	@Test
	public void goingPastCapacityDeletesTheOldestUnpinnedFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2, with a listener that records each deletion as the key plus its success flag.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		File dir = new File(map.getDirectory());
		dir.mkdirs();
		for (String key : new String[]{"a.mp3", "b.mp3"}) {
			map.setFileName(key, key);
			Files.write(new File(dir, key).toPath(), SOUND);
		}
		map.setPinned("a.mp3", true);
		// With a pinned and b unpinned, c is a third item past capacity 2, so b is the one
		// evicted.
		map.setState("c.mp3", CacheItem.Status.QUEUED);
		// Eviction has not finished when setState returns, so each poll idles the main looper
		// until the listener has fired.
		waitFor(() -> {
			log.actions();
			return !deleted.isEmpty();
		});
		assertEquals(Arrays.asList("b.mp3 true"), deleted);
		assertFalse(new File(dir, "b.mp3").exists());
		assertTrue(map.contains("a.mp3") && map.contains("c.mp3") && !map.contains("b.mp3"));
	}
}
