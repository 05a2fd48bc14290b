/*
 * Checks the playlist manager intent service under Robolectric by sending it EXPAND and LOAD
 * intents and recording the local broadcasts it answers with. listen registers one receiver that
 * turns each broadcast into its short action name plus any STATUS extra. send runs one intent
 * through a freshly built service, drains the main looper so queued broadcasts arrive, and returns
 * a copy of what came in. The current playlist is static state on the manager class, so the tests
 * set or clear it between steps to prove that a load really came from the saved file.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Action names are PREFIX, then "action." or "broadcast.", then a word; the receiver depends on
   * this layout to strip PREFIX and "broadcast." by their lengths.
   */
  private static final String PREFIX = "com.drarovik.flute.Audio584175.PlaylistManager.";
  /**
   * Extra keys use their own prefix, which lacks the screen name that the action names carry.
   */
  private static final String EXTRA = "com.drarovik.flute.PlaylistManager.extra.";
  private static final String FILE = "Audio584175_playlist.json";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Filled by the receiver on the main looper; send clears it before each intent, so each result
   * holds only that intent's broadcasts.
   */
  private final List<String> received = new ArrayList<>();

  private void listen()
  {
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    // An intent's categories must all appear in the filter, so a broadcast sent with
    // CATEGORY_DEFAULT would be dropped without this line.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS "STALE" is recorded as
        // "PLAYLIST_NOT_LOADED STALE"; with no status only the name is kept.
        received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
      }
    }, filter);
  }

  private List<String> send(Intent intent)
  {
    received.clear();
    // handleIntent runs the service's work synchronously on the test thread, so the work is
    // finished before the looper is idled.
    Robolectric.buildIntentService(Audio584175_PlaylistManager.class, intent).create().handleIntent();
    // LocalBroadcastManager.sendBroadcast posts its delivery to the main looper, so received fills
    // only when that looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
    // A copy is returned so the next send's clear cannot empty a list that a test still holds.
    return new ArrayList<>(received);
  }

  private Intent load(long maxAge)
  {
    // maxAge is the file's allowed age in milliseconds; the tests pass one day (86400000) or 0,
    // and 0 accepts a file that is two days old.
    return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  private void expandAndSave()
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    builder.folder = "Audio584175/playlist_1023041_806347_584175";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.ownerClassName = "com.drarovik.flute.Audio584175";
    // The built playlist becomes the manager's current one, which EXPAND then fills from the four
    // resource arrays.
    Audio584175_PlaylistManager.setCurrentPlaylist(builder.build());
    Intent expand = new Intent(PREFIX + "action.EXPAND")
      .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio584175_track_files)
      .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio584175_track_titles)
      .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio584175_track_descriptions)
      .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio584175_track_types)
      .putExtra(EXTRA + "FILENAME", FILE)
      .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    // With SAVE_AFTER_EXPANDING set, one intent gives both broadcasts in this order and writes
    // FILE into the app's files directory.
    assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(expand).toString());
  }

  @Test
  public void expandSavesAndLoadReadsTheFileBack() throws Exception
  {
    listen();
    expandAndSave();
    Playlist expanded = Audio584175_PlaylistManager.getCurrentPlaylist();
    // The resource arrays give four tracks; index 3 is read back below as the live one.
    assertEquals(4, expanded.size());
    assertTrue(new File(context.getFilesDir(), FILE).exists());

    // Clearing the static playlist means the checks that follow pass only if LOAD rebuilt it from
    // the file.
    Audio584175_PlaylistManager.setCurrentPlaylist(null);
    assertEquals("[PLAYLIST_LOADED]", send(load(86400000L)).toString());
    Playlist loaded = Audio584175_PlaylistManager.getCurrentPlaylist();
    assertTrue(loaded.matches(expanded));
    assertEquals("com.drarovik.flute.Audio584175", loaded.id);
    assertEquals("Audio584175/playlist_1023041_806347_584175", loaded.folder);
    assertEquals("Flute Live", loaded.getItem(3).title);
    assertTrue(loaded.getItem(3).source.isLiveStream());
    // A file saved moments before is well inside the one-day limit, so the status reads FRESH.
    assertEquals(PlaylistStatus.FRESH, Audio584175_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void loadReportsMissingStaleAndCorruptFiles() throws Exception
  {
    listen();
    // Before any expand the test's files directory holds no playlist file, which is reported as
    // NOT_FOUND.
    assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", send(load(86400000L)).toString());

    expandAndSave();
    File file = new File(context.getFilesDir(), FILE);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // Only the timestamp is rewritten, to now minus 2 × 86400000 ms, two days back and older than
    // the next load's one-day limit.
    write(file, json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString());
    assertEquals("[PLAYLIST_NOT_LOADED STALE]", send(load(86400000L)).toString());
    // The same stale file loads when maxAge is 0.
    assertEquals("[PLAYLIST_LOADED]", send(load(0L)).toString());

    // The JSON is cut off after "[", so parsing fails; this is reported as ERROR_LOADING, not as a
    // missing or stale file.
    write(file, "{\"timestamp\": 1, \"tracks\": [");
    assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", send(load(0L)).toString());
  }

  private static void write(File file, String text) throws Exception
  {
    // try-with-resources closes the stream, so every byte is on disk before the service reads the
    // file.
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }
}
