/*
 * Runs on the UI thread to show track info without tags. It closes progress dialog 3, resets
 * dialog 2 and the error, fills in only the title and location, and shows dialog 2 as info.
 */
package com.sellevel.haruskahakumatimp3;

final class BasicTrackInfoRunnable
        implements Runnable {

    final AudioItem item;

    BasicTrackInfoRunnable(Audioplayer audioplayer, AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer.removeMessageDialog(outer);
        Audioplayer.clearErrorMessage(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audioplayer.composeInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer outer;
}
