/*
 * Handles a failed lookup for an Audio584175 by removing dialog 3 and showing a long toast; no
 * track-info field or flag changes.
 */
package com.drarovik.flute;

import android.widget.Toast;

final class Audio584175TrackInfoFailedRunnable implements java.lang.Runnable {
  final Audio584175 audio;
  
  Audio584175TrackInfoFailedRunnable(Audio584175 audio)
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
