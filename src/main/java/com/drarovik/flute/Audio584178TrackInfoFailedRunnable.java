/*
 * Handles a failed lookup for an Audio584178 by removing dialog 3 and showing a long toast; no
 * track-info field or flag changes.
 */
package com.drarovik.flute;

import android.widget.Toast;

final class Audio584178TrackInfoFailedRunnable implements java.lang.Runnable {
  final Audio584178 audio;
  
  Audio584178TrackInfoFailedRunnable(Audio584178 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
