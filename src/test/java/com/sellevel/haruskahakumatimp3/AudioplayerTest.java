/*
 * Drives the Audioplayer activity end to end under Robolectric. A test may first write the
 * playlist file that the activity reads on start, then starts it, lays out the track list to get
 * rows, and taps or long-presses them. It then checks the services, dialogs and toasts that
 * result. Downloads come from AudioCacheServiceTest's local server, and tags or read errors are
 * fed in through ShadowMediaMetadataRetriever for the cached file path.
 */
package com.sellevel.haruskahakumatimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private HttpServer server;
    private Device device;
    private ActivityController<Audioplayer> controller;

    @Before
    public void setUp() throws Exception {
        server = AudioCacheServiceTest.serve();
        device = new Device();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audioplayer start() {
        // setup takes the activity through create, start and resume and makes it visible; the
        // device is then run once before the activity is returned.
        controller = Robolectric.buildActivity(Audioplayer.class).setup();
        device.run();
        return controller.get();
    }

    /**
     * Saves the playlist file that a later start loads.
     */
    private void savePlaylist(String[] files, String[] titles) throws Exception {
        // new String[n] holds only nulls, so descriptions and types are null and save leaves them
        // out of the file.
        String[] none = new String[files.length];
        // build can't return null here because nothing cancels this builder.
        Playlist playlist = new Playlist.PlaylistBuilder("main", "Saved").expand(files, titles, none, none).build();
        new Playlist.PlaylistLoader(playlist).save(device.app, Audioplayer.PLAYLIST_FILE);
    }

    private static List<View> rows(Audioplayer activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // Measuring and laying out at a fixed 480 by 800 pixels makes the RecyclerView create row
        // views; only rows that fit become children, so the tests use short lists or early rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> titles(Audioplayer activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity)) {
            titles.add(((TextView) row.findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Long-presses the row and picks the context menu's item.
     */
    private void pick(Audioplayer activity, int row, String item) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        rows(activity).get(row).createContextMenu(menu);
        // Every menu item whose title matches is selected, and the device runs once afterwards.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(item)) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        device.run();
    }

    private Callable<Boolean> dialogShown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True once the latest AlertDialog exists and is showing; used with device.until.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return (dialog != null) && dialog.isShowing();
            }
        };
    }

    @Test
    public void firstStartExpandsTheTracksAndALaterStartLoadsThem() {
        // No playlist file exists on the first start, so the titles come from the shipped arrays
        // and the status is SAVED. After destroy and a fresh Device, the second start reports
        // FRESH with the same titles.
        Audioplayer activity = start();
        List<String> shipped = Arrays.asList(activity.getResources().getStringArray(R.array.track_titles));
        assertEquals(shipped, titles(activity));
        assertEquals(ManagerStatus.SAVED, PlaylistManager.getStatus(activity));

        controller.destroy();
        device = new Device();
        activity = start();
        assertEquals(ManagerStatus.FRESH, PlaylistManager.getStatus(activity));
        assertEquals(shipped, titles(activity));
    }

    @Test
    public void tapPlaysTheTrackThenTheNext() {
        Audioplayer activity = start();
        String[] files = activity.getResources().getStringArray(R.array.track_files);
        for (String file : files) {
            // Each file gets media info with a 1000 ms duration and no preparation delay, so
            // ShadowMediaPlayer can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }

        // Tapping row 1 plays files[1], and a completion moves on to files[2]; the test expects
        // the service to stop itself after the second completion.
        rows(activity).get(1).performClick();
        device.run();
        AudioService service = device.service(AudioService.class);
        assertEquals(DataSource.toDataSource(files[1]), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());

        shadowOf(service.player).invokeCompletionListener();
        assertEquals(DataSource.toDataSource(files[2]), shadowOf(service.player).getDataSource());
        shadowOf(service.player).invokeCompletionListener();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tapOnATrackWithoutLocationShowsTheError() throws Exception {
        // An empty location takes ItemResolver's first branch, which sends track_has_no_location
        // with code -1. PlayItemListener keeps the message, and the dialog shown is not the
        // track-info one, since showingTrackInfo stays false.
        savePlaylist(new String[]{""}, new String[]{"Nowhere"});
        Audioplayer activity = start();

        rows(activity).get(0).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.showingTrackInfo);
        assertEquals(activity.getString(R.string.track_has_no_location, "Nowhere"),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void downloadAndDeleteReachTheCache() throws Exception {
        String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        savePlaylist(new String[]{site + "one.wav"}, new String[]{"One"});
        Audioplayer activity = start();
        AudioCacheService cache = device.service(AudioCacheService.class);

        // pick runs the device, so isCached is checked after the download; the deletion is awaited
        // with until.
        pick(activity, 0, "Download");
        assertTrue(cache.isCached(site + "one.wav"));

        pick(activity, 0, "Delete download");
        device.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.isCached(site + "one.wav");
            }
        });
    }

    @Test
    public void trackInfoShowsTheTagsOfACachedTrack() throws Exception {
        String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        savePlaylist(new String[]{site + "one.wav", site + "two.wav"}, new String[]{"One", "Two"});
        Audioplayer activity = start();
        pick(activity, 0, "Download");
        String path = device.service(AudioCacheService.class).getFilePath(site + "one.wav");
        // Tags are registered only for the first track's cached path, so the second track reads
        // none.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");

        pick(activity, 0, "Track info");
        device.until(dialogShown());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("One", shadowOf(dialog).getTitle().toString());
        // The second track was never downloaded, so its text has only Title and Location, with no
        // empty tag lines.
        assertEquals("Title: One\nArtist: Test Tones\nAlbum: Sine Waves\nGenre: Test\nLocation: " + site + "one.wav",
                shadowOf(dialog).getMessage().toString());
        // A successful info lookup leaves no error message behind.
        assertNull(activity.errorMessage);

        dialog.dismiss();
        pick(activity, 1, "Track info");
        device.until(dialogShown());
        assertEquals("Title: Two\nLocation: " + site + "two.wav",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void trackInfoThatCannotBeReadShowsAToast() throws Exception {
        String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        savePlaylist(new String[]{site + "one.wav"}, new String[]{"One"});
        Audioplayer activity = start();
        pick(activity, 0, "Download");
        String path = device.service(AudioCacheService.class).getFilePath(site + "one.wav");
        // An exception registered for the cached path makes reading the tags fail, which ends in
        // TrackInfoToastRunnable's toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));

        pick(activity, 0, "Track info");
        device.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
