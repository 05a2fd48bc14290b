/*
 * Runs the shared ScreenTest checks for the Audio584184 screen under Robolectric. This playlist
 * has one bundled wav file; its second track is addressed by uri, and that uri shows up in the
 * share text. Before the tap-and-seek check, the test registers the uri with the shadow media
 * player so the track can be opened. As in Audio584183Test, the options menu is checked to have no
 * refresh item.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio584184Test extends ScreenTest<Audio584184>
{
  public Audio584184Test()
  {
    // Only one wav file is listed, for the Radio Jingle track, while the playlist holds two
    // tracks.
    super(Audio584184.class, Audio584184_PlaylistManager.class, "Audio584184/playlist_1023041_806347_584184",
      "radio1.wav");
  }

  @Test
  public void startListsTheTracksWithNoTrackPlaying()
  {
    checkStartListsTracks("Flute Radio", "Radio Jingle", "The station jingle",
      "Flute Radio Live", "A live flute radio stream");
    assertNull(options().findItem(R.id.refresh));
  }

  @Test
  public void tapTrackPlaysItThenPausePlayNextPreviousAndSeek()
  {
    // Gives track 1's uri a 65000 ms duration with no preparation delay, so the shadow player can
    // open it when the check starts from track 0 and moves on.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(1).uri), new MediaInfo(65000, 0));
    checkTapPausePlayPreviousNextAndSeek(0, "Radio Jingle", "Flute Radio Live");
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSetModesThatOutliveTheScreen()
  {
    checkShuffleAndRepeatOutliveTheScreen();
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    checkOptionsMenuSharesGoesToCurrentTrackAndStops("Radio Jingle");
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    pickFromContextMenu(1, "Share");
    // Track 1's share text carries its uri after the title, unlike the bundled tracks on the other
    // screens.
    checkShared("Listening to Flute Radio Live " + item(1).uri);
    checkAssetTrackInfo(0, "Radio Jingle", "The station jingle", "Radio Jingle", "The station jingle");
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    checkLiveTrackInfo(1, "Flute Radio Live", "A live flute radio stream");
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs()
  {
    checkSoundsThroughThePermissionDialogs(0, 1);
  }
}
