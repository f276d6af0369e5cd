package com.sellevel.haruskahakumatimp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {

    TrackInfoErrorRunnable(Audioplayer parentAudioplayer) {
        this.owner = parentAudioplayer;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the success callbacks.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer owner;
}
