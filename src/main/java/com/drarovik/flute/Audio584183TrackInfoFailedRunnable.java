/*
 * Removes dialog 3 from an Audio584183 and shows a long unable_to_get_track_info toast. No field,
 * flag or task of the owner is touched, so earlier track-info values remain.
 */
package com.drarovik.flute;

import android.widget.Toast;

final class Audio584183TrackInfoFailedRunnable implements Runnable {
    final Audio584183 owner;

    Audio584183TrackInfoFailedRunnable(final Audio584183 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast, so it does not stay on screen.
        owner.removeDialog(3);
        Toast.makeText(
            owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
