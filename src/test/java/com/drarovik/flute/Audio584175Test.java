/*
 * Runs the same inherited ScreenTest checks against the Audio584175 screen and its playlist
 * manager. Rows count from 0 as the first test lists them: Morning Melody, Evening Melody and
 * Remote Melody, then the live stream Flute Live at row 3.
 */
package com.drarovik.flute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio584175Test extends ScreenTest<Audio584175>
{
  public Audio584175Test()
  {
    super(Audio584175.class, Audio584175_PlaylistManager.class, "Audio584175/playlist_1023041_806347_584175",
      "melody1.wav", "melody2.wav");
  }

  @Test
  public void startListsTheTracksWithNoTrackPlaying()
  {
    checkStartListsTracks("Flute Melodies", "Morning Melody", "A calm flute melody",
      "Evening Melody", "Remote Melody", "Flute Live", "A live flute radio stream");
  }

  @Test
  public void tapTrackPlaysItThenPausePlayNextPreviousAndSeek()
  {
    // Row 1 is Evening Melody, and Morning Melody is the row before it.
    checkTapPausePlayPreviousNextAndSeek(1, "Evening Melody", "Morning Melody");
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSetModesThatOutliveTheScreen()
  {
    checkShuffleAndRepeatOutliveTheScreen();
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    checkOptionsMenuSharesGoesToCurrentTrackAndStops("Morning Melody");
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    pickFromContextMenu(1, "Share");
    checkShared("Listening to Evening Melody");
    checkAssetTrackInfo(1, "Evening Melody", "A slow flute melody", "Morning Melody", "A calm flute melody");
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    // Row 3 is the live stream, so its info comes from its server's status page.
    checkLiveTrackInfo(3, "Flute Live", "A live flute radio stream");
  }

  @Test
  public void refreshShowsTheSpinnerRebuildsTheListAndTheNextStartLoadsTheSavedFile()
  {
    checkRefreshAndTheSavedPlaylist("Morning Melody", "A calm flute melody", 3, "Flute Live");
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs()
  {
    // Rows 1 and 3 are an asset track and the live stream.
    checkSoundsThroughThePermissionDialogs(1, 3);
  }
}
