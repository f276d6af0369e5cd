/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, keeps
 * the last loaded or expanded playlist in a static field, and reports results through local
 * broadcasts. Each job records its progress as a ManagerStatus, both in a volatile field and in
 * private SharedPreferences, so the static queries can read it from any ContextWrapper without a
 * service instance. Cancel intents are caught in onStartCommand on arrival. There they set a flag
 * and cancel the current loader and builder, which the running job checks afterwards. Expanding
 * and saving work on currentPlaylist, so a load or setCurrentPlaylist must come first.
 */
package com.sellevel.haruskahakumatimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sellevel.haruskahakumatimp3.Playlist.PlaylistBuilder;
import com.sellevel.haruskahakumatimp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    // Playlist loaded or expanded by this Intent Service
    private static Playlist currentPlaylist;

    /**
     * Serves as the SharedPreferences file name for the stored status and as the prefix of every
     * action and broadcast string built below.
     */
    private static final String PACKAGE =
            "com.sellevel.haruskahakumatimp3.Audioplayer_1624546697_89d87a8f2d.PlaylistManager";
    /**
     * Key under which putStatus stores the ManagerStatus name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Local broadcaster for status updates.
    private LocalBroadcastManager broadcaster;

    // Actions to take
    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    /**
     * Package-private, unlike the other actions, so other classes in the package can build expand
     * intents.
     */
    static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    // Parameters passed in intents
    static final String EXTRA_FILENAME =
            "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.FILENAME";
    /**
     * Each of the four resource-id extras is read with default 0, and each one reaches
     * Resources.getStringArray in the expand branch.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string; with a null file name it is still honoured,
     * and savePlaylist then reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read with DEFAULT_MAX_AGE_MILLISECS as the default; createLoadIntent always puts 0, and
     * loadPlaylist loads regardless of age when the value is 0 or less.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras returned in broadcasts
    private static final String EXTRA_STATUS = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    /**
     * Sent by broadcastError with the current status name, so receivers tell the failing stage
     * apart by EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /**
     * Set only by onStartCommand and never reset, so once it is set, every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Loader and builder of the job in progress, kept in fields so onStartCommand and onDestroy on
     * the main thread can cancel them; volatile makes the worker thread's assignments visible
     * there.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;

    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the not-loaded
     * broadcast read it for EXTRA_STATUS.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public PlaylistManager() {
        super("Audioplayer_1624546697_89d87a8f2d_PlaylistManager");
    }

    /**
     * Create an intent to queue a playlist to be loaded
     *
     * @param context  the context from which to load the playlist
     * @param filename the name of the playlist file to be loaded (in internal storage)
     * @return intent to be used by {@link android.content.Context#startService(Intent)}
     * to queue this load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this service class explicitly and carries ACTION_LOAD, so
        // onHandleIntent takes the load branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // force reload
        return intent;
    }

    /**
     * Opens the file with a new PlaylistLoader and uses its timestamp to decide whether to read
     * it. It returns null whenever nothing was loaded and leaves the reason in status. The
     * playlist is read when max_age_millisecs is 0 or less, or when the file's age lies between 0
     * and max_age_millisecs inclusive; otherwise status becomes STALE. Example: with max age
     * 86400000 and a file 90000000 ms old, the result is STALE and null, while the same file with
     * max age 0 loads.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;

        // Stored in the field rather than a local so a cancel can reach this loader while open or
        // load runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled loader that has not failed changes no status and yields null;
                // onHandleIntent then sees loader.isCancelled and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    boolean needs_refresh = false;
                    // A timestamp in the future gives a negative age, which fails the range test,
                    // so with a positive max age such a file counts as STALE.
                    long age_of_playlist_file = now - loader.timestamp;
                    if ((max_age_millisecs <= 0) ||
                            ((age_of_playlist_file >= 0) && (age_of_playlist_file <= max_age_millisecs))) {
                        needs_refresh = true;
                    }
                    if (needs_refresh) {
                        playlist = loader.load(this);
                        setStatus(ManagerStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any component and
     * returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the
     * stored string is not a ManagerStatus name.
     */
    static ManagerStatus getStatus(ContextWrapper context) {
        ManagerStatus status = ManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = ManagerStatus.valueOf(prefs.getString(STATUS, ManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * PACKAGE with a trailing dot, which is the common prefix of the action and broadcast strings.
     */
    public static String getPrefix() {
        return PACKAGE + ".";
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. A null playlist, or a null or
     * empty name, gives ERROR_SAVING and an error broadcast carrying the name. Success sets SAVED
     * and broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fname) {
        // Check that there is a playlist and a file name
        if ((playlist == null) || (fname == null) || "".equals(fname)) {
            setStatus(ManagerStatus.ERROR_SAVING);
            broadcastError(fname, null);
            return;
        }
        setStatus(ManagerStatus.SAVING);
        // Kept in the field so onDestroy can see a save in progress; onDestroy leaves the loader
        // alone while status is SAVING.
        loader = new PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fname);
            setStatus(ManagerStatus.SAVED);
            broadcastSaved(fname);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ManagerStatus.ERROR_SAVING);
            broadcastError(fname, null);
        }
    }

    /**
     * Changes the field and the stored value together, so the instance and the static queries
     * agree.
     */
    private void setStatus(ManagerStatus newStatus) {
        status = newStatus;
        putStatus(STATUS, newStatus);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is in place before
     * the broadcast that follows it is sent.
     */
    private void putStatus(String status_name, ManagerStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(status_name, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Always carries the status name; the filename and playlistId extras are added only when they
     * are non-null, so receivers must allow for them to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    //*************************************************************************
    // Static query methods
    //*************************************************************************
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the stored status, which nothing clears when the service stops, so they
     * report the last job's state until a new status is set.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == ManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ManagerStatus status = getStatus(context);
        return ((status == ManagerStatus.LOADING) || (status == ManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        ManagerStatus status = getStatus(context);
        return ((status == ManagerStatus.SAVING) || (status == ManagerStatus.EXPANDING));
    }

    //*************************************************************************
    // Service methods
    //*************************************************************************
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load still in progress is marked cancelled unless status is SAVING, so a running save is
     * not cancelled from here. A started or running builder is cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != ManagerStatus.SAVING)
                && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder != null) && (builder.isStarted() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    /**
     * @param intent job - see {@code ACTION_LOAD}, {@code ACTION_EXPAND},
     *               {@code ACTION_SAVE} and {@code ACTION_CANCEL}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread for one queued intent at a time. Each branch first sets its
        // in-progress status and then ends with a final status and one result broadcast. A
        // successful expand that also saves is the exception: it sends the expanded broadcast and
        // then the save result.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(ManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the sender omits the extra, since createLoadIntent
                // always supplies 0.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // Status is already LOADING, so an empty name moves it straight to ERROR_LOADING.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Cancellation is checked before the result, so a cancelled load never replaces
                // currentPlaylist, although loadPlaylist may already have passed the playlist to
                // AudioService.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((builder != null) && (builder.isCancelled()))) {
                    setStatus(ManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist finds the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                } else { // Unable to load the specified playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(ManagerStatus.EXPANDING);
                // Expansion always starts from the current playlist; without one, ERROR_EXPANDING
                // is broadcast with neither a file name nor an id.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlist_id = playlist.id;
                // Input
                int expand_files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int expand_titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int expand_descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int expand_track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Output
                String save_filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty save name turns saving off whatever the flag says; a null name keeps
                // the flag as sent.
                boolean save_after_expanding = ("".equals(save_filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                //***************************************************
                // Expand the playlist
                //***************************************************
                Playlist expanded_playlist = null;
                // A cancel that arrived before the build starts ends the job here, reporting the
                // id of the source playlist.
                if (cancelled) {
                    expanded_playlist = null;
                    setStatus(ManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist == null) {
                        expanded_playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            expanded_playlist = null;
                        } else {
                            // Assigned to the field before expand runs, so onStartCommand or
                            // onDestroy can cancel the build while it runs.
                            this.builder = new PlaylistBuilder(playlist.id, playlist.name);
                            if (this.builder == null) {
                                expanded_playlist = null;
                            } else {
                                String[] expand_files = res.getStringArray(expand_files_res_id);
                                String[] expand_titles = res.getStringArray(expand_titles_res_id);
                                String[] expand_descriptions = res.getStringArray(expand_descriptions_res_id);
                                String[] expand_track_types = res.getStringArray(expand_track_types_res_id);
                                this.builder.serverAddressKey = playlist.serverAddressKey;
                                this.builder.serverPortKey = playlist.serverPortKey;
                                this.builder.typeKey = playlist.typeKey;
                                this.builder.trackOffsetKey = playlist.trackOffsetKey;
                                expanded_playlist = this.builder.expand(expand_files, expand_titles, expand_descriptions, expand_track_types).build();
                            }
                        }
                    }
                }
                // A builder that was cancelled during the build overrides its result, even when
                // build returned a playlist.
                if ((this.builder != null) && this.builder.isCancelled()) {
                    setStatus(ManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                if (expanded_playlist != null) {
                    setStatus(ManagerStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which also replaces
                    // currentPlaylist just below, before the broadcast.
                    AudioService.onPlaylistExpanded(expanded_playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded_playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first, followed by PLAYLIST_SAVED or an error.
                    if (save_after_expanding) {
                        savePlaylist(expanded_playlist, save_filename);
                    }
                } else {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set parameters
                setStatus(ManagerStatus.SAVING);
                // With no current playlist, or a missing name, savePlaylist turns this SAVING
                // status into ERROR_SAVING and broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Handles {@code ACTION_CANCEL} as soon as it arrives, before the queued
     * intents are processed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent is delivered, while
            // onHandleIntent may still be busy, so the running job can only be reached through the
            // volatile fields.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it like any other intent;
        // onHandleIntent does nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
