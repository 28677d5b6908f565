/*
 * A playlist record plus two builders. PlaylistLoader reads a JSON playlist file from the app's
 * files into its fields, and the public constructor then builds a Playlist from it. A
 * PlaylistLoader made around an existing playlist writes it back with save. PlaylistExpander
 * builds tracks from four parallel arrays and yields a Playlist only once it reaches EXPANDED.
 * Both move through their state enum once, starting from READY, and stop between tracks when
 * another thread sets state to CANCELLED.
 */
package com.miletia.rattlesnakesounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and tracks, with the sections, sessions, intervals and options that it
 * carries along unchanged. A playlist file is a file in the app's own files holding it as JSON.
 */
public class Playlist {
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final String title;
	/**
	 * The list is shared with the loader or expander that built it, not copied.
	 */
	public final List<Track> tracks;
	public final JSONArray sections;
	public final JSONArray sessions;
	public final JSONArray intervals;
	public final JSONObject options;

	private Playlist(String id, String title, List<Track> tracks, JSONArray sections,
	                 JSONArray sessions, JSONArray intervals, JSONObject options) {
		this.id = id;
		this.title = title;
		this.tracks = tracks;
		this.sections = sections;
		this.sessions = sessions;
		this.intervals = intervals;
		this.options = options;
	}

	/**
	 * The playlist that the loader has read.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// Takes the loader's fields whatever its state, so after a failed or cancelled load they
		// may be null or hold only some tracks. The context is not used.
		this(loader.id, loader.title, loader.tracks, loader.sections, loader.sessions,
				loader.intervals, loader.options);
	}

	/**
	 * Reads a playlist file, or writes one.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			READY, RUNNING, LOADED, FAILED, CANCELLED
		}

		/**
		 * Volatile so that CANCELLED, set from another thread, is seen by the loop in load.
		 */
		public volatile LoadState state = LoadState.READY;
		/**
		 * The last-modified time of the file read, in milliseconds.
		 */
		public long modificationDate;
		private String id;
		private String title;
		private final List<Track> tracks = new ArrayList<>();
		private JSONArray sections;
		private JSONArray sessions;
		private JSONArray intervals;
		private JSONObject options;
		/**
		 * Set only by the second constructor and read only by save, so save needs a loader made
		 * with a playlist.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public void load(Context context, String filename) throws IOException {
			File file = new File(context.getFilesDir(), filename);
			// A loader runs once: in any state but READY, later calls return without reading.
			if (state != LoadState.READY) {
				return;
			}
			state = LoadState.RUNNING;
			try {
				// A directory or a missing file is reported as FileNotFoundException, which the
				// catch below turns into FAILED.
				if (!file.isFile()) {
					throw new FileNotFoundException(file.getPath());
				}
				modificationDate = file.lastModified();
				// Sized from the file length so that readFully fills it exactly.
				byte[] data = new byte[(int) file.length()];
				try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					in.readFully(data);
				}
				JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
				// id and tracks are required and throw JSONException when absent. title falls back
				// to an empty string, and the four carried-along values fall back to null.
				id = json.getString("id");
				title = json.optString("title");
				sections = json.optJSONArray("sections");
				sessions = json.optJSONArray("sessions");
				intervals = json.optJSONArray("intervals");
				options = json.optJSONObject("options");
				JSONArray trackArray = json.getJSONArray("tracks");
				for (int i = 0; i < trackArray.length(); i++) {
					// Cancelling stops between tracks and returns normally, keeping the tracks
					// read so far and leaving state CANCELLED.
					if (isCancelled()) {
						return;
					}
					JSONObject track = trackArray.getJSONObject(i);
					tracks.add(new Track(track.getString("file"), track.optString("title"),
							track.optString("description"), track.optString("type")));
				}
			} catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				// JSON errors are wrapped, so callers see only IOException. Fields set before the
				// error keep their values.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			// Only RUNNING becomes LOADED, so a cancel made during the read is not overwritten.
			if (state == LoadState.RUNNING) {
				state = LoadState.LOADED;
			}
		}

		/**
		 * Writes the wrapped playlist in the shape that load reads, replacing any existing file.
		 * Null values are left out, because JSONObject.put with null removes the key.
		 */
		public void save(Context context, String filename) throws IOException {
			try {
				JSONArray trackArray = new JSONArray();
				for (Track track : playlist.tracks) {
					trackArray.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("tracks", trackArray).put("sections", playlist.sections)
						.put("sessions", playlist.sessions).put("intervals", playlist.intervals)
						.put("options", playlist.options);
				try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Makes a playlist's tracks from parallel arrays of files, titles, descriptions and types.
	 */
	public static class PlaylistExpander {
		public enum ExpandState {
			READY, RUNNING, EXPANDED, FAILED, CANCELLED
		}

		public volatile ExpandState state = ExpandState.READY;
		public JSONArray sections;
		public JSONArray sessions;
		public JSONArray intervals;
		public JSONObject options;
		private final String id;
		private final String title;
		private final List<Track> tracks = new ArrayList<>();

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
		                               String[] trackTypes) {
			// Like the loader, an expander runs once, and a second call returns this unchanged.
			if (state != ExpandState.READY) {
				return this;
			}
			state = ExpandState.RUNNING;
			// Arrays of unequal length fail at once and add no tracks. For example, two files with
			// one title ends FAILED, and toPlaylist then gives null.
			if (titles.length != files.length || descriptions.length != files.length
					|| trackTypes.length != files.length) {
				state = ExpandState.FAILED;
				return this;
			}
			for (int i = 0; i < files.length; i++) {
				// A cancel between tracks stops the loop, and toPlaylist then gives null.
				if (isCancelled()) {
					return this;
				}
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (state == ExpandState.RUNNING) {
				state = ExpandState.EXPANDED;
			}
			return this;
		}

		/**
		 * The expanded playlist; null when expanding failed or was cancelled.
		 */
		public Playlist toPlaylist() {
			// The public sections, sessions, intervals and options fields are read at this call,
			// so only values set before it are carried.
			return state == ExpandState.EXPANDED ?
					new Playlist(id, title, tracks, sections, sessions, intervals, options) : null;
		}

		/**
		 * Takes effect whenever it is called, even after EXPANDED, and from then on toPlaylist
		 * gives null.
		 */
		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}
