/*
 * Runs MediaMetadataRetriever in doInBackground and passes the TrackInfo, or null on failure, to
 * the callback in onPostExecute.
 */
package com.drarovik.flute;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or a remote http track and hands them to the callback on the main
 * thread.
 */
class FileInfoTask
  extends TrackInfoTask<String, TrackInfo>
{
  private final TrackInfoCallback callback;

  FileInfoTask(TrackInfoCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... urls)
  {
    // Only the first argument is read.
    String url = urls[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      if (url.startsWith("http://") || url.startsWith("https://")) {
        // Remote URLs go through the overload that takes request headers, because the one-string
        // form takes a local path.
        retriever.setDataSource(url, new HashMap<String, String>());
      } else {
        retriever.setDataSource(url);
      }
      return TrackInfo.fromTags(retriever);
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
      // A source the retriever rejects gives null, so the callback must accept null.
      return null;
    }
    finally
    {
      try
      {
        retriever.release();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    callback.onTrackInfo(info);
  }
}
