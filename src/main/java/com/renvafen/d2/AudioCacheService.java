/*
 * Keeps an in-memory map of cached audio files for one current cache file, and hands downloads,
 * loads, saves, updates and deletions to other services, tracking their outcomes through local
 * broadcasts. Requests arrive as onStartCommand actions or as calls through the binder. Each
 * download given to FileDownloader raises activeDownloadCount, puts the service in the foreground
 * and records the URL in pendingUrls; each terminal event removes the URL and lowers the count,
 * and at zero the service saves if anything changed and leaves the foreground. Saves and loads are
 * kept in order through savingFileName, loadingFileName and queuedFileName. A static registry maps
 * file names to cache maps, and startSave and the loader receiver use it to find a map by name.
 */
package com.renvafen.d2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheOperations {
    /**
     * Name of the cache file whose map is current. Download broadcasts carry the file name their
     * download was started for, and comparing it with this field decides whether an event belongs
     * to the current map. It stays empty until setCurrentFile runs.
     */
    String currentFileName = "";
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcaster;

    /**
     * Only passes the call on; the cache map and registry are kept.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles FileDownloader results. An event counts as current when its AUDIO_CACHE_FILENAME
     * extra matches currentFileName. An event for another file is handled only if the current map
     * already has an entry for its URL, except that DOWNLOADED is also forwarded to
     * AudioCacheUpdater. Each action is tested with a separate if, but an intent has one action,
     * so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {

        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String AUDIO_CACHE_FILENAME = intent.getStringExtra("com.renvafen.d2.extra.AUDIO_CACHE_FILENAME");
            // A missing extra counts as not current. Example: a download starts while "a" is
            // current, then "b" becomes current; its DOWNLOADED event carries "a", so isCurrent is
            // false.
            final boolean isCurrent = (null != AUDIO_CACHE_FILENAME) && AUDIO_CACHE_FILENAME.equals(currentFileName);
            if ("com.renvafen.d2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String FROM_URI = intent.getStringExtra("com.renvafen.d2.extra.FROM_URI");
                if ((null != FROM_URI) && (0 < FROM_URI.length())) {
                    // Adds the URL to pendingUrls without raising activeDownloadCount. The
                    // terminal handlers clamp the count at zero, which keeps it from going
                    // negative when no increment matched.
                    if (!isCurrent && !cacheMap.hasEntry(FROM_URI)) return;
                    final String TO_PATH = intent.getStringExtra("com.renvafen.d2.extra.TO_PATH");
                    cacheMap.setStatus(FROM_URI, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(FROM_URI);
                    broadcastDownloading(FROM_URI, TO_PATH);
                }
            }
            if ("com.renvafen.d2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String FROM_URI = intent.getStringExtra("com.renvafen.d2.extra.FROM_URI");
                // An empty or missing URL drops the whole event, including the forwarding to the
                // updater below.
                if ((null == FROM_URI) || (0 >= FROM_URI.length())) return;
                if (isCurrent || cacheMap.hasEntry(FROM_URI)) {
                    final String TO_PATH = intent.getStringExtra("com.renvafen.d2.extra.TO_PATH");
                    cacheMap.setDownloaded(FROM_URI, true);
                    cacheMap.setStatus(FROM_URI, CacheItem.Status.DOWNLOADED);
                    // Autoplay fires only when both the flag and the PendingIntent are present; a
                    // cancelled PendingIntent is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.renvafen.d2.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent AUTOPLAY_INTENT = intent.getParcelableExtra("com.renvafen.d2.extra.AUTOPLAY_INTENT");
                        if (null != AUTOPLAY_INTENT) {
                            try {
                                AUTOPLAY_INTENT.send();
                            }
                            catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    // Computed before the URL is removed from pendingUrls, because after removal
                    // isPending would return false and the count would not be lowered.
                    boolean isActive = isCurrent || isPending(FROM_URI);
                    // An emptied set is replaced by null. isPending treats null as empty, and
                    // addPendingUrl creates a new set when needed.
                    if (null != pendingUrls) {
                        pendingUrls.remove(FROM_URI);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(FROM_URI, TO_PATH);
                    // Example: two downloads started give a count of 2. The first DOWNLOADED
                    // lowers it to 1 and the notification stays. The second lowers it to 0, saves
                    // the current file if it changed, and stopForeground(true) removes the
                    // notification.
                    if (isActive) {
                        activeDownloadCount -= 1;
                        if (0 >= activeDownloadCount) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs after the block above, so a non-current URL that the current map also knows
                // is marked downloaded here and also forwarded. A non-current URL the map does not
                // know skips the block above and keeps its pendingUrls entry and count; the
                // updater's SAVED, CANCELLED or ERROR broadcast lowers them later.
                if (!isCurrent) {
                    // The download belongs to another cache file; let the updater record it there.
                    final String TO_PATH = intent.getStringExtra("com.renvafen.d2.extra.TO_PATH");
                    if ((null == AUDIO_CACHE_FILENAME) || (AUDIO_CACHE_FILENAME.isEmpty()) ||
                        (null == FROM_URI) || FROM_URI.isEmpty() || (null == TO_PATH) ||
                            TO_PATH.isEmpty())
                        return;

                    // Copies every extra of the downloader's intent, including AUTOPLAY and
                    // AUTOPLAY_INTENT, then sets KEY and PATH, which the updater's intent uses for
                    // the URL and the file path.
                    final Intent updateIntent = new Intent("com.renvafen.d2.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (null != intent)
                        updateIntent.putExtras(intent.getExtras());
                    updateIntent.putExtra("com.renvafen.d2.extra.AUDIO_CACHE_FILENAME", AUDIO_CACHE_FILENAME);
                    updateIntent.putExtra("com.renvafen.d2.extra.KEY", FROM_URI);
                    updateIntent.putExtra("com.renvafen.d2.extra.PATH", TO_PATH);
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            }
            // Updates the download notification only. Status and pending state are left as they
            // are.
            if ("com.renvafen.d2.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String FROM_URI = intent.getStringExtra("com.renvafen.d2.extra.FROM_URI");
                if ((null == FROM_URI) || (0 >= FROM_URI.length())) return;
                if (!isCurrent && !cacheMap.hasEntry(FROM_URI)) return;
                final long PROGRESS_BYTES = intent.getLongExtra("com.renvafen.d2.extra.PROGRESS_BYTES", 0);
                final long TOTAL_BYTES = intent.getLongExtra("com.renvafen.d2.extra.TOTAL_BYTES", 0);
                final String TO_PATH = intent.getStringExtra("com.renvafen.d2.extra.TO_PATH");
                // The shown text is the last path element. Example: "/x/cache/a1.mp3" gives
                // "a1.mp3". A path with no '/' falls back to '\\', so "C:\\d\\b.mp3" gives
                // "b.mp3". A path with neither separator is shown whole, and a missing path shows
                // "".
                String contentText = ""; // Filename.
                if (null != TO_PATH) {
                    contentText = TO_PATH;
                    int i  = TO_PATH.lastIndexOf('/');
                    if (0 > i)
                        i  = TO_PATH.lastIndexOf('\\');
                    if (0 <= i)
                        contentText = TO_PATH.substring(i + 1);
                }
                // The builder is shared and this call changes it, so download() sets the content
                // text back to "" before building its foreground notification.
                final NotificationCompat.Builder builder = getNotificationBuilder().setContentText(contentText);
                // Missing byte extras default to 0. Both values are cast to int for setProgress,
                // with maximum first and then current value, and the bar is not indeterminate.
                final Notification notification = builder.setProgress((int)TOTAL_BYTES,
                        (int)PROGRESS_BYTES, false).build();
                // Uses the same id as startForeground, so it replaces the foreground notification
                // instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            // Marks the item CANCELLED and does the same completion bookkeeping as DOWNLOADED, but
            // sends no broadcast of its own.
            if ("com.renvafen.d2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String FROM_URI = intent.getStringExtra("com.renvafen.d2.extra.FROM_URI");
                if ((null == FROM_URI) || (0 >= FROM_URI.length())) return;
                if (!isCurrent && !cacheMap.hasEntry(FROM_URI)) return;
                cacheMap.setStatus(FROM_URI, CacheItem.Status.CANCELLED);
                if (isCurrent || isPending(FROM_URI)) {
                    if (null != pendingUrls) {
                        pendingUrls.remove(FROM_URI);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloadCount -= 1;
                    if (0 >= activeDownloadCount) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.renvafen.d2.FileDownloader.broadcast.ERROR".equals(action)) {
                final String FROM_URI = intent.getStringExtra("com.renvafen.d2.extra.FROM_URI");
                if ((null == FROM_URI) || (0 >= FROM_URI.length())) return;
                if (!isCurrent && !cacheMap.hasEntry(FROM_URI)) return;
                cacheMap.setStatus(FROM_URI, CacheItem.Status.ERROR);
                // With a message, the message goes into the FILE extra of an AudioCache ERROR
                // broadcast. broadcastErrorMessage instead puts a message under ERROR_MESSAGE and
                // the URL under FILE.
                final String ERROR_MESSAGE = intent.getStringExtra("com.renvafen.d2.extra.ERROR_MESSAGE");
                if ((null == ERROR_MESSAGE) || (0 >= ERROR_MESSAGE.length()))
                    broadcastError();
                else {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction("com.renvafen.d2.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.renvafen.d2.extra.FILE", ERROR_MESSAGE);
                    localBroadcaster.sendBroadcast(errorIntent);
                }
                if (isCurrent || isPending(FROM_URI)) {
                    if (null != pendingUrls) {
                        pendingUrls.remove(FROM_URI);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    activeDownloadCount -= 1;
                    if (0 >= activeDownloadCount) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Declared before cacheMap because field initializers run in textual order, so this listener
     * exists when the map below is built with it. It turns a file deletion reported by the map
     * into a DELETED broadcast, or into an error message naming the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(final String urlStr, final String filePath,
                                  final boolean deleted) {
            if (deleted)
                broadcastDeleted(urlStr, filePath);
            else
                broadcastErrorMessage(urlStr, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * The current map. setCurrentFile and a merging LOADED event replace it, and onDestroy sets it
     * to null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Handles AudioCacheSaver results. Only a result for savingFileName counts, so a result for an
     * earlier save that was overtaken by a save of another name is ignored. Each of the three
     * outcomes clears savingFileName and then starts any load that was queued while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {

        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvafen.d2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
                if ((null != fileName) && fileName.equals(savingFileName)) {
                    // The save's start time makes hasChanged false until the next item change;
                    // changes made while the save ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // The queued name is cleared after loadFile returns. loadFile clears it itself
                    // when it starts the loader, so this also covers the case where the loader for
                    // that name was already running.
                    if ((null != queuedFileName) && (0 < queuedFileName.length())) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.renvafen.d2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
                if ((null != fileName) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((null != queuedFileName) && (0 < queuedFileName.length())) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.renvafen.d2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
                if ((null != fileName) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((null != queuedFileName) && (0 < queuedFileName.length())) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Non-empty while a save is running. A save of the same name is not started twice, and
     * loadFile queues loads until this is cleared. It is null until onCreate sets it to "".
     */
    private String savingFileName;
    private long lastSaveTime;
    /**
     * Example: a change at t=100, a save starting at t=200 and a change at t=250. SAVED arrives at
     * t=300 and sets lastSaveTime to 200. Because 250 > 200, hasChanged is still true and the next
     * saveIfChanged writes again.
     */
    private long saveStartTime;
    private long lastChangeTime;

    /**
     * Handles AudioCacheLoader results. A LOADED event is handled in one of three ways: a
     * requested merge into the current map, a load of the current file, or a load of some other
     * file, which stays in the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {

        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvafen.d2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean mergeAndDelete = false;
                String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
                final boolean mergeRequested = intent.getBooleanExtra("com.renvafen.d2.extra.MERGE_AND_DELETE", false);
                // The merge runs only for a non-empty name other than currentFileName that has a
                // map in the registry. Otherwise the event is dropped with no broadcast.
                if (mergeRequested) {
                    if ((null != fileName) && (0 < fileName.length()) &&
                            !fileName.equals(currentFileName)) {
                        AudioCacheMap cacheMap = getCacheMap(fileName);
                        if (null != cacheMap) {
                            if (null != cacheMap) {
                                // The loaded map takes over both listeners and becomes current,
                                // with the old current map passed to its mergeFrom.
                                cacheMap.mapListener = mapListener;
                                cacheMap.itemListener = itemListener;
                                if (cacheMap != AudioCacheService.this.cacheMap) {
                                    if (null != AudioCacheService.this.cacheMap)
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // Registers the merged map under the current file's name. The name
                                // of the file that was merged in is removed from the registry a
                                // few lines below.
                                AudioCacheService.registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);
                            }
                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The file is deleted only if it exists, and the callback
                            // ignores the result.
                            final File file = getFileStreamPath(fileName);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                        // Nothing to do once the merged file is gone.
                                    }
                                }).execute(filePath);
                            }
                            // Records the name in shared preferences, so wasNotFound reports true
                            // for it from then on.
                            markNotFound(AudioCacheService.this, fileName);
                            if ((null != fileName) && (0 < fileName.length()) &&
                                    (null != cacheMaps))
                                cacheMaps.remove(fileName);
                            mergeAndDelete = true;
                        } // cacheMap
                    } // fileName
                } // mergeAndDelete
                if (mergeAndDelete) {
                    // Stamping a change makes hasChanged true, so the merged or newly loaded map
                    // is written at the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                }
                else if (!mergeRequested && (null != fileName) && (0 < fileName.length()) &&
                        fileName.equals(currentFileName)) {
                    // Passing true merges the map that was current before into the loaded one, if
                    // they differ, when the registry holds a map for this name.
                    setCurrentFile(fileName, true);
                    if (fileName.equals(queuedFileName))
                        queuedFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
                else if (!mergeRequested && (null != fileName) && fileName.equals(loadingFileName)) {
                    // Another file's map stays in the registry, where setCurrentFile finds it.
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.renvafen.d2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
                if ((null != fileName) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.renvafen.d2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
                // For a merge request the missing file is only recorded in preferences. No error
                // is broadcast and loadingFileName is left as it is.
                if (intent.getBooleanExtra("com.renvafen.d2.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } // mergeAndDelete
                else if ((null != fileName) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.renvafen.d2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
                // Loader errors during a merge request are ignored. Only an error for the file
                // being loaded is reported and clears loadingFileName.
                if (!intent.getBooleanExtra("com.renvafen.d2.extra.MERGE_AND_DELETE", false)) {
                    if ((null != fileName) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                } // mergeAndDelete
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFileName;

    /**
     * Handles AudioCacheUpdater results for downloads forwarded from FileDownloaderReceiver. The
     * KEY extra holds the URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renvafen.d2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.renvafen.d2.extra.KEY");
                if ((null != url) && (0 < url.length())) {
                    String path = intent.getStringExtra("com.renvafen.d2.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.renvafen.d2.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent AUTOPLAY_INTENT = intent.getParcelableExtra("com.renvafen.d2.extra.AUTOPLAY_INTENT");
                        if (null != AUTOPLAY_INTENT) {
                            try {
                                AUTOPLAY_INTENT.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // If the downloader receiver already finished the bookkeeping for this URL, it
                    // is no longer pending and only the DOWNLOADED broadcast is sent.
                    if (isPending(url)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(url, path);
                        activeDownloadCount -= 1;
                        if (0 >= activeDownloadCount) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(url, path);
                }
            }
            else if ("com.renvafen.d2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.renvafen.d2.extra.KEY");
                if ((null != url) && (0 < url.length())) {
                    // Only a URL that is still pending lowers the count. The item status is not
                    // touched here.
                    if (isPending(url)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloadCount -= 1;
                        if (0 >= activeDownloadCount) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.renvafen.d2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.renvafen.d2.extra.KEY");
                if ((null != url) && (0 < url.length())) {
                    if (isPending(url)) {
                        if (null != pendingUrls) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloadCount -= 1;
                        if (0 >= activeDownloadCount) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Gets every status change forwarded when it is not null.
     */
    private StatusListener statusListener;

    public AudioCacheService() {}

    /**
     * Does nothing while there is no current map, for example after onDestroy.
     */
    public void setStatus(final String urlStr, CacheItem.Status status) {
        if (null != cacheMap)
            cacheMap.setStatus(urlStr, status);
    }

    public void setDownloaded(final String urlStr, boolean downloaded) {
        if (null != cacheMap)
            cacheMap.setDownloaded(urlStr, downloaded);
    }

    /**
     * Attached to each map that becomes current. It stamps lastChangeTime, which hasChanged
     * compares against, and broadcasts the new status.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String urlStr, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(urlStr, status);
            if (null != statusListener)
                statusListener.onStatusChanged(urlStr, status);
        }
    };

    /**
     * Without a map each accessor returns a fixed default: CacheItem.empty(), false or "".
     */
    public CacheItem getCacheItem(final String urlStr) {
        if (null != cacheMap)
            return cacheMap.getItem(urlStr);
        return CacheItem.empty();
    }

    public boolean hasCacheEntry(final String urlStr) {
        if (null != cacheMap)
            return cacheMap.hasEntry(urlStr);
        return false;
    }

    public boolean isCached(final String urlStr) {
        if (null != cacheMap)
            return cacheMap.isCached(urlStr);
        return false;
    }

    public String getFilePath(final String urlStr) {
        if (null != cacheMap)
            return cacheMap.getFilePath(urlStr);
        return "";
    }

    /**
     * Safe with a null URL or with pendingUrls null, which stands for no pending URLs.
     */
    boolean isPending(final String urlStr) {
        return (null != pendingUrls) && (null != urlStr) && pendingUrls.contains(urlStr);
    }

    /**
     * Like the other broadcast helpers, adds CATEGORY_DEFAULT. An IntentFilter matches only if it
     * lists every category the intent carries, so receivers of these broadcasts must add that
     * category.
     */
    void broadcastDownloading(final String url, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.d2.extra.FROM_URI", url);
        intent.putExtra("com.renvafen.d2.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String url, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.d2.extra.FROM_URI", url);
        intent.putExtra("com.renvafen.d2.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(final String url, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.d2.extra.FROM_URI", url);
        intent.putExtra("com.renvafen.d2.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.d2.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.d2.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastStatusChange(final String urlStr, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name.
        intent.putExtra("com.renvafen.d2.extra.STATUS", status.name());
        intent.putExtra("com.renvafen.d2.extra.FILE", urlStr);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.d2.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error: FILE is empty and there is no message.
        intent.putExtra("com.renvafen.d2.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastErrorMessage(final String urlStr, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.d2.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.renvafen.d2.extra.FILE", urlStr);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Dirty means an item changed after the last confirmed save began. Both times start at 0, so a
     * new service is not dirty until something changes.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    void saveCache(final String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Uses currentFileName. While that is empty, startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or the name already being saved. A save of
     * another name replaces savingFileName, so the earlier save's result is ignored when it
     * arrives. The saver gets only the file name, so the map is put into the registry under that
     * name before the saver starts. saveStartTime is taken here and becomes lastSaveTime only on
     * SAVED.
     */
    private void startSave(final String fileName, final AudioCacheMap cacheMap) {
        if ((null != fileName) && (0 < fileName.length()) && (null != cacheMap)) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                intent.putExtra("com.renvafen.d2.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * An empty name is ignored. A null map removes the entry, since ConcurrentHashMap cannot store
     * null values. The registry is created on first use.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap cacheMap) {
        if ((null != fileName) && (0 < fileName.length())) {
            if (null == cacheMaps)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (null != cacheMaps) {
                if (null != cacheMap)
                    cacheMaps.put(fileName, cacheMap);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        if ((null != fileName) && (0 < fileName.length()) && (null != cacheMaps))
            return cacheMaps.get(fileName);
        return null;
    }

    final static String NOTFOUND_PREFIX = "notfound_";

    /**
     * Reads from the private preferences file that markNotFound writes to. Returns false for an
     * empty name or a name that was never marked.
     */
    static boolean wasNotFound(final Context CONTEXT, final String FILENAME) {
        if ((0 < FILENAME.length())) {
            SharedPreferences sharedPref = CONTEXT.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (null != sharedPref)
                return sharedPref.getBoolean(NOTFOUND_PREFIX + FILENAME, false);
        }
        return false;
    }

    /**
     * apply() changes the in-memory preferences at once and writes them to disk in the background.
     */
    private static void markNotFound(final Context CONTEXT, final String FILENAME) {
        if ((null != FILENAME) && (0 < FILENAME.length())) {
            SharedPreferences sharedPref = CONTEXT.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (null != sharedPref) {
                SharedPreferences.Editor prefsEditor = sharedPref.edit();
                if (null != prefsEditor) {
                    prefsEditor.putBoolean(NOTFOUND_PREFIX + FILENAME, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Only one load can be queued: a second call during the same save replaces the earlier name.
     * Example: a save of "a" is running and loadFile("b") is called, so "b" is queued; when the
     * SAVED result for "a" arrives, loadFile("b") starts the loader.
     */
    void loadFile(final String filename) {
        if ((null != filename) && (0 < filename.length())) {
            // A load asked for while a save is under way waits for that save to end; the saver's
            // receiver starts it then.
            if ((null != savingFileName) && (0 < savingFileName.length())) {
                queuedFileName = filename;
                return;
            }
            // A repeated request for the name already loading starts nothing. loadingFileName is
            // cleared when that load finishes, is cancelled or fails.
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.renvafen.d2.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(queuedFileName))
                    queuedFileName = "";
            }
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused for both the foreground notification and the progress updates. On
     * Android O and later, the "audio_cache" channel it names is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Number of downloads handed to FileDownloader that have not reached a terminal event. The
     * handlers clamp it at zero.
     */
    private int activeDownloadCount;
    /**
     * Null whenever no URL is pending. A URL is added at most once, so its single terminal event
     * clears it.
     */
    private Set<String> pendingUrls;

    private void addPendingUrl(final String urlStr) {
        if (null == pendingUrls)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(urlStr);
    }

    /**
     * Queues a download with no overwrite and no autoplay.
     */
    public boolean enqueueDownload(final String urlStr) {
        return download(urlStr, false, false, null);
    }

    public boolean download(final String urlStr, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A URL already pending counts as success, and no second download or count increment
        // happens.
        if (isPending(urlStr)) return true;
        // An early return below leaves the count and the foreground as they were. The URL is also
        // never added to pendingUrls on these paths.
        if ((null == cacheMap) || (null == urlStr) || (0 >= urlStr.length())) return false;
        // A cached entry whose file is missing from disk falls through and is downloaded again.
        // With the file present, nothing is downloaded and the count is unchanged.
        if (!overwrite && cacheMap.isCached(urlStr)) {
            final String path = cacheMap.getFilePath(urlStr);
            if (new File(path).exists()) {
                cacheMap.setStatus(urlStr, CacheItem.Status.READY);
                broadcastAlreadyInCache(urlStr, path);
                return true;
            }
        }
        // Returns false with the item's status unchanged when the network check refuses.
        if (!NetworkChecker.canDownload())
            return false;
        // The status is QUEUED before the path is assigned. The downloader intent reads that path
        // back from the map and also carries currentFileName, so its broadcasts can be matched to
        // this file later.
        cacheMap.setStatus(urlStr, CacheItem.Status.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        final String path = cacheMap.createFileName(urlStr);
        cacheMap.setPath(urlStr, path);
        final Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.renvafen.d2.extra.FROM_URI", urlStr);
        downloaderIntent.putExtra("com.renvafen.d2.extra.TO_PATH", cacheMap.getFilePath(urlStr));
        downloaderIntent.putExtra("com.renvafen.d2.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.renvafen.d2.extra.AUTOPLAY", autoplay);
        downloaderIntent.putExtra("com.renvafen.d2.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloaderIntent.putExtra("com.renvafen.d2.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != autoplayIntent)
            downloaderIntent.putExtra("com.renvafen.d2.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloaderIntent.putExtra("com.renvafen.d2.extra.OVERWRITE", false); // Overwrite handled before.
        // Lists text/html as a content type the downloaded file must not have.
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.renvafen.d2.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        Notification notification = getNotificationBuilder()
                .setContentText("") // Filename.
                .build();
        // Only a download handed to FileDownloader raises the count.
        // The count goes up before the service enters the foreground. Every terminal event later
        // takes one off and drops out of the foreground when the count reaches zero.
        ++activeDownloadCount;
        // Uses the same id as the progress notifications, which replace this one as bytes arrive.
        startForeground(R.id.audio_download_notification, notification);
        startService(downloaderIntent);
        addPendingUrl(urlStr);
        return true;
    }

    /**
     * Needs a non-empty URL, a map and a passing network check. It returns true for any cached
     * URL: deletion is started if the file exists, the entry is marked not downloaded and READY if
     * the file is gone, and nothing changes if the stored path is empty. An uncached URL returns
     * false.
     */
    public boolean deleteCached(final String urlStr) {
        if ((null != cacheMap) && (null != urlStr) && (0 < urlStr.length())) {
            if (NetworkChecker.canDownload()) {
                if (cacheMap.isCached(urlStr)) {
                    final String filePath = cacheMap.getFilePath(urlStr);
                    if ((null != filePath) && (0 < filePath.length())) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        // On success the entry goes back to READY but not
                                        // downloaded, so a later download fetches the file again.
                                        cacheMap.setDownloaded(urlStr, false);
                                        cacheMap.setStatus(urlStr, CacheItem.Status.READY);
                                        broadcastDeleted(urlStr, filePath);
                                    } else
                                        broadcastErrorMessage(urlStr, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }).execute(filePath);
                            return true;
                        }
                        else {
                            cacheMap.setDownloaded(urlStr, false);
                            cacheMap.setStatus(urlStr, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            } // canDownload
        } // cacheMap
        return false;
    }

    void broadcastAlreadyInCache(final String urlStr, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.d2.extra.FROM_URI", urlStr);
        intent.putExtra("com.renvafen.d2.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * With no registered map for the name, a new empty map becomes current and a load is started;
     * the old map's entries are not merged on this path, even with copyEntries. With a registered
     * map, that map becomes current and, if copyEntries is set and it differs, the old map's
     * entries are merged in. Either way currentFileName is set last.
     */
    void setCurrentFile(final String fileName, boolean copyEntries) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (null == cacheMap) {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.itemListener = itemListener;
            registerCacheMap(fileName, this.cacheMap);
            loadFile(fileName);
        }
        else {
            cacheMap.mapListener = mapListener;
            cacheMap.itemListener = itemListener;
            if (copyEntries && (null != this.cacheMap) && (cacheMap != this.cacheMap)) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFileName = fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        // The channel has low importance, is hidden on the lock screen, and shows no badge, lights
        // or vibration. Each receiver is registered only once, and the saving and loading names
        // start as "" so the name checks in the receivers and loadFile see no operation in
        // progress.
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY map is replaced, so the itemListener below is never set
        // on AudioCacheMap.EMPTY.
        if ((null == cacheMap) || (AudioCacheMap.EMPTY == cacheMap))
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.itemListener = itemListener;
        if (null == downloaderReceiver) {
            IntentFilter downloadedFilter = new IntentFilter("com.renvafen.d2.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.renvafen.d2.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.renvafen.d2.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.renvafen.d2.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.renvafen.d2.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver)
                localBroadcaster.registerReceiver(downloaderReceiver, downloadedFilter);
        }
        if (null == saverReceiver) {
            IntentFilter savedFilter = new IntentFilter("com.renvafen.d2.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.renvafen.d2.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.renvafen.d2.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcaster.registerReceiver(saverReceiver, savedFilter);
                savingFileName = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter loadedFilter = new IntentFilter("com.renvafen.d2.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.renvafen.d2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.renvafen.d2.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.renvafen.d2.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcaster.registerReceiver(loaderReceiver, loadedFilter);
                loadingFileName = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.renvafen.d2.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.renvafen.d2.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.renvafen.d2.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver)
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every accepted action returns START_NOT_STICKY, so the system does not restart the
        // service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.renvafen.d2.AudioCache.action.START")) {
            // Starting the service is all that is needed.
        }
        else if (action.equals("com.renvafen.d2.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
            // A missing or empty name falls back to currentFileName. With ONLY_IF_CHANGED set, the
            // save happens only if hasChanged is true.
            if (((null == fileName) || (0 >= fileName.length())) &&
                    ((null != currentFileName) && (0 < currentFileName.length())))
                fileName = currentFileName;
            final boolean ONLY_IF_CHANGED = intent.getBooleanExtra("com.renvafen.d2.extra.ONLY_IF_CHANGED", false);
            if (!ONLY_IF_CHANGED || hasChanged())
                saveCache(fileName);
        }
        else if (action.equals("com.renvafen.d2.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.renvafen.d2.extra.FILENAME");
            if (((null == fileName) || (0 >= fileName.length())) &&
                    ((null != currentFileName) && (0 < currentFileName.length())))
                fileName = currentFileName;
            loadFile(fileName);
        }
        else if (action.equals("com.renvafen.d2.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        }
        else if (action.equals("com.renvafen.d2.AudioCache.action.DOWNLOAD")) {
            final String FROM_URI = intent.getStringExtra("com.renvafen.d2.extra.FROM_URI");
            final boolean OVERWRITE = intent.getBooleanExtra("com.renvafen.d2.extra.OVERWRITE", false);
            final boolean AUTOPLAY = intent.getBooleanExtra("com.renvafen.d2.extra.AUTOPLAY", false);
            final PendingIntent AUTOPLAY_INTENT = intent.getParcelableExtra("com.renvafen.d2.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped. Success or failure shows up only through the item
            // status and the broadcasts.
            download(FROM_URI, OVERWRITE, AUTOPLAY, AUTOPLAY_INTENT);
        }
        else if (action.equals("com.renvafen.d2.AudioCache.action.DELETE")) {
            final String FROM_URI = intent.getStringExtra("com.renvafen.d2.extra.FROM_URI");
            deleteCached(FROM_URI);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no outcomes arrive during teardown. savingFileName
        // is cleared before saveIfChanged, so a save still running does not block this final save,
        // and its result is never seen here.
        if (null != downloaderReceiver) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching the listeners keeps the map, which can stay reachable through the static
        // registry, from calling back into the destroyed service.
        if (null != cacheMap) {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * At most one load waiting for a running save. It is started by the saver receiver and cleared
     * once loadFile has started it.
     */
    private String queuedFileName = "";

    @Override
    public void setProgress(final String urlStr, int progress) {
        // A progress update with no current map is ignored.
        if (null == cacheMap) return;
        cacheMap.setProgress(urlStr, progress);
    }

    /**
     * Static, so it is shared by every instance of the service in the process and is kept after
     * onDestroy. It is created lazily as a ConcurrentHashMap.
     */
    static private Map<String, AudioCacheMap> cacheMaps;
}
