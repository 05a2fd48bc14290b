package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio584180Test extends ScreenTest<Audio584180>
{
  public Audio584180Test()
  {
    super(Audio584180.class, Audio584180_PlaylistManager.class, "Audio584180/playlist_1023041_806347_584180",
      "ring1.wav", "ring2.wav");
  }

  @Test
  public void startListsTheTracksWithNoTrackPlaying()
  {
    assertTrue(screenTexts().toString(), screenTexts().containsAll(Arrays.asList("Flute Ringtones", "Bright Ring",
      "A short ringtone", "Soft Ring", "A soft ringtone")));
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_total));
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
  }

  @Test
  public void tapTrackPlaysItThenPausePlayPreviousNextAndSeek()
  {
    tap(1);
    assertTrue(service.isPlaying());
    assertEquals("Soft Ring", text(R.id.track_title));
    assertEquals("1:05", text(R.id.time_total));
    assertTrue(shown(R.id.pause));
    assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(shown(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying());

    click(R.id.prev);
    assertEquals("Bright Ring", text(R.id.track_title));
    click(R.id.next);
    assertEquals("Soft Ring", text(R.id.track_title));

    seekToMiddle();
    assertTrue(String.valueOf(service.getPosition()), Math.abs(service.getPosition() - 32500) < 2000);
    assertEquals(TimeFormatter.format(service.getPosition()), text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSetModesThatOutliveTheScreen()
  {
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

    restart();
    assertTrue(highlighted(R.id.indicator_shuffle));
    assertTrue(highlighted(R.id.indicator_repeat));
    assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
    assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

    pickOption(R.id.shuffle_mode_off);
    pickOption(R.id.repeat_mode_single);
    assertFalse(highlighted(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    restart();
    assertFalse(highlighted(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    tap(0);

    pickOption(R.id.share);
    assertEquals("Listening to Bright Ring", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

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
    assertEquals("Listening to Soft Ring", share.getStringExtra(Intent.EXTRA_TEXT));

    pickFromContextMenu(1, "Track info");
    AlertDialog dialog = trackInfoDialog();
    assertEquals(Arrays.asList("Soft Ring", "Artist", "Pan", "Album", "Reeds", "Year", "1998",
      "Description", "A soft ringtone"), dialogTexts(dialog));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // An asset missing from the folder: the item's own title and description.
    restart();
    item(0).uri = "gone.wav";
    pickFromContextMenu(0, "Track info");
    assertEquals(Arrays.asList("Bright Ring", "Description", "A short ringtone"), dialogTexts(trackInfoDialog()));
  }

  @Test
  public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
  {
    HttpServer server = statusPage();
    String live = streamUrl(server);
    try {
      makeLive(0, live);
      pickFromContextMenu(0, "Track info");
      AlertDialog dialog = trackInfoDialog();
      assertEquals(Arrays.asList("Bright Ring\n\nFlute Jam", "Stream", "Stream is online\nListeners: 12 current, 30 unique\n"
        + "Peak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps", "Description", "A short ringtone"),
        dialogTexts(dialog));
    } finally {
      server.stop(0);
    }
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
    pickFromContextMenu(1, "Set as notification sound");
    assertEquals("Storage access is needed to save the sound.", dialogMessage());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    grantStoragePermission(2);

    pickFromContextMenu(1, "Set as alarm sound");
    runRingtoneService();
    assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);

    item(0).source = AudioItem.SourceType.LIVE_STREAM;
    pickFromContextMenu(0, "Set as alarm sound");
    assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
  }
}
