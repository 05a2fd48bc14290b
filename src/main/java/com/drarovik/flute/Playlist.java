/*
 * Keeps the tracks in a fixed item list alongside a play order, a permutation of their indexes
 * that move() follows only in SHUFFLE. currentIndex always names an item index, never an order
 * position; previous and advance translate it through positionOf and apply the repeat mode at the
 * ends. PlaylistBuilder creates playlists from parallel resource arrays and expands m3u entries
 * into their tracks. PlaylistLoader reads and writes playlists as a JSON file and tracks its
 * progress in a volatile phase.
 */
package com.drarovik.flute;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a repeat mode and a shuffle mode. With SHUFFLE
 * the tracks keep their indexes and only the play order is shuffled.
 */
public class Playlist
{
  enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  enum ShuffleMode
  {
    SEQUENTIAL, SHUFFLE
  }

  enum PlaylistSource
  {
    AUTOMATIC
  }

  enum AdvanceCause
  {
    MANUAL, TRACK_ENDED
  }

  String id;
  String name;
  String folder;
  String description;
  String summary;
  String options;
  PlaylistSource source;
  RepeatMode repeatMode = RepeatMode.OFF;
  ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
  private final List<AudioItem> items;
  private final List<Integer> order = new ArrayList<>();
  /**
   * -1 when there are no tracks. setCurrentIndex accepts any value, and an out-of-range index
   * makes getCurrentItem return null.
   */
  private int currentIndex;

  private Playlist(List<AudioItem> items)
  {
    this.items = items;
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    currentIndex = items.isEmpty() ? -1 : 0;
  }

