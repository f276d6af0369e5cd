package com.sellevel.haruskahakumatimp3;

final class Audioplayer_1624546697_89d87a8f2d$17
        implements TrackInfoListener {

    final AudioItem item;

    Audioplayer_1624546697_89d87a8f2d$17(Audioplayer audioplayer,
                                                   AudioItem item) {
        super();
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo aTrackTagInfo) {
        // Null tag info still opens the dialog, with empty artist, album and genre. The comment is
        // cleared in both cases.
        outer.removeDialog(3);
        Audioplayer.access$5300(outer);
        outer.infoTitle = item.title;
        if (aTrackTagInfo != null) {
            outer.infoArtist = aTrackTagInfo.artist;
            outer.infoAlbum = aTrackTagInfo.album;
            outer.infoGenre = aTrackTagInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audioplayer.access$5100(outer);
        // showingTrackInfo is set before access$5500 and showDialog(2) run.
        outer.showingTrackInfo = true;
        Audioplayer.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer outer;
}
