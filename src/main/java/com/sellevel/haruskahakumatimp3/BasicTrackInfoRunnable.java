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
        Audioplayer.access$5300(outer);
        Audioplayer.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audioplayer.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer outer;
}
