package com.sellevel.haruskahakumatimp3;

final class Audioplayer_1624546697_89d87a8f2d$16
        implements ItemResolver.Listener {

    final AudioItem item;

    Audioplayer_1624546697_89d87a8f2d$16(Audioplayer audioplayer,
                                                   AudioItem item) {
        super();
        outer = audioplayer;
        this.item = item;
    }

    /**
     * Only codes -3 and -1 store the message. Other codes are dropped without any effect.
     */
    @Override
    public final void onMessage(String errorString, int i) {
        if (i == -3 || i == -1) {
            outer.errorMessage = errorString;
        }
    }

    @Override
    public final void onResolved(PlayerState artistDetails) {
        // This passes the item captured when the listener was created, not any later selection.
        Audioplayer.access$3300(outer, item, artistDetails);
    }

    final Audioplayer outer;
}
