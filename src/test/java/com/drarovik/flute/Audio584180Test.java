/*
 * Runs the shared ScreenTest checks for the Audio584180 screen under Robolectric, and adds three
 * flows of its own. One rebuilds the screen with an AutoPlayTrack extra and recreates it after a
 * track change. One fetches track info while the playlist manager's saved status says LOADING. The
 * last recreates the screen while the write-settings screen is open and checks that the ringtone
 * is still set once both permissions come back. The constructor fixes the screen class, its
 * manager, the track folder and its two wav files for all of them.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio584180Test extends ScreenTest<Audio584180>
{
  public Audio584180Test()
  {
    // These are the screen class, its playlist manager, the track folder and the wav files that
    // every inherited check uses.
    super(Audio584180.class, Audio584180_PlaylistManager.class, "Audio584180/playlist_1023041_806347_584180",
      "ring1.wav", "ring2.wav");
  }

  @Test
  public void startListsTheTracksWithNoTrackPlaying()
  {
    checkStartListsTracks("Flute Ringtones", "Bright Ring", "A short ringtone", "Soft Ring", "A soft ringtone");
  }

  @Test
  public void tapTrackPlaysItThenPausePlayNextPreviousAndSeek()
  {
    checkTapPausePlayPreviousNextAndSeek(1, "Soft Ring", "Bright Ring");
  }

  @Test
  public void trackPlayedAfterTheLaunchTrackGoesOnWhenTheScreenIsRecreated()
  {
    // Drops the screen ScreenTest built and launches a new one whose intent asks for track 1
    // through the AutoPlayTrack extra.
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(Audio584180.class, new Intent(app, Audio584180.class).putExtra("AutoPlayTrack", 1)).setup();
    activity = controller.get();
    // Runs the services the new screen asked for before its title is read.
    runStartedServices();
    assertEquals("Soft Ring", text(R.id.track_title));
    click(R.id.prev);
    // After PREV the playing track is Bright Ring, while the launch extra still names track 1.
    // Recreating therefore checks that the screen follows the track now playing.
    controller.recreate();
    activity = controller.get();
    runStartedServices();
    assertEquals("Bright Ring", text(R.id.track_title));
    assertTrue(service.isPlaying());
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSetModesThatOutliveTheScreen()
  {
    checkShuffleAndRepeatOutliveTheScreen();
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    checkOptionsMenuSharesGoesToCurrentTrackAndStops("Bright Ring");
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    pickFromContextMenu(1, "Share");
    checkShared("Listening to Soft Ring");
    checkAssetTrackInfo(1, "Soft Ring", "A soft ringtone", "Bright Ring", "A short ringtone");
  }

  @Test
  public void trackInfoFetchedOnRecreationWhileTheManagerLoadsThePlaylist() throws Exception
  {
    // commit writes synchronously, so the manager's preferences already say LOADING when the check
    // builds its screen and asks for track info.
    app.getSharedPreferences("com.drarovik.flute.Audio584180.PlaylistManager", Context.MODE_PRIVATE).edit()
      .putString("STATUS", "LOADING").commit();
    checkTrackInfoRestoredBeforeThePlaylistLoads(1, "Soft Ring");
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    checkLiveTrackInfo(0, "Bright Ring", "A short ringtone");
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs()
  {
    checkSoundsThroughThePermissionDialogs(1, 0);
  }

  @Test
  public void ringtoneIsSetWhenTheScreenIsRecreatedWhileTheWriteSettingsScreenShows()
  {
    // Collects every RINGTONE_SET result broadcast from here on; the test ends by requiring
    // exactly one.
    List<String> results = broadcasts("com.drarovik.flute.SetRingtoneService.RINGTONE_SET");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Write-settings access starts out denied, so confirming the dialog has to open the system
    // settings screen for a result.
    setWriteSettings(AppOpsManager.MODE_ERRORED);
    pickFromContextMenu(1, "Set as ringtone");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // Keeps the settings intent so its result can be handed to the screen that exists after
    // recreation.
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    controller.recreate();
    activity = controller.get();
    // Access is granted only after the old screen is gone, so the recreated screen must carry the
    // pending request through when the result arrives.
    setWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    grantStoragePermission(1);
    // A single RINGTONE_SET shows the request survived recreation and both permission steps
    // without being lost or sent twice.
    assertEquals(Arrays.asList("RINGTONE_SET"), results);
  }
}