  static boolean isExpandable(Context context, int typesRes, int filesRes)
  {
    for (String type : context.getResources().getStringArray(typesRes)) {
      if (AudioItem.SourceType.fromTypeName(type) == AudioItem.SourceType.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  static void resetComparison()
  {
  }

  boolean matches(Playlist other)
  {
    if (other == this) {
      return true;
    }
    // TextUtils.equals treats two null ids as equal.
    if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
      return false;
    }
    for (int i = 0; i < size(); i++) {
      // Items are compared position by position, so the same tracks in another order do not match.
      if (!items.get(i).isSameTrack(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  boolean isSameAs(Object other)
  {
    // Playlist does not override equals, so this compares identity.
    return equals(other);
  }

  boolean hasSameOrder(Playlist other)
  {
    // The play order lists are compared even in SEQUENTIAL mode.
    return other == this || (matches(other) && shuffleMode == other.shuffleMode && order.equals(other.order));
  }

  boolean isCurrentIndex(int index)
  {
    return isValidIndex(index) && index == currentIndex;
  }

  String getUriAt(int index)
  {
    return isValidIndex(index) ? items.get(index).uri : null;
  }

  /** Moves to the previous track of the play order; false when there is none. */
  boolean previous()
  {
    return isValidIndex(currentIndex) && move(-1);
  }

  /** Moves to the next track of the play order as the repeat mode says; false when there is none. */
  boolean advance(AdvanceCause cause)
  {
    // With ONE_TRACK only a track ending repeats it: the index stays and true is returned when it
    // is valid, while a MANUAL advance still moves on.
    if (cause == AdvanceCause.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
      return isValidIndex(currentIndex);
    }
    return move(1);
  }

  private boolean move(int step)
  {
    int size = size();
    if (size == 0) {
      return false;
    }
    // For example, with 3 tracks in SEQUENTIAL, current 2 and step +1: position 3 is past the end,
    // so OFF returns false and ALL_TRACKS wraps to (3+3)%3 = 0. Step -1 from 0 wraps to (-1+3)%3 =
    // 2.
    int position = positionOf(currentIndex) + step;
    if (position < 0 || position >= size) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      position = (position + size) % size;
    }
    // In SHUFFLE the position is mapped back to an item index: with order [2,0,1] and current 0,
    // position 1 plus 1 is 2, which gives index 1.
    currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    return true;
  }

  private int positionOf(int index)
  {
    // A current index of -1 gives position -1, so a step of +1 lands on the first position of the
    // order.
    return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
  }

  int indexOf(AudioItem item)
  {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameTrack(item)) {
        return i;
      }
    }
    return -1;
  }

  int indexOfUri(String uri)
  {
    for (int i = 0; i < items.size(); i++) {
      // TextUtils.equals lets a null uri find an item whose uri is null, which indexOf never does.
      if (TextUtils.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  int getCurrentIndex()
  {
    return currentIndex;
  }

  void setCurrentIndex(int index)
  {
    currentIndex = index;
  }

  boolean isValidIndex(int index)
  {
    return index >= 0 && index < items.size();
  }

  int size()
  {
    return items.size();
  }

  /** Makes a new random play order that starts with the current track. */
  void shuffle()
  {
    // For example, if the shuffle gives [1,2,0] with current 0, moving 0 to the front makes
    // [0,1,2], so advancing plays every other track before coming back.
    Collections.shuffle(order);
    if (isValidIndex(currentIndex)) {
      order.remove(Integer.valueOf(currentIndex));
      order.add(0, currentIndex);
    }
  }

  /**
   * Builds a playlist from track arrays; entries of type "m3u" are read and replaced by the tracks
   * they list.
   */
  static class PlaylistBuilder
  {
    private final String id;
    private final String name;
    String folder;
    /**
     * When set, ownerClassName takes the place of id in the built playlist.
     */
    String ownerClassName;
    PlaylistSource source;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String description;
    String summary;
    String options;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Volatile so that another thread can watch progress and cancel a build running on this one.
     */
    private volatile boolean running;
    private volatile boolean built;
    private volatile boolean cancelled;

    PlaylistBuilder(Context context)
    {
      // id and name stay null, so build takes the id from ownerClassName and names the playlist
      // after its folder.
      this(null, null);
    }

    PlaylistBuilder(String id, String name)
    {
      this.id = id;
      this.name = name;
    }

    PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
    {
      android.content.res.Resources res = context.getResources();
      return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
        res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      running = true;
      // The four arrays are parallel and indexed up to files.length, so the others must be at
      // least as long. Cancel is checked between entries, and the entries already added are kept.
      for (int i = 0; i < files.length && !cancelled; i++) {
        AudioItem.SourceType type = AudioItem.SourceType.fromTypeName(types[i]);
        if (type == AudioItem.SourceType.PLAYLIST) {
          // An m3u entry is replaced in place by the tracks it lists, and they take its position
          // in the order.
          addListedTracks(files[i], titles[i], descriptions[i]);
        } else {
          items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
        }
      }
      running = false;
      return this;
    }

    private void addListedTracks(String uri, String title, String description)
    {
      try {
        InputStream in = uri.startsWith("http://") || uri.startsWith("https://")
          ? new URL(uri).openStream() : new FileInputStream(uri);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
          String line;
          String lineTitle = title;
          while (!cancelled && (line = reader.readLine()) != null) {
            line = line.trim();
            // "#EXTINF:123,Song A" sets the title "Song A" for the next entry only; after that the
            // m3u entry's own title applies again. Other lines starting with "#" are skipped.
            if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
              lineTitle = line.substring(line.indexOf(',') + 1).trim();
            } else if (line.length() > 0 && !line.startsWith("#")) {
              // Listed tracks are URL when they start with http(s) and FILE otherwise, never
              // ASSET, so they are not resolved against the folder.
              items.add(new AudioItem(line, lineTitle, description, line.startsWith("http://")
                || line.startsWith("https://") ? AudioItem.SourceType.URL : AudioItem.SourceType.FILE));
              lineTitle = title;
            }
          }
        } finally {
          reader.close();
        }
      } catch (IOException e) {
        // A read failure keeps the tracks already added from this list, and building goes on with
        // the next entry.
        e.printStackTrace();
      }
    }

    Playlist build()
    {
      if (cancelled) {
        return null;
      }
      // The items are copied, so later addTracks calls do not change a playlist that is already
      // built.
      Playlist playlist = new Playlist(new ArrayList<>(items));
      playlist.id = ownerClassName != null ? ownerClassName : id;
      playlist.folder = folder;
      playlist.name = name != null ? name : folder;
      playlist.description = description;
      playlist.summary = summary;
      playlist.options = options;
      playlist.source = source;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      // Shuffling here puts the starting track first in the new order.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      built = true;
      return playlist;
    }

    boolean isPending()
    {
      // Once addTracks returns, running is false again, so a builder that has tracks but has not
      // yet been built still counts as pending.
      return !running && !built && !cancelled;
    }

    boolean isRunning()
    {
      return running;
    }

    void cancel()
    {
      cancelled = true;
    }

    boolean isCancelled()
    {
      return cancelled;
    }
  }

  /**
   * Reads a playlist from, or writes it to, a JSON file in the app's files directory.
   */
  static class PlaylistLoader
  {
    enum LoadPhase
    {
      IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
    }

    /**
     * Volatile so that other threads can poll the phase while load or save runs.
     */
    volatile LoadPhase phase = LoadPhase.IDLE;
    /**
     * The save time that load reads from the file.
     */
    long timestamp;
    private Playlist playlist;

    PlaylistLoader()
    {
    }

    PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    boolean isLoading()
    {
      return phase == LoadPhase.LOADING;
    }

    boolean isSaving()
    {
      return phase == LoadPhase.SAVING;
    }

    boolean isCancelled()
    {
      return phase == LoadPhase.CANCELLED;
    }

    boolean hasFailed()
    {
      return phase == LoadPhase.FAILED;
    }

    private void setPhase(LoadPhase next)
    {
      // Once the phase is CANCELLED it stays there, but load and save still run to the end.
      if (phase != LoadPhase.CANCELLED) {
        phase = next;
      }
    }

    void load(Context context, String filename) throws IOException
    {
      setPhase(LoadPhase.LOADING);
      try {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
          }
        } finally {
          in.close();
        }
        // The whole file is read into memory and then parsed as UTF-8 JSON.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        List<AudioItem> items = new ArrayList<>();
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          // "uri", "source", "repeatMode", "shuffleMode", "timestamp" and "tracks" are required. A
          // missing key throws JSONException and an unknown enum name throws
          // IllegalArgumentException, and both are reported as an invalid file.
          AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
            track.optString("description", null), AudioItem.SourceType.valueOf(track.getString("source")));
          // optString with a null default covers keys that save left out: JSONObject.put with a
          // null value removes the key, so null fields never appear in the file.
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.year = track.optString("year", null);
          items.add(item);
        }
        Playlist loaded = new Playlist(items);
        loaded.id = json.optString("id", null);
        loaded.name = json.optString("name", null);
        loaded.folder = json.optString("folder", null);
        loaded.description = json.optString("description", null);
        loaded.summary = json.optString("summary", null);
        loaded.options = json.optString("options", null);
        loaded.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
        loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        // The file holds no play order, so a SHUFFLE playlist gets a new random order on every
        // load.
        if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
          loaded.shuffle();
        }
        timestamp = json.getLong("timestamp");
        // The playlist is replaced only after everything has parsed, so a failed load keeps the
        // previous one.
        playlist = loaded;
        setPhase(LoadPhase.LOADED);
      } catch (JSONException | IllegalArgumentException e) {
        setPhase(LoadPhase.FAILED);
        throw new IOException("Invalid playlist file " + filename, e);
      } catch (IOException e) {
        setPhase(LoadPhase.FAILED);
        throw e;
      }
    }

    Playlist getPlaylist(Context context)
    {
      // Null until a load succeeds, unless the constructor was given a playlist.
      return playlist;
    }

    void save(Context context, String filename) throws IOException
    {
      // Requires a playlist, and every item in it must have a non-null source.
      setPhase(LoadPhase.SAVING);
      try {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
            .put("description", item.description).put("artist", item.artist).put("album", item.album)
            .put("year", item.year).put("source", item.source.name()));
        }
        JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
          .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
          .put("description", playlist.description).put("summary", playlist.summary)
          .put("options", playlist.options).put("source", playlist.source == null ? null : playlist.source.name())
          .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
          .put("tracks", tracks);
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        setPhase(LoadPhase.SAVED);
      } catch (JSONException e) {
        setPhase(LoadPhase.FAILED);
        throw new IOException("Cannot write playlist file " + filename, e);
      } catch (IOException e) {
        setPhase(LoadPhase.FAILED);
        throw e;
      }
    }
  }
}
