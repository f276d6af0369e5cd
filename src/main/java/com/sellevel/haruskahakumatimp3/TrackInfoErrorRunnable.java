/*
 * Reports a failed track info lookup on the owning Audioplayer by removing dialog 3 and showing
 * the unable_to_get_track_info message as a long toast.
 */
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
        // Dialog 3 is removed first, as in the success callbacks.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer owner;
}
