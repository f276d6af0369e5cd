/*
 * Handles only the SET_DOWNLOADED action, marking KEY as downloaded at PATH in the named cache
 * file and then rewriting that file. It uses the map registered with AudioCacheService if there is
 * one, and otherwise reads the file. It runs in the foreground with the saver's notification and
 * broadcasts SAVED or ERROR.
 */
package com.sellevel.haruskahakumatimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sellevel.haruskahakumatimp3.CacheItem.Status;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.sellevel.haruskahakumatimp3.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null)
                || !"com.sellevel.haruskahakumatimp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            // A missing file starts an empty map with the default capacity. A file that cannot be
            // parsed leads to ERROR, and the file is left unchanged.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // The path and the completed flag are set before the status, so a status listener on a
            // registered map already sees them in place.
            map.setFilePath(key, path);
            map.setCompleted(key, true);
            map.setStatus(key, Status.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.sellevel.haruskahakumatimp3.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
