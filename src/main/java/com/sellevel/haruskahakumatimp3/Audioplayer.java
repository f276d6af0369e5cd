/*
 * Shows the current playlist and connects the other components. On creation it listens for
 * playlist broadcasts, starts and binds the audio cache service, and asks PlaylistManager to load
 * the playlist file, requesting an expanded and saved built-in list when there is none. The shown
 * playlist's id names the cache file the bound service is told to use. A tap goes through
 * ItemResolver, and playResolved starts AudioService with the source and the track's list
 * position. Dialog 2 serves both errors and track info; dialog 3 shows progress while tags are
 * read.
 */
package com.sellevel.haruskahakumatimp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the playlist's tracks. A tap plays a track; a long press offers its info, its
 * download and the deletion of that download.
 */
public class Audioplayer extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    private static final String PLAYLIST_ID = "main";
    private static final int MENU_TRACK_INFO = Menu.FIRST;
    private static final int MENU_DOWNLOAD = Menu.FIRST + 1;
    private static final int MENU_DELETE_DOWNLOAD = Menu.FIRST + 2;

    /**
     * These package-visible fields are filled in by helper runnables and callbacks before dialog 2
     * is shown. A non-null errorMessage after resolve means there is an error to report.
     */
    String errorMessage;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Decides what dialog 2 shows: the info text when true, errorMessage when false.
     */
    boolean showingTrackInfo;
    private String infoText = "";

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until a playlist is shown. It decides whether a newly bound service can be told its
     * cache file yet.
     */
    private String shownPlaylistId;
    /**
     * Null before binding and again after a disconnect.
     */
    private AudioCacheService cacheService;
    /**
     * The row whose context menu was built last; onContextItemSelected acts on it.
     */
    private AudioItem contextItem;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                // The first start: expand an empty playlist from the shipped track list and save it.
                PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
                // The request passes the four resource arrays (files, titles, descriptions,
                // types), asks for saving, and names the same PLAYLIST_FILE that onCreate loads.
                Intent expand = new Intent(PlaylistManager.ACTION_EXPAND, null, Audioplayer.this, PlaylistManager.class);
                expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                expand.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                startService(expand);
            } else {
                // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED show whatever PlaylistManager now
                // holds as current.
                showPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Binding and loading finish in either order. Whichever comes second sets the cache
            // file: this code when the playlist is already shown, and showPlaylist otherwise.
            if (shownPlaylistId != null) {
                cacheService.setCacheFile(cacheName(shownPlaylistId));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = (RecyclerView) findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        String broadcast = PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load below is started, so the load's result
        // broadcast cannot arrive before anyone is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The service is both started and bound, so it keeps running after unbindService in
        // onDestroy until something stops it.
        startService(new Intent("com.sellevel.haruskahakumatimp3.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Example: the playlist id main gives audio_cache_main.json.
     */
    private static String cacheName(String playlistId) {
        return "audio_cache_" + playlistId + ".json";
    }

    private void showPlaylist() {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        tracks.clear();
        // The adapter reads this list, and playResolved takes a track's position in it as the
        // index AudioService continues from.
        tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
        shownPlaylistId = playlist.id;
        if (cacheService != null) {
            cacheService.setCacheFile(cacheName(shownPlaylistId));
        }
    }

    private void play(AudioItem item) {
        // Cleared first, because the check below must see only a message set during this call.
        errorMessage = null;
        ItemResolver.resolve(this, cacheService, item, new AudioItemCallback(this, item));
        if (errorMessage != null) {
            showingTrackInfo = false;
            // Managed dialogs are built once and then reused, so the old dialog is removed to make
            // onCreateDialog build a new one with the new text.
            removeDialog(2);
            showDialog(2);
        }
    }

    /**
     * Reads a cached track's tags off the main thread; an uncached track shows its title and
     * location only.
     */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // Copied so the worker thread keeps one reference even if a disconnect sets the field to
        // null meanwhile.
        final AudioCacheService cache = cacheService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An uncached track has no local file to read tags from, so only the basic info
                // path is taken.
                if ((cache == null) || !cache.isCached(item.location)) {
                    runOnUiThread(new AudioItemRunnable(Audioplayer.this, item));
                    return;
                }
                // setDataSource reports an unreadable file with a RuntimeException, and the catch
                // below turns that into an error runnable on the UI thread.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(cache.getFilePath(item.location));
                    final TrackInfo info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AudioItemInfoCallback(Audioplayer.this, item).onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(new TrackInfoErrorRunnable(Audioplayer.this));
                } finally {
                    // Released in finally so the retriever is freed on both paths. A failure
                    // during release is only logged.
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu click does not carry the row, so the item recorded when the menu was built is
        // used.
        AudioItem item = contextItem;
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                showTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
                // If the service is not bound, download and delete requests are ignored.
                if (cacheService != null) {
                    cacheService.download(item.location);
                }
                return true;
            case MENU_DELETE_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.deleteCache(item.location);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog is built from the fields as they are when it is first shown, so callers
        // remove it beforehand to refresh its content.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(showingTrackInfo ? infoTitle : getString(R.string.error))
                    .setMessage(showingTrackInfo ? infoText : errorMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    static void playResolved(Audioplayer audioplayer, AudioItem item, PlayerState playerState) {
        Intent intent = new Intent(audioplayer, AudioService.class);
        intent.putExtra(AudioService.EXTRA_SOURCE, playerState.source);
        // indexOf gives -1 for an item not in the shown list, which makes AudioService stop after
        // this source.
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, audioplayer.tracks.indexOf(item));
        audioplayer.startService(intent);
    }

    // Composes the info text: a "label: value" line for each info field that isn't empty.
    static void composeInfoText(Audioplayer a) {
        StringBuilder text = new StringBuilder();
        // Labels pair with values by position, so info_labels needs at least six entries in the
        // order title, artist, album, genre, comment, location.
        String[] labels = a.getResources().getStringArray(R.array.info_labels);
        String[] values = {a.infoTitle, a.infoArtist, a.infoAlbum, a.infoGenre, a.infoComment, a.infoLocation};
        for (int i = 0; i < values.length; i++) {
            if ((values[i] != null) && (values[i].length() > 0)) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the last newline. With every field empty, the text is the empty string.
        a.infoText = text.toString().trim();
    }

    // Removes dialog 2, so the next showDialog(2) builds it for the new content.
    static void removeMessageDialog(Audioplayer audioplayer) {
        audioplayer.removeDialog(2);
    }

    static void clearErrorMessage(Audioplayer audioplayer) {
        audioplayer.errorMessage = null;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
            // Listeners are set on every bind so a recycled row acts on the item it shows now, not
            // the one it first showed.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(item);
                }
            });
            holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                    // Recorded here because onContextItemSelected receives no row position.
                    contextItem = item;
                    menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.menu_track_info);
                    menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.menu_download);
                    menu.add(Menu.NONE, MENU_DELETE_DOWNLOAD, Menu.NONE, R.string.menu_delete_download);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
