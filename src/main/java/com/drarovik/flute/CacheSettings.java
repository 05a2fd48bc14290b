/*
 * Tells whether the audio cache on external storage can be used.
 */
package com.drarovik.flute;

import android.os.Environment;

/**
 * Settings of the audio cache. Its files live on the external storage, so they are usable only
 * while that storage is mounted.
 */
public class CacheSettings
{
  static boolean isAvailable()
  {
    // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable too.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** Queued downloads are started whenever the cache can take them. */
  static boolean isAutoDownloadEnabled()
  {
    return isAvailable();
  }
}
