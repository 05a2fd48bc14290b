/*
 * Fetches a live stream's server status page in the background and hands the listener a
 * TrackMetadata. doInBackground builds the page address from the stream URL, reads the page with
 * readStatusPage, parses it with parse and records any failure in errorCode. onPostExecute then
 * runs on the main thread and reads url and errorCode as the background step left them. Only the
 * first URL given is used.
 */
package com.drarovik.flute;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (7.html) of a live stream's Shoutcast server into a TrackMetadata. Its
 * body is "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle". The listener hears on the main thread: onError(url, -1) when the server can't be
 * reached, onError(url, -3) when the page is not a status page, then onMetadata, with
 * TrackMetadata.empty() after an error. A cancelled task reports nothing.
 */
class StreamMetadataTask
  extends TrackInfoTask<String, TrackMetadata>
{
  interface AudioListener
  {
    void onMetadata(TrackMetadata metadata);

    void onError(String url, int code);
  }

  /**
   * The greedy match with DOTALL spans lines, from the first <body> to the last </body>.
   */
  private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /**
   * The limit is checked before each read, so the page can overshoot by up to one 1024-char
   * buffer: 4000 chars held plus a full read gives 5024.
   */
  private static final int MAX_PAGE_LENGTH = 4096;
  /**
   * Applies to connecting and to reading alike; a timeout surfaces as an IOException and so as -1.
   */
  private static final int TIMEOUT_MILLIS = 15000;

  private final AudioListener listener;
  private String url;
  private int errorCode;

  StreamMetadataTask(AudioListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... urls)
  {
    url = urls[0];
    String page;
    try
    {
      page = readStatusPage(url);
    }
    catch (IOException e)
    {
      errorCode = -1;
      return TrackMetadata.empty();
    }
    // A non-200 answer gives a null page and, like a page that doesn't parse, ends as -3.
    TrackMetadata metadata = page != null ? parse(page) : null;
    if (metadata == null)
    {
      errorCode = -3;
      return TrackMetadata.empty();
    }
    return metadata;
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata)
  {
    // errorCode stays 0 only when the page parsed, so a failure brings onError first and then
    // onMetadata.
    if (errorCode != 0) {
      listener.onError(url, errorCode);
    }
    listener.onMetadata(metadata);
  }

  /**
   * Returns the status page of the server of the stream, or null when the server answers with
   * anything but 200 OK.
   */
  private static String readStatusPage(String streamUrl)
    throws IOException
  {
    URL stream = new URL(streamUrl);
    // Keeps the stream's protocol, host and port and replaces only the path, so a stream at /live
    // on port 8000 leads to /7.html on port 8000; a URL with no port keeps -1, meaning the
    // protocol's default.
    URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    HttpURLConnection connection = (HttpURLConnection)status.openConnection();
    try
    {
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // A Shoutcast server sends its status page only to a browser; anyone else gets the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
      StringBuilder page = new StringBuilder();
      char[] buffer = new char[1024];
      int count;
      while (page.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1) {
        page.append(buffer, 0, count);
      }
      return page.toString();
    }
    finally
    {
      connection.disconnect();
    }
  }

  private static TrackMetadata parse(String page)
  {
    Matcher body = BODY.matcher(page);
    if (!body.find()) {
      return null;
    }
    // The limit of 7 keeps any commas of the song title in the last field: 3,1,9,100,5,128,A, B
    // splits into seven fields ending with "A, B".
    String[] fields = body.group(1).split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    // The title is kept untrimmed, while a non-number in any of the first six fields rejects the
    // whole page.
    TrackMetadata metadata = new TrackMetadata(fields[6]);
    try
    {
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      metadata.streamStatus = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.maxListeners = Integer.parseInt(fields[3].trim());
      metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
      metadata.bitrate = Integer.parseInt(fields[5].trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
    return metadata;
  }
}
