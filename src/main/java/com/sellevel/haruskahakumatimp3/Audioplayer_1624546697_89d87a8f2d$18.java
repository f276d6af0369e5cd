package com.sellevel.haruskahakumatimp3;

final class Audioplayer_1624546697_89d87a8f2d$18
        implements Runnable {

    final AudioItem item;

    Audioplayer_1624546697_89d87a8f2d$18(Audioplayer_1624546697_89d87a8f2d audioplayer,
                                                   AudioItem item) {
        super();
        outer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1624546697_89d87a8f2d.access$5300(outer);
        Audioplayer_1624546697_89d87a8f2d.access$5500(outer);
        outer.tagTitle = item.title;
        outer.tagArtist = "";
        outer.tagAlbum = "";
        outer.tagGenre = "";
        outer.tagComment = "";
        outer.tagPath = item.path;
        Audioplayer_1624546697_89d87a8f2d.access$5100(outer);
        outer.tagInfoReady = true;
        outer.showDialog(2);
    }

    final Audioplayer_1624546697_89d87a8f2d outer;
}
