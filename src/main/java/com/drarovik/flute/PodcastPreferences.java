/*
 * Player settings; getPlayerType ignores the context and the user's choices and always gives
 * PlayerType.STREAM.
 */
package com.drarovik.flute;

import android.content.Context;

/**
 * The user's player settings.
 */
final class PodcastPreferences
{
  private PodcastPreferences()
  {
  }

  /** The player type to use; the app plays every track through AudioService's stream player. */
  static PlayerType getPlayerType(Context context)
  {
    return PlayerType.STREAM;
  }
}
