/*
 * Connects a StreamMetadataTask to an Audio584178 for one AudioItem. Each metadata result goes to
 * showTrackInfo together with that item, and an error with code -3 or -1 leaves its URL in
 * lastBadUrl.
 */
package com.drarovik.flute;

final class Audio584178AudioListener implements StreamMetadataTask.AudioListener {
  final Audio584178 audio;
  final AudioItem item;
  Audio584178AudioListener(Audio584178 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Only error codes -3 and -1 record the string in lastBadUrl; every other code is dropped
    // without effect.
    audio.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1)) {
      audio.lastBadUrl = url;
    }
  }
}
