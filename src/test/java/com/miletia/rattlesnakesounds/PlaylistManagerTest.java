/*
 * Robolectric tests of Audioplayer_1586158275_3a0e2456a0_PlaylistManager, an IntentService run on
 * the test thread through handleIntent with load, expand and save intents. Each test reads the
 * outcome two ways: from the broadcasts recorded by BroadcastLog with their PLAYLIST_ID and STATUS
 * extras, and from readStatus. Playlist JSON is first written to the app's files directory.
 * tearDown clears the static loaded playlist so that no playlist carries over from one test to the
 * next.
 */
package com.miletia.rattlesnakesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names start with PREFIX, while extra keys start with EXTRA; the two
	 * prefixes differ.
	 */
	private static final String PREFIX =
			"com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.";
	private static final String EXTRA = "com.miletia.rattlesnakesounds.PlaylistManager.extra.";
	private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * One track, the id rattles and a loop option; the expand test checks that each of these
	 * survives saving.
	 */
	private static final String PLAYLIST = "{\"id\":\"rattles\",\"title\":\"Rattles\",\"options\":{\"loop\":true},"
			+ "\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"\",\"type\":\"audio\"}]}";
	private Application app;
	private BroadcastLog log;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		log = new BroadcastLog(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
	}

	@After
	public void tearDown() {
		log.close();
		// A later test must start with no loaded playlist; the first expand in the failure test
		// depends on that.
		Audioplayer_1586158275_3a0e2456a0_PlaylistManager.setLoadedPlaylist(null);
	}

	private File write(String name, String text) throws Exception {
		File file = new File(app.getFilesDir(), name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private void run(Intent intent) {
		Robolectric.buildIntentService(Audioplayer_1586158275_3a0e2456a0_PlaylistManager.class, intent)
				.create().handleIntent();
	}

	private void load(String name) {
		run(Audioplayer_1586158275_3a0e2456a0_PlaylistManager.createLoadIntent(app, name));
	}

	private Intent action(String name) {
		return new Intent(PREFIX + "action." + name, null, app, Audioplayer_1586158275_3a0e2456a0_PlaylistManager.class);
	}

	private Intent expand(int filesId, int titlesId) {
		// The titles array also serves as descriptions and track types, so those lists have as
		// many entries as the titles.
		return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", filesId).putExtra(EXTRA + "TITLES_RES_ID", titlesId)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", titlesId).putExtra(EXTRA + "TRACK_TYPES_RES_ID", titlesId);
	}

	private PlaylistStatus status() {
		return Audioplayer_1586158275_3a0e2456a0_PlaylistManager.readStatus(app);
	}

	@Test
	public void loadsAPlaylistFile() throws Exception {
		write("rattles.json", PLAYLIST);
		load("rattles.json");
		assertEquals("rattles", log.last(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		// After a load, the manager's playlist and AudioService.playlist are the same object.
		assertSame(Audioplayer_1586158275_3a0e2456a0_PlaylistManager.getLoadedPlaylist(), AudioService.playlist);
	}

	@Test
	public void expandsTheLoadedPlaylistAndSavesIt() throws Exception {
		write("rattles.json", PLAYLIST);
		load("rattles.json");
		// Expanding the one-track playlist gives two tracks, and SAVE_AFTER_EXPANDING adds the
		// save, so the log reads LOADED, EXPANDED, SAVED and the last status is SAVED.
		run(expand(R.array.activity_000_classes, R.array.activity_000_titles)
				.putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(Arrays.asList(LOADED, EXPANDED, SAVED), log.actions());
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals(2, AudioService.playlist.tracks.size());

		// A separate loader reads the saved file back to check the id, the second track's title
		// and its file from the classes array, and the loop option.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "expanded.json");
		Playlist saved = new Playlist(loader, app);
		assertEquals("rattles", saved.id);
		assertEquals("Get the App", saved.tracks.get(1).title);
		assertEquals(app.getResources().getStringArray(R.array.activity_000_classes)[1], saved.tracks.get(1).file);
		assertTrue(saved.options.getBoolean("loop"));
	}

	@Test
	public void failedLoadsAreToldByTheirStatus() throws Exception {
		load("missing.json");
		assertEquals("NOT_FOUND", log.last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		// Last modified two days ago (2 × 86,400,000 ms), against a MAX_AGE of one day, gives
		// STALE.
		write("old.json", PLAYLIST).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		run(Audioplayer_1586158275_3a0e2456a0_PlaylistManager.createLoadIntent(app, "old.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals("STALE", log.last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status());

		// Truncated JSON gives ERROR_LOADING rather than NOT_FOUND.
		write("bad.json", "{\"id\":");
		load("bad.json");
		assertEquals("ERROR_LOADING", log.last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void failedExpandsAndSavesAreToldByTheirStatus() throws Exception {
		// Nothing is loaded yet, so the expand fails.
		run(expand(R.array.activity_000_classes, R.array.activity_000_titles));
		assertEquals("ERROR_EXPANDING", log.last(ERROR).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

		write("rattles.json", PLAYLIST);
		load("rattles.json");
		// A platform array used for titles, in place of the app's matching one, makes the expand
		// fail, while the loaded playlist's id still comes back in the ERROR broadcast.
		run(expand(R.array.activity_000_classes, android.R.array.emailAddressTypes));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals("rattles", log.last(ERROR).getStringExtra(EXTRA + "PLAYLIST_ID"));

		// An empty FILENAME makes the save end in ERROR_SAVING.
		run(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
		assertEquals("ERROR_SAVING", log.last(ERROR).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}
}
