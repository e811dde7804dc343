package com.renvafen.d2;

/**
 * Stand-in for the app's playback service, which is not among its files: of it only the two calls
 * that the playlist manager makes are here, and it keeps the playlist that it is told of.
 */
final class AudioService {
    /**
     * Volatile so a playlist set on the manager's worker thread is seen by other threads. Each
     * call replaces the last one.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
