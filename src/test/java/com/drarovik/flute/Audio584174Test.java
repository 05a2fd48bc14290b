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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
    assertTrue(screenTexts().toString(), screenTexts().containsAll(Arrays.asList("Flute Songs", "Spring Song",
      "A bright flute song", "Harvest Song", "Remote Song", "Flute Songs Live", "A live flute song stream")));
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("0:00", text(R.id.time_total));
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
  }

  @Test
  public void tapTrackPlaysItThenPausePlayNextPreviousAndSeek()
  {
    tap(1);
    assertTrue(service.isPlaying());
    assertEquals("Harvest Song", text(R.id.track_title));
    assertEquals("1:05", text(R.id.time_total));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(shown(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying());
    assertTrue(shown(R.id.pause));

    click(R.id.prev);
    assertEquals("Spring Song", text(R.id.track_title));
    click(R.id.next);
    assertEquals("Harvest Song", text(R.id.track_title));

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
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    click(R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
    assertTrue(highlighted(R.id.indicator_repeat));

    restart();
    assertTrue(highlighted(R.id.indicator_shuffle));
    assertTrue(highlighted(R.id.indicator_repeat));
    assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertFalse(highlighted(R.id.indicator_repeat));
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    assertFalse(highlighted(R.id.indicator_shuffle));

    pickOption(R.id.shuffle_mode_on);
    pickOption(R.id.repeat_mode_single);
    assertTrue(highlighted(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    restart();
    assertTrue(highlighted(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    pickOption(R.id.shuffle_mode_off);
    pickOption(R.id.repeat_mode_off);
    assertFalse(highlighted(R.id.indicator_shuffle));
    assertFalse(highlighted(R.id.indicator_repeat));
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    tap(0);

    pickOption(R.id.share);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Spring Song", share.getStringExtra(Intent.EXTRA_TEXT));

    pickOption(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    pickOption(R.id.stop);
    assertTrue(service.isStopped());
    assertTrue(shown(R.id.play));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    pickFromContextMenu(1, "Share");
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Harvest Song", share.getStringExtra(Intent.EXTRA_TEXT));

    pickFromContextMenu(1, "Track info");
    AlertDialog dialog = trackInfoDialog();
    assertEquals(Arrays.asList("Harvest Song", "Artist", "Pan", "Album", "Reeds", "Year", "1998",
      "Description", "A warm flute song"), dialogTexts(dialog));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // An asset missing from the folder. Robolectric prepares a managed dialog only when it creates
    // it, so a new screen shows the next track info.
    restart();
    item(0).uri = "gone.wav";
    pickFromContextMenu(0, "Track info");
    dialog = trackInfoDialog();
    assertEquals(Arrays.asList("Spring Song", "Description", "A bright flute song"), dialogTexts(dialog));
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    HttpServer server = statusPage();
    String live = streamUrl(server);
    try {
      item(3).uri = live;
      pickFromContextMenu(3, "Track info");
      AlertDialog dialog = trackInfoDialog();
      assertEquals(Arrays.asList("Flute Songs Live\n\nFlute Jam", "Stream", "Stream is online\nListeners: 12 current, 30 unique\n"
        + "Peak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps", "Description", "A live flute song stream"),
        dialogTexts(dialog));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    } finally {
      server.stop(0);
    }
    restart();

    // No status page: the dialog has no stream section.
    item(3).uri = live;
    pickFromContextMenu(3, "Track info");
    AlertDialog dialog = trackInfoDialog();
    assertEquals(Arrays.asList("Flute Songs Live", "Description", "A live flute song stream"), dialogTexts(dialog));
  }

  @Test
  public void trackInfoIsUnavailableWhenItsProgressShowsWithNoLookup()
  {
    // Android shows the progress dialog again when it restores a screen saved after the lookup had
    // ended; Robolectric saves no managed dialogs, so the test shows it as the restore would.
    activity.showDialog(3);
    idle();
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    assertEquals(null, shadowOf(activity).getDialogById(3));
  }

  @Test
  public void refreshShowsTheSpinnerRebuildsTheListAndTheNextStartLoadsTheSavedFile()
  {
    assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
    assertTrue(new File(app.getFilesDir(), "Audio584174_playlist.json").exists());
    List<String> broadcasts = broadcasts("com.drarovik.flute.Audio584174.PlaylistManager.broadcast.PLAYLIST_LOADED",
      "com.drarovik.flute.Audio584174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    item(0).title = "Old title";

    options().performIdentifierAction(R.id.refresh, 0);
    View spinner = options().findItem(R.id.refresh).getActionView();
    assertTrue(spinner != null && ((ViewGroup) spinner).getChildAt(0) instanceof ProgressBar);
    runStartedServices();
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);
    assertEquals(null, options().findItem(R.id.refresh).getActionView());
    assertEquals(Arrays.asList("Spring Song", "A bright flute song"), texts(row(0), new ArrayList<String>()));

    managerActions.clear();
    restart();
    assertFalse(managerActions.toString(), managerActions.contains("EXPAND"));
    assertTrue(managerActions.contains("LOAD"));
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), broadcasts);
    assertEquals("Flute Songs Live", item(3).title);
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

    pickFromContextMenu(0, "Set as alarm sound");
    runRingtoneService();
    assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);

    pickFromContextMenu(3, "Set as alarm sound");
    assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
  }
}
