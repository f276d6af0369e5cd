/*
 * Fills the Audioplayer's info fields for one item from the tags read for it, then opens dialog 2.
 * It first closes dialog 3 and the message dialog. It then composes the text from the fields and
 * marks the activity as showing track info before the dialog opens. TrackInfoToastRunnable closes
 * the same dialog 3 when the tags can't be read.
 */
package com.sellevel.haruskahakumatimp3;

final class TrackInfoDialogListener
        implements TrackInfoListener {

    final AudioItem item;

    TrackInfoDialogListener(Audioplayer audioplayer, AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Null tag info still opens the dialog, with empty artist, album and genre. The comment is
        // cleared in both cases.
        outer.removeDialog(3);
        Audioplayer.removeMessageDialog(outer);
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audioplayer.composeInfoText(outer);
        // showingTrackInfo is set before clearErrorMessage and showDialog(2) run.
        outer.showingTrackInfo = true;
        Audioplayer.clearErrorMessage(outer);
        outer.showDialog(2);
    }

    final Audioplayer outer;
}
