package com.sellevel.haruskahakumatimp3;

final class Audioplayer_1624546697_89d87a8f2d$17
        implements TrackTagInfoListener {

    final AudioItem item;

    Audioplayer_1624546697_89d87a8f2d$17(Audioplayer_1624546697_89d87a8f2d audioplayer,
                                                   AudioItem item) {
        super();
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackTagInfo(TrackTagInfo aTrackTagInfo) {
        // Null tag info still opens the dialog, with empty artist, album and genre. The comment is
        // cleared in both cases.
        outer.removeDialog(3);
        Audioplayer_1624546697_89d87a8f2d.access$5300(outer);
        outer.tagTitle = item.title;
        if (aTrackTagInfo != null) {
            outer.tagArtist = aTrackTagInfo.artist;
            outer.tagAlbum = aTrackTagInfo.album;
            outer.tagGenre = aTrackTagInfo.genre;
        } else {
            outer.tagArtist = "";
            outer.tagAlbum = "";
            outer.tagGenre = "";
        }
        outer.tagComment = "";
        outer.tagPath = item.path;
        Audioplayer_1624546697_89d87a8f2d.access$5100(outer);
        // tagInfoReady is set before access$5500 and showDialog(2) run.
        outer.tagInfoReady = true;
        Audioplayer_1624546697_89d87a8f2d.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1624546697_89d87a8f2d outer;
}
