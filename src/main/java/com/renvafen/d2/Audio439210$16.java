package com.renvafen.d2;

/**
 * Receives the track info lookup result for one track and hands it back to the activity.
 */
final class Audio439210$16 implements TrackInfoLoader.Callback {
    final Audio439210 outer;
    final AudioItem track;
    
    Audio439210$16(final Audio439210 activity, final AudioItem track) {
        super();
        this.outer = activity;
        this.track = track;
    }
    
    @Override
    public final void onLoaded(final TrackInfoResult result) {
        this.outer.getTrackInfo(this.track, result);
    }
    
    @Override
    public final void onError(final String lastFailedUrl, final int n) {
        // Only these error codes keep the failed URL
        switch (n) {
            case -3:
            case -1: {
                this.outer.lastFailedUrl = lastFailedUrl;
            }
        }
    }
}
