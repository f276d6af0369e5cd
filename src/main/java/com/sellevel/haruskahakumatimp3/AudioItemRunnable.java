/*
 * Opens the same track info dialog 2 as AudioItemInfoCallback, but without any fetched details. It
 * removes dialog 3 and the message dialog and clears the error message. Only title and location
 * are taken from the item; album, artist, genre and comment are blanked before the info text is
 * composed.
 */
package com.sellevel.haruskahakumatimp3;

final class AudioItemRunnable
        implements Runnable {

    AudioItemRunnable(Audioplayer parentAudioplayer, AudioItem audioItem) {
        this.owner = parentAudioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer.removeMessageDialog(this.owner);
        Audioplayer.clearErrorMessage(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoAlbum = "";
        this.owner.infoArtist = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoLocation = this.item.location;
        Audioplayer.composeInfoText(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer owner;
}
