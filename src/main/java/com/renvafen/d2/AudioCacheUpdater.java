package com.renvafen.d2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (action
 * SET_DOWNLOADED), in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioCacheSaver.enterForeground(this);
        final String fileName = intent.getStringExtra("com.renvafen.d2.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.renvafen.d2.extra.KEY");
        String result = "ERROR";
        try {
            // The registered map if that file is still in use, else the file's own contents.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (null == cacheMap)
                cacheMap = AudioCacheMap.read(this, fileName);
            // The entry is created if the key has none.
            cacheMap.setPath(key, intent.getStringExtra("com.renvafen.d2.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            // The whole map is rewritten, not just this entry.
            cacheMap.write(this, fileName);
            result = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came.
        final Intent done = new Intent("com.renvafen.d2.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
