package com.renvafen.d2;

/**
 * One URL's entry in the audio cache: where its file is, whether it is downloaded, and how far.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Volatile because entries are read and written from several threads. The path starts as ""
     * rather than null.
     */
    public volatile String filePath = "";
    public volatile boolean downloaded;
    public volatile Status status = Status.READY;
    public volatile int progress;

    /**
     * A new instance every time, so changes made to it never reach another caller.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
