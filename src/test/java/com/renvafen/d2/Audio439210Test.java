/*
 * Drives the Audio439210 activity under Robolectric, with a loopback HTTP server answering track
 * requests. Tests that call savePlaylist write their three-track playlist before launch, so taps
 * and long presses act on those tracks rather than on the built-in ones. Lookups and metadata
 * reads finish on background threads, so results are awaited by polling while the main looper
 * drains.
 */
package com.renvafen.d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class Audio439210Test extends AppTestBase {
    Audio439210 activity;
    ListView list;

    /** Launches the app with the system running each service it starts. */
    void launch() throws Exception {
        // The service's binder is registered first, so a bind made while the activity is set up is
        // answered with it.
        startCacheService();
        activity = Robolectric.buildActivity(Audio439210.class).setup().get();
        // Started services run only when asked here, so this finishes their work before the track
        // list is read.
        runStartedServices();
        list = activity.findViewById(R.id.tracks);
    }

    /** A saved playlist of three tracks on the test's server: audio, a page, and a missing file. */
    String savePlaylist() throws Exception {
        String base = serve();
        Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander("builtin", "Audio").expand(
                new String[] {base + "/track.mp3", base + "/page", base + "/missing.mp3"},
                new String[] {"One", "Two", "Three"}, new String[] {"First", "Second", "Third"},
                new String[] {"audio", "audio", "audio"});
        // Written under the playlist file name before launch, so the app finds a saved playlist
        // when it starts.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(Audio439210.PLAYLIST_FILE, 0))) {
            new Playlist.PlaylistLoader(playlist.toPlaylist()).write(out);
        }
        return base;
    }

    /**
     * A tap first shows a progress dialog while the lookup runs; once the latest dialog is
     * anything else, it is taken to be the info dialog.
     */
    AlertDialog infoAfterTapping(int position) throws Exception {
        shadowOf(list).performItemClick(position);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theFirstRunListsTheBuiltInTracksUnderTheSizedCoverAndUsesTheCacheFile() throws Exception {
        launch();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Track one", list.getAdapter().getItem(0).toString());
        // The playlist file is written on first run, and the service's map is the same instance
        // the static registry holds for the cache file.
        assertTrue(app.getFileStreamPath(Audio439210.PLAYLIST_FILE).exists());
        assertSame(AudioCacheService.getCacheMap(Audio439210.CACHE_FILE), cacheController.get().cacheMap);

        // The cover fits the width; its cap, from the ancestor's last measured height, holds from
        // the cover's next layout on.
        View cover = activity.findViewById(R.id.cover);
        View main = activity.findViewById(R.id.main);
        assertEquals(main.getWidth(), cover.getWidth());
        // The cap from the ancestor's height applies only on a later layout, hence the extra
        // request and a second of looper time; the +1 allows for rounding.
        cover.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(cover.getHeight() > 0 && cover.getHeight() <= main.getHeight() * 0.4 + 1);
        assertEquals(4.0 / 3, (double) cover.getWidth() / cover.getHeight(), 0.02);
    }

    @Test
    public void aTapShowsTheTracksInfoWithItsMetadataOrItsOwnTextAlone() throws Exception {
        String base = savePlaylist();
        // No album is registered, so the message holds artist, year and the track's own text, one
        // per line.
        ShadowMediaMetadataRetriever.addMetadata(base + "/track.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(base + "/track.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        launch();

        AlertDialog info = infoAfterTapping(0);
        assertEquals("One", shadowOf(info).getTitle().toString());
        assertEquals("Artist\n1999\nFirst", shadowOf(info).getMessage().toString());

        // Nothing is registered for the page, so only its own text is shown.
        info = infoAfterTapping(1);
        assertEquals("Two", shadowOf(info).getTitle().toString());
        assertEquals("Second", shadowOf(info).getMessage().toString());
    }

    @Test
    public void aFailedLookupEndsInAToast() throws Exception {
        String base = savePlaylist();
        launch();
        // The missing file answers 404 to the lookup, so a toast appears, the URL is kept as the
        // last failure and no info is shown.
        shadowOf(list).performItemClick(2);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(base + "/missing.mp3", activity.lastFailedUrl);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void aLongPressDownloadsOrDeletesTheTracksFile() throws Exception {
        String base = savePlaylist();
        launch();
        record("com.renvafen.d2.AudioCache.broadcast.DELETED");
        AudioCacheService service = cacheController.get();
        // Item 0 of the long-press dialog downloads; running the started services then performs
        // the download.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        runStartedServices();
        String url = base + "/track.mp3";
        File file = new File(service.getFilePath(url));
        assertTrue(service.isCached(url) && file.exists());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 1 deletes; the delete ends off the main thread, so the test waits for its
        // broadcast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> !broadcasts.isEmpty());
        assertFalse(file.exists());
        assertNotNull(last("DELETED"));
    }
}
