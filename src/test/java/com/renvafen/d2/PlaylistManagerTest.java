/*
 * Drives the playlist manager service under Robolectric and checks what each request leaves
 * behind: the broadcasts it sends, the current playlist it holds, and the status it persists. Each
 * test builds request intents, runs them one at a time through handle(), and then compares the
 * recorded broadcast suffixes, the playlists, and readStatus(). The tests cover expanding built-in
 * track resources into a playlist, saving and loading it back, load failures with their reasons,
 * missing inputs, cancellation, and the status queries.
 */
package com.renvafen.d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

public class PlaylistManagerTest extends AppTestBase {
    static final String ACTION = "com.renvafen.d2.Audio439210.PlaylistManager.action.";
    static final String EXTRA = "com.renvafen.d2.PlaylistManager.extra.";
    static final String BROADCAST = "com.renvafen.d2.Audio439210.PlaylistManager.broadcast.";

    @Before
    public void recordBroadcasts() {
        // Registers for every broadcast the service can send, so that events() can list them by
        // suffix in the order they arrive.
        record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
                BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    Intent intent(String action) {
        // An explicit intent naming the service class, with no data URI.
        return new Intent(ACTION + action, null, app, Audio439210_PlaylistManager.class);
    }

    Intent expand(String fileName) {
        // Four parallel resource arrays supply each track's file, title, description and type;
        // SAVE_AFTER_EXPANDING asks the service to write the result to fileName once expansion
        // finishes.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    IntentServiceController<Audio439210_PlaylistManager> handle(Intent intent) {
        IntentServiceController<Audio439210_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio439210_PlaylistManager.class, intent).create().handleIntent();
        idle();
        return controller;
    }

    PlaylistStatus status() {
        return Audio439210_PlaylistManager.readStatus(app);
    }

    /** The current playlist: the app's own, on its second track, repeating and shuffled. */
    static Playlist playing() {
        // The playback fields are set to non-default values so the tests can tell whether
        // expanding, saving and loading carry them over.
        Playlist playlist = new Playlist.PlaylistExpander("list", "My list").toPlaylist();
        playlist.currentTrack = 1;
        playlist.position = 4200;
        playlist.repeating = true;
        playlist.shuffled = true;
        Audio439210_PlaylistManager.setCurrentPlaylist(playlist);
        return playlist;
    }

    @Test
    public void expandBuildsTheTracksKeepsThePlaybackStateAndSaves() {
        Playlist before = playing();
        handle(expand("saved"));
        // Exactly these two broadcasts are expected, in this order, because the expand intent also
        // asks for a save.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events());
        Playlist expanded = Audio439210_PlaylistManager.getCurrentPlaylist();
        assertNotSame(before, expanded);
        // The test expects expanding to leave the audio service's playlist as it was, while
        // loading replaces it.
        assertEquals(before, AudioService.playlist);
        assertEquals("list", last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, expanded.tracks.size());
        AudioItem second = expanded.tracks.get(1);
        assertEquals(Arrays.asList("http://localhost:8439/track2.mp3", "Track two", "The second built-in track", "audio"),
                Arrays.asList(second.file, second.title, second.description, second.trackType));
        // The track list is rebuilt, but the id, name, track index, position and the repeat and
        // shuffle flags come from the playlist that was playing.
        assertEquals(Arrays.asList("list", "My list", 1, 4200L, true, true), Arrays.asList(expanded.id,
                expanded.name, expanded.currentTrack, expanded.position, expanded.repeating, expanded.shuffled));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aSavedPlaylistLoadsBackTheSameAndFresh() {
        playing();
        handle(expand(""));
        Playlist saved = Audio439210_PlaylistManager.getCurrentPlaylist();
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        // Clearing the current playlist makes the load rebuild it from the file instead of reusing
        // what is in memory.
        Audio439210_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio439210_PlaylistManager.createLoadIntent(app, "saved"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), events());
        assertEquals("saved", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio439210_PlaylistManager.getCurrentPlaylist();
        assertEquals(loaded, AudioService.playlist);
        assertEquals(Arrays.asList(saved.id, saved.name, saved.currentTrack, saved.position, saved.repeating,
                saved.shuffled), Arrays.asList(loaded.id, loaded.name, loaded.currentTrack, loaded.position,
                loaded.repeating, loaded.shuffled));
        // The tracks are compared field by field, which checks what the saved file round-trips
        // without depending on AudioItem equality.
        for (int i = 0; i < 3; i++) {
            AudioItem a = saved.tracks.get(i), b = loaded.tracks.get(i);
            assertEquals(Arrays.asList(a.file, a.title, a.description, a.trackType),
                    Arrays.asList(b.file, b.title, b.description, b.trackType));
        }
    }

    @Test
    public void loadsThatFindNoUsablePlaylistSayWhy() throws Exception {
        handle(Audio439210_PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A file holding a single byte exists but cannot be read back as a playlist, so the load
        // reports ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("broken", 0)) {
            out.write(1);
        }
        handle(Audio439210_PlaylistManager.createLoadIntent(app, "broken"));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        playing();
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS allowed on the next
        // load, so the load reports it as STALE.
        Thread.sleep(5);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A LOAD with no file name is reported on the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        handle(intent("LOAD"));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveAndExpandWithoutAPlaylistOrFileNameAreErrors() {
        // No playlist has been set yet, so the save fails, and so does the expand that follows.
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        handle(expand("saved"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        playing();
        handle(intent("SAVE"));
        // The third ERROR comes from the SAVE that has a playlist but no file name.
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), events());
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("saved").exists());
    }

    @Test
    public void cancelEndsALoadOrAnExpandUnderWay() {
        playing();
        Audio439210_PlaylistManager manager = Robolectric.buildIntentService(Audio439210_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand first, and onHandleIntent is then called directly, so
        // the test expects both jobs that follow to end cancelled.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(expand("saved"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        manager.onHandleIntent(Audio439210_PlaylistManager.createLoadIntent(app, "saved"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        idle();
        assertEquals(Arrays.asList("ERROR", "ERROR"), events());
        // The first error broadcast, from the cancelled expand, carries the current playlist's id.
        assertEquals("list", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void statusQueriesReadWhatTheServiceWrote() {
        // Writes the status straight into the service's shared preferences, under the same key
        // that the status queries read.
        app.getSharedPreferences("com.renvafen.d2.Audio439210.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        // The test expects an EXPANDING status to make all three busy queries true.
        assertTrue(Audio439210_PlaylistManager.isExpanding(app));
        assertTrue(Audio439210_PlaylistManager.isLoading(app));
        assertTrue(Audio439210_PlaylistManager.isSaving(app));
        handle(intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // Once the failed save has replaced the status with ERROR_SAVING, neither query reports
        // the service as busy.
        assertFalse(Audio439210_PlaylistManager.isSaving(app));
        assertFalse(Audio439210_PlaylistManager.isLoading(app));
    }
}
