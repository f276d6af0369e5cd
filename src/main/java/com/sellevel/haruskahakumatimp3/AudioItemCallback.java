/*
 * Passes the result of resolving an item on to the owning Audioplayer. A resolved PlayerState goes
 * to Audioplayer.playResolved together with the stored item. Messages with code -1 or -3 become
 * the owner's error message, and any other code is ignored.
 */
package com.sellevel.haruskahakumatimp3;

final class AudioItemCallback
        implements ItemResolver.Listener {

    AudioItemCallback(Audioplayer parentAudioplayer, AudioItem audioItem) {
        this.owner = parentAudioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(PlayerState playerState) {
        Audioplayer.playResolved(this.owner, this.item, playerState);
    }

    @Override
    public final void onMessage(String message, int code) {
        if ((code == -1) || (code == -3)) {
            this.owner.errorMessage = message;
        }
    }

    final AudioItem item;
    final Audioplayer owner;
}
