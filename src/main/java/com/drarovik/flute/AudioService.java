/*
 * Plays a playlist's tracks one MediaPlayer at a time and reports every change as a local
 * broadcast. Start intents (PLAY, PAUSE, STOP, NEXT, PREV) drive it. PLAY either plays an index of
 * the current playlist or, for another playlist id, fires a load PendingIntent and waits for the
 * result. The static runningService lets onPlaylistLoaded and onPlaylistExpanded, which may be
 * called from any thread, reach the live instance. A track goes through startTrack, then
 * prepareAsync, then onPrepared starts it; onCompletion advances through the Playlist, and onError
 * retries the track before giving up.
 */
package com.drarovik.flute;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer and reports what it does through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
  MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
  enum PlayerState
  {
    Preparing, Playing, Paused, Stopped
  }

  private static final String ACTION_PLAY = "com.drarovik.flute.audio.action.PLAY";
  private static final String ACTION_PAUSE = "com.drarovik.flute.audio.action.PAUSE";
  private static final String ACTION_STOP = "com.drarovik.flute.audio.action.STOP";
  private static final String ACTION_NEXT = "com.drarovik.flute.audio.action.NEXT";
  private static final String ACTION_PREV = "com.drarovik.flute.audio.action.PREV";

  private static final String EXTRA_TRACK_INDEX = "com.drarovik.flute.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.drarovik.flute.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "com.drarovik.flute.extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.drarovik.flute.extra.PLAYLIST_LOAD_INTENT";

  /**
   * Extra attempts after a player error: with 2, a track is tried at most three times before
   * stopWithError.
   */
  private static final int MAX_RETRIES = 2;

  /**
   * Set in onCreate and cleared in onDestroy only if it still points here, so the static callbacks
   * drop their work when no service runs.
   */
  private static AudioService runningService;

  /**
   * Counts retries of the current track; onCompletion sets it back to zero.
   */
  int retryCount;

  private Playlist playlist;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  /**
   * autoPlay and the three pending fields hold one outstanding playlist request: which id to
   * accept, which index to play and which intent to send again after an expansion.
   */
  private boolean autoPlay;
  private String pendingPlaylistId;
  private int pendingIndex = -1;
  private PendingIntent pendingLoadIntent;
  private MediaPlayer player;
  private PlayerState state = PlayerState.Stopped;
  private AudioItem currentItem;
  private String nowPlayingText = "";
  private int playerType;
  private LocalBroadcastManager broadcastManager;

  /** A playlist manager has read this playlist from its file. Called from any thread. */
  static void onPlaylistLoaded(final Playlist loaded)
  {
    // Posting to the main looper runs takeLoadedPlaylist on the main thread, which is also where
    // onStartCommand changes the pending fields.
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        if (runningService != null)
          runningService.takeLoadedPlaylist(loaded);
      }
    });
  }

  /** A playlist manager has expanded (and may have saved) this playlist. Called from any thread. */
  static void onPlaylistExpanded(final Playlist source)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        if (runningService != null)
          runningService.reloadPendingPlaylist(source);
      }
    });
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    runningService = this;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      // A PLAY without PLAYER_TYPE keeps the type from the previous one; the type goes out with
      // every STATE_CHANGED.
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      // Without TRACK_INDEX the index is -1, which play rejects as invalid.
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      // Only an id that names a different playlist triggers a load. Without an id, or with the
      // current playlist's id, the index plays from the playlist already held.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
      else
        play(index);
    } else if (ACTION_PAUSE.equals(action)) {
      // Pause acts only on a playing track and does nothing during Preparing or Paused.
      if (state == PlayerState.Playing) {
        player.pause();
        setState(PlayerState.Paused);
      }
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      if (playlist != null && playlist.advance(Playlist.AdvanceCause.MANUAL))
        startTrack();
    } else if (ACTION_PREV.equals(action)) {
      if (playlist != null && playlist.previous())
        startTrack();
    }
    // If the process is killed, the system does not restart the service with a null intent.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy()
  {
    releasePlayer();
    if (runningService == this)
      runningService = null;
    super.onDestroy();
  }

  Playlist getPlaylist()
  {
    return playlist;
  }

  void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
  }

  void setAutoPlay(boolean autoPlay)
  {
    this.autoPlay = autoPlay;
  }

  String getPlayAction()
  {
    return ACTION_PLAY;
  }

  String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  String getStopAction()
  {
    return ACTION_STOP;
  }

  String getPreviousAction()
  {
    return ACTION_PREV;
  }

  String getNextAction()
  {
    return ACTION_NEXT;
  }

  void setRepeatMode(Playlist.RepeatMode mode)
  {
    repeatMode = mode;
    if (playlist != null)
      playlist.repeatMode = mode;
  }

  Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  Playlist.ShuffleMode getShuffleMode()
  {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  boolean hasTrack()
  {
    // Only Playing and Paused have a prepared player, so seekTo, getDuration and getPosition call
    // into it only then; otherwise they do nothing or answer -1.
    return state == PlayerState.Playing || state == PlayerState.Paused;
  }

  String getNowPlayingText()
  {
    return nowPlayingText;
  }

  AudioItem getCurrentItem()
  {
    return currentItem;
  }

  void seekTo(int position)
  {
    if (hasTrack())
      player.seekTo(position);
  }

  int getDuration()
  {
    return hasTrack() ? player.getDuration() : -1;
  }

  int getPosition()
  {
    return hasTrack() ? player.getCurrentPosition() : -1;
  }

  boolean isPlaying()
  {
    return state == PlayerState.Playing;
  }

  boolean isPaused()
  {
    return state == PlayerState.Paused;
  }

  boolean isStreaming()
  {
    return currentItem != null && currentItem.hasUrl();
  }

  boolean isStopped()
  {
    return state == PlayerState.Stopped;
  }

  PlayerState getState()
  {
    return state;
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    mp.start();
    setState(PlayerState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // A finished track clears the retry count, so the next track gets its own retries.
    retryCount = 0;
    // If the playlist cannot advance (at the end without ALL_TRACKS, or with no playlist), the
    // service stops.
    if (playlist != null && playlist.advance(Playlist.AdvanceCause.TRACK_ENDED))
      startTrack();
    else
      stop();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    if (retryCount < MAX_RETRIES) {
      retryCount++;
      startTrack();
    } else {
      stopWithError(currentItem);
    }
    // Returning true marks the error as handled, so MediaPlayer does not go on to call
    // onCompletion.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp)
  {
    Intent intent = new Intent("com.drarovik.flute.broadcast.POSITION_CHANGED");
    intent.putExtra("com.drarovik.flute.extra.SEEK_POSITION", getPosition());
    broadcast(intent);
  }

  /** Plays the track at index, or resumes it when it is the paused current track. */
  private void play(int index)
  {
    if (playlist == null || !playlist.isValidIndex(index))
      return;
    AudioItem item = playlist.getItem(index);
    playlist.setCurrentIndex(index);
    // The same track with a live player is resumed when paused and left alone when playing or
    // preparing, so a repeated PLAY does not restart it. The index is stored first in either case.
    if (player != null && AudioItem.areSame(currentItem, item)) {
      if (state == PlayerState.Paused) {
        player.start();
        setState(PlayerState.Playing);
      }
      return;
    }
    startTrack();
  }

  /** Starts preparing the playlist's current track; it plays once prepared. */
  private void startTrack()
  {
    AudioItem item = playlist.getCurrentItem();
    // The old player is released before anything else, so at most one MediaPlayer exists at a
    // time.
    releasePlayer();
    if (item == null) {
      stop();
      return;
    }
    currentItem = item;
    nowPlayingText = item.title != null ? item.title : "";
    // Listeners hear of the new track and its title when preparing begins, not when the track
    // starts to play.
    broadcast(new Intent("com.drarovik.flute.broadcast.TRACK_CHANGED"));
    Intent textIntent = new Intent("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED");
    textIntent.putExtra("com.drarovik.flute.extra.NOW_PLAYING_TEXT", nowPlayingText);
    broadcast(textIntent);

    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
    try {
      if (item.isAsset()) {
        // Asset tracks are named relative to the playlist folder: folder "tunes" and uri "a.mp3"
        // open "tunes/a.mp3".
        AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else {
        player.setDataSource(item.uri);
      }
    } catch (IOException | IllegalArgumentException | SecurityException e) {
      // A source that cannot be set ends playback with an error at once, without the retries that
      // onError gives.
      stopWithError(item);
      return;
    }
    setState(PlayerState.Preparing);
    player.prepareAsync();
  }

  private void stop()
  {
    releasePlayer();
    currentItem = null;
    nowPlayingText = "";
    setState(PlayerState.Stopped);
    // stopSelf ends the service once no client is bound.
    stopSelf();
  }

  private void stopWithError(AudioItem item)
  {
    // stop runs first, so listeners see STATE_CHANGED to Stopped before the ERROR that names the
    // track.
    stop();
    Intent intent = new Intent("com.drarovik.flute.broadcast.ERROR");
    intent.putExtra("com.drarovik.flute.extra.ERROR_MESSAGE",
      getString(R.string.unable_to_play, item != null ? item.title : ""));
    broadcast(intent);
  }

  private void releasePlayer()
  {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /** Asks the playlist manager for the playlist with this id; its track index plays once it comes. */
  private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent)
  {
    // Without a load intent the request is dropped and the current state is kept.
    if (loadIntent == null)
      return;
    autoPlay = true;
    pendingPlaylistId = playlistId;
    pendingIndex = index;
    pendingLoadIntent = loadIntent;
    sendLoadIntent(loadIntent);
  }

  private void sendLoadIntent(PendingIntent loadIntent)
  {
    try {
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      // A cancelled PendingIntent means no playlist will come, so autoPlay is turned off and a
      // late delivery is ignored.
      autoPlay = false;
    }
  }

  private void takeLoadedPlaylist(Playlist loaded)
  {
    // Only the playlist awaited by the last request is taken. autoPlay is cleared before playing,
    // so a second delivery of the same playlist does not play it again.
    if (!autoPlay || loaded == null || !loaded.id.equals(pendingPlaylistId))
      return;
    autoPlay = false;
    setPlaylist(loaded);
    play(pendingIndex);
  }

  /** After an expansion, the awaited playlist may now be in its file: it is asked for once more. */
  private void reloadPendingPlaylist(Playlist source)
  {
    if (!autoPlay || pendingLoadIntent == null || source == null || !source.id.equals(pendingPlaylistId))
      return;
    PendingIntent loadIntent = pendingLoadIntent;
    // The stored intent is cleared before it is sent, so each request asks for the load again at
    // most once.
    pendingLoadIntent = null;
    sendLoadIntent(loadIntent);
  }

  private void setState(PlayerState state)
  {
    this.state = state;
    Intent intent = new Intent("com.drarovik.flute.broadcast.STATE_CHANGED");
    intent.putExtra("com.drarovik.flute.extra.STATE", state.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcast(intent);
  }

  private void broadcast(Intent intent)
  {
    // Receivers' intent filters must include the default category to match these broadcasts.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }
}
