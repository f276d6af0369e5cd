/*
 * Owns one MediaPlayer that each start command resets to the given source and prepares
 * asynchronously. onPrepared starts playback, and onCompletion moves trackIndex forward through
 * the playlist set most recently. A new start replaces whatever is playing. The service stops when
 * the source cannot be set or the list ends, and onDestroy releases the player.
 */
package com.sellevel.haruskahakumatimp3;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the source that it is started with, then the playlist's following tracks, one after
 * another, stopping after the last.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    static final String EXTRA_SOURCE = "com.sellevel.haruskahakumatimp3.AudioService.extra.SOURCE";
    static final String EXTRA_TRACK_INDEX = "com.sellevel.haruskahakumatimp3.AudioService.extra.TRACK_INDEX";

    // The playlist that PlaylistManager loaded or expanded last, which playback goes on through.
    private static volatile Playlist playlist;

    MediaPlayer player;
    private int trackIndex;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The index is -1 when absent. The first increment turns that into 0, which
            // onCompletion rejects, so playback then stops after this single source.
            trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            play(intent.getStringExtra(EXTRA_SOURCE));
        }
        // Not sticky: if the system kills the service, it does not recreate it with a null intent.
        return START_NOT_STICKY;
    }

    private void play(String source) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        // reset returns the reused player to the idle state, the only state in which setDataSource
        // is accepted.
        player.reset();
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist p = playlist;
        trackIndex++;
        // Example with five tracks started at index 3: the finish moves to 4 and plays it, the
        // next finish gives 5, which is out of range, so the service stops. The playlist is read
        // once into p so both checks use the same object.
        if ((p != null) && (trackIndex > 0) && (trackIndex < p.tracks.size())) {
            play(p.tracks.get(trackIndex).location);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
