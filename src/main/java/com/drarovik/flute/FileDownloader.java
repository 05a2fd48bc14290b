/*
 * Each start intent without an action is one download request. IntentService queues these requests
 * and handles them one by one on its worker thread. Each download is written to TO_PATH plus
 * ".part", and that file is renamed over TO_PATH once complete. CANCEL intents skip the queue in
 * onStartCommand and record a time per URI in cancelTimes, which the worker checks before, during
 * and after the transfer. Every broadcast copies FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from
 * the request, so receivers can tell which download it is about.
 */
package com.drarovik.flute;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per start intent into the cache folder, one after another, and reports each
 * as DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR. A CANCEL stops the download
 * of its URL that was started before it, running or still waiting.
 */
public class FileDownloader extends IntentService
{
  /**
   * Holds the last cancel time received per URI; it is written on the main thread and read on the
   * worker thread, hence the concurrent map.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
  private LocalBroadcastManager broadcastManager;

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is recorded here, on the main thread, because queued intents wait behind the running
    // download. It still goes to super, where onHandleIntent ignores it.
    if (intent != null && "com.drarovik.flute.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      String fromUri = intent.getStringExtra("com.drarovik.flute.extra.FROM_URI");
      if (fromUri != null) {
        // Without TIMESTAMP the cancel takes the current time, so it stops every request for that
        // URI stamped up to now.
        cancelTimes.put(fromUri, intent.getLongExtra("com.drarovik.flute.extra.TIMESTAMP", System.currentTimeMillis()));
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null || intent.getAction() != null) {
      return;
    }
    String fromUri = intent.getStringExtra("com.drarovik.flute.extra.FROM_URI");
    String toPath = intent.getStringExtra("com.drarovik.flute.extra.TO_PATH");
    // A request without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
    long timestamp = intent.getLongExtra("com.drarovik.flute.extra.TIMESTAMP", 0L);
    if (fromUri == null || toPath == null) {
      return;
    }
    if (isCancelled(fromUri, timestamp)) {
      broadcast("com.drarovik.flute.FileDownloader.broadcast.CANCELLED", intent);
      return;
    }
    broadcast("com.drarovik.flute.FileDownloader.broadcast.DOWNLOADING", intent);
    File file = new File(toPath);
    File part = new File(toPath + ".part");
    try {
      // An existing target is kept unless OVERWRITE is set, and this check comes before any
      // network use.
      if (file.exists() && !intent.getBooleanExtra("com.drarovik.flute.extra.OVERWRITE", false)) {
        throw new IOException(file.getName() + " exists");
      }
      URLConnection connection = new URL(fromUri).openConnection();
      String accept = intent.getStringExtra("com.drarovik.flute.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      if (connection instanceof HttpURLConnection) {
        HttpURLConnection http = (HttpURLConnection) connection;
        // Any 2xx status passes: 200 or 206 gives 2, while 404 gives 4 and ends in ERROR.
        if (http.getResponseCode() / 100 != 2) {
          throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
        }
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.drarovik.flute.extra.UNACCEPTABLE_MIME_TYPES");
      if (type != null && unacceptable != null) {
        // Parameters are stripped, so "audio/mpeg; charset=x" is compared as "audio/mpeg",
        // ignoring case.
        type = type.split(";")[0].trim();
        for (String mimeType : unacceptable) {
          if (mimeType.equalsIgnoreCase(type)) {
            throw new IOException(type);
          }
        }
      }
      long total = connection.getContentLength();
      long progress = 0;
      long lastReport = 0;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      try {
        byte[] buffer = new byte[16384];
        // Cancel is checked once per 16 KiB chunk, so a cancelled download stops within one read.
        for (int n; (n = in.read(buffer)) > 0; ) {
          if (isCancelled(fromUri, timestamp)) {
            break;
          }
          out.write(buffer, 0, n);
          progress += n;
          // lastReport starts at 0, so the first chunk is reported at once and later chunks at
          // most every 500 ms.
          if (System.currentTimeMillis() - lastReport >= 500) {
            lastReport = System.currentTimeMillis();
            Intent progressIntent = create("com.drarovik.flute.FileDownloader.broadcast.PROGRESS", intent);
            progressIntent.putExtra("com.drarovik.flute.extra.PROGRESS_BYTES", progress);
            // With an unknown length (-1) the total equals the bytes read so far: after 32768
            // bytes both values are 32768.
            progressIntent.putExtra("com.drarovik.flute.extra.TOTAL_BYTES", total > 0 ? total : progress);
            broadcastManager.sendBroadcast(progressIntent);
          }
        }
      } finally {
        out.close();
        in.close();
      }
      // This check also catches a cancel that broke the loop: the partial file is removed, and
      // CANCELLED is sent instead of DOWNLOADED.
      if (isCancelled(fromUri, timestamp)) {
        part.delete();
        broadcast("com.drarovik.flute.FileDownloader.broadcast.CANCELLED", intent);
        return;
      }
      // The old file is deleted only at this point, so a failed or cancelled download leaves the
      // earlier copy in place.
      file.delete();
      if (!part.renameTo(file)) {
        throw new IOException(file.getName());
      }
    } catch (IOException e) {
      // Any failure, including those thrown on purpose above, removes the partial file and reports
      // the exception's message.
      part.delete();
      Intent error = create("com.drarovik.flute.FileDownloader.broadcast.ERROR", intent);
      error.putExtra("com.drarovik.flute.extra.ERROR_MESSAGE",
        getString(R.string.unable_to_download, fromUri, e.getMessage() != null ? e.getMessage() : e.toString()));
      broadcastManager.sendBroadcast(error);
      return;
    }
    Intent downloaded = create("com.drarovik.flute.FileDownloader.broadcast.DOWNLOADED", intent);
    // On top of the three copied extras, DOWNLOADED carries every extra of the request.
    downloaded.putExtras(intent);
    broadcastManager.sendBroadcast(downloaded);
  }

  private boolean isCancelled(String fromUri, long timestamp)
  {
    Long cancelTime = cancelTimes.get(fromUri);
    // For example, a cancel at 1500 stops requests stamped 1000 or 1500 but not one stamped 2000.
    return cancelTime != null && cancelTime >= timestamp;
  }

  private Intent create(String action, Intent request)
  {
    Intent intent = new Intent(action);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.drarovik.flute.extra.FROM_URI", request.getStringExtra("com.drarovik.flute.extra.FROM_URI"));
    intent.putExtra("com.drarovik.flute.extra.TO_PATH", request.getStringExtra("com.drarovik.flute.extra.TO_PATH"));
    intent.putExtra("com.drarovik.flute.extra.AUDIO_CACHE_FILENAME",
      request.getStringExtra("com.drarovik.flute.extra.AUDIO_CACHE_FILENAME"));
    return intent;
  }

  private void broadcast(String action, Intent request)
  {
    broadcastManager.sendBroadcast(create(action, request));
  }
}
