/*
 * Keeps one cache file's entries in memory, keyed by URL. Methods that read or change the entries
 * hold the map's own lock, while listener calls and file deletion run after it is released.
 * createPath and setPath give each URL a unique file in the external cache folder, mergeFrom folds
 * another map in, and save and load turn the entries into a JSON object and back.
 */
package com.drarovik.flute;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URL. Every state change goes to statusListener.
 * A file that an entry no longer names is deleted and the result goes to deleteCallback.
 */
public class AudioCacheMap
{
  interface DeleteCallback
  {
    void onResult(String key, String path, boolean success);
  }

  static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

  /**
   * Both callbacks are read once into a local before use, so one set to null from another thread
   * between the check and the call cannot cause a NullPointerException.
   */
  volatile AudioCacheHost.StatusListener statusListener;
  volatile DeleteCallback deleteCallback;
  /**
   * Guarded by this. Insertion order is kept, so save writes entries in the order they were first
   * added.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  AudioCacheMap(DeleteCallback deleteCallback)
  {
    this.deleteCallback = deleteCallback;
  }

  String getDirectory()
  {
    return new File(Environment.getExternalStorageDirectory(),
      "Android/data/com.drarovik.flute/files/audio_cache").getPath();
  }

  /**
   * True for any URL with an entry, even one with no file, such as after setState alone.
   */
  synchronized boolean isTracked(String key)
  {
    return items.containsKey(key);
  }

  /** True when the URL has a file in the cache folder recorded. */
  synchronized boolean hasEntry(String key)
  {
    CacheItem item = items.get(key);
    return item != null && item.fileName != null && item.fileName.length() > 0;
  }

  synchronized CacheItem getCacheItem(String key)
  {
    CacheItem item = items.get(key);
    return item != null ? item.copy() : CacheItem.empty();
  }

  synchronized CacheItem.CacheState getState(String key)
  {
    CacheItem item = items.get(key);
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  /**
   * The path of the URL's file, or of a file name in the cache folder when the key is no URL of
   * this map; "" when there is none.
   */
  synchronized String getPath(String key)
  {
    // Example: an unknown key a.mp3 gives the cache folder path ending in /a.mp3, while a tracked
    // URL whose fileName is null or "" gives "" rather than falling back to the key.
    CacheItem item = items.get(key);
    String name = item != null ? item.fileName : key;
    if (name == null || name.length() == 0) {
      return "";
    }
    return new File(getDirectory(), name).getPath();
  }

  /**
   * A path in the cache folder, named after the URL, that no file and no other entry uses yet.
   */
  synchronized String createPath(String url)
  {
    // The hex form is unsigned, so a negative hashCode still gives only hex digits; -1 becomes
    // ffffffff.
    String base = Integer.toHexString(url.hashCode());
    String last = Uri.parse(url).getLastPathSegment();
    String extension = last != null && last.lastIndexOf('.') >= 0 ? last.substring(last.lastIndexOf('.')) : "";
    // Only a dot followed by one to five letters or digits survives: song.mp3 keeps .mp3, while
    // .backup, a lone trailing dot or a segment without a dot gives "".
    if (!extension.matches("\\.[A-Za-z0-9]{1,5}")) {
      extension = "";
    }
    String name = base + extension;
    // Counts up until the name is free both on disk and among other entries: with h.mp3 taken, the
    // next tries are h-1.mp3, h-2.mp3 and so on. The name is not recorded, so a second call before
    // setPath can return the same path.
    for (int n = 1; new File(getDirectory(), name).exists() || isNameUsed(url, name); ++n) {
      name = base + "-" + n + extension;
    }
    return new File(getDirectory(), name).getPath();
  }

  /**
   * Called only with the lock held. The entry of url itself is skipped, so a URL may keep its own
   * current name.
   */
  private boolean isNameUsed(String url, String name)
  {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (!entry.getKey().equals(url) && name.equals(entry.getValue().fileName)) {
        return true;
      }
    }
    return false;
  }

  void setPath(String url, String path)
  {
    String oldPath;
    synchronized (this) {
      CacheItem item = getOrCreate(url);
      oldPath = item.fileName != null && item.fileName.length() > 0 ? getPath(url) : null;
      // Only the last name part is kept, so the directory of path is ignored and getPath always
      // resolves into the cache folder; /tmp/x/b.mp3 is stored as b.mp3, and the old a.mp3 is then
      // deleted.
      item.fileName = new File(path).getName();
      if (oldPath != null && oldPath.equals(getPath(url))) {
        oldPath = null;
      }
    }
    // Deletion starts after the lock is released; deleteFile ignores a null or missing path.
    deleteFile(url, oldPath);
  }

