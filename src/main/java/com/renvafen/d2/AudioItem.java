package com.renvafen.d2;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /**
     * Playlist writes all four fields with writeUTF, so none may be null when the playlist is
     * saved.
     */
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(final String file, final String title, final String description,
              final String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Lists show a track by its title.
     */
    @Override
    public String toString() {
        return title;
    }
}
