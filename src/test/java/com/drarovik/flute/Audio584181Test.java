/*
 * Runs the shared ScreenTest checks for the Audio584181 screen under Robolectric, passing this
 * playlist's expected title, track titles and descriptions and the indexes to tap or pick. The
 * constructor fixes the screen class, its playlist manager, the track folder and its two wav
 * files, which every inherited check uses.
 */
package com.drarovik.flute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio584181Test extends ScreenTest<Audio584181>
{
  public Audio584181Test()
  {
    super(Audio584181.class, Audio584181_PlaylistManager.class, "Audio584181/playlist_1023041_806347_584181",
      "relax1.wav", "relax2.wav");
  }

  @Test
  public void startListsTheTracksWithNoTrackPlaying()
  {
    checkStartListsTracks("Flute Relax", "Still Water", "Relaxing flute", "Night Wind");
  }

  @Test
  public void tapTrackPlaysItThenPausePlayNextPreviousAndSeek()
  {
    checkTapPausePlayPreviousNextAndSeek(1, "Night Wind", "Still Water");
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSetModesThatOutliveTheScreen()
  {
    checkShuffleAndRepeatOutliveTheScreen();
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    checkOptionsMenuSharesGoesToCurrentTrackAndStops("Still Water");
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    pickFromContextMenu(1, "Share");
    checkShared("Listening to Night Wind");
    // Track 1 is Night Wind and track 0 is Still Water, and both are expected to show the
    // description Relaxing flute.
    checkAssetTrackInfo(1, "Night Wind", "Relaxing flute", "Still Water", "Relaxing flute");
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    checkLiveTrackInfo(0, "Still Water", "Relaxing flute");
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs()
  {
    checkSoundsThroughThePermissionDialogs(1, 1);
  }
}
