/*
 * Checks AudioCacheService through the intents it is started with, the methods bound clients call,
 * and the local broadcasts it sends and hears, with downloads served by a loopback HTTP server.
 * Before each test the service is created, its broadcasts are recorded, the file cache is made
 * current and that load is run. The record is then cleared, so each test sees only its own events.
 * Helpers build action intents, mark temp files as cached, and send downloader-shaped broadcasts
 * through a drained main looper.
 */
package com.renvafen.d2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AudioCacheServiceTest extends AppTestBase {
    /**
     * Prefix of the service's broadcast actions; events() keeps only the part after the last dot,
     * such as DOWNLOADED.
     */
    static final String P = "com.renvafen.d2.AudioCache.broadcast.";
    static final String EXTRA = "com.renvafen.d2.extra.";
    AudioCacheService service;

    @Before
    public void startService() throws Exception {
        service = startCacheService();
        record(P + "DOWNLOADING", P + "DOWNLOADED", P + "ALREADY_IN_CACHE", P + "DELETED", P + "SAVED",
                P + "LOADED", P + "ERROR", P + "STATUS_CHANGE");
        // Making a file current starts a load, which is run here so that its broadcasts can be
        // cleared.
        service.setCurrentFile("cache", false);
        runStartedServices();
        broadcasts.clear();
    }

    /**
     * An explicit intent with an action, which runStartedServices passes on to the service's start
     * command.
     */
    Intent action(String name, String url) {
        return new Intent("com.renvafen.d2.AudioCache.action." + name, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * Registers a temp file as the URL's path and marks it downloaded, so the service sees a cache
     * hit without any transfer.
     */
    File cachedFile(String url) throws Exception {
        File file = File.createTempFile("cached", ".mp3");
        service.cacheMap.setPath(url, file.getPath());
        service.setDownloaded(url, true);
        return file;
    }

    /**
     * Shaped like a FileDownloader broadcast about the cache map, the one setup made current.
     */
    static Intent downloaderEvent(String name, String url) {
        return new Intent("com.renvafen.d2.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "cache");
    }

    void send(Intent event) {
        // LocalBroadcastManager delivers on the main looper, so idling makes the receivers run
        // before this returns.
        LocalBroadcastManager.getInstance(app).sendBroadcast(event);
        idle();
    }

    @Test
    public void downloadFetchesIntoTheMapsFileNotifiesAutoplaysAndSavesTheMap() throws Exception {
        String url = serve() + "/track.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        record("com.renvafen.d2.FileDownloader.broadcast.PROGRESS");
        app.startService(action("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        runStartedServices();

        List<String> events = events();
        // How many progress broadcasts arrive depends on how the body is read in chunks, so they
        // are dropped before the order is compared.
        events.removeIf("PROGRESS"::equals);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED",
                "SAVED"), events);
        // The last progress broadcast reports the full 100000 bytes as the total.
        assertEquals(AUDIO.length, last("PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        // Autoplay goes out as the pending intent's broadcast, and the foreground ends once the
        // download does.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Reading the map back from disk shows that it was saved after the download reached the
        // file.
        assertTrue(AudioCacheMap.read(app, "cache").isCached(url));

        // Progress shows the file's name and the byte counts in the download notification.
        send(downloaderEvent("PROGRESS", url).putExtra(EXTRA + "TO_PATH", "/cache/a1.mp3")
                .putExtra(EXTRA + "PROGRESS_BYTES", 5L).putExtra(EXTRA + "TOTAL_BYTES", 10L));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals("a1.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(10, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void cacheHitDownloadsNothingButAStaleEntryOrOverwriteFetchesAfresh() throws Exception {
        String url = serve() + "/track.mp3";
        File file = cachedFile(url);
        // A cache hit still returns true but only broadcasts ALREADY_IN_CACHE: no downloader
        // starts and no foreground notification appears.
        assertTrue(service.enqueueDownload(url));
        idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), events());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With true as the second argument the entry is fetched afresh, into a path other than the
        // cached file's.
        service.download(url, true, false, null);
        Intent downloader = shadowOf(app).getNextStartedService();
        assertNotEquals(file.getPath(), downloader.getStringExtra(EXTRA + "TO_PATH"));
        // The old path is put back before the cancel arrives, and the cancel still takes the
        // service out of the foreground.
        service.cacheMap.setPath(url, file.getPath());
        send(downloaderEvent("CANCELLED", url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A stale entry is fetched again, and its end still saves the map and leaves the foreground.
        file.delete();
        broadcasts.clear();
        service.enqueueDownload(url);
        runStartedServices();
        assertEquals("SAVED", events().get(events().size() - 1));
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void noDownloadWhileTheNetworkIsDown() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, enqueueDownload refuses at once and starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload("http://localhost/x.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        File file = cachedFile("u1");
        app.startService(action("DELETE", "u1"));
        runStartedServices();
        // The delete finishes off the main thread, so the test polls for its broadcast.
        await(() -> events().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached("u1"));

        // A directory with a child is registered as u2's file; the request is still accepted, and
        // the failure comes back as an ERROR broadcast naming the path.
        File directory = Files.createTempDirectory("busy").toFile();
        new File(directory, "child").createNewFile();
        service.cacheMap.setPath("u2", directory.getPath());
        service.setDownloaded("u2", true);
        assertTrue(service.deleteCached("u2"));
        await(() -> events().contains("ERROR"));
        assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void boundClientsChangeItemsAndEachStatusChangeMarksTheCacheChanged() throws Exception {
        // The binder from onBind hands back this same service instance.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
        assertSame(service, bound);
        // A save asked for only if changed writes nothing while no item has changed.
        Intent saveIfChanged = action("SAVE_CACHE", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        app.startService(saveIfChanged);
        runStartedServices();
        assertEquals(Arrays.asList(), events());

        // Each status change broadcasts STATUS_CHANGE naming the URL in FILE and marks the cache
        // changed, so the next conditional save writes and reports SAVED.
        bound.setStatus("u", CacheItem.Status.QUEUED);
        bound.setProgress("u", 40);
        assertTrue(bound.hasCacheEntry("u"));
        assertEquals(40, bound.getCacheItem("u").progress);
        app.startService(saveIfChanged);
        runStartedServices();
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED"), events());
        assertEquals("u", broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(AudioCacheMap.read(app, "cache").hasEntry("u"));
    }

    @Test
    public void loadMakesTheFilesEntriesCurrentAndWaitsForASaveUnderWay() throws Exception {
        // The file other holds a map in which u is downloaded.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setDownloaded("u", true);
        saved.write(app, "other");
        service.saveCache("cache");
        service.setCurrentFile("other", false);
        // While the save of cache is under way, switching to other queues no load: the saver is
        // the only started service, and the load starts once the saver has been run by hand.
        Intent save = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).peekNextStartedService());
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        runStartedServices();
        assertEquals(Arrays.asList("SAVED", "LOADED"), events());
        assertTrue(service.isCached("u"));

        // A load of a file that does not exist ends in ERROR, the third event after SAVED and
        // LOADED.
        app.startService(new Intent("com.renvafen.d2.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "missing"));
        runStartedServices();
        assertEquals("ERROR", events().get(2));
    }

    @Test
    public void mergeAndDeleteFoldsTheLoadedFileIntoTheCurrentMap() throws Exception {
        // Both maps hold the URL both, each at its own file, and the saved map adds old.
        File ours = cachedFile("both");
        File theirs = File.createTempFile("theirs", ".mp3");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("old", true);
        old.setPath("both", theirs.getPath());
        old.setDownloaded("both", true);
        old.write(app, "old");
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();
        // The merge deletes the loaded file, so the file's disappearance marks the end.
        await(() -> !app.getFileStreamPath("old").exists());

        assertTrue(service.isCached("old"));
        // The loaded file's copy stays; the current map's copy goes.
        assertEquals(theirs.getPath(), service.getFilePath("both"));
        assertFalse(ours.exists());
        assertEquals(Arrays.asList("DELETED", "LOADED"), events());
        // Afterwards old counts as not found and no map is registered under it, while the
        // service's map is still the one registered for cache.
        assertTrue(AudioCacheService.wasNotFound(app, "old"));
        assertNull(AudioCacheService.getCacheMap("old"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("cache"));
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        String url = serve() + "/track.mp3";
        // Switching the current file before the download runs sends the result to cache, the map
        // it was enqueued under, and not to next.
        service.enqueueDownload(url);
        service.setCurrentFile("next", false);
        runStartedServices();
        assertTrue(events().contains("DOWNLOADED"));
        assertTrue(AudioCacheMap.read(app, "cache").isCached(url));
        assertFalse(service.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderErrorsLeaveNoFileAndMarkTheItem() throws Exception {
        String base = serve();
        // A 404 and an HTML answer both end as ERROR with no file left, and the ERROR broadcast's
        // FILE extra starts with the reason.
        for (String url : Arrays.asList(base + "/missing.mp3", base + "/page")) {
            service.enqueueDownload(url);
            runStartedServices();
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
            assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").startsWith(
                    url.endsWith("page") ? "Unacceptable content type text/html" : "HTTP 404"));
        }
        // A downloader ERROR without a message yields an empty FILE extra, and CANCELLED marks the
        // item cancelled.
        send(downloaderEvent("ERROR", "u"));
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));
        send(downloaderEvent("CANCELLED", "u"));
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem("u").status);
    }
}
