/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the latest
 * result in a static field that other code reads through getCurrentPlaylist. Each action intent is
 * handled in onHandleIntent. That method records its progress with setStatus, which stores the
 * value both in a field and in shared preferences, so the static helpers can read it from any
 * context. Results and failures go out as local broadcasts. CANCEL is acted on in onStartCommand
 * on the main thread, so it can flag the loader or builder that the worker is running at that
 * moment.
 */
package com.drarovik.flute;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584175_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives the service instance. LOAD and EXPAND replace it, and SAVE writes
   * whatever it holds.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the main thread sets its phase in onStartCommand and onDestroy while the
   * worker runs it. savePlaylist also reuses this field for the writer.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  /**
   * Held in a field so a cancel on the main thread can reach a build that is still running on the
   * worker.
   */
  private volatile Playlist.PlaylistBuilder expandTask;
  /**
   * Set only by a CANCEL intent, and checked by the worker after a load and before an expand.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the status that setStatus also persists. Error and not-loaded broadcasts
   * send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio584175_PlaylistManager()
  {
    super("Audio584175_PlaylistManager");
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast from this service goes through this manager, so it stays inside the app
    // process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running load or save is marked cancelled only when the status is not SAVING, so a save
    // still in progress is left to finish writing.
    if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (
      (loadTask.isLoading()) || (loadTask.isSaving()))) {
      loadTask.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
    }
    if ((expandTask != null) && (
      (expandTask.isPending()) || (expandTask.isRunning()))) {
      expandTask.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(android.content.Intent intent, int flags, int startId)
  {
    // Handled here, before the intent is queued, so the cancel takes effect at once instead of
    // waiting behind the intent that onHandleIntent is processing.
    if ((intent != null) && ("com.drarovik.flute.Audio584175.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loadTask != null) {
        loadTask.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
      }
      if (expandTask != null) {
        expandTask.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(android.content.Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.drarovik.flute.Audio584175.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME");
      // Default maximum age is one day. A value of 0 or less turns off the staleness check.
      long maxAgeMillisecs = intent.getLongExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // A cancel seen through the flag or through either task wins over a successful load: the
      // result is dropped and reported as CANCELLED_LOADING.
      if ((cancelled) || ((loadTask != null) && (loadTask.isCancelled())) || ((expandTask != null) && (expandTask.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        Intent broadcastIntent;
        if (playlist != null)
        {
          if (playlist != null)
          {
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // Replaced before sending, so receivers that call getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // Here the status is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader
          // failed without throwing.
          broadcastIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
    }
    else if ("com.drarovik.flute.Audio584175.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The id is captured so that error broadcasts sent later can still name the playlist.
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = originalPlaylist.id;
      boolean saveAfterExpanding = false;
      // Each of the four extras must name an existing string-array resource. Otherwise
      // getStringArray throws NotFoundException, and nothing here catches it.
      int filesResId = intent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME");
      Playlist expandedPlaylist = null;
      // A null filename passes this test. savePlaylist then rejects it and reports ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, originalPlaylist.id);
      }
      else if (originalPlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The builder starts from the original id and name. The remaining fields are copied,
          // then tracks from the four arrays are added.
          expandTask = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
          if (expandTask != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expandTask.description = originalPlaylist.description;
            expandTask.folder = originalPlaylist.folder;
            expandTask.summary = originalPlaylist.summary;
            expandTask.options = originalPlaylist.options;
            expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // The checks run in order: a cancel already reported, then a cancel during the build, then
      // success, and otherwise an error.
      if (status == PlaylistStatus.CANCELLED_EXPANDING)
      {
        // The cancel was already reported above.
      }
      else if ((expandTask != null) && (expandTask.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the original playlist, not the expanded one, before the static
        // field is replaced.
        AudioService.onPlaylistExpanded(originalPlaylist);
        if (expandedPlaylist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        if (saveAfterExpanding) {
          // The save sets its own status, SAVED or ERROR_SAVING, which overwrites EXPANDED.
          savePlaylist(expandedPlaylist, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("com.drarovik.flute.Audio584175.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME");
      // Saves whatever is current. A null playlist or an empty filename ends in ERROR_SAVING and
      // an error broadcast.
      savePlaylist(currentPlaylist, filename);
    }
    else
    {
      "com.drarovik.flute.Audio584175.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  /**
   * Returns the playlist only when the load neither failed nor was cancelled and the data is fresh
   * enough. Otherwise it returns null with the status set.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    loadTask = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loadTask != null) {
      try
      {
        // Taken before load, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();
        loadTask.load(this, filename);
        if ((!loadTask.isCancelled()) && (!loadTask.hasFailed()))
        {
          // Example: with the one-day default (86,400,000 ms), a timestamp 90,000,000 ms old gives
          // an age over the limit, so the status is STALE and null is returned. A timestamp in the
          // future gives a negative age and is also stale.
          long age = now - loadTask.timestamp;
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loadTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (java.io.IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces loadTask with a writer. Because status is SAVING, onDestroy will not cancel it.
      loadTask = new Playlist.PlaylistLoader(playlist);
      if (loadTask == null) {
        return;
      }
      try
      {
        loadTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (java.io.IOException e)
      {
        // Falls through, so a write failure and invalid input both end in ERROR_SAVING.
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is set first, so a broadcast sent next carries the new value.
    status = newStatus;
    // commit writes synchronously, so getStatus sees the new value as soon as this returns.
    SharedPreferences prefs = getSharedPreferences("com.drarovik.flute.Audio584175.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads only the preferences, so it works from any component without a service instance. It
   * returns UNKNOWN if no status was ever stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.drarovik.flute.Audio584175.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // valueOf throws IllegalArgumentException if the stored name matches no constant.
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return PlaylistStatus.EXPANDING == getStatus(context);
  }
  
  /**
   * Like the other two helpers, this reads the persisted status afresh on every call.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
  }
  
  /**
   * Max age 0 turns off the staleness check, so a load started through this intent accepts a saved
   * playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.drarovik.flute.Audio584175.PlaylistManager.action.LOAD", null, context, com.drarovik.flute.Audio584175_PlaylistManager.class);
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    // The current status is always included. The filename and id are added only when they are
    // non-null.
    broadcastIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Every action and broadcast name used here starts with this prefix. The extra keys use a
   * different one.
   */
  public static String getActionPrefix()
  {
    return "com.drarovik.flute.Audio584175.PlaylistManager.";
  }
}
