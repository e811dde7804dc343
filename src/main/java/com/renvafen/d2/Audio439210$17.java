package com.renvafen.d2;

/**
 * Fills the activity's info fields from the fetched metadata and opens the info dialog.
 */
final class Audio439210$17 implements TrackMetadataCallback {
    final Audio439210 outer;
    final AudioItem track;
    
    Audio439210$17(final Audio439210 activity, final AudioItem track) {
        super();
        this.outer = activity;
        this.track = track;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.outer.removeDialog(3);
        Audio439210.access$4900(this.outer);
        final Audio439210 outer = this.outer;
        final String title = this.track.title;
        outer.infoTitle = title;
        // With no metadata the title and description still come from the track, and the other
        // fields are blanked so earlier values do not show.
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
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.track.description;
        Audio439210.access$4700(this.outer);
        this.outer.showingTrackInfo = true;
        Audio439210.access$5200(this.outer);
        // The fields and flag are set before the dialog is shown so the dialog reads the new
        // values.
        this.outer.showDialog(2);
    }
}
