/*
 * Loads one cache file in the background and announces the outcome by local broadcast. The file
 * name comes in the FILENAME extra; a map that is read is registered with AudioCacheService under
 * that name, and the broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.renvafen.d2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from a private file and registers it under that file's name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
        }
        catch (FileNotFoundException e) {
            // A missing file is an expected outcome, so it is reported without a stack trace.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent done = new Intent("com.renvafen.d2.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.renvafen.d2.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is echoed back, false if it was absent, for the receiver to act on.
        done.putExtra("com.renvafen.d2.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.renvafen.d2.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
