/*
 * Runs the shared ScreenTest checks for the Audio584178 screen under Robolectric. Each test passes
 * this playlist's expected title, track titles, descriptions and the row indexes to tap or pick.
 * The constructor fixes the screen class, its playlist manager, the track folder and its two wav
 * files, and every inherited check uses them.
 */
package com.drarovik.flute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio584178Test extends ScreenTest<Audio584178>
{
  public Audio584178Test()
  {
    // The folder path and the two wav names are the values ScreenTest works from; the other Audio
    // screen tests differ only in these and in the expected titles.
    super(Audio584178.class, Audio584178_PlaylistManager.class, "Audio584178/playlist_1023041_806347_584178",
      "lesson1.wav", "lesson2.wav");
  }

  @Test
  public void startListsTheTracksWithNoTrackPlaying()
  {
    checkStartListsTracks("Flute Lessons", "Lesson One", "Breathing", "Lesson Two", "First notes");
  }

  @Test
  public void tapTrackPlaysItThenPausePlayNextPreviousAndSeek()
  {
    checkTapPausePlayPreviousNextAndSeek(1, "Lesson Two", "Lesson One");
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSetModesThatOutliveTheScreen()
  {
    checkShuffleAndRepeatOutliveTheScreen();
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    checkOptionsMenuSharesGoesToCurrentTrackAndStops("Lesson One");
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    // Row 1 is the second track, so the share text must read the fixed Listening to prefix
    // followed by Lesson Two.
    pickFromContextMenu(1, "Share");
    checkShared("Listening to Lesson Two");
    checkAssetTrackInfo(1, "Lesson Two", "First notes", "Lesson One", "Breathing");
  }

  @Test
  public void trackInfoFetchedOnRecreationBeforeThePlaylistLoads() throws Exception
  {
    checkTrackInfoRestoredBeforeThePlaylistLoads(1, "Lesson Two");
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    checkLiveTrackInfo(1, "Lesson Two", "First notes");
  }

  @Test
  public void refreshShowsTheSpinnerRebuildsTheListAndTheNextStartLoadsTheSavedFile()
  {
    checkRefreshAndTheSavedPlaylist("Lesson One", "Breathing", 1, "Lesson Two");
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs()
  {
    checkSoundsThroughThePermissionDialogs(1, 1);
  }
}
