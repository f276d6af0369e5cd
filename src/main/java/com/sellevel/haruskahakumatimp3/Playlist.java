/*
 * Holds an immutable playlist and the two ways to make one. PlaylistLoader reads a JSON file in
 * open, keeps the result for load, and writes a file in save. It tracks progress in a volatile
 * state that setState never moves off CANCELLED. PlaylistBuilder collects AudioItems from parallel
 * arrays in expand and copies them into a Playlist in build. Another thread can stop either one
 * between units of work: the loader checks once per read chunk, the builder once per track.
 */
package com.sellevel.haruskahakumatimp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's playlist: its keys and its tracks. PlaylistLoader reads and writes it as JSON in
 * internal storage; PlaylistBuilder makes one from resource arrays.
 */
final class Playlist {
    final String id;
    final String name;
    final String serverAddressKey;
    final String serverPortKey;
    final String typeKey;
    final String trackOffsetKey;
    final List<AudioItem> tracks;

    private Playlist(String id, String name, String serverAddressKey, String serverPortKey,
                     String typeKey, String trackOffsetKey, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.serverAddressKey = serverAddressKey;
        this.serverPortKey = serverPortKey;
        this.typeKey = typeKey;
        this.trackOffsetKey = trackOffsetKey;
        // unmodifiableList wraps without copying, so the list passed in must not change later;
        // open builds a fresh list and build passes a copy.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads a playlist file (open, then load) or writes one (save). Another thread may set state
     * to CANCELLED, which stops a read.
     */
    static final class PlaylistLoader {
        enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile so the read loop in open sees a CANCELLED written by another thread.
         */
        volatile LoaderState state = LoaderState.IDLE;
        // When the file that open read was saved.
        long timestamp;
        /**
         * Null until open parses a file or the second constructor sets it; save dereferences it,
         * so save needs one of those first.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that can't be parsed leaves the
         * loader failed.
         */
        void open(Context context, String filename) throws IOException {
            setState(LoaderState.LOADING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                // Reads 4096-byte chunks and checks for a cancel before keeping each one; a
                // 10000-byte file takes reads of 4096, 4096 and 1808. Returning on a cancel leaves
                // playlist and timestamp unchanged, and try-with-resources still closes the
                // stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            // Bad syntax or a missing tracks array or saved value sets FAILED without throwing, so
            // callers must check isFailed.
            try {
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = o.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    // Absent and JSON-null fields both come back as null through string, which
                    // matches save leaving null fields out.
                    tracks.add(new AudioItem(string(t, "title"), string(t, "location"),
                            string(t, "description"), string(t, "type")));
                }
                timestamp = o.getLong("saved");
                playlist = new Playlist(string(o, "id"), string(o, "name"), string(o, "serverAddressKey"),
                        string(o, "serverPortKey"), string(o, "typeKey"), string(o, "trackOffsetKey"), tracks);
                setState(LoaderState.LOADED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        /**
         * isNull is true both for a missing key and for JSON null, so neither case throws here.
         */
        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        /**
         * A cancel that came in meanwhile stays.
         */
        private synchronized void setState(LoaderState newState) {
            // synchronized makes the check and the write one step for concurrent setState calls.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Returns the playlist from the constructor or from the last successful open, and null if
         * there is neither, even after a failed or cancelled open.
         */
        Playlist load(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        void save(Context context, String filename) throws IOException {
            setState(LoaderState.SAVING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // org.json's put with a null value removes the key, so null fields are not
                    // written.
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("type", item.type));
                }
                // The time of writing is stored under saved, which open reads back into timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject().put("saved", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("serverAddressKey", playlist.serverAddressKey)
                        .put("serverPortKey", playlist.serverPortKey).put("typeKey", playlist.typeKey)
                        .put("trackOffsetKey", playlist.trackOffsetKey).put("tracks", tracks);
                out.write(o.toString().getBytes("UTF-8"));
                setState(LoaderState.SAVED);
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                // A JSONException is wrapped so callers handle only IOException; the state is
                // FAILED in both cases.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Makes a playlist with the given id and name from the tracks that expand adds.
     */
    static final class PlaylistBuilder {
        private final String id;
        private final String name;
        /**
         * Keys the caller sets before build; any left unset stay null in the playlist.
         */
        String serverAddressKey;
        String serverPortKey;
        String typeKey;
        String trackOffsetKey;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile so another thread can watch progress and cancel while expand runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each index of the arrays, until a cancel comes in.
         */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // titles, descriptions and types are indexed by files' positions, so each must be at
            // least files.length long; with 3 files and 2 titles the third step throws
            // ArrayIndexOutOfBoundsException. A cancel stops the loop between tracks and keeps the
            // tracks already added.
            started = true;
            running = true;
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            running = false;
            return this;
        }

        Playlist build() {
            // Nothing here resets a cancel, so every build after one returns null. Otherwise the
            // tracks are copied, so a later expand can't change a built playlist.
            started = false;
            if (cancelled) {
                return null;
            }
            return new Playlist(id, name, serverAddressKey, serverPortKey, typeKey, trackOffsetKey,
                    new ArrayList<>(tracks));
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
