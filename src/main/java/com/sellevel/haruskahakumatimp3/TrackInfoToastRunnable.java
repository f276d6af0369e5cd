/*
 * Closes dialog 3 and shows a long toast when a track's tags can't be read; AudioplayerTest waits
 * for exactly that text.
 */
package com.sellevel.haruskahakumatimp3;

import android.widget.Toast;

final class TrackInfoToastRunnable
        implements Runnable {

    TrackInfoToastRunnable(Audioplayer audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer outer;
}
