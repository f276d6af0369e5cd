/*
 * Turns an item into a PlayerState and reports to the Listener exactly once per call. A null or
 * empty location is reported as a message with code -1, which PlayItemListener keeps. Otherwise a
 * cached copy wins over streaming, and a null cache means the item is streamed.
 */
package com.sellevel.haruskahakumatimp3;

import android.content.Context;

/**
 * Finds what a track plays from: its cached file when AudioCacheService holds one, else its
 * location, streamed.
 */
final class ItemResolver {
    interface Listener {
        void onResolved(PlayerState playerState);

        void onMessage(String message, int code);
    }

    private ItemResolver() {
    }

    static void resolve(Context context, AudioCacheService cache, AudioItem item, Listener listener) {
        if ((item.location == null) || (item.location.length() == 0)) {
            listener.onMessage(context.getString(R.string.track_has_no_location, item.title), -1);
        } else if ((cache != null) && cache.isCached(item.location)) {
            listener.onResolved(new PlayerState(cache.getFilePath(item.location), false));
        } else {
            listener.onResolved(new PlayerState(item.location, true));
        }
    }
}
