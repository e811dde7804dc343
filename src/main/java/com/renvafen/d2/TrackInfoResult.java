package com.renvafen.d2;

/**
 * How a track's URL answered: whether the lookup succeeded, and the content type it gave.
 */
public class TrackInfoResult {
    /**
     * contentType is null when the URL could not be reached.
     */
    final boolean success;
    final String contentType;

    TrackInfoResult(final boolean success, final String contentType) {
        this.success = success;
        this.contentType = contentType;
    }
}
