/*
 * Deletes the file at the first path given to execute on a background thread and passes the
 * outcome to the callback on the main thread; any further paths are ignored.
 */
package com.renvafen.d2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports back on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
