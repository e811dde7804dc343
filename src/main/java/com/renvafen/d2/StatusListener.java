package com.renvafen.d2;

/**
 * Told when the status of one cached URL changes.
 */
public interface StatusListener {
    /**
     * urlStr is the URL whose cache item moved to status.
     */
    void onStatusChanged(String urlStr, CacheItem.Status status);
}
