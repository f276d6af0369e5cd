/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. A load opens the stored playlist, rejects it when a positive
 * max age is given and its timestamp falls outside it, and otherwise hands it to AudioService. An
 * expand rebuilds the shared current playlist from four resource string arrays and can then save
 * the result, while a save writes the current playlist to a file. Each status change goes both
 * into a field and into SharedPreferences, so other components read progress through readStatus
 * without binding to the service. A cancel request is caught in onStartCommand and sets volatile
 * flags that the worker checks.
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

public class Audioplayer_1624546700_4fbf33d269_PlaylistManager extends IntentService {


    /** Name of SharedPreference that contains status of this IntentService. */
    static final String STATE = "com.sellevel.haruskahakumatimp3.Audioplayer_1624546700_4fbf33d269.PlaylistManager";

    /** Key under which the status is stored in the SharedPreference. */
    private static final String STATUS_KEY = "STATUS";

    /** Status of this IntentService */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;

    /** Broadcast Manager we'll use to send messages to BroadcastReceivers */
    private LocalBroadcastManager broadcastManager;

    /**
     * Loader for the running load or save, kept in a field so onStartCommand and onDestroy can
     * mark it CANCELLED from outside the worker thread; volatile so the worker sees that change.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder for the running expand, cancelled from outside the worker in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel request in onStartCommand; the worker checks it after a load and before
     * an expand starts.
     */
    private volatile boolean cancelled;

    /**
     * Shared prefix of every action and broadcast name, so receivers match names such as the
     * prefix followed by broadcast.ERROR.
     */
    public static String getActionPrefix()
    {
        return "com.sellevel.haruskahakumatimp3.Audioplayer_1624546700_4fbf33d269.PlaylistManager.";
    }

