package com.drarovik.flute;

final class Audio584178AudioListener implements StreamMetadataTask.AudioListener {
  final Audio584178 audio;
  final AudioItem item;
  Audio584178AudioListener(Audio584178 paramAudio584178, AudioItem paramAudioItem)
  {
    audio = paramAudio584178;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramMetadata)
  {
    // Only error codes -3 and -1 record the string in lastBadUrl; every other code is dropped
    // without effect.
    audio.loadTrackInfo(item, paramMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      audio.lastBadUrl = paramString;
    }
  }
}
