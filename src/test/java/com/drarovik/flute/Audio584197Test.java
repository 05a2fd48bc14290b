/*
 * Runs the shared ScreenTest checks for the Audio584197 screen under Robolectric, passing this
 * playlist's expected title, track titles and descriptions and the indexes to tap or pick. The
 * constructor fixes the screen class, its playlist manager, the track folder and its two wav
 * files, which every inherited check uses.
 */
package com.drarovik.flute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio584197Test extends ScreenTest<Audio584197>
{
  public Audio584197Test()
  {
    super(Audio584197.class, Audio584197_PlaylistManager.class, "Audio584197/playlist_1023041_806347_584197",
      "sound1.wav", "sound2.wav");
  }

  @Test
  public void startListsTheTracksWithNoTrackPlaying()
  {
    checkStartListsTracks("Flute Sounds", "Bird Call", "A flute bird call", "Echo", "A flute echo");
  }

  @Test
  public void tapTrackPlaysItThenPausePlayNextPreviousAndSeek()
  {
    checkTapPausePlayPreviousNextAndSeek(1, "Echo", "Bird Call");
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSetModesThatOutliveTheScreen()
  {
    checkShuffleAndRepeatOutliveTheScreen();
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    checkOptionsMenuSharesGoesToCurrentTrackAndStops("Bird Call");
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    pickFromContextMenu(1, "Share");
    // Row 1 is Echo, so the share text is the Listening to prefix plus that title.
    checkShared("Listening to Echo");
    checkAssetTrackInfo(1, "Echo", "A flute echo", "Bird Call", "A flute bird call");
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    checkLiveTrackInfo(1, "Echo", "A flute echo");
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs()
  {
    checkSoundsThroughThePermissionDialogs(1, 1);
  }
}
