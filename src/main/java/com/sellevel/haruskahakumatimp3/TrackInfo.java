/*
 * Immutable tag values given to TrackInfoListener; TrackInfoDialogListener copies them into the
 * activity's info fields.
 */
package com.sellevel.haruskahakumatimp3;

/**
 * The tags read from a cached track.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