    /**
     * Process-wide playlist behind static accessors; the worker replaces it only when it sends a
     * loaded or expanded broadcast, and ACTION_SAVE writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, which only runs when maxAge
     * > 0, so a playlist of any age loads; without the extra the default is one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1624546700_4fbf33d269_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /**
     * An IntentService must have a constructor and must call the superclass constructor
     * and pass it a name.
     */
    public Audioplayer_1624546700_4fbf33d269_PlaylistManager() {
        super(Audioplayer_1624546700_4fbf33d269_PlaylistManager.class.getSimpleName());
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome is reported through this manager, so it has to exist before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a loader that is still loading or saving is marked
        // CANCELLED, which leaves an ongoing save alone.
        if(status != ManagerStatus.SAVING && playlistStore != null)
        {
            if(playlistStore.isLoading() || playlistStore.isSaving())
            {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistBuilder != null)
        {
            // An expand still in progress is cancelled so the builder does not keep running after
            // the service is destroyed.
            if(playlistBuilder.isStarted() || playlistBuilder.isRunning())
            {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(ManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name fails at once with ERROR_LOADING, and a null name adds no
                // filename extra to the error broadcast.
                if(filename == null || "".equals(filename))
                {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAge);
                // A cancel can arrive while loadPlaylist runs, and any of these three flags turns
                // the result into CANCELLED_LOADING, even when a playlist was read.
                if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    setStatus(ManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result keeps the status that loadPlaylist set, for example STALE or
                // NOT_FOUND, and sends it in a PLAYLIST_NOT_LOADED broadcast so receivers can tell
                // why.
                if(p != null)
                {
                    broadcastPlaylistLoaded(filename, p);
                }
                else
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(ManagerStatus.EXPANDING);
                // Expanding works from the shared current playlist; when there is none, the
                // request ends with ERROR_EXPANDING and an error broadcast with no filename or id.
                Playlist p1 = currentPlaylist;
                if(p1 != null)
                {
                    String id = p1.id;
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, but
                    // savePlaylist then ends with ERROR_SAVING and an error broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist p = null;
                    // A cancel that came in earlier ends this request with CANCELLED_EXPANDING and
                    // an error carrying the playlist id, and no build is done.
                    if(cancelled)
                    {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p1.id);
                    }
                    else if(p1 != null)
                    {
                        Resources r = getResources();
                        if(r != null)
                        {
                            playlistBuilder = new Playlist.PlaylistBuilder(p1.id, p1.name);
                            if(playlistBuilder != null)
                            {
                                String[] files = r.getStringArray(filesArrayId);
                                String[] titles = r.getStringArray(titlesArrayId);
                                String[] descriptions = r.getStringArray(descriptionsArrayId);
                                String[] types = r.getStringArray(typesArrayId);

                                // The builder gets only the id and name, so the four key fields
                                // are copied over from the current playlist before the track
                                // arrays are expanded.
                                playlistBuilder.serverAddressKey = p1.serverAddressKey;
                                playlistBuilder.serverPortKey = p1.serverPortKey;
                                playlistBuilder.typeKey = p1.typeKey;
                                playlistBuilder.trackOffsetKey = p1.trackOffsetKey;
                                p = playlistBuilder.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand during the build discards any result and
                    // reports CANCELLED_EXPANDING.
                    if(playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if(p != null)
                    {
                        // The status is set before the broadcast so receivers that call readStatus
                        // see EXPANDED. AudioService receives the expanded playlist p, and the
                        // broadcast then makes p current.
                        setStatus(ManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        broadcastPlaylistExpanded(p);
                        // The save runs after the expanded broadcast, so p is already current when
                        // its status turns to SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(p, filename);
                        }
                    }
                    else
                    {
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                setStatus(ManagerStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onStartCommand on the main thread and queues intents for a single
        // worker, so a CANCEL handled here reaches a task that is already running instead of
        // waiting behind it.
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only after a successful load and records the reason for null in the
     * status; a cancelled open returns null with the status still LOADING, which onHandleIntent
     * turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist p = null;
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null)
        {
            try
            {
                // The current time is read before the open, so time spent opening does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if(playlistStore.isCancelled() || playlistStore.isFailed())
                {
                    if(playlistStore.isFailed())
                    {
                        setStatus(ManagerStatus.ERROR_LOADING);
                    }
                    return p;
                }
                else
                {
                    // With maxAge 86400000, a playlist with now − timestamp = 90000000 is STALE,
                    // and so is one whose timestamp lies in the future (negative difference); a
                    // maxAge of 0 skips the check.
                    if(maxAge > 0 && ((now - playlistStore.timestamp) < 0 || (now - playlistStore.timestamp) > maxAge))
                    {
                        setStatus(ManagerStatus.STALE);
                        return p;
                    }
                }
                p = playlistStore.load(this);
                setStatus(ManagerStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent checks for
                // cancellation and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(p);
            }
            catch(FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(ManagerStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * The field supplies the status extra of this service's broadcasts, and the stored preference
     * serves readStatus callers in other components.
     */
    private void setStatus(ManagerStatus status)
    {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static ManagerStatus readStatus(ContextWrapper context)
    {
        ManagerStatus status = ManagerStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
        if(settings != null)
        {
            if(settings.contains(STATUS_KEY))
            {
                status = ManagerStatus.valueOf(settings.getString(STATUS_KEY, ManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void putStatus(String key, ManagerStatus value)
    {
        SharedPreferences settings = getSharedPreferences(STATE, Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the next step begins.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist p, String filename)
    {
        if(p != null && filename != null && !"".equals(filename))
        {
            setStatus(ManagerStatus.SAVING);
            // The new loader wraps the playlist and replaces playlistStore, so a cancel request
            // now targets the save; onDestroy leaves it alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(p);
            if(playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(ManagerStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached when the playlist or filename is missing or when the write throws IOException.
        setStatus(ManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


        if(p != null)
        {
            // The current playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = p;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist p)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if(p != null)
        {
            // Same ordering as the loaded broadcast: the expanded playlist becomes current before
            // receivers are told.
            currentPlaylist = p;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra tells receivers which operation failed; filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The four resource-id extras name string-array resources read with getStringArray, and each
     * defaults to 0 when absent.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String EXTRA_STATUS = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Reads the stored status, so it works from any context even when the service is not running,
     * and it returns whatever status was last written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        ManagerStatus status = readStatus(context);
        return status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        ManagerStatus status = readStatus(context);
        return status == ManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        ManagerStatus status = readStatus(context);
        return status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING;
    }
}
