/*
 * Drives PlaylistManager through a Device with explicit intents for expand, save, load and cancel.
 * For each it checks which local broadcasts are sent and in what order, the status each carries,
 * the status PlaylistManager reports afterwards, and the current playlist left behind. Each test
 * gets a new Device, so the current playlist and the receivers start empty. The listener from
 * setUp gathers every broadcast across all starts of one test, which is why later checks index
 * past earlier ones.
 */
package com.sellevel.haruskahakumatimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String BROADCAST = PlaylistManager.getPrefix() + "broadcast.";
    /**
     * Written out in full because the tests read the STATUS and PLAYLIST_ID extras by their
     * complete key names.
     */
    private static final String EXTRA = "com.sellevel.haruskahakumatimp3.PlaylistManager.extra.";

    private Device device;
    private List<Intent> heard;

    @Before
    public void setUp() {
        device = new Device();
        // Registered before anything starts, so no broadcast of the test is missed.
        heard = device.listen(BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private Intent intent(String action) {
        // The explicit component lets Device find PlaylistManager as the service to run.
        return new Intent(PlaylistManager.getPrefix() + "action." + action, null, device.app, PlaylistManager.class);
    }

    private Intent expandIntent(String filename) {
        // The four resource arrays supply the tracks; saving after expanding is on, so a good
        // expand is followed by PLAYLIST_SAVED.
        return intent("EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Several intents are all handed over before the worker takes the first, so a CANCEL given
     * second is already delivered when the load or expand begins; run then waits for everything to
     * settle.
     */
    private void start(Intent... intents) {
        device.deliver(intents);
        device.run();
    }

    private ManagerStatus status() {
        return PlaylistManager.getStatus(device.app);
    }

    private Playlist emptyPlaylist() {
        return new Playlist.PlaylistBuilder("list", "List").build();
    }

    @Test
    public void expandsSavesAndLoadsBack() throws Exception {
        PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        start(expandIntent("p.json"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Device.actions(heard));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Middle Tone", expanded.tracks.get(1).title);
        assertEquals("http://localhost:8000/track2.wav", expanded.tracks.get(1).location);
        assertEquals(ManagerStatus.SAVED, status());

        // Reading p.json back with its own loader shows the save wrote the id, the tracks and
        // their fields.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(device.app, "p.json");
        Playlist saved = loader.load(device.app);
        assertEquals("list", saved.id);
        assertEquals(3, saved.tracks.size());
        assertEquals("One second at 880 Hz", saved.tracks.get(2).description);
        assertEquals("audio/wav", saved.tracks.get(2).type);
        // The saved timestamp must be within one minute, 60000 ms, of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
    }

    @Test
    public void expandWithoutPlaylistFails() {
        start(expandIntent("p.json"));

        assertEquals(Arrays.asList("ERROR"), Device.actions(heard));
        // A failure is sent as ERROR with the matching status name in the STATUS extra.
        assertEquals("ERROR_EXPANDING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(ManagerStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void savesAndLoadsTheCurrentPlaylist() {
        PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        start(intent("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "p.json"));
        // Clearing the playlist makes the later name check prove the playlist came from the file.
        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.createLoadIntent(device.app, "p.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), Device.actions(heard));
        assertEquals("list", heard.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("List", PlaylistManager.getCurrentPlaylist().name);
        assertEquals(ManagerStatus.FRESH, status());
    }

    @Test
    public void saveWithoutPlaylistFails() {
        start(intent("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "p.json"));

        assertEquals(Arrays.asList("ERROR"), Device.actions(heard));
        assertEquals(ManagerStatus.ERROR_SAVING, status());
    }

    @Test
    public void loadReportsMissingFileAndEmptyName() {
        // A file that does not exist is not an error: it gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        start(PlaylistManager.createLoadIntent(device.app, "missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), Device.actions(heard));
        assertEquals("NOT_FOUND", heard.get(0).getStringExtra(EXTRA + "STATUS"));

        start(PlaylistManager.createLoadIntent(device.app, ""));
        // An empty name gives ERROR instead; heard still holds the first broadcast, so this one is
        // at index 1.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR"), Device.actions(heard));
        assertEquals("ERROR_LOADING", heard.get(1).getStringExtra(EXTRA + "STATUS"));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void unparsableFileIsALoadError() throws Exception {
        try (OutputStream out = device.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Cut-off JSON, so the file exists but cannot be parsed.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        start(PlaylistManager.createLoadIntent(device.app, "bad.json"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), Device.actions(heard));
        assertEquals("ERROR_LOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(ManagerStatus.ERROR_LOADING, status());
        // The failed load must also clear the busy state.
        assertFalse(PlaylistManager.isLoadingOrExpanding(device.app));
    }

    @Test
    public void cancelEndsLoadAndExpand() {
        PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        // Saving first gives the load below a real file, so it can end early only because of the
        // cancel.
        start(intent("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "p.json"));
        Playlist current = PlaylistManager.getCurrentPlaylist();

        start(PlaylistManager.createLoadIntent(device.app, "p.json"), intent("CANCEL"));
        assertEquals("CANCELLED_LOADING", heard.get(1).getStringExtra(EXTRA + "STATUS"));

        start(expandIntent("p.json"), intent("CANCEL"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), Device.actions(heard));
        assertEquals("CANCELLED_EXPANDING", heard.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(ManagerStatus.CANCELLED_EXPANDING, status());
        // A cancelled expand leaves the very same playlist object current.
        assertSame(current, PlaylistManager.getCurrentPlaylist());
    }
}
