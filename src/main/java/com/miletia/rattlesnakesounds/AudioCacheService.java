/*
 * Keeps an in-memory map of cached audio items under a name and hands file work to separate
 * downloader, saver, loader and updater services, whose results come back as local broadcasts.
 * Callers bind to the service or send intents. download() marks an item QUEUED, starts the
 * downloader and records the key as pending. The four inner receivers turn the services'
 * broadcasts back into item status changes, outgoing AudioCache broadcasts and
 * foreground-notification updates. currentCache and currentName identify the active map;
 * switchCache, the loader receiver and mergeAndDelete replace it, while a static registry holds
 * maps by name across service instances. A save or load repeated for the name already in flight is
 * dropped, and once downloads drain a save starts only if lastChangeTime is newer than
 * lastSaveTime.
 */
package com.miletia.rattlesnakesounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the public methods either by binding, where onBind wraps this instance in a
 * LocalServiceBinder, or by sending intents whose action onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {

    /**
     * Capacity handed to every AudioCacheMap this service creates, whether from the field
     * initialiser, switchCache or onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Writes the boolean "notfound_" + name = true into the private preferences file
     * "AudioCacheService". Null or empty names are ignored, and apply() commits the write
     * asynchronously, so the call returns before it reaches disk.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns the text after the last separator, used as the notification's content text. '/' is
     * searched first and '\\' only when there is no '/', so "dir\\x.mp3" gives "x.mp3" but
     * "a/b\\c.mp3" gives "b\\c.mp3"; a path with no separator is returned whole, and null gives
     * "".
     */
    private static String nameFromPath(String path) {
        if (path == null) {
            return "";
        }
        String fileName = "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            pos++;
            fileName = path.substring(pos);
        }
        else {
            fileName = path;
        }
        return fileName;
    }

    /**
     * Process-wide registry of maps keyed by cache file name. It is static, so entries outlive a
     * destroyed service instance in the same process. It stays null until the first putCache and
     * is then a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Null or empty names, or a registry not yet created, give null, which switchCache treats as
     * "not registered yet".
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            return (cachesByName != null)? cachesByName.get(filename) : null;
        }
        else {
            return null;
        }
    }

    /**
     * A null cache removes the entry rather than storing null, which ConcurrentHashMap would
     * reject with a NullPointerException. The registry is created even when the call only removes.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cachesByName.put(filename, cache);
            }
            else {
                cachesByName.remove(filename);
            }
        }
    }

    /**
     * Set in onCreate. Every outgoing event and every receiver registration goes through this
     * LocalBroadcastManager, so events stay inside the app process.
     */
    LocalBroadcastManager broadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Count of startForegroundWith calls not yet matched by onDownloadDone; the foreground
     * notification is removed when it returns to zero.
     */
    private int activeDownloads;
    /**
     * Keys whose download is in flight. Set back to null when the last key is removed, which is
     * why isPending checks for null.
     */
    private Set<String> pendingKeys;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Wall-clock time at which startSaver last launched a save; copied into lastSaveTime when that
     * save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the save in flight, or "" when none (onCreate and the saver receiver reset it).
     * startSaver refuses a repeat of this name, and the saver receiver ignores results for any
     * other name.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight, or "" when none. It plays the same role for startLoader and the
     * loader receiver.
     */
    private String pendingLoadName;
    /**
     * Name under which currentCache is saved; download() stamps it on each download intent as
     * AUDIO_CACHE_FILENAME.
     */
    String currentName = "";
    /**
     * A load to start once the pending save ends. When it is non-empty, each of the saver
     * receiver's outcomes starts the load and clears it.
     */
    private String queuedName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Single slot that receives every item status change after the local broadcast has been sent.
     */
    private StatusListener externalListener;

    /**
     * Attached to each map the service adopts, so AudioCacheMap's delete results become DELETED
     * broadcasts on success or ERROR broadcasts that carry the file path.
     */
    private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Runs before onCreate and has no status listener yet; onCreate attaches itemListener, or
     * replaces this map if it is AudioCacheMap.defaultInstance.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Stamping lastChangeTime on every status change is what makes hasChanged true, so any item
     * change leads to a save once downloads drain. After that it broadcasts STATUS_CHANGE with the
     * enum name and the key, then relays to externalListener.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // broadcast event
            Intent broadcast = new Intent();
            broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.miletia.rattlesnakesounds.extra.STATUS", status.name());
            broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FILE", key);
            broadcaster.sendBroadcast(broadcast);

            // relay to external listener: this assumes there is only one listener
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves currentCache under the given name, which may differ from currentName; startSaver also
     * registers the map under that name. A null or empty name does nothing.
     */
    final void saveCache(String filename) {
        // initiate an asynchronous save operation
        startSaver(filename, currentCache);
    }

    /**
     * When nothing is registered under filename, a fresh empty map is created, registered and
     * filled by an asynchronous load. Otherwise the registered map is adopted, and with
     * mergeCurrent the outgoing map's entries are merged into it. Either way currentName changes
     * at once, before any load finishes. A later LOADED for this name calls back in with
     * mergeCurrent true and takes the else branch, because the map is registered by then.
     */
    final void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // no cache registered under this name yet: create one
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            // Without itemListener, status changes in the new map would neither broadcast nor mark
            // the cache changed.
            currentCache.statusListener = itemListener;
            putCache(filename, currentCache);

            // initiate an asynchronous load operation to populate the new cache
            startLoader(filename);
        }
        else {
            // A map taken from the static registry may have had its listeners cleared by an
            // earlier onDestroy, so both are attached again before use.
            cache.deleteListener = mapListener;
            cache.statusListener = itemListener;
            // The identity check stops a map being merged into itself when it is already the
            // current one.
            if (mergeCurrent && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentName = filename;
    }

    /**
     * This and the setters below delegate to the current map and do nothing once onDestroy has set
     * currentCache to null.
     */
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, int progress, CacheItem.Status newStatus) {
        if (currentCache != null) {
            currentCache.setStatus(key, progress, newStatus);
        }
    }

    public final void setItemState(String key, CacheItem.Status newStatus) {
        if (currentCache != null) {
            currentCache.setState(key, newStatus);
        }
    }

    public final void setItemPinned(String key, boolean isPinned) {
        if (currentCache != null) {
            currentCache.setPinned(key, isPinned);
        }
    }

    /**
     * Sent when download() finds the file already present. It uses the same FROM_URI/TO_PATH
     * extras as DOWNLOADED and DELETED, so one receiver can read all three.
     */
    private void broadcastAlreadyCached(String item, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FROM_URI", item);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.TO_PATH", filepath);
        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String item, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FROM_URI", item);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.TO_PATH", filepath);
        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String item, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FROM_URI", item);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.TO_PATH", filepath);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Carries only the cache name; listeners read the items back through the accessors.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra, so listeners must allow a missing
     * message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FILE", "");
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Same action as broadcastError but with the key and a readable message.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FILE", file);
        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Null keys and a null set both give false.
     */
    final boolean isPending(String key) {
        return pendingKeys != null && key != null && pendingKeys.contains(key);
    }

    /**
     * Each finished or refused download from download() calls this once. At zero the count is
     * clamped against going negative, a save starts if anything changed, and stopForeground(true)
     * removes the notification. Example: two queued downloads bring the count to 2; the first
     * completion leaves 1 and the notification stays; the second reaches 0, saves and drops the
     * foreground state.
     */
    void onDownloadDone() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Both timestamps are wall-clock milliseconds and start at 0. Nothing counts as changed until
     * a status change or a load sets lastChangeTime. lastSaveTime is set only when the saver
     * reports SAVED, to the time that save started.
     */
    private boolean hasChanged() {
        // A strict comparison, so a change stamped in the same millisecond as the save start does
        // not count. Example: save started at 1000, change at 1500, SAVED reported: 1500 > 1000,
        // so the cache still counts as changed.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves under currentName, not under a name passed to an earlier saveCache.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            // initiate an asynchronous save operation
            startSaver(currentName, currentCache);
        }
    }

    /**
     * Skips null or empty names and a name already loading. pendingLoadName is set before
     * startService so a second request for the same name is dropped. The loader is an ordinary
     * startService, not a foreground start, and a queued load for this name is cleared because it
     * is now running.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.miletia.rattlesnakesounds.extra.FILENAME", filename);
            pendingLoadName = filename;
            startService(loadIntent);
            if (filename.equals(queuedName)) {
                queuedName = "";
            }
        }
    }

    /**
     * The intent carries only the name, so the map is put in the static registry under that name
     * first. saveStartTime is stamped now so changes made while the save runs stay newer than
     * lastSaveTime. startForegroundService is used so the start is allowed while the app is in the
     * background on Android O and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            saveIntent.putExtra("com.miletia.rattlesnakesounds.extra.FILENAME", filename);
            pendingSaveName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Used when a download finishes for a cache name other than currentName. All three strings
     * must be non-empty or nothing starts. The downloader broadcast's extras are copied first,
     * including AUTOPLAY and AUTOPLAY_INTENT when present, and the three named extras are then
     * written over them. Results arrive through AudioCacheUpdaterReceiver.
     */
    private void startUpdater(String filename, String key, String filePath, Intent originalIntent) {
        if (filename != null && !filename.isEmpty() &&
                key != null && !key.isEmpty() &&
                filePath != null && !filePath.isEmpty()) {
            Intent startIntent = new Intent("com.miletia.rattlesnakesounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (originalIntent != null) {
                Bundle extras = originalIntent.getExtras();
                startIntent.putExtras(extras);
            }
            startIntent.putExtra("com.miletia.rattlesnakesounds.extra.AUDIO_CACHE_FILENAME", filename);
            startIntent.putExtra("com.miletia.rattlesnakesounds.extra.KEY", key);
            startIntent.putExtra("com.miletia.rattlesnakesounds.extra.PATH", filePath);
            ContextCompat.startForegroundService(this, startIntent);
        }
    }

    /**
     * The builder is created once and reused, so each caller's setContentText or setProgress stays
     * on it until another call changes it. The channel id "audio_cache" must match the channel
     * made in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download and must be balanced by one onDownloadDone.
     * Reusing one notification id means repeated calls update a single notification rather than
     * stacking them.
     */
    private void startForegroundWith(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * ArraySet keeps the usually small set compact; it is created on first use.
     */
    private void addPendingKey(String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(key);
    }

    /**
     * Dropping the set to null when the last key goes keeps "no downloads" as a single null state.
     */
    private void removePendingKey(String key) {
        if (pendingKeys != null) {
            pendingKeys.remove(key);
            if (pendingKeys.isEmpty())
                pendingKeys = null;
        }
    }

    /**
     * Folds a map loaded under another name into the current one and retires that name. The loaded
     * map is adopted and the current items merged into it, then it is re-registered under
     * currentName; its file is deleted in the background, the name is marked not found and the
     * registry entry removed. Example: current "A", loaded "B": map B gains A's items, becomes
     * currentCache and is registered as A, and B's file and entry go. The current name itself is
     * refused, and the result is true only when a map was registered for fileName.
     */
    private boolean mergeAndDelete(String fileName) {
        boolean success = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentName)) {
            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                cache.deleteListener = mapListener;
                cache.statusListener = itemListener;
                if (cache != currentCache && currentCache != null) {
                    cache.mergeFrom(currentCache);
                }
                currentCache = cache;
                // Registering under currentName means the next save writes the merged map under
                // the current name, not the retired one.
                putCache(currentName, currentCache);

                // delete the merged cache file
                File f = getFileStreamPath(fileName);
                String path = f.getAbsolutePath();
                if (f.exists()) {
                    // The delete result is not used; the registry and preference updates below
                    // happen whatever it reports.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    });
                    task.execute(path);
                }
                markNotFound(this, fileName);
                // cachesByName is non-null here because getCache found a map in it.
                cachesByName.remove(fileName);
                success = true;
            }
        }
        return success;
    }

    /**
     * Before the map exists or after onDestroy this returns CacheItem.empty() instead of null; the
     * accessors below likewise fall back to false or "".
     */
    public final CacheItem getItem(String file) {
        if (currentCache != null) {
            return currentCache.getItem(file);
        }
        else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String file) {
        if (currentCache != null) {
            return currentCache.contains(file);
        }
        else {
            return false;
        }
    }

    public final boolean isItemReady(String file) {
        if (currentCache != null) {
            return currentCache.isReady(file);
        }
        else {
            return false;
        }
    }

    public final String getItemPath(String file) {
        if (currentCache != null) {
            return currentCache.getFilePath(file);
        }
        else {
            return "";
        }
    }

    public final String getItemFilename(String file) {
        if (currentCache != null) {
            return currentCache.getFileName(file);
        }
        else {
            return "";
        }
    }

    public final String getCurrentPath() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        else {
            return "";
        }
    }

    /**
     * No overwrite, no autoplay and no PendingIntent; the result is download()'s.
     */
    public final boolean queueDownload(String item) {
        return download(item, false, false, null);
    }

    /**
     * Requires connectivity even though only a local file is removed, and returns false when
     * offline, for a null or empty name, or when the item is not ready. Every ready item gives
     * true, even when the path is empty and nothing happens. The delete runs in the background; on
     * success the item is unpinned, set READY and DELETED is broadcast. A file that is already
     * missing gets the same state change at once but no broadcast.
     */
    public final boolean deleteCached(final String name) {
        if (currentCache != null && name != null && name.length() > 0 && ConnectivityCheck.isOnline()) {
            boolean deleting = false;
            boolean existing = currentCache.isReady(name);
            if (existing) {
                final String path = currentCache.getFilePath(name);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // Runs when the task completes and uses whatever currentCache
                                    // is at that moment.
                                    currentCache.setPinned(name, false);
                                    currentCache.setState(name, CacheItem.Status.READY);
                                    broadcastDeleted(name, path);
                                } else {
                                    broadcastErrorMessage(name,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        currentCache.setPinned(name, false);
                        currentCache.setState(name, CacheItem.Status.READY);
                    }
                }
                deleting = true;
            }
            return deleting;
        }
        else {
            return false;
        }
    }

    /**
     * A key already pending returns true at once, with no notification and no count change.
     * Otherwise the service always goes foreground first, adding one to the count, and each path
     * that ends without starting a download calls onDownloadDone to balance it. There are three
     * outcomes: the file is already present (READY, ALREADY_IN_CACHE, true); online (QUEUED,
     * downloader started, key pending, true); offline, no map or bad name (false). A started
     * download keeps its count until a downloader or updater result calls onDownloadDone.
     */
    public final boolean download(String name, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        if (isPending(name)) {
            return true;
        }

        // show a notification
        startForegroundWith(getNotificationBuilder().setContentText("").build());

        if (currentCache != null && name != null && name.length() > 0) {
            // An item marked ready whose file has gone from disk falls through and is downloaded
            // again.
            if (!overwrite && currentCache.isReady(name)) {
                String path = currentCache.getFilePath(name);
                // The stored path is used even when the item is ready; getFilePath is the only
                // source for the existence check.
                File f = new File(path);
                if (f.exists()) {
                    currentCache.setState(name, CacheItem.Status.READY);

                    // broadcast an event to advise that the file is already in the cache
                    broadcastAlreadyCached(name, path);

                    // nothing more to do
                    onDownloadDone();
                    return true;
                }
            }

            if (ConnectivityCheck.isOnline()) {
                // Setting QUEUED goes through itemListener, so it also stamps lastChangeTime.
                currentCache.setState(name, CacheItem.Status.QUEUED);

                // create directory if not exists, and assign a filename to the cache item
                File dir = new File(currentCache.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not needed
                // because the downloader writes to the path.
                dir.mkdirs();
                // The name is stored before TO_PATH is read back, so the path sent to the
                // downloader includes the name just assigned.
                String filename = currentCache.generateFileName(name);
                currentCache.setFileName(name, filename);

                // start downloading the file
                Intent queueIntent = new Intent(this, FileDownloader.class);
                queueIntent.putExtra("com.miletia.rattlesnakesounds.extra.FROM_URI", name);
                queueIntent.putExtra("com.miletia.rattlesnakesounds.extra.TO_PATH", currentCache.getFilePath(name));
                queueIntent.putExtra("com.miletia.rattlesnakesounds.extra.ACCEPT_HEADER", "audio/*");
                queueIntent.putExtra("com.miletia.rattlesnakesounds.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache current at queue time. On completion the
                // receiver compares it with currentName to choose between updating this map and
                // handing off to the updater.
                queueIntent.putExtra("com.miletia.rattlesnakesounds.extra.AUDIO_CACHE_FILENAME", currentName);
                // Queue time in wall-clock milliseconds, sent as an extra to the downloader.
                queueIntent.putExtra("com.miletia.rattlesnakesounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    queueIntent.putExtra("com.miletia.rattlesnakesounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                queueIntent.putExtra("com.miletia.rattlesnakesounds.extra.OVERWRITE", false);

                // unexpected response types will be rejected
                ArrayList<String> rejectedTypes = new ArrayList<>();
                rejectedTypes.add("text/html");
                queueIntent.putStringArrayListExtra("com.miletia.rattlesnakesounds.extra.UNACCEPTABLE_MIME_TYPES", rejectedTypes);
                // The downloader is started as an ordinary service; this service's own foreground
                // notification covers it.
                startService(queueIntent);

                // add to the list of running downloads
                addPendingKey(name);

                // event is broadcast upon completion of the download operation
                return true;
            }
            else {
                // no connectivity; can't download this file right now
                onDownloadDone();
                return false;
            }
        }
        else {
            // no cache or invalid name
            onDownloadDone();
            return false;
        }
    }

    /**
     * Each bind returns a new binder over this same instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Registers the four receivers once each; the null checks keep repeat calls from registering
     * twice. The pending save and load names start as "", so later equals checks never meet null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, with no badge,
        // lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel chan = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);

            notificationManager.createNotificationChannel(chan);
        }

        // The initial map is swapped out when it is AudioCacheMap.defaultInstance, so the listener
        // below is not attached to that static instance.
        if (currentCache == null || currentCache == AudioCacheMap.defaultInstance) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentCache.statusListener = itemListener;

        // register for file downloader broadcast events
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.miletia.rattlesnakesounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.miletia.rattlesnakesounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.miletia.rattlesnakesounds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.miletia.rattlesnakesounds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.miletia.rattlesnakesounds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        // SAVED, CANCELLED and ERROR from the saver all end up in AudioCacheSaverReceiver.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.miletia.rattlesnakesounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.miletia.rattlesnakesounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.miletia.rattlesnakesounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverFilter);
            pendingSaveName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.miletia.rattlesnakesounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.miletia.rattlesnakesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.miletia.rattlesnakesounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.miletia.rattlesnakesounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderFilter);
            pendingLoadName = "";
        }

        // The updater's SAVED, CANCELLED and ERROR cover downloads finished for a cache name other
        // than currentName.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.miletia.rattlesnakesounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.miletia.rattlesnakesounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.miletia.rattlesnakesounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first so no late broadcast touches the state torn down below. A
     * final save is then started if needed, and its result is not observed because the saver
     * receiver is gone. The map stays in the static registry with its listeners cleared, so it no
     * longer calls into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before currentCache is set to null, because startSaver needs a non-null map.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
     * back to currentName when no FILENAME is given, and if both are empty the start methods do
     * nothing. START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.miletia.rattlesnakesounds.AudioCache.action.START")) {
            // default implementation does nothing
        }
        else if (action.equals("com.miletia.rattlesnakesounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                }
            }
            // With ONLY_IF_CHANGED set, a save whose map has not changed since the last reported
            // save is skipped.
            boolean onlyIfChanged = intent.getBooleanExtra("com.miletia.rattlesnakesounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.miletia.rattlesnakesounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                }
            }
            startLoader(filename);
        }
        else if (action.equals("com.miletia.rattlesnakesounds.AudioCache.action.SET_ITEM")) {
            // default implementation does nothing
        }
        else if (action.equals("com.miletia.rattlesnakesounds.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.miletia.rattlesnakesounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miletia.rattlesnakesounds.extra.AUTOPLAY", false);
            // Passed through to the downloader and sent later by a receiver when the download
            // completes with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.rattlesnakesounds.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.miletia.rattlesnakesounds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FROM_URI");
            // The boolean result of deleteCached is dropped on this path; outcomes reach listeners
            // only as broadcasts.
            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * isTarget is true when the download was tagged with the cache that is still current. Events
     * tagged for another cache still update the current map when it contains the item. A
     * DOWNLOADED event for another cache is also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String targetFilename = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.AUDIO_CACHE_FILENAME");
            // A missing tag gives false, so such events are handled only through the contains
            // check or the updater.
            boolean isTarget = targetFilename != null && targetFilename.equals(currentName);

            if ("com.miletia.rattlesnakesounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String item = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FROM_URI");
                if (item != null && item.length() > 0 && (isTarget || currentCache.contains(item))) {
                    String filepath = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.TO_PATH");

                    // A downloaded item is pinned and set DOWNLOADED; both go through itemListener
                    // and mark the cache changed.
                    currentCache.setPinned(item, true);
                    currentCache.setState(item, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.miletia.rattlesnakesounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.rattlesnakesounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // send throws CanceledException if the PendingIntent was
                                // cancelled; autoplay is then skipped and the download still
                                // completes.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the key is removed. A target download counts even without a
                    // pending key, so its count taken in download() is still released.
                    boolean hadPendingKey = isTarget || isPending(item);

                    // done with this download
                    removePendingKey(item);

                    // broadcast an event to advise that the download is complete
                    broadcastDownloaded(item, filepath);
                    if (hadPendingKey) {
                        // update the progress notification
                        onDownloadDone();
                    }
                }

                // Also runs when the item is empty or null; startUpdater's own checks then drop
                // it.
                if (!isTarget) {
                    // update the audiocache service for the target name
                    String filepath = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.TO_PATH");
                    startUpdater(targetFilename, item, filepath, intent);
                }
            }
            else if ("com.miletia.rattlesnakesounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String item = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FROM_URI");
                // The update is limited to events for the current cache or items it already holds.
                if (item != null && item.length() > 0 && (isTarget || currentCache.contains(item))) {
                    String filepath = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.TO_PATH");
                    currentCache.setState(item, CacheItem.Status.DOWNLOADING);
                    // Recording the key makes later download() calls for the same item return
                    // early.
                    addPendingKey(item);

                    // broadcast an event to advise that the download is in progress
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FROM_URI", item);
                    broadcast.putExtra("com.miletia.rattlesnakesounds.extra.TO_PATH", filepath);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if ("com.miletia.rattlesnakesounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String item = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FROM_URI");
                if (item != null && item.length() > 0 && (isTarget || currentCache.contains(item))) {
                    // Both default to 0 when missing. setProgress(max, current, false) draws a
                    // determinate bar, so 5000000 of 10000000 bytes shows half full.
                    long bytesReceived = intent.getLongExtra("com.miletia.rattlesnakesounds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.miletia.rattlesnakesounds.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.TO_PATH");
                    String file = (filepath != null)? nameFromPath(filepath) : "";

                    // update the progress notification
                    Notification notification = getNotificationBuilder().setContentText(file)
                            .setProgress((int)totalBytes, (int)bytesReceived, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.miletia.rattlesnakesounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FROM_URI");
                if (item != null && item.length() > 0 && (isTarget || currentCache.contains(item))) {
                    // do not delete the item from the cache -- just make it unready for use
                    currentCache.setState(item, CacheItem.Status.CANCELLED);

                    // The pending key is removed, and the count decremented, only for downloads
                    // this service was tracking.
                    boolean hadPendingKey = isTarget || isPending(item);
                    if (hadPendingKey) {
                        removePendingKey(item);
                        onDownloadDone();
                    }
                }
            }
            else if ("com.miletia.rattlesnakesounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FROM_URI");
                if (item != null && item.length() > 0 && (isTarget || currentCache.contains(item))) {
                    // Item state becomes ERROR first, then the downloader's message is forwarded,
                    // or a bare ERROR is sent when there is none.
                    currentCache.setState(item, CacheItem.Status.ERROR);

                    // forward the error message
                    String errorMessage = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FILE", item);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    boolean hadPendingKey = isTarget || isPending(item);
                    if (hadPendingKey) {
                        removePendingKey(item);
                        onDownloadDone();
                    }
                }
            }
        }
    }

    /**
     * Only results for the name in pendingSaveName are acted on. Each outcome clears it and then
     * starts any queued load, so a load never runs on top of the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only a successful save moves lastSaveTime; CANCELLED and ERROR leave the cache
            // counting as changed.
            if ("com.miletia.rattlesnakesounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheName = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
                if (cacheName != null && cacheName.equals(pendingSaveName)) {
                    // The time the save started, so that changes made while it ran still count.
                    lastSaveTime = saveStartTime;

                    // broadcast an event
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.miletia.rattlesnakesounds.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.miletia.rattlesnakesounds.extra.FILENAME", cacheName);
                    broadcaster.sendBroadcast(broadcast);
                    // Cleared after the broadcast so the name is free for the next save request.
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        // TBD -- if more than one item (e.g., switch from A to B, then B to C),
                        // cannot tell which was last, so have to see about implementing something
                        // that will allow the queue to have multiple entries and work its way
                        // through them in order
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.miletia.rattlesnakesounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
                if (cacheName != null && cacheName.equals(pendingSaveName)) {
                    broadcastCancelled(cacheName);
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        // TBD -- if more than one item (e.g., switch from A to B, then B to C),
                        // cannot tell which was last, so have to see about implementing something
                        // that will allow the queue to have multiple entries and work its way
                        // through them in order
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.miletia.rattlesnakesounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
                if (cacheName != null && cacheName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        // TBD -- if more than one item (e.g., switch from A to B, then B to C),
                        // cannot tell which was last, so have to see about implementing something
                        // that will allow the queue to have multiple entries and work its way
                        // through them in order
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds the loaded map into the current one. A plain LOADED is
     * acted on only for currentName, and other names are ignored. CANCELLED, FILE_NOT_FOUND and
     * ERROR for a plain load matter only when they match pendingLoadName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miletia.rattlesnakesounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.miletia.rattlesnakesounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge counts as a change only when a map was registered under the
                        // loaded name.
                        if (mergeAndDelete(cacheName)) {
                            // mark the cache as changed
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast an event
                            broadcastLoaded(cacheName);
                        }
                    } else if (cacheName.equals(currentName)) {
                        // Adopts the map now registered under this name, merging in the outgoing
                        // map when the two differ.
                        switchCache(cacheName, true);
                        if (cacheName.equals(queuedName)) {
                            queuedName = "";
                        }

                        // mark the cache as changed
                        lastChangeTime = System.currentTimeMillis();

                        // broadcast an event
                        broadcastLoaded(cacheName);
                        // Cleared last, after the event is sent, so a repeat request for the same
                        // name made before this point is still dropped.
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.miletia.rattlesnakesounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
                if (cacheName != null && cacheName.equals(pendingLoadName)) {
                    broadcastCancelled(cacheName);
                    pendingLoadName = "";
                }
            }
            else if ("com.miletia.rattlesnakesounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miletia.rattlesnakesounds.extra.MERGE_AND_DELETE", false);
                // During a merge, a missing file is only recorded in preferences and broadcasts no
                // error.
                if (mergeAndDelete) {
                    // remember that this file does not exist
                    markNotFound(AudioCacheService.this, cacheName);
                } else if (cacheName != null && cacheName.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
            else if ("com.miletia.rattlesnakesounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.miletia.rattlesnakesounds.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge are ignored; only a plain load matching
                // pendingLoadName reports them.
                if (!mergeAndDelete && cacheName != null && cacheName.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Handles results from startUpdater. Pending keys and the download count change only for keys
     * this instance still tracks. SAVED always broadcasts DOWNLOADED and fires autoplay when it is
     * requested.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miletia.rattlesnakesounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String item = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.KEY");
                if (item != null && item.length() > 0) {
                    String filepath = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.miletia.rattlesnakesounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.miletia.rattlesnakesounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED, but only a tracked key releases its
                    // count.
                    boolean hadPendingKey = isPending(item);

                    if (hadPendingKey) {
                        // done with this download
                        removePendingKey(item);

                        // broadcast an event to advise that the download is complete
                        broadcastDownloaded(item, filepath);

                        // update the progress notification
                        onDownloadDone();
                    }
                    else {
                        // broadcast an event to advise that the download is complete
                        broadcastDownloaded(item, filepath);
                    }
                }
            }
            else if ("com.miletia.rattlesnakesounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.KEY");
                if (item != null && item.length() > 0) {
                    // Untracked keys are ignored on CANCELLED and ERROR, and no event is sent for
                    // them.
                    if (isPending(item)) {
                        // done with this item
                        removePendingKey(item);

                        // update the progress notification
                        onDownloadDone();
                    }
                }
            }
            else if ("com.miletia.rattlesnakesounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra("com.miletia.rattlesnakesounds.extra.KEY");
                if (item != null && item.length() > 0) {
                    if (isPending(item)) {
                        // done with this download
                        removePendingKey(item);

                        // update the progress notification
                        onDownloadDone();
                    }
                }
            }
        }
    }
}
