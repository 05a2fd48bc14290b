/*
 * Runs the inherited ScreenTest checks against the Audio584174 screen and its playlist manager.
 * Each check gets this playlist's titles, descriptions and row positions. Rows count from 0 in the
 * order the first test lists them: Spring Song, Harvest Song and Remote Song, then the live stream
 * at row 3.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio584174Test extends ScreenTest<Audio584174>
{
  public Audio584174Test()
  {
    super(Audio584174.class, Audio584174_PlaylistManager.class, "Audio584174/playlist_1023041_806347_584174",
      "song1.wav", "song2.wav");
  }

  @Test
  public void startListsTheTracksWithNoTrackPlaying()
  {
    checkStartListsTracks("Flute Songs", "Spring Song", "A bright flute song",
      "Harvest Song", "Remote Song", "Flute Songs Live", "A live flute song stream");
  }

  @Test
  public void tapTrackPlaysItThenPausePlayNextPreviousAndSeek()
  {
    // Row 1 is Harvest Song, and Spring Song is the row before it.
    checkTapPausePlayPreviousNextAndSeek(1, "Harvest Song", "Spring Song");
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSetModesThatOutliveTheScreen()
  {
    checkShuffleAndRepeatOutliveTheScreen();
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    checkOptionsMenuSharesGoesToCurrentTrackAndStops("Spring Song");
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    pickFromContextMenu(1, "Share");
    checkShared("Listening to Harvest Song");
    checkAssetTrackInfo(1, "Harvest Song", "A warm flute song", "Spring Song", "A bright flute song");
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    // Row 3 is the live stream, so its info comes from its server's status page.
    checkLiveTrackInfo(3, "Flute Songs Live", "A live flute song stream");
  }

  @Test
  public void refreshShowsTheSpinnerRebuildsTheListAndTheNextStartLoadsTheSavedFile()
  {
    checkRefreshAndTheSavedPlaylist("Spring Song", "A bright flute song", 3, "Flute Songs Live");
  }

  @Test
  public void trackInfoIsUnavailableWhenItsProgressShowsWithNoLookup()
  {
    // Android shows the progress dialog again when it restores a screen saved after the lookup had
    // ended; Robolectric saves no managed dialogs, so the test shows it as the restore would.
    activity.showDialog(3);
    idle();
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    // With no lookup running, the screen reports that info is unavailable and takes dialog 3 away
    // again.
    assertEquals(null, shadowOf(activity).getDialogById(3));
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs()
  {
    // Rows 1 and 3 are an asset track and the live stream.
    checkSoundsThroughThePermissionDialogs(1, 3);
  }
}
