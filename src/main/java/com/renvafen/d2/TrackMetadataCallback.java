package com.renvafen.d2;

/**
 * Receives a track's metadata on the main thread, or null where none could be read.
 */
public interface TrackMetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
