/*
 * Mutable per-URI download record. Its defaults (empty name and path, READY, zero progress, not
 * completed) are what a URI without a record reads as.
 */
package com.sellevel.haruskahakumatimp3;

/**
 * One cached URI.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String name = "";
    public String filePath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean completed;

    static CacheItem empty() {
        return new CacheItem();
    }
}
