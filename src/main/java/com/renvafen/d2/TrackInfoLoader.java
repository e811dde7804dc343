/*
 * Sends a HEAD request for one URL on a background thread and reports on the main thread whether
 * it answered, along with the content type it gave. The error field starts at zero, is set in
 * doInBackground and is read in onPostExecute. When it is nonzero the callback gets onError first,
 * and onLoaded follows whether or not there was an error.
 */
package com.renvafen.d2;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks a track's URL up over HTTP off the main thread, and answers on the main thread.
 */
public class TrackInfoLoader extends AsyncTask<String, Void, TrackInfoResult> {
    public interface Callback {
        void onLoaded(TrackInfoResult result);

        void onError(String url, int code);
    }

    /** The URL could not be reached. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -3;

    private final Callback callback;
    private String url;
    private int error;

    public TrackInfoLoader(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfoResult doInBackground(final String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            // Any status of 400 or above marks the lookup failed, yet the content type is still
            // returned, so a 404 gives a result with success false and its type.
            if (400 <= connection.getResponseCode())
                error = ERROR_HTTP_STATUS;
            return new TrackInfoResult(0 == error, connection.getContentType());
        }
        catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return new TrackInfoResult(false, null);
        }
        finally {
            if (null != connection)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(final TrackInfoResult result) {
        if (0 != error)
            callback.onError(url, error);
        callback.onLoaded(result);
    }
}
