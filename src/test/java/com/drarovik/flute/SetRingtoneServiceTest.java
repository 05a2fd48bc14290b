/*
 * Runs SetRingtoneService through Robolectric once for each default sound type and checks the
 * outcome in three places. For each type it checks the system default URI, the media row that URI
 * points to (its file, folder, size and type flags), and the broadcasts the service sends.
 * setSound puts the extras on the intent and runs handleIntent synchronously. It then drains the
 * main looper so that queued local broadcasts reach the receiver before the test asserts on them.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
  /**
   * Both the intent extras and the broadcast actions carry this namespace. The receiver cuts it
   * off, so the broadcasts list holds bare names such as RINGTONE_SET or ERROR.
   */
  private static final String PREFIX = "com.drarovik.flute.SetRingtoneService.";
  private static final String FOLDER = "Audio584175/playlist_1023041_806347_584175";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> broadcasts = new ArrayList<>();

  private void setSound(String asset, int type)
  {
    Intent intent = new Intent(app, SetRingtoneService.class)
      .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Morning Melody", "", AudioItem.SourceType.ASSET))
      .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
      .putExtra(PREFIX + "RINGTONE_TYPE", type);
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    // LocalBroadcastManager delivers broadcasts through a handler on the main looper. Without this
    // idle, the broadcasts list would still be empty when the test checks it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void setsEachDefaultSoundFromAnAsset() throws Exception
  {
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        broadcasts.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
    // The asset's length is read beforehand so each copied file can be compared with it byte count
    // for byte count.
    AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/melody1.wav");
    long size = asset.getLength();
    asset.close();

    // These three arrays are parallel and share the index i: each sound type sits with its
    // expected folder and its media flag.
    int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
    String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
      MediaStore.Audio.AudioColumns.IS_ALARM };
    for (int i = 0; i < 3; i++) {
      setSound("melody1.wav", types[i]);
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
      Cursor row = app.getContentResolver().query(uri, null, null, null, null);
      assertTrue(row.moveToFirst());
      File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
      assertEquals(dirs[i], copy.getParentFile().getName());
      assertEquals(size, copy.length());
      for (int j = 0; j < 3; j++) {
        // Only the flag of the type just set may be 1. For example, with i=1 (notification),
        // IS_NOTIFICATION must be 1 while IS_RINGTONE and IS_ALARM must be 0.
        assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
      }
      row.close();
      // Each successful call adds exactly one broadcast, in call order, so broadcast i belongs to
      // call i.
      assertEquals("RINGTONE_SET", broadcasts.get(i));
    }

    // A missing asset must send ERROR, leave the alarm default at its previous URI and add no
    // further broadcast, which the size of 4 confirms.
    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
    setSound("missing.wav", RingtoneManager.TYPE_ALARM);
    assertEquals("ERROR", broadcasts.get(3));
    assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    assertEquals(4, broadcasts.size());
  }
}
