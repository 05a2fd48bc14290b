/*
 * Holds an Audio584181 and changes no track-info field, flag or task when run, so any earlier
 * values stay in place.
 */
package com.drarovik.flute;

import android.widget.Toast;

final class Audio584181TrackInfoFailedRunnable implements Runnable {

    final Audio584181 audio;

    Audio584181TrackInfoFailedRunnable(Audio584181 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Failure path: dialog 3 is dismissed and a long toast reports the error.
        audio.removeDialog(3);
        android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
