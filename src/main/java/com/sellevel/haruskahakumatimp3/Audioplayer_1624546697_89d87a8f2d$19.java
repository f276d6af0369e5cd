package com.sellevel.haruskahakumatimp3;

import android.widget.Toast;

final class Audioplayer_1624546697_89d87a8f2d$19
        implements Runnable {

    Audioplayer_1624546697_89d87a8f2d$19(Audioplayer audioplayer) {
        super();
        outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer outer;
}
