/*
 * Reads the metadata tags of an asset track on a background thread and passes the resulting
 * TrackInfo to the callback on the main thread in onPostExecute. The result is null when the
 * retriever throws. The descriptor given to execute belongs to this task: the finally block
 * releases the retriever and closes it whether reading succeeds or fails.
 */
package com.drarovik.flute;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track and hands them to the callback on the main thread.
 */
class AssetInfoTask
  extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
  private final TrackInfoCallback callback;

  AssetInfoTask(TrackInfoCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
  {
    AssetFileDescriptor descriptor = descriptors[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // Offset and length limit reading to the asset's own bytes within the packed file.
      retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
        descriptor.getLength());
      return TrackInfo.fromTags(retriever);
    }
    catch (RuntimeException e)
    {
      e.printStackTrace();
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
      try
      {
        descriptor.close();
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
