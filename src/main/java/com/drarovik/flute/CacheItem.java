/*
 * A mutable record of one cached URL's file, state, pin and progress, with copy() giving an
 * independent snapshot.
 */
package com.drarovik.flute;

/**
 * What the cache knows of one URL: its file in the cache folder, its state, whether its file is
 * kept (pinned) and the stored playback position.
 */
public class CacheItem
{
  /**
   * Download states (QUEUED to ERROR, READY once a file is there or was removed) and play states
   * (PLAYING to STOPPED) of a cached URL; NONE when nothing is known or its file is missing.
   */
  public enum CacheState
  {
    NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, DOWNLOADING, CANCELLED,
    ERROR
  }

  boolean pinned;
  String fileName;
  CacheState state = CacheState.NONE;
  int progress;

  static CacheItem empty()
  {
    return new CacheItem();
  }

  /**
   * Every field is a primitive, an enum or a String, so this field-by-field copy shares nothing
   * that can change.
   */
  CacheItem copy()
  {
    CacheItem item = new CacheItem();
    item.pinned = pinned;
    item.fileName = fileName;
    item.state = state;
    item.progress = progress;
    return item;
  }
}
