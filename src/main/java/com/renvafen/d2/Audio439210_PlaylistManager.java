/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents.
 * Work goes through a Playlist.PlaylistLoader or Playlist.PlaylistExpander, and a successful load
 * or expand replaces the static current playlist. Every status change is kept in memory and also
 * committed to private SharedPreferences, so other components can poll it through readStatus and
 * the isLoading, isExpanding and isSaving helpers. CANCEL is handled in onStartCommand on the main
 * thread, which is why the worker-visible fields are volatile.
 */
package com.renvafen.d2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio439210_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any single service instance; other classes read and replace it
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcastError and onDestroy read it, so setStatus must
     * run before either of them.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and checked by LOAD and EXPAND before they report a result.
     */
    private volatile boolean cancelled;
    
    public Audio439210_PlaylistManager() {
        // The name is given to the IntentService worker thread; the initial UNKNOWN status is not
        // written to preferences here.
        super("Audio439210_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.renvafen.d2.Audio439210.PlaylistManager.action.LOAD", null, context, Audio439210_PlaylistManager.class);
        intent.putExtra("com.renvafen.d2.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist; only an intent without
        // this extra gets the one-day default from onHandleIntent.
        intent.putExtra("com.renvafen.d2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null after recording why: ERROR_LOADING for a failed loader,
     * STALE for an old file, NOT_FOUND or ERROR_LOADING for exceptions. A cancelled loader returns
     * null with no status change, leaving onHandleIntent to report it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            Playlist playlist = null;
            PlaylistStatus status;
            try {
                // Taken before loading, so the age is measured from when the request started
                // rather than after a slow read.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    if (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long age = currentTimeMillis - this.playlistLoader.timestamp;
                // A timestamp in the future gives a negative age and counts as stale too. Example:
                // maxAge 86,400,000 and a file stamped two days earlier give age 172,800,000,
                // which is larger, so STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(this.playlistLoader);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the PLAYLIST_LOADED broadcast, which onHandleIntent
                // sends only after this returns.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
            // Only reached from the catch blocks, where playlist is still null.
            return playlist;
        }
        return null;
    }
    
    /**
     * Reads the status that setStatus committed, giving UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.renvafen.d2.Audio439210.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Shared by the action and broadcast strings; the extra keys use a different prefix without
     * Audio439210.
     */
    public static String getActionPrefix() {
        return "com.renvafen.d2.Audio439210.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio439210_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Rejects a null playlist or empty file name up front as ERROR_SAVING. Otherwise it writes
     * through the loader into app-private storage, overwriting any existing file, and broadcasts
     * PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
            DataOutputStream dataOutputStream = null;
            try {
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
                this.playlistLoader.write(dataOutputStream);
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.COMPLETED;
            }
            catch (IOException e) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                // Rethrown so that the outer catch below falls through to ERROR_SAVING after the
                // loader state is marked FAILED.
                throw e;
            }
            finally {
                if (dataOutputStream != null) {
                    try {
                        // The nested finally closes the stream even when the flush throws, and an
                        // IOException from either one also ends in ERROR_SAVING.
                        dataOutputStream.flush();
                    }
                    finally {
                        dataOutputStream.close();
                    }
                }
            }
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.renvafen.d2.Audio439210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renvafen.d2.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
            // Returning here skips the error status and broadcast below, which only run after an
            // IOException.
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * Uses commit instead of apply, so the status is stored before the next step runs and a
     * readStatus call from another component sees it at once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.renvafen.d2.Audio439210.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.renvafen.d2.Audio439210.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the in-memory field, which is why every caller sets the
        // status first.
        intent.putExtra("com.renvafen.d2.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.renvafen.d2.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.renvafen.d2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio439210_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These helpers read only the persisted status. EXPANDING counts as both loading and saving,
     * because an expand can end in a save.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left alone so that its file is finished; any other load or save still
        // in progress is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING || this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.renvafen.d2.Audio439210.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.renvafen.d2.PlaylistManager.extra.FILENAME");
            final long maxAge = intent.getLongExtra("com.renvafen.d2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // The status is set to LOADING first, so even a request with no file name moves
            // through LOADING to ERROR_LOADING.
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(fileName, maxAge);
            // Cancellation is checked before success, so a cancelled request reports
            // CANCELLED_LOADING even if a playlist came back.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                this.broadcastLoadSuccess(playlist, fileName);
                return;
            }
            // Reached when loading returned null without being cancelled; the STATUS extra tells
            // receivers whether it was NOT_FOUND, STALE or ERROR_LOADING.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.renvafen.d2.Audio439210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.renvafen.d2.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.renvafen.d2.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
        else {
            if ("com.renvafen.d2.Audio439210.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The expand works on the current playlist, so a LOAD must have succeeded earlier
                // or setCurrentPlaylist must have been called.
                final Playlist currentPlaylist = Audio439210_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // Each of the four array resource ids defaults to 0 when it is missing, and
                // getStringArray throws Resources.NotFoundException for that, so callers must send
                // all four.
                final int filesResId = intent.getIntExtra("com.renvafen.d2.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.renvafen.d2.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.renvafen.d2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.renvafen.d2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.renvafen.d2.PlaylistManager.extra.FILENAME");
                // A save happens only if the flag is set and a non-empty file name is given.
                final boolean saveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra("com.renvafen.d2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the current track, repeat, shuffle and position into the
                            // expander so the expanded playlist keeps its playback state.
                            this.playlistExpander.currentTrack = currentPlaylist.currentTrack;
                            this.playlistExpander.repeating = currentPlaylist.repeating;
                            this.playlistExpander.shuffled = currentPlaylist.shuffled;
                            this.playlistExpander.position = currentPlaylist.position;
                            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }
                // The expander can be cancelled from the main thread while expand runs, so this
                // check comes before the success branch.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    // broadcastExpandSuccess makes the expanded playlist the current one before
                    // the optional save that follows.
                    this.broadcastExpandSuccess(expandedPlaylist);
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.renvafen.d2.Audio439210.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // This save always uses the static current playlist; a null playlist or file name
                // ends in ERROR_SAVING.
                this.savePlaylist(Audio439210_PlaylistManager.currentPlaylist, intent.getStringExtra("com.renvafen.d2.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    private void broadcastLoadSuccess(final Playlist currentPlaylist, final String fileName) {
        if (currentPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.renvafen.d2.Audio439210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers that
            // call getCurrentPlaylist get the new playlist.
            Audio439210_PlaylistManager.currentPlaylist = currentPlaylist;
            intent.putExtra("com.renvafen.d2.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.renvafen.d2.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastExpandSuccess(final Playlist currentPlaylist) {
        if (currentPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.renvafen.d2.Audio439210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio439210_PlaylistManager.currentPlaylist = currentPlaylist;
            intent.putExtra("com.renvafen.d2.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.renvafen.d2.Audio439210.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
