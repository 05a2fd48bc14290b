/*
 * Holds one track's uri, title, description, optional tags and source kind. Two items are the same
 * track when they have the same source and an equal non-null uri. The shared EMPTY item stands for
 * "no track" and never equals anything, itself included. Items travel between components as
 * Parcelables, written and read field by field in one fixed order.
 */
package com.drarovik.flute;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is called and what kind of source it is.
 */
public class AudioItem implements Parcelable
{
  /**
   * The kinds of track that the track-types arrays name.
   */
  public enum SourceType
  {
    ASSET("asset"), FILE("file"), URL("url"), LIVE_STREAM("live"), PLAYLIST("m3u");

    final String typeName;

    SourceType(String typeName)
    {
      this.typeName = typeName;
    }

    boolean isLiveStream()
    {
      return this == LIVE_STREAM;
    }

    /** The type of a track-types array entry; an unknown or empty entry is an asset. */
    static SourceType fromTypeName(String typeName)
    {
      // The comparison ignores case, so "URL" and "url" both give URL, and a null entry matches
      // nothing.
      for (SourceType type : values()) {
        if (type.typeName.equalsIgnoreCase(typeName)) {
          return type;
        }
      }
      return ASSET;
    }
  }

  private static final AudioItem EMPTY = new AudioItem(null, null, null, SourceType.ASSET);

  String uri;
  String title;
  String description;
  String artist;
  String album;
  String year;
  SourceType source;

  AudioItem(String uri, String title, String description, SourceType source)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  static AudioItem empty()
  {
    return EMPTY;
  }

  boolean hasUrl()
  {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  boolean isCacheable()
  {
    // Both tests are needed: a track typed URL whose uri is a local path is not cacheable.
    return source == SourceType.URL && hasUrl();
  }

  boolean isAsset()
  {
    return source == SourceType.ASSET;
  }

  boolean isSameTrack(AudioItem other)
  {
    // A null uri never matches, so two items without a uri are different tracks.
    return other != null && other != EMPTY && this != EMPTY && source == other.source
      && uri != null && uri.equals(other.uri);
  }

  static boolean areSame(AudioItem a, AudioItem b)
  {
    return a != null && a.isSameTrack(b);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    // The source is written by its enum name and read back with valueOf, and the field order here
    // must match the reads in createFromParcel.
    out.writeString(source.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      // Java evaluates arguments left to right, so these three reads take uri, title and
      // description in the order they were written.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.source = SourceType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
