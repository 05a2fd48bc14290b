/*
 * Runs the shared ScreenTest checks for the Audio584183 screen under Robolectric, passing this
 * playlist's expected title, track titles and descriptions and the indexes to tap or pick. The
 * constructor fixes the screen class, its playlist manager, the track folder and its two wav
 * files. This screen is also checked to have no refresh item in its options menu.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio584183Test extends ScreenTest<Audio584183>
{
  public Audio584183Test()
  {
    super(Audio584183.class, Audio584183_PlaylistManager.class, "Audio584183/playlist_1023041_806347_584183",
      "classic1.wav", "classic2.wav");
  }

  @Test
  public void startListsTheTracksWithNoTrackPlaying()
  {
    checkStartListsTracks("Flute Classics", "Minuet", "A classical piece", "Sonata");
    // The options menu has no refresh entry on this screen, which is why this class has no refresh
    // test.
    assertNull(options().findItem(R.id.refresh));
  }

  @Test
  public void tapTrackPlaysItThenPausePlayNextPreviousAndSeek()
  {
    checkTapPausePlayPreviousNextAndSeek(1, "Sonata", "Minuet");
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSetModesThatOutliveTheScreen()
  {
    checkShuffleAndRepeatOutliveTheScreen();
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    checkOptionsMenuSharesGoesToCurrentTrackAndStops("Minuet");
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    pickFromContextMenu(1, "Share");
    checkShared("Listening to Sonata");
    // Track 1 is Sonata and track 0 is Minuet, and both share the description A classical piece.
    checkAssetTrackInfo(1, "Sonata", "A classical piece", "Minuet", "A classical piece");
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    checkLiveTrackInfo(1, "Sonata", "A classical piece");
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs()
  {
    checkSoundsThroughThePermissionDialogs(1, 1);
  }
}
