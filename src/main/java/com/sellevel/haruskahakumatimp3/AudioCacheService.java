package com.sellevel.haruskahakumatimp3;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.sellevel.haruskahakumatimp3.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach it through ServiceBinder, and other components drive it with action intents
 * handled in onStartCommand. The four receivers are inner classes, so they read and change the
 * service's fields directly on the thread that delivers local broadcasts.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Name of the private SharedPreferences file. Keys in it are PREF_NOTFOUND_PREFIX plus a cache
     * file name: markNotFound("list") writes the boolean key "notfound_list" as true, and
     * mergeCacheFile reads that same key.
     */
    public static final String PREF_MAIN = "AudioCacheService";
    public static final String PREF_NOTFOUND_PREFIX = "notfound_";
    /**
     * Capacity given to every AudioCacheMap this service creates, through the field initializer,
     * switchCache and onCreate.
     */
    protected static final int DEFAULT_CAPACITY = 1024;

    /**
     * Turns a removal reported by an AudioCacheMap into a DELETED broadcast on success or an ERROR
     * broadcast with a localized message on failure. It must be declared above currentMap, because
     * field initializers run in textual order and the map below is built with it.
     */
    private AudioCacheMap.RemoveListener removeListener = new AudioCacheMap.RemoveListener() {
        @Override
        public final void onRemoved(String item, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(item, filePath);
            }
            else {
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built before onCreate runs. onCreate keeps it unless it is null or the EMPTY map, and
     * switchCache or mergeLoadedCache later replace it when another cache file becomes current.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CAPACITY, removeListener);
    /**
     * Attached to whichever map is current. Every status change stamps lastChangeTime, broadcasts
     * STATUS_CHANGE and is forwarded to statusListener when one is set.
     */
    private CacheStatusListener.CacheStatusCallback changeListener = new CacheStatusListener.CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String key, Status status) {
            // This stamp is what hasUnsavedChanges compares with lastSaveTime, so any status
            // change makes the next conditional save write the map.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Registered in onCreate and set back to null in onDestroy. The null checks in onCreate keep
     * each receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private CacheStatusListener.CacheStatusCallback statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download was started here or reported as DOWNLOADING and has not yet finished,
     * been cancelled or failed. It is created by addPending and reset to null once emptied, so
     * every reader checks for null first.
     */
    private Set<String> pendingSet;
    /**
     * Number of startForegroundNotification calls not yet matched by a finished, cancelled or
     * failed download. Two downloads raise it to 2; the first DOWNLOADED broadcast lowers it to 1
     * and the service stays in the foreground; the second lowers it to 0, which saves any unsaved
     * changes and calls stopForeground(true). Values below zero are clamped back to 0.
     */
    private int foregroundCount;
    /**
     * Both timestamps are System.currentTimeMillis values and start at 0, so nothing counts as
     * unsaved until the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    // When the running save started: changes stamped later may not be in the file.
    private long saveStartTime;
    /**
     * Name of the cache file currentMap belongs to. It is empty until a file is chosen, it is the
     * key used in cacheMaps, and it is sent to the downloader so that its broadcasts can be
     * matched back to this file.
     */
    private String currentName = "";
    /**
     * Name of the save in flight. saveCache will not start a second save of the same name while it
     * is set, and the saver receiver clears it when SAVED, CANCELLED or ERROR arrives for it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. loadFile will not start the same load twice while it is set, and
     * the loader receiver clears it on a matching result.
     */
    private String loadingFileName;
    /**
     * A cache file waiting to be loaded once the running save ends. loadFile clears it when it
     * starts that name, and each saver result starts it.
     */
    private String pendingLoadName = "";
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration uses it, so none of
     * them may run earlier.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Process-wide registry from cache file name to map, created lazily as a ConcurrentHashMap and
     * shared by all instances of this service. The saver intent carries only the file name, and
     * saveCache registers the map under that name just before starting the saver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Raises foregroundCount on every call, even when the service is already in the foreground.
     * startForeground with the same id replaces the notification, and each call must be balanced
     * by exactly one decrement in a receiver.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty file names are ignored. A null map removes the name's entry instead of storing
     * null, which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCacheMap, and for any name never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Records that a cache file could not be found or has already been merged, so that
     * mergeCacheFile skips it from then on. apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_MAIN, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running. Otherwise
     * it registers the map under the name, records the name and the start time, and starts the
     * saver as a foreground service, which on Android O and later must call startForeground soon
     * after it starts.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) &&
                (cache != null) && !filename.equals(savingFileName)) {
            Intent saverIntent= new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            saverIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Reuses a registered map for the name, giving it this service's listeners and, when
     * mergeOldFile is true, merging the current entries into it. A name with no registered map
     * gets a new empty map, registered at once and filled by an asynchronous load. The newMap !=
     * currentMap check keeps a map from being merged into itself.
     */
    private void switchCache(String filename, boolean mergeOldFile) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            // No map in memory yet: start with an empty one and load it from disk.
            newMap = new AudioCacheMap(getDefaultCapacity(), removeListener);
            // The remove listener was already passed to the constructor, so only the change
            // listener needs attaching here.
            newMap.changeListener = changeListener;
            putCacheMap(filename, newMap);
            loadFile(filename);
        }
        else {
            newMap.removeListener = removeListener;
            newMap.changeListener = changeListener;
            if (mergeOldFile && (currentMap != null) && (newMap != currentMap)) {
                newMap.mergeFrom(currentMap);
            }
        }
        // currentMap and currentName change together. The receivers compare a broadcast's cache
        // file name with currentName to decide whether it belongs to this map.
        currentMap = newMap;
        currentName = filename;
    }

    // Merges the current map into the loaded one, then deletes the loaded file.
    private boolean mergeLoadedCache(String filename) {
        // The name must be non-empty and not the current one, and the loader must have registered
        // its map under that name. If not, the method returns false and the LOADED broadcast
        // changes nothing.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentName)) {
            AudioCacheMap loadedMap = getCacheMap(filename);
            if (loadedMap != null) {
                loadedMap.removeListener = removeListener;
                loadedMap.changeListener = changeListener;
                if ((loadedMap != currentMap) && (currentMap != null)) {
                    // The loaded map takes over as current, with the entries of the old current
                    // map merged into it.
                    loadedMap.mergeFrom(currentMap);
                }
                currentMap = loadedMap;
                // Registering the merged map under the current name makes the next save of
                // currentName write the merged content; the loaded name's own entry is removed
                // below.
                putCacheMap(currentName, currentMap);
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                        @Override
                        public final void onChecked(boolean success) {
                            // The result is not used.
                        }
                    }).execute(new String[]{absolutePath});
                }
                // Marked even when the file was already gone, so mergeCacheFile will never ask to
                // merge this name again.
                markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                    cacheMaps.remove(filename);
                }
                // Returning true makes the loader receiver stamp lastChangeTime, so the merged
                // entries count as unsaved.
                return true;
            }
        }
        return false;
    }

    /**
     * Runs when the last running download ends and in onDestroy. It saves the current map under
     * currentName only when a change is newer than the last completed save.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentName, currentMap);
        }
    }

    /**
     * The status goes out as the enum constant's name, with the entry's key in the FILE extra.
     */
    private void broadcastStatusChanged(String s, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.haruskahakumatimp3.extra.STATUS", status.name());
        intent.putExtra("com.sellevel.haruskahakumatimp3.extra.FILE", s);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the entry is already downloaded and its file still exists, in
     * place of starting a new download.
     */
    private void broadcastAlreadyInCache(String from_uri, String to_path) {
            Intent intent = new Intent();
            intent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI", from_uri);
            intent.putExtra("com.sellevel.haruskahakumatimp3.extra.TO_PATH", to_path);
            broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by deleteCache after an asynchronous delete and by removeListener when a map
     * reports a removal.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
            Intent intent = new Intent();
            intent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.DELETED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI", from_uri);
            intent.putExtra("com.sellevel.haruskahakumatimp3.extra.TO_PATH", to_path);
            broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an "unknown" error
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.haruskahakumatimp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts an error message
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.haruskahakumatimp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sellevel.haruskahakumatimp3.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load is applied to the current map or merged into it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the FILENAME extra is the only detail it
     * carries.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unsaved when the last change is newer than the start of the last completed save. A change at
     * 100 ms followed by a save started at 200 ms gives lastSaveTime 200 and no unsaved change;
     * another change at 250 ms makes 250 > 200, so the map counts as unsaved again.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused. startDownload and the PROGRESS handler both change this one builder,
     * so its content text and progress carry over between notifications. The "audio_cache" channel
     * it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves currentMap, so a SAVE_CACHE intent that names another file writes the current
     * map under that name.
     */
    private void saveCacheFor(String filename) {
        saveCache(filename, currentMap);
    }

    /**
     * The set ignores duplicates, so adding a URI from both startDownload and the DOWNLOADING
     * broadcast keeps one entry.
     */
    private void addPending(String from_uri) {
        if (pendingSet == null) {
            pendingSet = new ArraySet<>();
        }
        pendingSet.add(from_uri);
    }

    /**
     * Starts the loader for the name unless it is empty or already being loaded. The result comes
     * back to AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) &&
                !filename.equals(loadingFileName)) {
            Intent loaderIntent= new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderIntent);
            if (filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }

    }

    /**
     * Progress and status updates go to the current map and have no effect while it is null, as
     * after onDestroy.
     */
    public final void setProgress(String from, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(from, progress);
        }
    }

    public final void setProgress(String from, int progress, Status status) {
        if (currentMap != null) {
            currentMap.setProgress(from, progress, status);
        }
    }

    public final void setStatus(String from, Status status) {
        if (currentMap != null) {
            currentMap.setStatus(from, status);
        }
    }

    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI", from_uri);
        intent.putExtra("com.sellevel.haruskahakumatimp3.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Marks the entry as completed or not in the current map; it has no effect while there is no
     * current map.
     */
    public final void setCompleted(String filename, boolean completed) {
        if (currentMap != null) {
            currentMap.setCompleted(filename, completed);
        }
    }

    /**
     * Returns true when the URI is already pending (nothing new is started), when the cached file
     * still exists (the entry becomes READY and ALREADY_IN_CACHE is sent), or when a download was
     * started. It returns false for a null map, a null or empty URI, or no network. An entry
     * marked downloaded whose file has vanished falls through and is downloaded again. overwrite
     * only decides whether the cache check is skipped; the downloader always receives OVERWRITE
     * false.
     */
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
            if (isPending(from_uri)) {
                return true;
            }
            String to_path;
            if ((currentMap != null) && (from_uri != null) && (from_uri.length() > 0)) {
                if (!overwrite && currentMap.isDownloaded(from_uri)) {
                    to_path = currentMap.getFilePath(from_uri);
                    if (new File(to_path).exists()) {
                        currentMap.setStatus(from_uri, Status.READY);
                        broadcastAlreadyInCache(from_uri, to_path);
                        return true;
                    }
                }
                // Checked before going to the foreground, so a refused request leaves
                // foregroundCount unchanged.
                if (!NetworkChecker.isAvailable()) {
                    return false;
                }
                // Go into the foreground and display a user notification that
                // will be replaced or removed later.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // QUEUED is set before the downloader starts, so cancelDownload, which only acts
                // on QUEUED or DOWNLOADING entries, works before the downloader reports anything.
                currentMap.setStatus(from_uri, Status.QUEUED);
                File dir = new File(currentMap.getDirectory());
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists.
                dir.mkdirs();
                to_path = currentMap.getTempPath(from_uri);
                // The entry points at the map's temporary path while downloading, and that stored
                // path is what the intent sends as TO_PATH.
                currentMap.setFilePath(from_uri, to_path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI", from_uri);
                intent.putExtra("com.sellevel.haruskahakumatimp3.extra.TO_PATH", currentMap.getFilePath(from_uri));
                intent.putExtra("com.sellevel.haruskahakumatimp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sellevel.haruskahakumatimp3.extra.AUTOPLAY", autoplay);
                // The downloader's broadcasts carry this name back as AUDIO_CACHE_FILENAME.
                // FileDownloaderReceiver compares it with currentName, which matters when the
                // cache file changed while downloading.
                intent.putExtra("com.sellevel.haruskahakumatimp3.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("com.sellevel.haruskahakumatimp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.sellevel.haruskahakumatimp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.sellevel.haruskahakumatimp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.sellevel.haruskahakumatimp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Added only after the downloader was started. From now on isPending makes
                // repeated requests for this URI return true without starting another download.
                addPending(from_uri);
                return true;
            }
            return false;
    }

    /**
     * Returns an empty string while there is no current map.
     */
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    // Asks the loader to merge the given cache file into the current one,
    // unless it was already found missing or is the current file.
    public final void mergeCacheFile(String filename) {
        // filename must not be null, because length is called on it. The merge request does not
        // set loadingFileName, so it can run alongside a normal load; its result returns as a
        // loader broadcast with MERGE_AND_DELETE set.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREF_MAIN, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
            }
            if (!notFound && !filename.equals(currentName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME", filename);
                loaderIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    // Switches to the given cache file, saving the current one first.
    public final void setCacheFile(String filename) {
        // filename must not be null. When no file is current yet, the entries gathered so far are
        // merged into the new file's map. Otherwise the old map is registered and saved under its
        // own name before switching, and no merge happens. When currentMap is null, the switch
        // happens without saving.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentName)) {
                    return;
                }
                if ((currentName == null) || (currentName.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                putCacheMap(currentName, currentMap);
                saveCacheFor(currentName);
            }
            switchCache(filename, false);
        }
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isPending(String from_uri) {
        return ((pendingSet != null) && (from_uri != null)) && pendingSet.contains(from_uri);
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String from_uri) {
            return startDownload(from_uri, false, false, null);
    }

    public final void cancelDownload(String from_uri) {
            // Only sends a cancel request to the downloader. The entry's status and the foreground
            // count change later, when the downloader's CANCELLED broadcast arrives.
            if ((currentMap != null) && (from_uri != null) && (from_uri.length() > 0)) {
                Status status = currentMap.getStatus(from_uri);
                if ((status == Status.QUEUED) || (status == Status.DOWNLOADING)) {
                    Intent intent = new Intent(
                            "com.sellevel.haruskahakumatimp3.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class
                    );
                    intent.putExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI", from_uri);
                    intent.putExtra("com.sellevel.haruskahakumatimp3.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.sellevel.haruskahakumatimp3.extra.AUDIO_CACHE_FILENAME", currentName);
                    startService(intent);
                }
            }
    }

    /**
     * Returns true whenever the entry is marked downloaded, even when the stored path is empty and
     * nothing is done; the delete itself finishes asynchronously. When the file is already
     * missing, the entry is reset to not completed and READY at once without a broadcast.
     * Otherwise FileCheckTask runs on the path, and its callback resets the entry and sends
     * DELETED on success or sends an error message on failure.
     */
    public final boolean deleteCache(final String from_uri) {
        boolean successful = false;
        if ((currentMap != null) && (from_uri != null) && (from_uri.length() > 0)) {
            if (currentMap.isDownloaded(from_uri)) {
                final String filePath = currentMap.getFilePath(from_uri);
                if ((filePath != null) && (filePath.length() > 0)) {
                    if (new File(filePath).exists()) {
                        new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                            @Override
                            public final void onChecked(boolean success) {
                                if (success) {
                                    // The callback reads currentMap when it runs, not when the
                                    // task was started, so it changes whichever map is current at
                                    // that time.
                                    currentMap.setCompleted(from_uri, false);
                                    currentMap.setStatus(
                                            from_uri,
                                            Status.READY
                                    );
                                    broadcastDeleted(from_uri, filePath);
                                }
                                else {
                                    broadcastErrorMessage(
                                            from_uri,
                                            getString(R.string.unable_to_delete_file,
                                                    filePath
                                            )
                                    );
                                }
                            }
                        })
                                .execute(filePath);
                    }
                    else {
                        currentMap.setCompleted(from_uri, false);
                        currentMap.setStatus(from_uri, Status.READY);
                    }
                }
                successful = true;
            }
        }
        return successful;
    }

    /**
     * Returns CacheItem.empty() instead of null while there is no current map.
     */
    public final CacheItem getCacheItem(String from_uri) {
        if (currentMap != null) {
            return currentMap.getItem(from_uri);
        }
        return CacheItem.empty();
    }

    /**
     * These lookups return false or an empty string while there is no current map, instead of
     * failing.
     */
    public final boolean hasItem(String from_uri) {
        if (currentMap != null) {
            return currentMap.containsItem(from_uri);
        }
        return false;
    }

    public final boolean isCached(String from_uri) {
        if (currentMap != null) {
            return currentMap.isDownloaded(from_uri);
        }
        return false;
    }

    public final String getFilePath(String from_uri) {
        if (currentMap != null) {
            return currentMap.getFilePath(from_uri);
        }
        return "";
    }

    public final String getItemName(String from_uri) {
        if (currentMap != null) {
            return currentMap.getItemName(from_uri);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receiver registrations below and every broadcast helper use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id matches the one
        // getNotificationBuilder uses. Low importance and secret lock-screen visibility keep the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Disable unneeded options
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so that changes made
        // later are not written into the shared instance.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), removeListener);
        }
        currentMap.changeListener = changeListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sellevel.haruskahakumatimp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save can be in flight for a freshly registered receiver, so the name is reset
                // to allow the next save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sellevel.haruskahakumatimp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise resets the in-flight load name so the next loadFile is not skipped.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sellevel.haruskahakumatimp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sellevel.haruskahakumatimp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, and the in-flight names reset, so the save below can
        // always start; its result is no longer received by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the current map when it has changes newer than the last save, before the listeners
        // are detached.
        saveCurrentIfChanged();
        if (currentMap != null) {
            // The map stays in cacheMaps after this service is gone, so its listeners are removed
            // to stop it from calling back into the destroyed service.
            currentMap.changeListener = null;
            currentMap.removeListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
            // The intent and its action must be non-null, because equals is called on the action.
            // START_NOT_STICKY means the system does not restart the service with a null intent
            // after killing it.
            String action = intent.getAction();
            String filename;
            if (action.equals("com.sellevel.haruskahakumatimp3.AudioCache.action.START")) {
                // Do nothing (if already resumed).
            }
            else if (action.equals("com.sellevel.haruskahakumatimp3.AudioCache.action.SAVE_CACHE")) {
                // An empty or missing FILENAME falls back to currentName; with no current name
                // either, saveCache ignores the request.
                filename = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0)) &&
                        (currentName != null) && (currentName.length() > 0)) {
                    filename = currentName;
                }
                // ONLY_IF_CHANGED defaults to false, which makes the first test true and always
                // saves. With the extra set to true, the save happens only when hasUnsavedChanges
                // is true.
                if (!intent.getBooleanExtra("com.sellevel.haruskahakumatimp3.extra.ONLY_IF_CHANGED", false) ||
                        hasUnsavedChanges()) {
                    saveCacheFor(filename);
                }
            }
            else if (action.equals("com.sellevel.haruskahakumatimp3.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0)) &&
                        (currentName != null) && (currentName.length() > 0)) {
                    filename = currentName;
                }
                // The loader's LOADED result is applied only when the name equals currentName, so
                // loading another name here leaves the current map unchanged.
                loadFile(filename);
            }
            else if (action.equals("com.sellevel.haruskahakumatimp3.AudioCache.action.SET_ITEM")) {
                // Nothing to do.
            }
            else if (action.equals("com.sellevel.haruskahakumatimp3.AudioCache.action.DOWNLOAD")) {
                // The return value is not used, so a refused download here gives no feedback
                // beyond the broadcasts startDownload itself sends.
                startDownload(
                        intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI"),
                        intent.getBooleanExtra("com.sellevel.haruskahakumatimp3.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.sellevel.haruskahakumatimp3.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.sellevel.haruskahakumatimp3.extra.AUTOPLAY_INTENT")
                );
            }
            else if (action.equals("com.sellevel.haruskahakumatimp3.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI"));
            }
            return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Handles the results of AudioCacheUpdater, which records downloads made for a cache file that
     * was not current. Every result releases the URI's pending entry and its foreground slot if it
     * still holds them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sellevel.haruskahakumatimp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.KEY");
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    String to_path = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.PATH");
                    // Autoplay is optional: a cancelled PendingIntent is ignored and the download
                    // still counts as done.
                    if (intent.getBooleanExtra("com.sellevel.haruskahakumatimp3.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.sellevel.haruskahakumatimp3.extra.AUTOPLAY_INTENT"
                        );
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                // Ignore
                            }
                        }
                    }
                    // A URI is still pending here when FileDownloaderReceiver skipped it because
                    // neither the file nor the current map matched. This is where such downloads
                    // give back their foreground slot; otherwise only DOWNLOADED is sent.
                    if (isPending(from_uri)) {
                        pendingSet.remove(from_uri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // Decrement the counter that is used to leave the
                        // foreground.
                        foregroundCount --;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            }
            else if ("com.sellevel.haruskahakumatimp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast of their own; they only release
                // the pending entry and the foreground slot.
                String from_uri = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.KEY");
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if (isPending(from_uri)) {
                        pendingSet.remove(from_uri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                        foregroundCount --;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.sellevel.haruskahakumatimp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.KEY");
                if ((from_uri != null) && (from_uri.length() > 0)) {
                    if (isPending(from_uri)) {
                        pendingSet.remove(from_uri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                        foregroundCount --;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the downloader's broadcasts to the current map. The current map takes a broadcast
     * when the download was requested for the current cache file or when the map already has an
     * entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast; a null name never matches, so such broadcasts depend
            // only on whether the current map has the entry.
            boolean currentCacheFile = ((filename != null) && filename.equals(currentName));

            if ("com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI");
                if ((from != null) &&
                        (from.length() > 0) &&
                        (currentCacheFile || currentMap.containsItem(from))) {
                    String to = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.TO_PATH");
                    // Marks the entry and adds it to pendingSet, then relays the event under the
                    // AudioCache DOWNLOADING action with the same URI and path.
                    currentMap.setStatus(from, Status.DOWNLOADING);
                    addPending(from);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI", from);
                    downloadingIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    // Updates the entry to completed and DOWNLOADED, fires autoplay when
                    // requested, and releases the foreground slot.
                    if (currentCacheFile || currentMap.containsItem(from)) {
                        String to = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.TO_PATH");
                        currentMap.setCompleted(from, true);
                        currentMap.setStatus(from, Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.sellevel.haruskahakumatimp3.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.sellevel.haruskahakumatimp3.extra.AUTOPLAY_INTENT"
                            );
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                    // Ignore
                                }
                            }
                        }
                        // Decrement the counter that is used to leave the
                        // foreground.
                        boolean foreground = currentCacheFile || isPending(from);
                        // The foreground flag above must be read before this removal, because
                        // isPending(from) is false afterwards.
                        if (pendingSet != null) {
                            pendingSet.remove(from);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (foreground) {
                            foregroundCount --;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above handled the entry, so a download made for
                    // another cache file is always recorded in that file as well.
                    if (!currentCacheFile) {
                        // The file belongs to another cache file: let the updater record it.
                        String to = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.TO_PATH");
                        if (((filename != null) && !filename.isEmpty()) &&
                                ((from != null) && !from.isEmpty()) &&
                                ((to != null) && !to.isEmpty())) {
                            Intent updateIntent = new Intent(
                                    "com.sellevel.haruskahakumatimp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Copies every downloader extra, so the updater also gets AUTOPLAY
                                // and AUTOPLAY_INTENT. The explicit extras below then replace any
                                // keys with the same names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.KEY", from);
                            updateIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.PATH", to);
                            // Started as a foreground service, which on Android O and later must
                            // call startForeground soon after it starts.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateIntent
                            );
                        }
                    }
                }
            }
            else if ("com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The notification shows the last path segment: "/cache/abc.mp3" shows "abc.mp3".
                // A path with no '/' falls back to the last backslash, and a path with neither
                // separator is shown whole. A null path shows an empty title.
                String from = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI");
                if ((from != null) &&
                        (from.length() > 0) &&
                        (currentCacheFile || currentMap.containsItem(from))) {
                    long progress = intent.getLongExtra("com.sellevel.haruskahakumatimp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.sellevel.haruskahakumatimp3.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.TO_PATH");
                    // Show only the file name part of the path
                    String title = "";
                    if (to != null) {
                        int i = to.lastIndexOf('/');
                        if (i < 0) {
                            i = to.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            title = to.substring(i + 1);
                        }
                        else {
                            title = to;
                        }
                    }
                    NotificationCompat.Builder notificationBuilder =
                            getNotificationBuilder().setContentText(title);
                    Notification notification = notificationBuilder
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI");
                if ((from != null) &&
                        (from.length() > 0) &&
                        (currentCacheFile || currentMap.containsItem(from))) {
                    // The status becomes CANCELLED whenever the entry matches, but the foreground
                    // slot is released only for the current file or a pending URI.
                    currentMap.setStatus(from, Status.CANCELLED);
                    if (currentCacheFile || isPending(from)) {
                        if (pendingSet != null) {
                            pendingSet.remove(from);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        foregroundCount --;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FROM_URI");
                if ((from != null) &&
                        (from.length() > 0) &&
                        (currentCacheFile || currentMap.containsItem(from))) {
                    // A non-empty ERROR_MESSAGE is relayed with the URI in FILE; otherwise the
                    // generic error with an empty FILE is sent.
                    currentMap.setStatus(from, Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.FILE", from);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (currentCacheFile || isPending(from)) {
                        if (pendingSet != null) {
                            pendingSet.remove(from);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        foregroundCount --;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. Loads with MERGE_AND_DELETE set come from mergeCacheFile, and the
     * rest come from loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sellevel.haruskahakumatimp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra(
                            "com.sellevel.haruskahakumatimp3.extra.MERGE_AND_DELETE",
                            false
                        )) {
                        // A merge that finds no registered map, or that names the current file,
                        // returns false and sends nothing.
                        if (mergeLoadedCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentName)) {
                        // The loader registered the loaded map under this name, so switchCache
                        // picks it up and merges in any entries gathered meanwhile. Stamping
                        // lastChangeTime afterwards makes the loaded content count as unsaved.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Only a LOADED result for the current name clears the in-flight load
                        // here; a load of another name keeps its name set.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.sellevel.haruskahakumatimp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME");
                // Results for a name other than the one being loaded are ignored.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.sellevel.haruskahakumatimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME");
                if (intent.getBooleanExtra(
                        "com.sellevel.haruskahakumatimp3.extra.MERGE_AND_DELETE",
                        false
                    )) {
                    // A missing merge source is remembered, so mergeCacheFile never asks for it
                    // again.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.sellevel.haruskahakumatimp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME");
                // Errors from merge requests are dropped without marking the name as not found, so
                // a later mergeCacheFile asks again.
                if (!intent.getBooleanExtra(
                        "com.sellevel.haruskahakumatimp3.extra.MERGE_AND_DELETE",
                        false
                    )) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies saver results. Each result is matched to savingFileName, ends the save in flight and
     * starts the load that was waiting for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sellevel.haruskahakumatimp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Changes stamped before the save started now count as saved. Changes made
                    // while the saver was running stay unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.sellevel.haruskahakumatimp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // Load a file that was queued while saving.
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadFile(pendingLoadName);
                        // Cleared here as well because loadFile skips a name that is already
                        // loading, and in that case it would not clear pendingLoadName itself.
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.sellevel.haruskahakumatimp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // lastSaveTime is left unchanged on a cancelled or failed save, so the changes
                    // still count as unsaved and the next conditional save writes them again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.sellevel.haruskahakumatimp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sellevel.haruskahakumatimp3.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Sends the generic error with an empty FILE extra, so listeners cannot tell
                    // which file failed to save.
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
}
