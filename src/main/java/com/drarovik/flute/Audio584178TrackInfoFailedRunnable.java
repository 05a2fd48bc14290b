package com.drarovik.flute;

import android.widget.Toast;

final class Audio584178TrackInfoFailedRunnable implements java.lang.Runnable {
  final Audio584178 audio;
  
  Audio584178TrackInfoFailedRunnable(Audio584178 paramAudio584178)
  {
    audio = paramAudio584178;
  }
  
  @Override
  public final void run()
  {
    // The flag 1 is Toast.LENGTH_LONG.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
