package com.renvafen.d2;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's artist, album and year, as its file's metadata gives them.
 */
public class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the metadata of the audio at the URL off the main thread and hands it to the callback
     * on the main thread.
     */
    static void read(final String url, final TrackMetadataCallback callback) {
        new AsyncTask<Void, Void, TrackMetadata>() {
            @Override
            protected TrackMetadata doInBackground(final Void... none) {
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // The empty map sends no extra request headers.
                    retriever.setDataSource(url, new HashMap<String, String>());
                    // Any key the file lacks comes back null, so each field may be null.
                    return new TrackMetadata(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                }
                catch (RuntimeException e) {
                    // A failed read returns null, which reaches the callback as "no metadata".
                    return null;
                }
                finally {
                    try {
                        // release is declared to throw IOException; a failure here is ignored so
                        // it cannot replace the result.
                        retriever.release();
                    }
                    catch (IOException ignore) {}
                }
            }

            @Override
            protected void onPostExecute(final TrackMetadata metadata) {
                // Runs on the main thread, so the callback may touch views.
                callback.onMetadata(metadata);
            }
        }.execute();
    }
}
