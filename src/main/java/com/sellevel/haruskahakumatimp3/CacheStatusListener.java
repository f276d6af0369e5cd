/*
 * Setter contract for recording a download's progress, status and completion. CacheStatusCallback
 * is the separate hook that is told of status changes by key.
 */
package com.sellevel.haruskahakumatimp3;

import com.sellevel.haruskahakumatimp3.CacheItem.Status;

/**
 * The setters through which a cache item's download state is recorded.
 */
public interface CacheStatusListener {
    interface CacheStatusCallback {
        void onStatusChanged(String key, Status status);
    }

    void setProgress(String from, int progress);

    void setProgress(String from, int progress, Status status);

    void setStatus(String from, Status status);

    void setCompleted(String filename, boolean completed);
}
