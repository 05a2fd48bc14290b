/*
 * Handles a failed track-info lookup: it removes dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.drarovik.flute;

import android.widget.Toast;

final class Audio584184TrackInfoFailedRunnable
        implements Runnable {
    final Audio584184 activity;

    Audio584184TrackInfoFailedRunnable(final Audio584184 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
