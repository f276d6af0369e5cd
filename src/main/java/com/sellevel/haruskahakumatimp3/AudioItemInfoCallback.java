/*
 * Fills the owning Audioplayer's info fields when track info arrives, then shows dialog 2. It
 * first removes dialog 3 and the message dialog, then takes title and location from the stored
 * item and composes the info text. It clears the error message last, just before the dialog is
 * shown.
 */
package com.sellevel.haruskahakumatimp3;

final class AudioItemInfoCallback
        implements TrackInfoListener {

    AudioItemInfoCallback(Audioplayer parentAudioplayer, AudioItem audioItem) {
        this.owner = parentAudioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer.removeMessageDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with album, artist and genre left blank instead
        // of failing.
        if (trackInfo != null) {
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoAlbum = "";
            this.owner.infoArtist = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoLocation = this.item.location;
        Audioplayer.composeInfoText(this.owner);
        this.owner.showingTrackInfo = true;
        Audioplayer.clearErrorMessage(this.owner);
        this.owner.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer owner;
}
