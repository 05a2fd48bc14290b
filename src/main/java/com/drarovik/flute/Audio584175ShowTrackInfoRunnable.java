/*
 * On an Audio584175, swaps dialog 3 for dialog 2 in a fixed order: remove dialog 3, run
 * clearTrackInfoTask and then clearTrackInfoItem, write the six track-info fields, set
 * showingTrackInfo, and only then call showDialog(2). Title and description are copied from the
 * AudioItem unchecked, so a null there stays null.
 */
package com.drarovik.flute;

final class Audio584175ShowTrackInfoRunnable implements java.lang.Runnable {
  final Audio584175 audio;
  final AudioItem item;
  Audio584175ShowTrackInfoRunnable(Audio584175 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // This runs when no details are available. Only the item's own title and description are
    // shown, and the rest is blank.
    audio.removeDialog(3);
    audio.clearTrackInfoTask();
    audio.clearTrackInfoItem();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
