/*
 * Drives the main screen's track list from the playlist manager's local broadcasts and backs it
 * with the audio cache service. onCreate starts and binds the cache service, registers for the
 * three playlist broadcasts and then asks the manager to load the saved playlist. A not-loaded
 * answer makes it expand the built-in track arrays instead, and either other answer fills the
 * list. A tap shows the spinner and runs a lookup whose callback ends in a toast, a metadata read
 * or the track's own text. Both info paths fill the shared info fields, build the text and
 * recreate the info dialog.
 */
package com.renvafen.d2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The main screen: a cover above the current playlist's tracks. It starts the audio cache and the
 * playlist manager, shows a track's info when it is tapped (dialog 3 while it loads, then dialog
 * 2) and offers the track's cache actions on a long press.
 */
public class Audio439210 extends Activity {
    /**
     * Name of the private file the playlist is loaded from and, after expanding, saved to.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Id given to the playlist built from the built-in track arrays.
     */
    static final String PLAYLIST_ID = "builtin";
    /**
     * The cache service is pointed at this file each time the binding connects.
     */
    static final String CACHE_FILE = "audio_cache";

    /**
     * Set only by TrackInfoCallback.onError, and only for the two error codes it keeps.
     */
    String lastFailedUrl;
    /**
     * Info fields shared by the show-info runnables: dialog 2 takes its title from infoTitle and,
     * through buildTrackInfoText, its message from the rest.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Rebuilt by buildTrackInfoText from the info fields, and null after clearTrackInfo until that
     * runs.
     */
    private String infoText;
    /**
     * Set true by both paths that show the info dialog.
     */
    boolean showingTrackInfo;
    /**
     * Null until the binding connects and again after a disconnect, so the cache actions check it
     * before use.
     */
    private AudioCacheService cacheService;
    private ListView trackList;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The unchecked cast relies on the cache service's binder being a ServiceBinder of
            // AudioCacheService.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Runs on every connection, including a reconnection, so the service is always pointed
            // at CACHE_FILE again.
            cacheService.setCurrentFile(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Matched by suffix because the action carries the manager's prefix; PLAYLIST_LOADED
            // and PLAYLIST_EXPANDED both just refresh the list from the current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
                expandBuiltInPlaylist();
            else
                showTracks();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        trackList = findViewById(R.id.tracks);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                    final long id) {
                // The adapter holds AudioItems, so the cast holds for any row.
                showTrackInfo((AudioItem) parent.getItemAtPosition(position));
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                                           final int position, final long id) {
                // Returning true consumes the long press, so the tap listener does not fire as
                // well.
                offerCacheActions(((AudioItem) parent.getItemAtPosition(position)).file);
                return true;
            }
        });
        // Started explicitly as well as bound, so unbinding in onDestroy does not by itself end
        // the service.
        startService(new Intent("com.renvafen.d2.AudioCache.action.START", null, this,
                AudioCacheService.class));
        // The binding completes asynchronously; cacheService stays null until cacheConnection is
        // called.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The receiver is registered before the load is requested, so an early answer cannot be
        // missed.
        final String prefix = Audio439210_PlaylistManager.getActionPrefix() + "broadcast.";
        final IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The answer arrives as one of the three broadcasts registered above.
        startService(Audio439210_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding before the activity goes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * A new adapter each time, so the list shows whichever playlist is current when the broadcast
     * arrives; each row shows a track's title via AudioItem.toString.
     */
    private void showTracks() {
        trackList.setAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1,
                Audio439210_PlaylistManager.getCurrentPlaylist().tracks));
    }

    /**
     * With no saved playlist, an empty one of the app's own becomes current and is filled from
     * the built-in track list, then saved.
     */
    private void expandBuiltInPlaylist() {
        // The empty playlist becomes current at once, before the manager has filled it; its tracks
        // come with the later PLAYLIST_EXPANDED broadcast.
        Audio439210_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID,
                getString(R.string.app_name)).toPlaylist());
        final Intent intent = new Intent(Audio439210_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audio439210_PlaylistManager.class);
        // Resource ids, not contents: the manager resolves the four string arrays itself.
        intent.putExtra("com.renvafen.d2.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
        intent.putExtra("com.renvafen.d2.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
        intent.putExtra("com.renvafen.d2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.track_descriptions);
        intent.putExtra("com.renvafen.d2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        // Saved to the same file the load failed on, so a later start can load it.
        intent.putExtra("com.renvafen.d2.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.renvafen.d2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem track) {
        // The spinner stays up until one of the result runnables removes it.
        showDialog(3);
        // The callback keeps this activity and the track; the lookup itself gets only the track's
        // file.
        new TrackInfoLoader(new TrackInfoCallback(this, track)).execute(track.file);
    }

    /**
     * Goes on from a track's lookup: a failure ends in a toast, an audio URL has its metadata
     * read, and any other answer shows the track's own info.
     */
    void getTrackInfo(final AudioItem track, final TrackInfoResult result) {
        // A failure only toasts; an audio content type, such as audio/mpeg, goes to
        // TrackMetadata.read, whose callback does the UI work; the other two branches post to the
        // UI thread.
        if (!result.success)
            runOnUiThread(new ShowTrackInfoError(this));
        else if ((null != result.contentType) && result.contentType.startsWith("audio/"))
            TrackMetadata.read(track.file, new ShowTrackMetadata(this, track));
        else
            runOnUiThread(new ShowTrackText(this, track));
    }

    private void offerCacheActions(final String url) {
        new AlertDialog.Builder(this).setItems(R.array.cache_actions,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Before the binding connects, the chosen action is dropped without
                        // notice.
                        if (null == cacheService)
                            return;
                        // Index 0 of R.array.cache_actions enqueues a download; any other index
                        // deletes the cached copy.
                        if (0 == which)
                            cacheService.enqueueDownload(url);
                        else
                            cacheService.deleteCached(url);
                    }
                }).show();
    }

    private void clearTrackInfo() {
        // Empty strings rather than null, so buildTrackInfoText skips any field that is not
        // reassigned.
        infoTitle = infoArtist = infoAlbum = infoYear = infoShoutcast = infoDescription = "";
        infoText = null;
    }

    /**
     * The info dialog's text: each info field that is set, one a line.
     */
    private void buildTrackInfoText() {
        // Example: artist "A", album "", year "1999" and the rest empty give "A\n1999"; null or
        // empty fields are skipped, and a newline goes only between kept fields.
        final StringBuilder text = new StringBuilder();
        for (final String field : new String[] { infoArtist, infoAlbum, infoYear, infoShoutcast,
                infoDescription }) {
            if ((null != field) && (0 < field.length()))
                text.append((0 < text.length()) ? "\n" : "").append(field);
        }
        infoText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // An indeterminate spinner with no message.
        if (3 == id) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (2 == id)
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText).create();
        return super.onCreateDialog(id);
    }

    static final class TrackInfoCallback implements TrackInfoLoader.Callback {
        final Audio439210 outer;
        final AudioItem track;

        TrackInfoCallback(final Audio439210 activity, final AudioItem track) {
            this.outer = activity;
            this.track = track;
        }

        @Override
        public final void onLoaded(final TrackInfoResult result) {
            // Hands over to getTrackInfo, which picks between toast, metadata and plain text.
            this.outer.getTrackInfo(this.track, result);
        }

        @Override
        public final void onError(final String lastFailedUrl, final int code) {
            // Only these error codes keep the failed URL
            switch (code) {
                // Both codes fall through to the same store; any other code leaves lastFailedUrl
                // as it was.
                case TrackInfoLoader.ERROR_HTTP_STATUS:
                case TrackInfoLoader.ERROR_UNREACHABLE: {
                    this.outer.lastFailedUrl = lastFailedUrl;
                }
            }
        }
    }

    static final class ShowTrackMetadata implements TrackMetadataCallback {
        final Audio439210 outer;
        final AudioItem track;

        ShowTrackMetadata(final Audio439210 activity, final AudioItem track) {
            this.outer = activity;
            this.track = track;
        }

        @Override
        public final void onMetadata(final TrackMetadata metadata) {
            // The spinner goes first, then the fields are reset so nothing from an earlier track
            // remains.
            this.outer.removeDialog(3);
            this.outer.clearTrackInfo();
            this.outer.infoTitle = this.track.title;
            // Null metadata leaves artist, album and year empty.
            if (metadata != null) {
                this.outer.infoArtist = metadata.artist;
                this.outer.infoAlbum = metadata.album;
                this.outer.infoYear = metadata.year;
            }
            else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoYear = "";
            }
            // The shoutcast line stays empty on this path.
            this.outer.infoShoutcast = "";
            this.outer.infoDescription = this.track.description;
            this.outer.buildTrackInfoText();
            this.outer.showingTrackInfo = true;
            // Drops the cached dialog 2 so showDialog builds it again with the new title and text.
            this.outer.removeDialog(2);
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows a track's own title and description, for lookups whose content type is not audio.
     */
    static final class ShowTrackText implements Runnable {
        final Audio439210 outer;
        final AudioItem track;

        ShowTrackText(final Audio439210 activity, final AudioItem track) {
            this.outer = activity;
            this.track = track;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.clearTrackInfo();
            // Drops the cached dialog 2 so showDialog below rebuilds it from the new fields.
            this.outer.removeDialog(2);
            this.outer.infoTitle = this.track.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoShoutcast = "";
            this.outer.infoDescription = this.track.description;
            this.outer.buildTrackInfoText();
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {
        final Audio439210 outer;

        ShowTrackInfoError(final Audio439210 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // Ends a failed lookup: the spinner goes, a long toast appears, and the info fields
            // are left as they were.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
