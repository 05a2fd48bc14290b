package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.TextView;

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
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(1).uri), new MediaInfo(65000, 0));
    tap(0);
    assertTrue(service.isPlaying());
    assertEquals("Radio Jingle", text(R.id.track_title));
    assertEquals("1:05", text(R.id.time_total));
    assertTrue(shown(R.id.pause));
    assertEquals(Typeface.BOLD, ((TextView) row(0).findViewById(R.id.row_title)).getTypeface().getStyle());

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(shown(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying());

    click(R.id.next);
    assertEquals("Flute Radio Live", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Radio Jingle", text(R.id.track_title));

    seekToMiddle();
    assertTrue(String.valueOf(service.getPosition()), Math.abs(service.getPosition() - 32500) < 2000);
    assertEquals(TimeFormatter.format(service.getPosition()), text(R.id.time_current));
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
