/*
 * Holds a playlist's identity, ordered tracks, playback position and repeat and shuffle flags. The
 * copy constructor gives a new track list holding the same AudioItem objects, so the copy's list
 * can change without touching the source's. PlaylistLoader reads and writes the binary file form
 * and records its progress in a volatile state. PlaylistExpander appends tracks from parallel
 * arrays and can be cancelled, and toPlaylist hands out a plain copy.
 */
package com.renvafen.d2;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's playlist: its tracks, the current one, where playback is in it, and how it repeats.
 * Its loader and expander build one up field by field.
 */
public class Playlist {
    /**
     * Unset on a new loader; write needs id and name set, since writeUTF rejects null.
     */
    String id;
    String name;
    List<AudioItem> tracks = new ArrayList<AudioItem>();
    int currentTrack;
    long position;
    boolean repeating;
    boolean shuffled;

    /**
     * Private, so a bare Playlist comes only from copying, and new ones from the two subclasses.
     */
    private Playlist() {
    }

    Playlist(final Playlist other) {
        id = other.id;
        name = other.name;
        // A new list, so adding to the copy leaves the source alone.
        tracks = new ArrayList<AudioItem>(other.tracks);
        currentTrack = other.currentTrack;
        position = other.position;
        repeating = other.repeating;
        shuffled = other.shuffled;
    }

    /**
     * Reads a playlist from a private file, or writes one in the same format: the time it was
     * written, then its fields, then its tracks.
     */
    static class PlaylistLoader extends Playlist {
        enum LoaderState { READY, LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set from another thread is seen by the load loop.
         */
        volatile LoaderState state = LoaderState.READY;
        /**
         * The write time read back from the file; only load sets it.
         */
        long timestamp;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            super(playlist);
        }

        boolean isCancelled() {
            return LoaderState.CANCELLED == state;
        }

        /**
         * Reads the fields in the exact order write emits them, so the two must change together.
         */
        void load(final Context context, final String fileName) throws IOException {
            state = LoaderState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(fileName)))) {
                timestamp = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                currentTrack = in.readInt();
                position = in.readLong();
                repeating = in.readBoolean();
                shuffled = in.readBoolean();
                for (int count = in.readInt(); 0 < count; --count) {
                    // Checked before each track: a cancel keeps the tracks read so far and leaves
                    // the state CANCELLED, not COMPLETED.
                    if (isCancelled())
                        return;
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                state = LoaderState.COMPLETED;
            }
            catch (IOException e) {
                // A failed read, including a missing file, marks FAILED and rethrows.
                state = LoaderState.FAILED;
                throw e;
            }
        }

        void write(final DataOutputStream out) throws IOException {
            // The write time goes first, to be read back as timestamp.
            out.writeLong(System.currentTimeMillis());
            out.writeUTF(id);
            out.writeUTF(name);
            out.writeInt(currentTrack);
            out.writeLong(position);
            out.writeBoolean(repeating);
            out.writeBoolean(shuffled);
            // The count precedes the tracks so load knows how many to read; each track is four
            // strings, none of which may be null.
            out.writeInt(tracks.size());
            for (final AudioItem track : tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.trackType);
            }
        }
    }

    /**
     * Builds a playlist's tracks from the parallel arrays of their files, titles, descriptions and
     * track types.
     */
    static class PlaylistExpander extends Playlist {
        enum ExpanderState { PENDING, RUNNING, COMPLETED, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander expand(final String[] files, final String[] titles,
                                final String[] descriptions, final String[] types) {
            // Only a pending expander moves to RUNNING; a cancelled one stays cancelled and adds
            // nothing.
            if (ExpanderState.PENDING == state)
                state = ExpanderState.RUNNING;
            // The other arrays are indexed by the files' positions, so each must be at least as
            // long as files.
            for (int i = 0; (i < files.length) && !isCancelled(); ++i)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            // Example: three files give three tracks and COMPLETED; a cancel midway keeps the
            // tracks already added.
            if (!isCancelled())
                state = ExpanderState.COMPLETED;
            return this;
        }

        Playlist toPlaylist() {
            // Copies into a plain Playlist, leaving the expander's state behind.
            return new Playlist(this);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return ExpanderState.CANCELLED == state;
        }
    }
}
