/*
 * Loads a cache map from an app-private file on a worker thread and registers it with
 * AudioCacheService under the file's name. It then announces the outcome as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.sellevel.haruskahakumatimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from internal storage and registers its map with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.sellevel.haruskahakumatimp3.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.sellevel.haruskahakumatimp3.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // FileNotFoundException is caught before IOException, so a missing file gets its own
            // outcome instead of ERROR. If reading, parsing or anything at run time fails,
            // putCacheMap is never reached and no map is registered.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.sellevel.haruskahakumatimp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The filename and the MERGE_AND_DELETE flag (false when absent) go back with the result,
        // so the receiver can tell which load this answers and with which flag it was asked.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
