/*
 * Immutable track record. Its location is both the source AudioService plays and the key the cache
 * is asked about.
 */
package com.sellevel.haruskahakumatimp3;

/**
 * One track of a playlist.
 */
final class AudioItem {
    final String title;
    final String location;
    final String description;
    final String type;

    AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
