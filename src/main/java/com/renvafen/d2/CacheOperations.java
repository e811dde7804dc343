package com.renvafen.d2;

/**
 * What a bound client of the audio cache may report back to it.
 */
public interface CacheOperations {
    /**
     * Progress for one URL, as the client reports it.
     */
    void setProgress(String urlStr, int progress);
}