  void setState(String key, CacheItem.CacheState state)
  {
    synchronized (this) {
      CacheItem item = getOrCreate(key);
      // An unchanged state returns early, so the listener hears only real changes, though an
      // unknown key still gets a new entry.
      if (item.state == state) {
        return;
      }
      item.state = state;
    }
    AudioCacheHost.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, state);
    }
  }

  synchronized void setPinned(String key, boolean pinned)
  {
    getOrCreate(key).pinned = pinned;
  }

  /** Stores the playback position of the URL. */
  synchronized void setProgress(String key, int progress)
  {
    getOrCreate(key).progress = progress;
  }

  private CacheItem getOrCreate(String key)
  {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Copies every entry of other into this map, replacing entries of the same URL. A replacing
   * entry without a file keeps the file of the one it replaces; a file that a replaced entry named
   * and the new one does not is deleted.
   */
  void mergeFrom(AudioCacheMap other)
  {
    // The other map is copied under its own lock, which is released before this map's lock is
    // taken. The two locks are never held together, so two maps merging into each other cannot
    // deadlock.
    Map<String, CacheItem> copies = new LinkedHashMap<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        copies.put(entry.getKey(), entry.getValue().copy());
      }
    }
    List<String> changed = new ArrayList<>();
    Map<String, String> orphans = new LinkedHashMap<>();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
        String key = entry.getKey();
        CacheItem item = entry.getValue();
        CacheItem old = items.get(key);
        if (old != null && old.fileName != null && old.fileName.length() > 0) {
          // A replacing entry without a file inherits the old name and pinned flag; its state and
          // progress still come from other.
          if (item.fileName == null || item.fileName.length() == 0) {
            item.fileName = old.fileName;
            item.pinned = old.pinned;
          } else if (!old.fileName.equals(item.fileName)) {
            // The path is read before items.put below, so getPath still returns the replaced file.
            // Example: old a.mp3 and new b.mp3 put the folder path of a.mp3 in orphans.
            orphans.put(key, getPath(key));
          }
        }
        // New keys and changed states are listed here and reported only after the lock is
        // released.
        if (old == null || old.state != item.state) {
          changed.add(key);
        }
        items.put(key, item);
      }
    }
    AudioCacheHost.StatusListener listener = statusListener;
    if (listener != null) {
      for (String key : changed) {
        listener.onStatusChanged(key, copies.get(key).state);
      }
    }
    for (Map.Entry<String, String> orphan : orphans.entrySet()) {
      deleteFile(orphan.getKey(), orphan.getValue());
    }
  }

  private void deleteFile(final String key, final String path)
  {
    if (path == null || !new File(path).exists()) {
      return;
    }
    new FileDeleteTask(new FileDeleteTask.ResultListener()
    {
      @Override
      public void onResult(boolean success)
      {
        // deleteCallback is read when the result arrives, not when the delete starts.
        DeleteCallback callback = deleteCallback;
        if (callback != null) {
          callback.onResult(key, path, success);
        }
      }
    }).execute(path);
  }

  /** Writes the entries to the app's private file filename. */
  void save(Context context, String filename) throws IOException
  {
    // The JSON is built under the lock and written after it. A key K with no file becomes
    // {"K":{"file":"","state":"NONE","pinned":false,"progress":0}}.
    JSONObject json = new JSONObject();
    try {
      synchronized (this) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
          CacheItem item = entry.getValue();
          JSONObject value = new JSONObject();
          value.put("file", item.fileName != null ? item.fileName : "");
          value.put("state", item.state.name());
          value.put("pinned", item.pinned);
          value.put("progress", item.progress);
          json.put(entry.getKey(), value);
        }
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
    try {
      out.write(json.toString().getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }

  /**
   * Reads the app's private file filename written by save; a missing file throws
   * FileNotFoundException.
   */
  static AudioCacheMap load(Context context, String filename) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    FileInputStream in = context.openFileInput(filename);
    try {
      byte[] buffer = new byte[8192];
      // read on a non-empty buffer returns at least one byte or -1, so the loop ends only at end
      // of stream.
      for (int n; (n = in.read(buffer)) > 0; ) {
        bytes.write(buffer, 0, n);
      }
    } finally {
      in.close();
    }
    AudioCacheMap map = new AudioCacheMap(null);
    try {
      JSONObject json = new JSONObject(bytes.toString("UTF-8"));
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        JSONObject value = json.getJSONObject(key);
        CacheItem item = new CacheItem();
        // Missing fields fall back to "", NONE, false and 0. A state name that is not a CacheState
        // constant throws IllegalArgumentException, which is reported as IOException.
        item.fileName = value.optString("file", "");
        item.state = CacheItem.CacheState.valueOf(value.optString("state", "NONE"));
        item.pinned = value.optBoolean("pinned", false);
        item.progress = value.optInt("progress", 0);
        map.items.put(key, item);
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
    return map;
  }
}
