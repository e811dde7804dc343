package com.renvafen.d2;

import android.widget.Toast;

/**
 * Closes the dialog and tells the user the track info could not be fetched.
 */
final class Audio439210$19 implements Runnable {
    final Audio439210 outer;
    
    Audio439210$19(final Audio439210 activity) {
        super();
        this.outer = activity;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        final Audio439210 outer = this.outer;
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
