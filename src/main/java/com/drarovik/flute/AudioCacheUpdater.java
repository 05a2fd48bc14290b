/*
 * Runs on the IntentService worker thread, one SET_DOWNLOADED request at a time, as a foreground
 * service whose notification comes from AudioCacheSaver. Each request finds or loads the cache map
 * named by AUDIO_CACHE_FILENAME, marks KEY as downloaded, pinned and stored at PATH, writes the
 * map back and answers with a local broadcast.
 */
package com.drarovik.flute;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME
 * that is not the current one, in the foreground: in its registered map, or else in the file
 * itself. SAVED passes back every extra it came with; ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService
{
  private LocalBroadcastManager broadcastManager;

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Going foreground in onCreate puts the notification up before the first request is handled.
    startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null || !"com.drarovik.flute.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.drarovik.flute.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.drarovik.flute.extra.KEY");
    String path = intent.getStringExtra("com.drarovik.flute.extra.PATH");
    Intent broadcast;
    try {
      AudioCacheMap map = AudioCacheService.findMap(filename);
      if (map == null) {
        try {
          map = AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
          // A file that is not there yet is not an error: the update starts from a fresh map, and
          // save then creates the file.
          map = new AudioCacheMap(null);
        }
      }
      map.setPath(key, path);
      map.setPinned(key, true);
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      map.save(this, filename);
      broadcast = new Intent("com.drarovik.flute.AudioCacheUpdater.broadcast.SAVED");
      broadcast.putExtras(intent);
    } catch (IOException e) {
      // Any other read or write failure ends up here, and the receiver learns only which KEY
      // failed.
      broadcast = new Intent("com.drarovik.flute.AudioCacheUpdater.broadcast.ERROR");
      broadcast.putExtra("com.drarovik.flute.extra.KEY", key);
    }
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcastManager.sendBroadcast(broadcast);
  }
}
