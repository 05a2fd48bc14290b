/*
 * Fills the Audio584180 track-info fields for one AudioItem from a finished lookup and shows
 * dialog 2. Title and description always come from the item, and artist, album and year come from
 * info. clearTrackInfoItem runs only after every field and showingTrackInfo are set.
 */
package com.drarovik.flute;

final class Audio584180TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio584180 parent;
  final AudioItem item;

  Audio584180TrackInfoCallback(Audio584180 parent, AudioItem item)
  {
    this.parent = parent;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // removeDialog discards dialog 3 and its saved state, so the next showDialog(3) creates it
    // again.
    this.parent.removeDialog(3);
    this.parent.clearTrackInfoTask();
    this.parent.trackInfoTitle = this.item.title;
    // Without info, artist, album and year become empty strings rather than null.
    if (info != null)
    {
      // These are copied without checks, so a non-null info with a null artist, album or year
      // leaves that field null.
      this.parent.trackInfoArtist = info.artist;
      this.parent.trackInfoAlbum = info.album;
      this.parent.trackInfoYear = info.year;
    }
    else
    {
      this.parent.trackInfoArtist = "";
      this.parent.trackInfoAlbum = "";
      this.parent.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for this item.
    this.parent.trackInfoShoutcast = "";
    this.parent.trackInfoDescription = this.item.description;
    this.parent.resetTrackInfoScroll();
    this.parent.showingTrackInfo = true;
    this.parent.clearTrackInfoItem();
    // All trackInfo fields are assigned before dialog 2 is shown.
    this.parent.showDialog(2);
  }
}
