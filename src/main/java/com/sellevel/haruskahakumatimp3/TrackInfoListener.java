/*
 * Callback for one track's tags; the dialog implementation also accepts a null argument.
 */
package com.sellevel.haruskahakumatimp3;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
