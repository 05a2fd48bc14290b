package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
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
    assertTrue(screenTexts().toString(), screenTexts().containsAll(Arrays.asList("Flute Radio", "Radio Jingle",
      "The station jingle", "Flute Radio Live", "A live flute radio stream")));
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_total));
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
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
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertTrue(highlighted(R.id.indicator_shuffle));
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));

    restart();
    assertTrue(highlighted(R.id.indicator_shuffle));
    assertTrue(highlighted(R.id.indicator_repeat));
    assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());

    pickOption(R.id.shuffle_mode_off);
    pickOption(R.id.repeat_mode_single);
    assertFalse(highlighted(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    restart();
    assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
    pickOption(R.id.repeat_mode_off);
    assertFalse(highlighted(R.id.indicator_repeat));
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    tap(0);

    pickOption(R.id.share);
    assertEquals("Listening to Radio Jingle",
      shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    pickOption(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    pickOption(R.id.stop);
    assertTrue(service.isStopped());
    assertTrue(shown(R.id.play));
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    pickFromContextMenu(1, "Share");
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Flute Radio Live " + item(1).uri, share.getStringExtra(Intent.EXTRA_TEXT));

    pickFromContextMenu(0, "Track info");
    AlertDialog dialog = trackInfoDialog();
    assertEquals(Arrays.asList("Radio Jingle", "Artist", "Pan", "Album", "Reeds", "Year", "1998",
      "Description", "The station jingle"), dialogTexts(dialog));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    restart();
    item(0).uri = "gone.wav";
    pickFromContextMenu(0, "Track info");
    assertEquals(Arrays.asList("Radio Jingle", "Description", "The station jingle"), dialogTexts(trackInfoDialog()));
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    HttpServer server = statusPage();
    String live = streamUrl(server);
    try {
      item(1).uri = live;
      pickFromContextMenu(1, "Track info");
      AlertDialog dialog = trackInfoDialog();
      assertEquals(Arrays.asList("Flute Radio Live\n\nFlute Jam", "Stream", "Stream is online\nListeners: 12 current, 30 unique\n"
        + "Peak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps", "Description", "A live flute radio stream"),
        dialogTexts(dialog));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    } finally {
      server.stop(0);
    }
    restart();

    item(1).uri = live;
    pickFromContextMenu(1, "Track info");
    assertEquals(Arrays.asList("Flute Radio Live", "Description", "A live flute radio stream"),
      dialogTexts(trackInfoDialog()));
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs()
  {
    List<String> results = broadcasts("com.drarovik.flute.SetRingtoneService.RINGTONE_SET",
      "com.drarovik.flute.SetRingtoneService.ERROR");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    setWriteSettings(AppOpsManager.MODE_ERRORED);

    pickFromContextMenu(0, "Set as ringtone");
    assertEquals("Permission to change system settings is needed to set the sound.", dialogMessage());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    setWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    grantStoragePermission(1);
    assertEquals(Arrays.asList("RINGTONE_SET"), results);

    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
      Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    pickFromContextMenu(0, "Set as notification sound");
    assertEquals("Storage access is needed to save the sound.", dialogMessage());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    grantStoragePermission(2);

    pickFromContextMenu(0, "Set as alarm sound");
    runRingtoneService();
    assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);

    pickFromContextMenu(1, "Set as alarm sound");
    assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
  }
}
