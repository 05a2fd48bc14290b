/*
 * Holds a track's title, artist, album and year read from a MediaMetadataRetriever; fromTags fills
 * all four through tag.
 */
package com.drarovik.flute;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset track; a missing tag is an empty string.
 */
class TrackInfo
{
  String title = "";
  String artist = "";
  String album = "";
  String year = "";

  static TrackInfo fromTags(MediaMetadataRetriever retriever)
  {
    TrackInfo info = new TrackInfo();
    info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    return info;
  }

  private static String tag(MediaMetadataRetriever retriever, int key)
  {
    String value = retriever.extractMetadata(key);
    // extractMetadata gives null for a missing tag, and that null becomes an empty string, so the
    // fields are never null.
    return value != null ? value : "";
  }
}
