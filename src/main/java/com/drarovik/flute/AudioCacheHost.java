/*
 * Only declares StatusListener, which AudioCacheMap calls with a key and its changed CacheState.
 */
package com.drarovik.flute;

/**
 * The owner of the current audio cache map, told of every item state change.
 */
public interface AudioCacheHost
{
  interface StatusListener
  {
    void onStatusChanged(String key, CacheItem.CacheState state);
  }
}
