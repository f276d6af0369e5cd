/*
 * Robolectric tests of AudioCacheService against a real HTTP server on the loopback interface.
 * setUp starts the server, binds the service, points it at c.json and collects the cache's and
 * downloader's broadcasts in heard. Each test acts on the service, drives the device with run or
 * until, then checks broadcasts, cache state and files on disk. Assertions compare actions by
 * suffix, such as DOWNLOADED.
 */
package com.sellevel.haruskahakumatimp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sellevel.haruskahakumatimp3.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the action and extra names; the tests join them with a suffix.
     */
    private static final String AUDIO_CACHE = "com.sellevel.haruskahakumatimp3.AudioCache.";
    private static final String DOWNLOADER = "com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.sellevel.haruskahakumatimp3.extra.";
    /**
     * Served as every audio body; the progress test expects one progress value equal to its 100000
     * bytes.
     */
    static final byte[] TONE = new byte[100000];

    private HttpServer server;
    private String site;
    private Device device;
    private AudioCacheService cache;
    private List<Intent> heard;

    /**
     * Serves TONE as audio at any path, and a page at /page.html.
     */
    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port, which setUp reads back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Any path ending in .html gets a small text/html page and every other path gets
                // TONE as audio/wav; refusesAPage relies on the page type.
                boolean page = exchange.getRequestURI().getPath().endsWith(".html");
                byte[] body = page ? "<html></html>".getBytes("UTF-8") : TONE;
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
                // The length is sent up front, so the body goes with a fixed content length rather
                // than chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = serve();
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        device = new Device();
        // The cast works because onBind returns a ServiceBinder holding the service itself.
        cache = ((ServiceBinder<AudioCacheService>) device.service(AudioCacheService.class)
                .onBind(new Intent(device.app, AudioCacheService.class))).getService();
        cache.setCacheFile("c.json");
        device.run();
        // heard is set up after the first run and collects only broadcasts with these actions.
        heard = device.listen(AUDIO_CACHE + "broadcast.DOWNLOADING", DOWNLOADER + "PROGRESS",
                AUDIO_CACHE + "broadcast.DOWNLOADED", AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE",
                AUDIO_CACHE + "broadcast.ERROR", DOWNLOADER + "CANCELLED", AUDIO_CACHE + "broadcast.DELETED",
                AUDIO_CACHE + "broadcast.SAVED", AUDIO_CACHE + "broadcast.LOADED",
                "com.sellevel.haruskahakumatimp3.AudioCacheUpdater.broadcast.SAVED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Asserts that download accepts the URI, runs the device, and returns the full URI for later
     * lookups.
     */
    private String download(String name) {
        String uri = site + name;
        assertTrue(cache.download(uri));
        device.run();
        return uri;
    }

    /**
     * Condition for device.until that becomes true once an action with this suffix has been heard.
     */
    private Callable<Boolean> heardAction(final String name) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Device.actions(heard).contains(name);
            }
        };
    }

    @Test
    public void downloadsAUriOnce() throws Exception {
        final List<Integer> shownProgress = new ArrayList<>();
        final NotificationManager notifications =
                (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progress = new IntentFilter(DOWNLOADER + "PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // On each PROGRESS broadcast, records the progress extra the download notification shows
        // at that moment.
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shownProgress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progress);

        String uri = download("tone.wav");

        assertTrue(Device.actions(heard).containsAll(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
        assertTrue(cache.isCached(uri));
        assertEquals("tone.wav", cache.getItemName(uri));
        assertArrayEquals(TONE, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        // A single entry of 100000 means one progress broadcast, made when the notification showed
        // the whole body.
        assertEquals(Arrays.asList(TONE.length), shownProgress);

        heard.clear();
        download("tone.wav");
        // A second request for a cached URI only reports ALREADY_IN_CACHE, with no DOWNLOADING or
        // PROGRESS, and leaves the service without a foreground notification.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), Device.actions(heard));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void refusesAPage() {
        // The server answers text/html, which the service rejects: status ERROR, not cached, and
        // no file at the path it would use.
        String uri = download("page.html");

        assertTrue(Device.actions(heard).contains("ERROR"));
        assertEquals(Status.ERROR, cache.getCacheItem(uri).status);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void autoplaySendsTheIntentOnceDownloaded() {
        PendingIntent autoplay = PendingIntent.getBroadcast(device.app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent given to startDownload is sent after the download, so the first
        // broadcast intent recorded is autoplay.
        cache.startDownload(site + "tone.wav", false, true, autoplay);
        device.run();

        assertEquals("autoplay", shadowOf(device.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelsADownload() {
        String uri = site + "tone.wav";
        cache.download(uri);
        cache.cancelDownload(uri);
        // Takes the next two started-service intents, from download and from cancelDownload, and
        // hands both to the device before it runs.
        device.deliver(shadowOf(device.app).getNextStartedService(), shadowOf(device.app).getNextStartedService());
        device.run();

        assertTrue(Device.actions(heard).contains("CANCELLED"));
        assertEquals(Status.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String uri = download("tone.wav");
        String path = cache.getFilePath(uri);

        // deleteCache returns true at once, but the test waits for DELETED before checking the
        // file and the entry.
        assertTrue(cache.deleteCache(uri));
        device.until(heardAction("DELETED"));

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savesAndLoadsInANewService() throws Exception {
        String uri = download("tone.wav");
        // SAVE_CACHE writes c.json. The service is then stopped and putCacheMap stores null for
        // c.json, so the new service can know the URI only after LOAD_CACHE reads it back.
        cache.onStartCommand(new Intent(AUDIO_CACHE + "action.SAVE_CACHE"), 0, 1);
        device.run();
        device.stop(AudioCacheService.class);
        AudioCacheService.putCacheMap("c.json", null);
        heard.clear();

        cache = device.service(AudioCacheService.class);
        cache.setCacheFile("c.json");
        cache.onStartCommand(new Intent(AUDIO_CACHE + "action.LOAD_CACHE"), 0, 1);
        device.run();

        assertTrue(Device.actions(heard).contains("LOADED"));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void switchesCacheFilesAndBack() {
        String uri = download("tone.wav");

        // d.json lacks the entry, and switching back to c.json finds it again, so each cache file
        // keeps its own entries.
        cache.setCacheFile("d.json");
        device.run();
        assertFalse(cache.isCached(uri));

        cache.setCacheFile("c.json");
        device.run();
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void mergesAnotherCacheFile() throws Exception {
        String uri = download("tone.wav");
        // Writes a second cache file with one completed entry for another host and merges it. Both
        // entries then count as cached and LOADED is heard. until waits for old.json to be
        // deleted.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFilePath("http://elsewhere/old.wav", "/old.wav");
        other.setCompleted("http://elsewhere/old.wav", true);
        other.write(device.app, "old.json");

        cache.mergeCacheFile("old.json");
        device.run();

        assertTrue(Device.actions(heard).contains("LOADED"));
        assertTrue(cache.isCached("http://elsewhere/old.wav"));
        assertTrue(cache.isCached(uri));
        device.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !device.app.getFileStreamPath("old.json").exists();
            }
        });
    }

    @Test
    public void recordsADownloadForAFileNoLongerCurrent() throws Exception {
        String uri = site + "tone.wav";
        // The download is queued while c.json is current, and the switch to d.json comes before
        // the device runs. The finished download is still recorded in c.json, read here from disk,
        // while d.json's entries lack it.
        cache.download(uri);
        cache.setCacheFile("d.json");
        device.run();

        assertTrue(Device.actions(heard).contains("SAVED"));
        assertTrue(AudioCacheMap.read(device.app, "c.json").isDownloaded(uri));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void dropsTheLeastRecentlyUsedPastCapacity() {
        String uri = download("tone.wav");
        String path = cache.getFilePath(uri);
        heard.clear();

        // Adds getDefaultCapacity() READY entries after the download, one more entry than capacity
        // in all. The download is the least recently used, so it alone goes: one DELETED naming it
        // in FROM_URI, its file gone and its entry removed.
        for (int i = 1; i <= AudioCacheService.getDefaultCapacity(); i++) {
            cache.setStatus("http://elsewhere/" + i, Status.READY);
        }
        device.run();

        assertEquals(Arrays.asList("DELETED"), Device.actions(heard));
        assertEquals(uri, heard.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasItem(uri));
    }
}
