/*
 * Loads, expands and saves playlists on the background worker thread of an IntentService, keeping
 * one current playlist in a static field and reporting each outcome through local broadcasts.
 * Callers send intents whose action is the manager prefix plus "action." plus LOAD, EXPAND, SAVE
 * or CANCEL, with extras under a separate extra prefix. Each state change goes through setStatus,
 * which also writes the status name to private SharedPreferences, so the static helpers such as
 * readStatus and isLoading can query it from other components. CANCEL is acted on in
 * onStartCommand on the main thread, setting flags and loader or expander state that the worker
 * checks after loading or expanding. EXPAND needs a current playlist set earlier by a load or by
 * setCurrentPlaylist.
 */
package com.sellevel.haruskahakumatimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1624546692_eb9be51429_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; it is set by a successful load, an expand
     * or setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Root of every action and broadcast name; a receiver builds, for example, prefix +
     * "broadcast." + "PLAYLIST_LOADED" to match a load result, and getActionPrefix exposes this
     * root.
     */
    private static final String ACTION_MANAGER = "com.sellevel.haruskahakumatimp3.Audioplayer_1624546692_eb9be51429.PlaylistManager.";
    private static final String ACTION_MANAGER_BROADCAST = ACTION_MANAGER + "broadcast.";
    private static final String ACTION_MANAGER_ACTION = ACTION_MANAGER + "action.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.";

    private static final String STATUS = "STATUS";

    private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String ERROR = "ERROR";
    private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";

    /**
     * Called only from savePlaylist, after loader.save has returned without an exception.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_MANAGER_BROADCAST + PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name, so setStatus must run first for the receiver to learn why;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_MANAGER_BROADCAST + ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field and persists it in one step, so readStatus in another component sees the
     * same value the service holds.
     */
    private void setStatus(ManagerStatus newStatus) {
        status = newStatus;
        putStatus(STATUS, status);
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the age check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_MANAGER_ACTION + ACTION_LOAD, null, context, Audioplayer_1624546692_eb9be51429_PlaylistManager.class);
        i.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";

    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private static final String EXTRA_FILENAME = "FILENAME";

    /**
     * commit writes synchronously, so the status is stored before the broadcast that follows each
     * setStatus call is sent.
     */
    private void putStatus(String key, ManagerStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.sellevel.haruskahakumatimp3." + "Audioplayer_1624546692_eb9be51429." + "PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private static final String EXTRA_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
    private static final String ACTION_LOAD = "LOAD";
    private static final String ACTION_EXPAND = "EXPAND";
    private static final String ACTION_SAVE = "SAVE";
    private static final String ACTION_CANCEL = "CANCEL";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

    public Audioplayer_1624546692_eb9be51429_PlaylistManager() {
        super("Audioplayer_1624546692_eb9be51429_PlaylistManager");
    }

    /**
     * A running loader is marked cancelled unless the status is SAVING, so an in-progress save is
     * left alone; a running or started expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != ManagerStatus.SAVING
                && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns null when the load is cancelled or fails, is stale, is not found or throws an
     * IOException. On cancel the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // age. Example: timestamp 1,000,000 and now 1,050,000 give an age of 50,000 ms,
                // within a 86,400,000 limit, so the playlist loads; a timestamp later than now
                // gives a negative age and counts as stale unless maxAgeMillis is 0 or less.
                final long timeNow = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled()
                        && !loader.isFailed()) {
                    final long ageMilliSecs = timeNow - loader.timestamp;
                    if (maxAgeMillis <= 0 ||
                            (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMillis)) {
                        result = loader.load(this);
                        setStatus(ManagerStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(ManagerStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(ManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(ManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
     * waiting behind queued work. The super call still queues CANCEL, and onHandleIntent later
     * ignores it. The cancelled flag is not cleared again, so loads and expands that this instance
     * handles afterwards end as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ((ACTION_MANAGER_ACTION + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents are handled one at a time, in arrival order, on a single worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ((ACTION_MANAGER_ACTION + ACTION_LOAD).equals(action)) {
                setStatus(ManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);

                // When the extra is absent, the limit is 86,400,000 ms, that is 24 hours;
                // createLoadIntent passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 86400000);

                if (filename != null && !"".equals(filename)) {

                    final Playlist openedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns, because a cancel can arrive from the
                    // main thread during the load; cancellation wins even if a playlist was
                    // loaded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(ManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (openedPlaylist != null) {

                        final Intent i = new Intent();
                        i.setAction(ACTION_MANAGER_BROADCAST + PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // already sees the new playlist.
                        currentPlaylist = openedPlaylist;
                        i.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, openedPlaylist.id);
                        broadcastManager.sendBroadcast(i);

                    } else {
                        final Intent i = new Intent();
                        i.setAction(ACTION_MANAGER_BROADCAST + PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_PREFIX + EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_PREFIX + EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }

                } else {

                    // Reached for a null or empty filename, without touching the loader.
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }

            } else if ((ACTION_MANAGER_ACTION + ACTION_EXPAND).equals(action)) {
                setStatus(ManagerStatus.EXPANDING);
                // Local copy, so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistID = oldPlaylist.id;
                    // Missing resource ids default to 0 and are passed as they are to
                    // getStringArray.
                    final int filesResID = intent.getIntExtra(EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME);

                    // Needs the flag to be true and the filename not to be the empty string; a
                    // null filename still passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveOnFinish = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_PREFIX
                                    + EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {

                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);

                    } else {

                        if (oldPlaylist != null) {

                            final Resources res = getResources();
                            if (res != null) {

                                // The builder keeps the old id and name and copies the four key
                                // fields before expand takes the four parallel string arrays.
                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {

                                    final String[] filenames = res.getStringArray(filesResID);
                                    final String[] titles = res.getStringArray(titlesResID);
                                    final String[] descriptions = res.getStringArray(descriptionsResID);
                                    final String[] types = res.getStringArray(typesResID);
                                    expander.serverAddressKey = oldPlaylist.serverAddressKey;
                                    expander.serverPortKey = oldPlaylist.serverPortKey;
                                    expander.typeKey = oldPlaylist.typeKey;
                                    expander.trackOffsetKey = oldPlaylist.trackOffsetKey;
                                    expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Checked after expand, because a cancel can arrive during it; returning here
                    // leaves currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // If saveOnFinish is set, savePlaylist below changes the stored status to
                        // SAVED or ERROR_SAVING, so EXPANDED is not the final value.
                        setStatus(ManagerStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist
                        // switches to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent i = new Intent();
                        i.setAction(ACTION_MANAGER_BROADCAST + PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Switched before the broadcast, so receivers reading getCurrentPlaylist
                        // see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PREFIX + EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                        if (saveOnFinish) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((ACTION_MANAGER_ACTION + ACTION_SAVE).equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is reached, which may come
                // from an earlier load or expand in the queue.
                setStatus(ManagerStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + EXTRA_FILENAME));
            } else if ((ACTION_MANAGER_ACTION + ACTION_CANCEL).equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Replaces the shared loader with one wrapping the playlist, so cancel acts on the save.
     * Setting SAVING first also keeps onDestroy from cancelling the save.
     */
    private void savePlaylist(Playlist plToSave, String toFilename) {
        if (plToSave == null || toFilename == null || "".equals(toFilename)) {
            setStatus(ManagerStatus.ERROR_SAVING);
            broadcastError(toFilename, null);
            return;
        }
        setStatus(ManagerStatus.SAVING);
        loader = new Playlist.PlaylistLoader(plToSave);
        if (loader != null) {
            try {
                loader.save(this, toFilename);
                setStatus(ManagerStatus.SAVED);
                broadcastPlaylistSaved(toFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ManagerStatus.ERROR_SAVING);
                broadcastError(toFilename, null);
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static ManagerStatus readStatus(ContextWrapper contextWrapper) {
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.sellevel.haruskahakumatimp3." + "Audioplayer_1624546692_eb9be51429." + "PlaylistManager", Context.MODE_PRIVATE);
        ManagerStatus result = ManagerStatus.UNKNOWN;
        if (prefs != null && prefs.contains(STATUS)) {
            result = ManagerStatus.valueOf(prefs.getString(STATUS, ManagerStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here, as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        final ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return Audioplayer_1624546692_eb9be51429_PlaylistManager.ACTION_MANAGER;
    }

    /**
     * Lets another component supply the playlist directly, for example before sending EXPAND or
     * SAVE, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * onCreate runs before any intent is delivered, so broadcastManager is set before the first
     * broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * SAVING and EXPANDING both count here; LOADING does not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final ManagerStatus status = readStatus(context);
        return (status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == ManagerStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
