/*
 * Handles download requests one at a time on the IntentService worker and reports each as local
 * broadcasts ending in DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED or ERROR. A target already on
 * disk counts as downloaded unless OVERWRITE is set; otherwise the reply's status and content type
 * are checked before any byte is written. The cancelled flag, set from onDestroy, is read between
 * buffer reads, and a cancelled or failed download deletes its partial file.
 */
package com.renvafen.d2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URL to a file and reports each step by local broadcast. Every broadcast carries
 * the request's extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while the loop reads it on the worker.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // A download still running when the service is stopped ends as CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    private Intent event(final Intent request, final String name) {
        // Each event copies all of the request's extras, so receivers can tell which request it
        // answers.
        return new Intent("com.renvafen.d2.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(final Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    private void sendError(final Intent request, final String message) {
        send(event(request, "ERROR").putExtra("com.renvafen.d2.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final File file = new File(intent.getStringExtra("com.renvafen.d2.extra.TO_PATH"));
        // Skips the network entirely; the existing file's size and type are not checked.
        if (!intent.getBooleanExtra("com.renvafen.d2.extra.OVERWRITE", false) && file.exists()) {
            send(event(intent, "DOWNLOADED"));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.renvafen.d2.extra.FROM_URI")).openConnection();
            final String accept = intent.getStringExtra("com.renvafen.d2.extra.ACCEPT_HEADER");
            if (null != accept)
                connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // Example: a 404 reply ends here with an ERROR message of "HTTP 404" and the server's
            // reason phrase, before the file is opened.
            if (400 <= code) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.renvafen.d2.extra.UNACCEPTABLE_MIME_TYPES");
            if ((null != type) && (null != unacceptable) &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            send(event(intent, "DOWNLOADING"));
            // An unknown length of -1 becomes 0, which receivers then see as TOTAL_BYTES.
            final long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[65536];
                // Ends at end of stream or once cancelled; a read of zero bytes would also end it.
                for (int n; !cancelled && (0 < (n = in.read(buffer))); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One report for each full buffer's worth, and one at the end.
                    if ((done - reported >= buffer.length) || (done == total)) {
                        // Example: with a total of 150000 and full 65536-byte reads, reports go
                        // out at 65536, 131072 and 150000.
                        reported = done;
                        send(event(intent, "PROGRESS")
                                .putExtra("com.renvafen.d2.extra.PROGRESS_BYTES", done)
                                .putExtra("com.renvafen.d2.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                // Removing the partial file keeps a later request without OVERWRITE from taking it
                // as a finished download.
                file.delete();
                send(event(intent, "CANCELLED"));
            }
            else
                send(event(intent, "DOWNLOADED"));
        }
        catch (IOException e) {
            // Also reached when opening the connection fails, before the file exists, in which
            // case delete just returns false.
            file.delete();
            sendError(intent, e.getMessage());
        }
        finally {
            // Runs after the early returns too.
            if (null != connection)
                connection.disconnect();
        }
    }
}
