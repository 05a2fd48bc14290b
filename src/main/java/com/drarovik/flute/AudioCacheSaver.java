/*
 * Handles one intent at a time on the IntentService worker thread. AudioCacheService.findMap looks
 * up the map by FILENAME, AudioCacheMap.save writes it to the app's private file of that name, and
 * a local broadcast carrying the same FILENAME reports the result. When findMap returns null,
 * nothing is written.
 */
package com.drarovik.flute;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file, in the foreground, and reports
 * SAVED, CANCELLED (no map is registered under the name any more) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
  private LocalBroadcastManager broadcastManager;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // startForeground runs once in onCreate, before any intent is handled, so every queued save
    // runs with this ongoing notification shown.
    startForeground(R.id.audio_cache_save_notification, savingNotification(this));
  }

  /** The ongoing notification of a service that writes a cache file in the foreground. */
  static Notification savingNotification(Context context)
  {
    // Uses the audio_cache channel. setOngoing keeps the user from swiping it away, and
    // setShowWhen(false) hides the time.
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(context.getString(R.string.status_saving))
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setOngoing(true)
      .setShowWhen(false)
      .build();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.findMap(filename);
    String result = "SAVED";
    if (map == null) {
      result = "CANCELLED";
    } else {
      try {
        map.save(this, filename);
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    // A save that throws IOException, for example, gives the action
    // com.drarovik.flute.AudioCacheSaver.broadcast.ERROR.
    Intent broadcast = new Intent("com.drarovik.flute.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.drarovik.flute.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }
}
