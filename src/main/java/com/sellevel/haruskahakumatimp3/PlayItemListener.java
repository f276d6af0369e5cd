/*
 * Carries ItemResolver's answer for one item back to the Audioplayer that created this listener.
 * The answer is either a PlayerState for playResolved or an error message. ItemResolver's
 * missing-location case sends code -1, so its message is kept.
 */
package com.sellevel.haruskahakumatimp3;

final class PlayItemListener
        implements ItemResolver.Listener {

    final AudioItem item;

    PlayItemListener(Audioplayer audioplayer, AudioItem item) {
        outer = audioplayer;
        this.item = item;
    }

    /**
     * Only codes -3 and -1 store the message. Other codes are dropped without any effect.
     */
    @Override
    public final void onMessage(String message, int code) {
        if (code == -3 || code == -1) {
            outer.errorMessage = message;
        }
    }

    @Override
    public final void onResolved(PlayerState playerState) {
        // This passes the item captured when the listener was created, not any later selection.
        Audioplayer.playResolved(outer, item, playerState);
    }

    final Audioplayer outer;
}
