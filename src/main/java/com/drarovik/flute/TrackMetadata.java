/*
 * Holds a live stream's status, listener counts, bitrate and title; a parser fills the numbers
 * after construction, so a new instance starts at zeros.
 */
package com.drarovik.flute;

/**
 * The status of a live stream as its Shoutcast server reports it.
 */
class TrackMetadata
{
  interface Callback
  {
    void handleEvent(TrackMetadata metadata);
  }

  /**
   * Every empty() call returns this one instance, so its mutable fields must be left unchanged.
   */
  private static final TrackMetadata EMPTY = new TrackMetadata("");

  int streamStatus;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  int bitrate;
  private final String streamTitle;

  TrackMetadata(String streamTitle)
  {
    this.streamTitle = streamTitle != null ? streamTitle : "";
  }

  static TrackMetadata empty()
  {
    return EMPTY;
  }

  String getStreamTitle()
  {
    return streamTitle;
  }
}
