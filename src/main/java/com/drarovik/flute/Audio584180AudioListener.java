/*
 * Carries the results of a StreamMetadataTask back to an Audio584180 for the one AudioItem given
 * at construction. Metadata is never filtered. On the error side, only a URL is ever stored, in
 * the parent's lastFailedUrl, and each stored URL overwrites the one before it.
 */
package com.drarovik.flute;

final class Audio584180AudioListener
  implements StreamMetadataTask.AudioListener
{
  final Audio584180 parent;
  final AudioItem item;

  Audio584180AudioListener(Audio584180 parent, AudioItem item)
  {
    this.parent = parent;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // The metadata is passed on together with the item this listener was created for.
    this.parent.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 record the url. Every other code is ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.parent.lastFailedUrl = url;
    }
  }
}
