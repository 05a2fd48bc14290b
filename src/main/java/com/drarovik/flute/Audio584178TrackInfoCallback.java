/*
 * Turns a finished track-info lookup for one AudioItem into the Audio584178 display. Dialog 3 is
 * removed and clearTrackInfoTask runs. Title and description come from the item, and artist, album
 * and year come from info when it is present. Only after showingTrackInfo is set does
 * clearTrackInfoItem run and dialog 2 open.
 */
package com.drarovik.flute;

final class Audio584178TrackInfoCallback implements TrackInfoCallback {
  final Audio584178 audio;
  final AudioItem item;
  
  Audio584178TrackInfoCallback(Audio584178 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never up together from
    // this path.
    audio.removeDialog(3);
    audio.clearTrackInfoTask();
    audio.trackInfoTitle = item.title;
    // With no details, artist, album and year become empty strings rather than null.
    if (info != null)
    {
      // The fields of info are copied as they are, so a null artist, album or year inside a
      // non-null info stays null.
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // This path always clears the Shoutcast field, whatever the details hold.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    // Here the item is cleared after the fields are filled, unlike the Runnable path, which
    // clears it first.
    audio.clearTrackInfoItem();
    audio.showDialog(2);
  }
}
