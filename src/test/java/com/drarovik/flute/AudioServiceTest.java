/*
 * Tests AudioService directly against Robolectric's shadow media player, using a four-track
 * playlist built from the Audio584175 resources. setUp gives every playable source a known
 * duration and keeps the shadow of each new player in lastPlayer. It also collects the service's
 * local broadcasts as short strings such as STATE_CHANGED Playing. Tests drive the service with
 * start-command intents through send() and play(), then compare the event list, the player shadow
 * and the service getters. endTrack idles for a full track length so end-of-track handling runs.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  /**
   * Asset folder of the Audio584175 tracks; assetSource opens files under it.
   */
  private static final String FOLDER = "Audio584175/playlist_1023041_806347_584175";
  /**
   * Registered with the shadow player like the asset files, and made to fail in
   * unplayableSourceBroadcastsError.
   */
  private static final String URL_TRACK = "http://localhost:8000/flute/remote.wav";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each broadcast as its short action name, followed by its main extra when there is one.
   */
  private final List<String> events = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;
  /**
   * Shadow of the most recently created MediaPlayer, set by the create listener.
   */
  private ShadowMediaPlayer lastPlayer;

  @Before
  public void setUp() throws IOException
  {
    // Asset tracks reach the player as file descriptors; this transform turns each into an
    // asset@offset key so they can be registered and compared.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    for (String file : new String[] {"melody1.wav", "melody2.wav"})
      ShadowMediaPlayer.addMediaInfo(assetSource(file), new MediaInfo(1000, 0));
    for (String url : new String[] {URL_TRACK, "http://localhost:8000/live"})
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);

    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
      filter.addAction("com.drarovik.flute.broadcast." + action);
    // DEFAULT is listed so broadcasts that carry that category still match the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Takes the first extra present in this order; SEEK_POSITION is an int, so it is turned
        // into text.
        String extra = intent.getStringExtra("com.drarovik.flute.extra.STATE");
        if (extra == null)
          extra = intent.getStringExtra("com.drarovik.flute.extra.NOW_PLAYING_TEXT");
        if (extra == null)
          extra = intent.getStringExtra("com.drarovik.flute.extra.ERROR_MESSAGE");
        if (extra == null && intent.hasExtra("com.drarovik.flute.extra.SEEK_POSITION"))
          extra = "" + intent.getIntExtra("com.drarovik.flute.extra.SEEK_POSITION", -1);
        // 29 is the length of com.drarovik.flute.broadcast. with its dot, so only the short action
        // name is kept.
        events.add(intent.getAction().substring(29) + (extra != null ? " " + extra : ""));
      }
    }, filter);

    Intent start = new Intent("com.drarovik.flute.audio.action.START", null, app, AudioService.class);
    start.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
    controller = Robolectric.buildService(AudioService.class, start).create();
    IBinder binder = controller.get().onBind(start);
    // The service under test is the instance held by the binder's reference.
    service = (AudioService) ((ServiceBinder) binder).serviceReference.get();

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.folder = FOLDER;
    // The tests rely on this order: index 0 is Morning Melody, 1 Evening Melody, 2 the remote
    // Remote Melody, and 3 is the last track.
    Playlist.PlaylistBuilder tracks = builder.withResources(app, R.array.Audio584175_track_files,
      R.array.Audio584175_track_titles, R.array.Audio584175_track_descriptions, R.array.Audio584175_track_types);
    tracks.ownerClassName = "com.drarovik.flute.Audio584175";
    playlist = tracks.build();
  }

  private DataSource assetSource(String file) throws IOException
  {
    // Builds the same descriptor-based source the player gets for an asset, so with the transform
    // it equals lastPlayer.getDataSource().
    AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file);
    return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
  }

  private void send(String action, int trackIndex)
  {
    Intent intent = new Intent("com.drarovik.flute.audio.action." + action, null, app, AudioService.class);
    // -1 leaves the track index out, for actions that work on the current track.
    if (trackIndex >= 0)
      intent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", trackIndex);
    // Every command uses start id 1; idling afterwards delivers the broadcasts before the asserts
    // run.
    controller.withIntent(intent).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void play(int trackIndex)
  {
    // Resets the playlist, the retry count and autoplay before every PLAY, so earlier plays in the
    // same test don't carry over.
    service.setPlaylist(playlist);
    service.retryCount = 0;
    service.setAutoPlay(false);
    send("PLAY", trackIndex);
  }

  private void endTrack()
  {
    events.clear();
    // Earlier events are dropped first. Advancing 1000 ms, the full registered duration, then lets
    // the player reach its end so completion handling runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
  }

  @Test
  public void playActionStartsTheAssetTrack() throws IOException
  {
    play(1);

    assertEquals(assetSource("melody2.wav"), lastPlayer.getDataSource());
    assertTrue(lastPlayer.isReallyPlaying());
    // A fresh start always gives this order: track change, new text, Preparing, then Playing.
    assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening Melody",
      "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
    assertTrue(service.isPlaying() && service.hasTrack());
    assertEquals("Evening Melody", service.getNowPlayingText());
    assertSame(playlist.getItem(1), service.getCurrentItem());
    assertEquals(1000, service.getDuration());
    assertFalse(service.isStreaming());
  }

  @Test
  public void pausePlayNextPreviousStopAndSeekActAndBroadcast()
  {
    play(0);
    events.clear();
    send("PAUSE", -1);
    assertTrue(service.isPaused());
    assertFalse(lastPlayer.isReallyPlaying());
    play(0);
    assertTrue(service.isPlaying());
    service.seekTo(300);
    shadowOf(Looper.getMainLooper()).idle();
    // Resuming after a pause sends only a state change, with no new track, and seekTo broadcasts
    // the new position.
    assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 300"), events);

    events.clear();
    send("NEXT", -1);
    assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening Melody",
      "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
    assertEquals(1, playlist.getCurrentIndex());
    send("PREV", -1);
    assertEquals("Morning Melody", service.getNowPlayingText());
    assertEquals(0, playlist.getCurrentIndex());

    events.clear();
    send("STOP", -1);
    assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
    assertTrue(service.isStopped());
    assertFalse(service.hasTrack());
    assertNull(service.getCurrentItem());
    // After STOP no track is held and the position reads -1.
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void endOfTrackFollowsTheRepeatMode()
  {
    service.setPlaylist(playlist);
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // Index 3 is the last track, so with repeat off its end stops playback.
    play(3);
    endTrack();
    assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    play(1);
    endTrack();
    // ONE_TRACK restarts the same track with the same four events as a fresh start.
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening Melody",
      "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    play(3);
    endTrack();
    // ALL_TRACKS wraps from the last track, 3, to the first, 0.
    assertEquals(0, playlist.getCurrentIndex());
    assertEquals("Morning Melody", service.getNowPlayingText());
    assertTrue(service.isPlaying());

    // With repeat off, the end of a track that isn't last still moves on, here from 0 to 1.
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    endTrack();
    assertEquals(1, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
  }

  @Test
  public void unplayableSourceBroadcastsError() throws IOException
  {
    // Opening the remote source fails at once, so Stopped and the error follow with no Preparing
    // state.
    ShadowMediaPlayer.addException(DataSource.toDataSource(URL_TRACK), new IOException("no server"));
    play(2);
    assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Remote Melody",
      "STATE_CHANGED Stopped", "ERROR Unable to play Remote Melody"), events);
    assertTrue(service.isStopped());

    // Makes the first asset raise an error, with what 1 and extra 0, 100 ms into playback.
    ShadowMediaPlayer.getMediaInfo(assetSource("melody1.wav"))
      .scheduleErrorAtOffset(100, 1, 0);
    events.clear();
    play(0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals("ERROR Unable to play Morning Melody", events.get(events.size() - 1));
    // Three Playing states are the first start and two replays before the service stops and
    // reports the error.
    assertEquals(3, events.stream().filter(e -> e.equals("STATE_CHANGED Playing")).count());
    assertTrue(service.isStopped());
  }

  @Test
  public void playForAnotherPlaylistLoadsItThroughTheManager() throws InterruptedException
  {
    Intent load = new Intent("com.drarovik.flute.Audio584175.PlaylistManager.action.LOAD");
    load.setClassName(app, "com.drarovik.flute.Audio584175_PlaylistManager");
    // A PLAY that names a playlist id and carries a load PendingIntent aimed at the playlist
    // manager service.
    Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
    intent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", 1);
    intent.putExtra("com.drarovik.flute.extra.PLAYLIST_ID", playlist.id);
    intent.putExtra("com.drarovik.flute.extra.PLAYLIST_LOAD_INTENT",
      PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    controller.withIntent(intent).startCommand(0, 1);
    // The service fires the load intent rather than playing the track.
    assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

    // The manager callbacks are static and called on another thread; after join, idling the main
    // looper runs what they posted.
    Thread manager = new Thread(() -> {
      AudioService.onPlaylistExpanded(playlist);
      AudioService.onPlaylistExpanded(playlist);
    });
    manager.start();
    manager.join();
    shadowOf(Looper.getMainLooper()).idle();
    // Two expansions lead to exactly one more LOAD request, and nothing plays yet.
    assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(service.isStopped());

    // Once the playlist is loaded, the pending PLAY goes ahead with it on track 1.
    manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
    manager.start();
    manager.join();
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(playlist, service.getPlaylist());
    assertTrue(service.isPlaying());
    assertEquals("Evening Melody", service.getNowPlayingText());
  }
}
