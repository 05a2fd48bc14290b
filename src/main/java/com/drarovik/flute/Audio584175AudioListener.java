/*
 * Connects a StreamMetadataTask to an Audio584175 for one AudioItem. Each metadata result goes to
 * showTrackInfo together with that item, and an error with code -3 or -1 leaves its URL in
 * lastFailedUrl.
 */
package com.drarovik.flute;

final class Audio584175AudioListener implements StreamMetadataTask.AudioListener {
  final Audio584175 audio;
  final AudioItem item;
  Audio584175AudioListener(Audio584175 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Only error codes -3 and -1 record the URL in lastFailedUrl; every other code is dropped
    // without effect.
    audio.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1)) {
      audio.lastFailedUrl = url;
    }
  }
}
