/*
 * Works through an IntentService queue on one worker thread, so downloads run one after another in
 * arrival order. Cancellation bypasses the queue: onStartCommand records a CANCEL's URI at once,
 * and a queued or running download of that URI checks the set and stops. Every broadcast copies
 * all of the request's extras, so receivers can match it by FROM_URI or their own extras; ERROR
 * adds ERROR_MESSAGE and PROGRESS adds byte counts.
 */
package com.sellevel.haruskahakumatimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step as a
 * local broadcast that carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.sellevel.haruskahakumatimp3.extra.";
    private static final String BROADCAST = "com.sellevel.haruskahakumatimp3.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.sellevel.haruskahakumatimp3.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLISECS = 200;

    /**
     * URIs whose CANCEL has arrived. onStartCommand adds them on the main thread as the CANCEL
     * arrives; the CANCEL's own turn on the worker thread, after the download queued before it,
     * removes them.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // Calling super still queues the CANCEL itself, and that queued turn is what later removes
        // the URI from cancelled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        // When this runs, every download queued before the cancel has already run, so the URI can
        // be cleared and later requests for it download normally. A cancel with nothing of its URI
        // pending has no effect.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        // A download queued before the cancel but not yet started ends here without any network
        // request. Every such request for the URI is skipped until the cancel's own turn.
        if (cancelled.contains(from)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 becomes an IOException, which leads to an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lower-cased, so text/HTML; charset=utf-8 is
            // compared as text/html and the list must hold lower-case types. The check is skipped
            // when either the list or the content type is missing.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = System.currentTimeMillis();
            File dir = file.getParentFile();
            if (dir != null) {
                // Creates the download folder on first use. If that fails, the error shows up when
                // the file is opened.
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before writing each buffer, so a cancel takes effect within one read
                    // of its arrival.
                    if (cancelled.contains(from)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Sends at most one PROGRESS every 200 ms, so a 10-second download sends about
                    // 50 whatever the read size.
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLISECS) {
                        lastReport = System.currentTimeMillis();
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // This is also true when the cancel arrived after the last read, so a file that
            // finished downloading is still discarded.
            if (cancelled.contains(from)) {
                file.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // A final PROGRESS with the full count is sent because the interval may have held back
            // the most recent one.
            broadcastProgress(intent, done, total);
            broadcast("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // Removes a partial or empty file. An error during the copy only reaches this point
            // after the try-with-resources has closed the file.
            file.delete();
            Intent error = new Intent(BROADCAST + "ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtras(intent);
            // String.valueOf turns a null message into the text null instead of leaving the extra
            // out.
            error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // Runs on every path, including the CANCELLED return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent progress = new Intent(BROADCAST + "PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        progress.putExtras(request);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
