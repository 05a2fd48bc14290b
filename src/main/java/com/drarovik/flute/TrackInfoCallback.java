/*
 * One-method hook through which a finished tag lookup hands its result back.
 */
package com.drarovik.flute;

/**
 * Receives the tags of a file or asset track on the main thread; info is null when the track
 * could not be read.
 */
interface TrackInfoCallback
{
  void onTrackInfo(TrackInfo info);
}
