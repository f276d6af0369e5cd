/*
 * Saves a map that AudioCacheService already has registered to its app-private file, then
 * broadcasts SAVED or ERROR with the filename. It never reads or creates a map itself, and it
 * stays in the foreground with a notification while it works.
 */
package com.sellevel.haruskahakumatimp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file. It is started
 * with startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.sellevel.haruskahakumatimp3.extra.FILENAME";
    /**
     * AudioCacheUpdater uses the same ID, so both writers share one notification slot.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache writers show while in the foreground, on AudioCacheService's
     * channel.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going into the foreground in onCreate, before any intent is handled, meets the
        // startForegroundService requirement however long the queue is.
        startForeground(NOTIFICATION_ID, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The result stays ERROR both when no map is registered for the filename and when writing
        // fails.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.sellevel.haruskahakumatimp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
