package com.drarovik.flute;

final class Audio584175AudioListener implements StreamMetadataTask.AudioListener {
  final Audio584175 audio;
  final AudioItem item;
  Audio584175AudioListener(Audio584175 paramAudio584175, AudioItem paramAudioItem)
  {
    audio = paramAudio584175;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramMetadata)
  {
    // Only error codes -3 and -1 record the string in lastBadHtml; every other code is dropped
    // without effect.
    audio.showTrackInfo(item, paramMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      audio.lastBadHtml = paramString;
    }
  }
}
