package com.drarovik.flute;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread,
 * and reports each result as a local broadcast.
 */
public class Audio584175_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist is shared with every caller in the process and outlives any single
   * service instance.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistBuilder expandTask;
  /**
   * Volatile because onStartCommand sets this on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio584175_PlaylistManager()
  {
    super("Audio584175_PlaylistManager");
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A load or write is cancelled on destroy only when the status is not SAVING, so a save in
    // progress is left to finish.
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
  public int onStartCommand(android.content.Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is acted on here, on the main thread, because queued intents wait behind the running
    // one. It still goes to super and is queued, where onHandleIntent ignores it.
    if ((paramIntent != null) && ("com.drarovik.flute.Audio584175.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  @Override
  protected void onHandleIntent(android.content.Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();
    if ("com.drarovik.flute.Audio584175.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str3 = paramIntent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME");
      // Default maximum age is 86,400,000 ms, which is 24 hours. A value of 0 or less turns off
      // the staleness check.
      long l = paramIntent.getLongExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A null or empty filename is reported as ERROR_LOADING without touching the loader.
      if ((str3 == null) || ("".equals(str3)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str3, null);
        return;
      }
      Playlist localPlaylist1 = loadPlaylist(str3, l);
      // Cancellation is checked after the load returns, so a cancelled load is reported as an
      // error even if a playlist was read.
      if ((cancelled) || ((loadTask != null) && (loadTask.isCancelled())) || ((expandTask != null) && (expandTask.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str3, null);
      }
      else
      {
        Intent localIntent;
        if (localPlaylist1 != null)
        {
          if (localPlaylist1 != null)
          {
            localIntent = new Intent();
            localIntent.setAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced only on a successful load, and before the broadcast, so
            // receivers see the new playlist.
            currentPlaylist = localPlaylist1;
            localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", str3);
            localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            broadcastManager.sendBroadcast(localIntent);
          }
        }
        else
        {
          localIntent = new Intent();
          localIntent.setAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. When the
          // loader is cancelled or fails without an exception, the status is left as LOADING.
          localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.STATUS", status.name());
          localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", str3);
          broadcastManager.sendBroadcast(localIntent);
        }
      }
    }
    else if ("com.drarovik.flute.Audio584175.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist2 = currentPlaylist;
      if (localPlaylist2 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str2 = localPlaylist2.id;
      int i = 0;
      // Missing resource-id extras default to 0, which is not a valid id for getStringArray. All
      // four must be supplied.
      int j = paramIntent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int n = paramIntent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str4 = paramIntent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME");
      Playlist localPlaylist3 = null;
      // Saving after expansion needs the flag and a non-empty filename. A null filename passes
      // this check, and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        i = 1;
      }
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist2.id);
      }
      else if (localPlaylist2 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // Id and title go through the constructor. Description, sort order, cover and extras are
          // copied from the source below.
          expandTask = new Playlist.PlaylistBuilder(localPlaylist2.id, localPlaylist2.name);
          if (expandTask != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(j);
            String[] arrayOfString2 = localResources.getStringArray(k);
            String[] arrayOfString3 = localResources.getStringArray(m);
            String[] arrayOfString4 = localResources.getStringArray(n);
            expandTask.description = localPlaylist2.description;
            expandTask.folder = localPlaylist2.folder;
            expandTask.summary = localPlaylist2.summary;
            expandTask.options = localPlaylist2.options;
            localPlaylist3 = expandTask.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      if (status == PlaylistStatus.CANCELLED_EXPANDING)
      {
        // The cancel was already reported above.
      }
      else if ((expandTask != null) && (expandTask.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str2);
      }
      else if (localPlaylist3 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the playlist as it was before expansion, since currentPlaylist is
        // replaced only afterwards.
        AudioService.onPlaylistExpanded(localPlaylist2);
        if (localPlaylist3 != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist3;
          localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          broadcastManager.sendBroadcast(localIntent);
        }
        if (i != 0) {
          savePlaylist(localPlaylist3, str4);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str2);
      }
    }
    else if ("com.drarovik.flute.Audio584175.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      String str5 = paramIntent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME");
      // This saves whatever currentPlaylist holds. If it is null, the result is an ERROR_SAVING
      // broadcast.
      savePlaylist(currentPlaylist, str5);
    }
    else
    {
      "com.drarovik.flute.Audio584175.PlaylistManager.action.CANCEL".equals(str1);
    }
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    loadTask = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (loadTask != null) {
      try
      {
        long l1 = System.currentTimeMillis();
        loadTask.load(this, paramString);
        if ((!loadTask.isCancelled()) && (!loadTask.hasFailed()))
        {
          // Age is now minus the file's lastModified. For example, with a max of 86,400,000 and a
          // file modified 90,000,000 ms ago, it is STALE. A negative age, meaning a timestamp in
          // the future, is also STALE.
          long l2 = l1 - loadTask.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = loadTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (java.io.IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The writer reuses the loadTask field, so CANCEL and onDestroy reach a save through the
      // same reference.
      loadTask = new Playlist.PlaylistLoader(paramPlaylist);
      if (loadTask == null) {
        return;
      }
      try
      {
        loadTask.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", paramString);
        broadcastManager.sendBroadcast(localIntent);
        // On success this returns early. An IOException falls through to the ERROR_SAVING report
        // below.
        return;
      }
      catch (java.io.IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    // Mode 0 is MODE_PRIVATE. commit writes synchronously, so getStatus sees the new value as soon
    // as this returns.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.drarovik.flute.Audio584175.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.drarovik.flute.Audio584175.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // The stored name goes through valueOf, so renaming or removing a PlaylistStatus constant
      // makes an older stored name throw.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return PlaylistStatus.EXPANDING == getStatus(paramContextWrapper);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (PlaylistStatus.LOADING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (PlaylistStatus.SAVING == localPlaylistStatus) || (PlaylistStatus.EXPANDING == localPlaylistStatus);
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.drarovik.flute.Audio584175.PlaylistManager.action.LOAD", null, paramContext, com.drarovik.flute.Audio584175_PlaylistManager.class);
    localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 means this load never reports STALE.
    localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // This carries the status current at broadcast time. Filename and playlist id are added only
    // when non-null.
    localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  public static String getActionPrefix()
  {
    // This matches action strings only. Extra keys use the prefix without "Audio584175." and do
    // not start with it.
    return "com.drarovik.flute.Audio584175.PlaylistManager.";
  }
}
