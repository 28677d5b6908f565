package com.miletia.rattlesnakesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for background playlist management tasks such as load, save,
 * and expand.
 */
public class Audioplayer_1586158275_3a0e2456a0_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; LOAD sets it, EXPAND replaces it with the
     * expanded result, and SAVE writes it out. Other components read it through
     * getLoadedPlaylist().
     */
    private static Playlist loadedPlaylist;                     // the playlist that has last been loaded

    /**
     * Each change is also persisted by setStatus, so the static readStatus helpers can query it
     * without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistLoader;    // instance used to load the playlist
    private volatile Playlist.PlaylistExpander playlistExpander;// instance used to expand the playlist
    private volatile boolean cancelled;                         // true, if loading or expanding has been cancelled

    public Audioplayer_1586158275_3a0e2456a0_PlaylistManager() {
        super("Audioplayer_1586158275_3a0e2456a0_PlaylistManager");
    }

    /**
     * Creates a "load playlist" intent with the given name of the playlist file. This intent can
     * be started with startService() to load the file. The maximum file age is set to zero, which
     * disables the age check.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // The action string must match the LOAD branch in onHandleIntent.
        final Intent result = new Intent(
                "com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.action.LOAD",
                null,
                context,
                Audioplayer_1586158275_3a0e2456a0_PlaylistManager.class);
        result.putExtra(
                "com.miletia.rattlesnakesounds.PlaylistManager.extra.FILENAME",
                filename);
        result.putExtra(
                "com.miletia.rattlesnakesounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return result;
    }

    /**
     * Loads the playlist having the given filename. If a file with this name is not found, returns
     * null and updates the status accordingly. Also returns null if an error occurs while loading
     * the file.
     * <p>
     * If maxFileAgeMillis>0 and the last modification date of the file is before the given time
     * span or in the future, returns null and sets status STALE.
     * </p>
     * <p>
     * The PlaylistManager creates one instance of {@link com.miletia.rattlesnakesounds.Playlist.PlaylistLoader}
     * to load the playlist. This instance can be used to interrupt the loading process
     * in onDestroy().
     * </p>
     */
    private Playlist loadPlaylist(final String filename, final long maxFileAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so the time spent loading does not count
            // toward the file age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled()
                    && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                final long modDate = playlistLoader.modificationDate;
                final long fileAge = now - modDate;           // unit: milliseconds
                // A negative age means the modification date lies in the future. For example,
                // with maxFileAgeMillis = 86400000 (one day), a file modified 25 hours earlier
                // has an age of 90000000 ms and is STALE. A zero maximum skips the check
                // entirely.
                if (maxFileAgeMillis > 0 && (fileAge < 0 || fileAge > maxFileAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // The status is FRESH before AudioService is told about the playlist.
                result = new Playlist(playlistLoader, this);
                setStatus(PlaylistStatus.FRESH);
                // we can register the loaded playlist with the audio service
                AudioService.onPlaylistLoaded(result);
            }
        } catch (final FileNotFoundException e) {
            // the given file does not exist
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            // FileNotFoundException is an IOException, so it must be caught first to report
            // NOT_FOUND rather than ERROR_LOADING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the last status saved in the preferences of the PlaylistManager
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result;
        // The preferences file is named after the action prefix without its trailing dot. This
        // name must match the one used in saveStatus.
        final String PLAYLISTMGR_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);
        final SharedPreferences settings = contextWrapper.getSharedPreferences(
                PLAYLISTMGR_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            result = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            result = PlaylistStatus.UNKNOWN;
        }
        return result;
    }

    public static String getActionPrefix() { return "com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager."; }

    /**
     * Stores the given playlist for later use.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        Audioplayer_1586158275_3a0e2456a0_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves the given playlist in the file having the given filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // SAVING is set here as well as by the SAVE action, because EXPAND also calls this method.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Creates a new playlist loader each time the method is called.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);    // save the playlist
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // error message sent if the playlist could not be saved
        sendError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miletia.rattlesnakesounds.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as setStatus
     * returns.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void sendError(final String filename, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction("com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra carries the current status, so callers must call setStatus before
        // sendError.
        intent.putExtra("com.miletia.rattlesnakesounds.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.miletia.rattlesnakesounds.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            intent.putExtra("com.miletia.rattlesnakesounds.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist that has last been loaded with the help of the playlist manager
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true, if the manager's status is PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true, if the manager's status is PlaylistStatus.LOADING
     * or PlaylistStatus.EXPANDING
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true, if the manager's status is PlaylistStatus.SAVING
     * or PlaylistStatus.EXPANDING
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so a save in progress keeps its loader state.
        // Only a READY or RUNNING loader or expander is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.READY || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.READY || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // the playlist must be loaded
                setStatus(PlaylistStatus.LOADING);
                final String pathname = intent.getStringExtra(
                        "com.miletia.rattlesnakesounds.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.miletia.rattlesnakesounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (pathname == null || "".equals(pathname)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(pathname, null);
                } else {
                    final Playlist playlist = loadPlaylist(
                            pathname,
                            maxAgeMillis);
                    // Cancellation can arrive from onStartCommand on another thread, so all three
                    // cancel signals are checked after loading returns. Any one of them turns the
                    // result into CANCELLED_LOADING, even if a playlist was loaded.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            final Intent completedIntent = new Intent();
                            completedIntent.setAction("com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is set before the broadcast, so receivers that call
                            // getLoadedPlaylist() get this playlist.
                            loadedPlaylist = playlist;
                            completedIntent.putExtra("com.miletia.rattlesnakesounds.PlaylistManager.extra.FILENAME", pathname);
                            completedIntent.putExtra("com.miletia.rattlesnakesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(completedIntent);
                        } else {
                            // error loading the file or file has not been found
                            final Intent completedIntent = new Intent();
                            completedIntent.setAction("com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // On failure the status is NOT_FOUND, STALE or ERROR_LOADING, as set
                            // in loadPlaylist.
                            completedIntent.putExtra("com.miletia.rattlesnakesounds.PlaylistManager.extra.STATUS", status.name());
                            completedIntent.putExtra("com.miletia.rattlesnakesounds.PlaylistManager.extra.FILENAME", pathname);
                            broadcastManager.sendBroadcast(completedIntent);
                        }
                    } else {
                        // loading has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(pathname, null);
                    }
                }
            } else if ("com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // the playlist must be expanded
                setStatus(PlaylistStatus.EXPANDING);
                // expand the playlist that has last been loaded
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist. The EXPAND intent
                    // must therefore supply all four ids.
                    final int filesResID = intent.getIntExtra(
                            "com.miletia.rattlesnakesounds.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResID = intent.getIntExtra(
                            "com.miletia.rattlesnakesounds.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResID = intent.getIntExtra(
                            "com.miletia.rattlesnakesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResID = intent.getIntExtra(
                            "com.miletia.rattlesnakesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra(
                            "com.miletia.rattlesnakesounds.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. In that case savePlaylist rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(
                            "com.miletia.rattlesnakesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        // stop expanding if the manager is to be cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // create the expander for the loaded playlist
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            final String[] files = resources.getStringArray(filesResID);
                            final String[] titles = resources.getStringArray(titlesResID);
                            final String[] descriptions = resources.getStringArray(descriptionsResID);
                            final String[] trackTypes = resources.getStringArray(trackTypesResID);
                            // The expander works on the loaded playlist's own sections,
                            // sessions, intervals and options, assigned by reference.
                            playlistExpander.sections = playlist.sections;
                            playlistExpander.sessions = playlist.sessions;
                            playlistExpander.intervals = playlist.intervals;
                            playlistExpander.options = playlist.options;
                            expandedPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .toPlaylist();
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // we can now register the playlist with the audio service since it has been expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent completedIntent = new Intent();
                        completedIntent.setAction("com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing loadedPlaylist means a later SAVE or EXPAND works on the
                        // expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        completedIntent.putExtra("com.miletia.rattlesnakesounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(completedIntent);
                        if (saveFile) {
                            // save the expanded playlist in the file having the given name
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // error expanding the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistID);
                    }
                } else {
                    // no playlist has been loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String pathname = intent.getStringExtra(
                        "com.miletia.rattlesnakesounds.PlaylistManager.extra.FILENAME");
                // If nothing has been loaded, loadedPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, pathname);
            } else if ("com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // intent is ignored; cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent is delivered, before queued work. A CANCEL
     * therefore takes effect while a LOAD or EXPAND is still running on the worker thread. The
     * intent is still passed to super, so it is queued and then ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        if (intent != null
                && "com.miletia.rattlesnakesounds.Audioplayer_1586158275_3a0e2456a0.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            // update the states of the playlist loader and expander in order to stop further operations
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stop the service
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
