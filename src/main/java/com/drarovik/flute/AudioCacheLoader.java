/*
 * Handles one intent at a time on the IntentService worker thread. AudioCacheMap.load reads the
 * file, AudioCacheService.registerMap receives the map only when loading succeeds, and a local
 * broadcast whose action ends in the result reports back. A missing MERGE_AND_DELETE extra is sent
 * on as false.
 */
package com.drarovik.flute;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME, registers its map under that name and reports LOADED,
 * or FILE_NOT_FOUND or ERROR; MERGE_AND_DELETE is passed back as it came.
 */
public class AudioCacheLoader extends IntentService
{
  private LocalBroadcastManager broadcastManager;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService passes null when the system restarts the service; nothing is loaded or
    // broadcast then.
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
    String result = "LOADED";
    try {
      AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      result = "ERROR";
    }
    // A missing file, for example, gives the action
    // com.drarovik.flute.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
    Intent broadcast = new Intent("com.drarovik.flute.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.drarovik.flute.extra.FILENAME", filename);
    broadcast.putExtra("com.drarovik.flute.extra.MERGE_AND_DELETE",
      intent.getBooleanExtra("com.drarovik.flute.extra.MERGE_AND_DELETE", false));
    broadcastManager.sendBroadcast(broadcast);
  }
}
