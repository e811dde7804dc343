package com.renvafen.d2;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that private file, in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache's helper services run in the foreground under one notification of their own, on
     * the channel that AudioCacheService creates.
     */
    static void enterForeground(final Service service) {
        // All helpers share this one id, so they show one notification between them. On Android 8
        // and later the "audio_cache" channel must already exist.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Entered before the write, so the whole write runs in the foreground.
        enterForeground(this);
        final String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
        // Only a registered map is written. An unregistered name ends as ERROR and leaves the file
        // untouched.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (null != cacheMap) {
            try {
                cacheMap.write(this, fileName);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in SAVED or ERROR, and carries the file name.
        final Intent done = new Intent("com.renvafen.d2.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.renvafen.d2.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
