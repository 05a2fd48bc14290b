/*
 * Sets a track as the default sound of one kind, handling one request at a time on the
 * IntentService worker thread. onHandleIntent reads the track, an optional asset folder and the
 * sound type from the intent. setSound opens the source with openAudio, copies it with copy into
 * the folder getDirectoryName picks, registers the copy with the media store and makes its uri the
 * default. Every failure, a missing track included, ends in the ERROR broadcast rather than an
 * exception.
 */
package com.drarovik.flute;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that sets a track as the default ringtone, notification or alarm sound: it copies
 * the track's audio to the shared folder of that kind of sound, registers the copy with the media
 * store and makes it the default. It reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService
  extends IntentService
{
  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    AudioItem item = intent.getParcelableExtra("com.drarovik.flute.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("com.drarovik.flute.SetRingtoneService.AUDIO_FOLDER");
    // An intent without a type sets the ringtone.
    int type = intent.getIntExtra("com.drarovik.flute.SetRingtoneService.RINGTONE_TYPE",
      RingtoneManager.TYPE_RINGTONE);
    if (item != null && setSound(item, folder, type)) {
      broadcast("com.drarovik.flute.SetRingtoneService.RINGTONE_SET");
    } else {
      broadcast("com.drarovik.flute.SetRingtoneService.ERROR");
    }
  }

  private boolean setSound(AudioItem item, String folder, int type)
  {
    String directoryName = getDirectoryName(type);
    // The copy keeps the track's file name, the last segment of its uri, and its MIME type follows
    // that name's extension: song1.wav gives extension wav, and an unknown extension puts a null
    // type.
    String name = new File(item.uri).getName();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE,
      MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    ContentResolver resolver = getContentResolver();
    try
    {
      Uri uri;
      // Opened before the branch so that the finally below closes it on every path, including a
      // failed copy or insert.
      InputStream in = openAudio(item, folder);
      try
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // The media store makes the file in the shared folder; the audio is written through it.
          values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
          // RELATIVE_PATH gets the same folder name that older versions pass to
          // getExternalStoragePublicDirectory, so both branches use the same shared folder.
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
          uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
          copy(in, resolver.openOutputStream(uri));
        } else {
          File directory = Environment.getExternalStoragePublicDirectory(directoryName);
          File file = new File(directory, name);
          // The result of mkdirs is not checked; a folder that can't be made makes
          // FileOutputStream fail with an IOException, which the catch below turns into false.
          directory.mkdirs();
          copy(in, new FileOutputStream(file));
          values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
          uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
      }
      finally
      {
        in.close();
      }
      if (uri == null) {
        return false;
      }
      // A RuntimeException from this call or from the media store ends in false through the catch
      // below, like an IOException.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      return true;
    }
    catch (IOException | RuntimeException e)
    {
      e.printStackTrace();
      return false;
    }
  }

  private InputStream openAudio(AudioItem item, String folder)
    throws IOException
  {
    if (item.isAsset()) {
      String name = item.uri;
      // An empty folder counts as none: with folder x and uri y.wav the asset opened is x/y.wav,
      // otherwise just y.wav.
      if (folder != null && !"".equals(folder)) {
        name = folder + "/" + name;
      }
      return getAssets().open(name);
    }
    if (item.hasUrl()) {
      return new URL(item.uri).openStream();
    }
    return new FileInputStream(item.uri);
  }

  /**
   * Copies in 8192-byte chunks until end of stream and always closes out, which completes the
   * write; in is left for the caller to close.
   */
  private static void copy(InputStream in, OutputStream out)
    throws IOException
  {
    try
    {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    }
    finally
    {
      out.close();
    }
  }

  private static String getDirectoryName(int type)
  {
    // Any type except notification or alarm, an unknown one included, is filed under ringtones.
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        return Environment.DIRECTORY_RINGTONES;
    }
  }

  private void broadcast(String action)
  {
    Intent intent = new Intent(action);
    // Because the intent carries CATEGORY_DEFAULT, only receivers whose filter lists that category
    // get it; the local manager keeps it inside this app.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
