/*
 * Checks Playlist on its own, with no service: how advance and previous move the current index
 * under each repeat mode, that shuffle visits every track once while index lookups keep list
 * order, how items are found, and how m3u entries expand while building. Most tests build a fresh
 * three-track playlist, two assets and one URL, through the playlist helper, and the m3u test
 * serves its list from a local HTTP server on a free port.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle)
  {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
    builder.repeatMode = repeat;
    builder.shuffleMode = shuffle;
    // The four arrays are parallel: entry i gives the file, title, description and source type of
    // track i.
    return builder.addTracks(new String[] {"a.wav", "b.wav", "http://127.0.0.1/c.wav"}, new String[] {"A", "B", "C"},
      new String[] {"", "", ""}, new String[] {"asset", "asset", "url"}).build();
  }

  @Test
  public void advanceAndPreviousFollowRepeatMode()
  {
    Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
    // A new playlist starts on index 0.
    assertEquals(0, off.getCurrentIndex());
    // With repeat OFF, previous from the first track returns false, and advance returns true while
    // a next track exists.
    assertFalse(off.previous());
    assertTrue(off.advance(Playlist.AdvanceCause.MANUAL));
    assertTrue(off.advance(Playlist.AdvanceCause.TRACK_ENDED));
    // At the last track with repeat OFF, advance returns false for either cause and the index
    // stays at 2.
    assertFalse(off.advance(Playlist.AdvanceCause.TRACK_ENDED));
    assertFalse(off.advance(Playlist.AdvanceCause.MANUAL));
    assertEquals(2, off.getCurrentIndex());
    assertTrue(off.previous());
    assertEquals(1, off.getCurrentIndex());

    Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
    one.setCurrentIndex(2);
    // ONE_TRACK replays index 2 when the track ends, but a MANUAL advance from the last track
    // returns false.
    assertTrue(one.advance(Playlist.AdvanceCause.TRACK_ENDED));
    assertEquals(2, one.getCurrentIndex());
    assertFalse(one.advance(Playlist.AdvanceCause.MANUAL));

    Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
    // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and a track ending at 2 goes back to
    // 0.
    assertTrue(all.previous());
    assertEquals(2, all.getCurrentIndex());
    assertTrue(all.advance(Playlist.AdvanceCause.TRACK_ENDED));
    assertEquals(0, all.getCurrentIndex());
  }

  @Test
  public void shufflePlaysEveryTrackOnceAndKeepsIndexes()
  {
    Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
    shuffled.setCurrentIndex(1);
    // The current index is recorded before advancing, so a pass that never repeats an index ends
    // with all three.
    shuffled.shuffle();
    Set<Integer> played = new HashSet<>();
    played.add(shuffled.getCurrentIndex());
    while (shuffled.advance(Playlist.AdvanceCause.TRACK_ENDED)) {
      // Set.add returns false on a repeat, so any track played twice fails the test.
      assertTrue(played.add(shuffled.getCurrentIndex()));
    }
    assertEquals(3, played.size());
    // After shuffling, getUriAt still uses list order: index 1 is b.wav.
    assertEquals("b.wav", shuffled.getUriAt(1));
    assertTrue(shuffled.previous());
    // Shuffled or not, the same tracks still match a fresh sequential playlist.
    assertTrue(shuffled.matches(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)));
  }

  @Test
  public void itemsAreFoundByItemAndUri()
  {
    Playlist list = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
    // A different title is still found at 2, while the same URI with a LIVE_STREAM source gives
    // -1.
    assertEquals(2, list.indexOf(new AudioItem("http://127.0.0.1/c.wav", "other", null, AudioItem.SourceType.URL)));
    assertEquals(-1, list.indexOf(new AudioItem("http://127.0.0.1/c.wav", "C", null, AudioItem.SourceType.LIVE_STREAM)));
    // indexOfUri returns -1 when no track has the given URI.
    assertEquals(1, list.indexOfUri("b.wav"));
    assertEquals(-1, list.indexOfUri("d.wav"));
  }

  @Test
  public void m3uEntriesExpandIntoTheirTracks() throws Exception
  {
    // Port 0 lets the system choose a free port, read back below into base.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/lessons.m3u", exchange -> {
      // The body holds a header, an EXTINF line giving a title, a URL, a blank line and a local
      // path; the test expects the blank line to add no track.
      byte[] body = "#EXTM3U\n#EXTINF:60,Lesson Three\nhttp://127.0.0.1/three.wav\n\n/sdcard/four.wav\n"
        .getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
      Playlist expanded = builder.addTracks(new String[] {"one.wav", base + "/lessons.m3u", base + "/missing.m3u"},
        new String[] {"One", "More", "Gone"}, new String[] {"", "Lessons", ""}, new String[] {"asset", "m3u", "m3u"}).build();
      // one.wav and the two entries of lessons.m3u make three; missing.m3u has no handler, so the
      // server answers 404 and it adds nothing.
      assertEquals(3, expanded.size());
      // An entry with an EXTINF title takes that title, and an http path becomes a URL source.
      assertEquals("Lesson Three", expanded.getItem(1).title);
      assertEquals(AudioItem.SourceType.URL, expanded.getItem(1).source);
      assertEquals("/sdcard/four.wav", expanded.getUriAt(2));
      // An entry with no EXTINF keeps the m3u item's own title, and a plain path becomes a FILE
      // source.
      assertEquals("More", expanded.getItem(2).title);
      assertEquals(AudioItem.SourceType.FILE, expanded.getItem(2).source);
    } finally {
      // stop(0) closes at once, and sits in finally so a failed assertion does not leave the port
      // bound.
      server.stop(0);
    }
  }
}
