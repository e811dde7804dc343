package com.renvafen.d2;

/**
 * Shows the info dialog with only the track's own title and description, clearing every metadata
 * field.
 */
final class Audio439210$18 implements Runnable {
    final Audio439210 outer;
    final AudioItem track;
    
    Audio439210$18(final Audio439210 activity, final AudioItem track) {
        super();
        this.outer = activity;
        this.track = track;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio439210.access$4900(this.outer);
        Audio439210.access$5200(this.outer);
        this.outer.infoTitle = this.track.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.track.description;
        Audio439210.access$4700(this.outer);
        this.outer.showingTrackInfo = true;
        // Fields are filled before the dialog is requested so it shows this track, not the
        // previous one.
        this.outer.showDialog(2);
    }
}
