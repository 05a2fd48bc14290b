package com.drarovik.flute;

import android.widget.Toast;

final class Audio584175TrackInfoFailedRunnable implements java.lang.Runnable {
  final Audio584175 audio;
  
  Audio584175TrackInfoFailedRunnable(Audio584175 paramAudio584175)
  {
    audio = paramAudio584175;
  }
  
  @Override
  public final void run()
  {
    // The flag 1 is Toast.LENGTH_LONG.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
