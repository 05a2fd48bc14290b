/*
 * Checks the metadata tasks and their callbacks. StreamMetadataTask is run against a local HTTP
 * server, and AssetInfoTask and FileInfoTask against tags registered on the shadow
 * MediaMetadataRetriever. The tasks finish off the main thread and post their results to it, and
 * both listeners add to one shared list in arrival order. awaitResults pumps the main looper until
 * that list reaches an expected total, so list indexes keep counting up across steps.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
  private final List<Object> results = new ArrayList<>();

  private final StreamMetadataTask.AudioListener streamListener = new StreamMetadataTask.AudioListener()
  {
    @Override
    public void onMetadata(TrackMetadata metadata)
    {
      results.add(metadata);
    }

    @Override
    public void onError(String url, int code)
    {
      // Each error is stored as "code url" so that a single string comparison checks both values.
      results.add(code + " " + url);
    }
  };

  private final TrackInfoCallback tagCallback = new TrackInfoCallback()
  {
    @Override
    public void onTrackInfo(TrackInfo info)
    {
      // Tag results must arrive on the main thread, not on the worker thread.
      assertTrue(Looper.getMainLooper().isCurrentThread());
      results.add(info);
    }
  };

  private void awaitResults(int count) throws InterruptedException
  {
    // This waits at most 500 rounds of 10 ms, about 5 seconds. The final check requires the exact
    // count, so an extra result fails too.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (results.size() >= count) {
        break;
      }
      Thread.sleep(10);
    }
    assertEquals(count, results.size());
  }

  @Test
  public void streamStatusPage() throws Exception
  {
    // The page is held in an array so the handler lambda sees it when it is replaced later. The
    // numbers map, in order, to current listeners, status, peak, max, unique and bitrate. The
    // title is the rest of the line, commas included.
    final String[] page = { "<html><body>12,1,40,500,30,128,Flute Suite, Part 2</body></html>" };
    // Port 0 lets the system pick a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The task is given only the base URL, so the first assertions pass only if it fetches this
    // path under that URL.
    server.createContext("/7.html", exchange -> {
      byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    try {
      new StreamMetadataTask(streamListener).execute(url);
      awaitResults(1);
      TrackMetadata md = (TrackMetadata) results.get(0);
      assertEquals("Flute Suite, Part 2", md.getStreamTitle());
      assertEquals(1, md.streamStatus);
      assertEquals(12, md.currentListeners);
      assertEquals(40, md.peakListeners);
      assertEquals(500, md.maxListeners);
      assertEquals(30, md.uniqueListeners);
      assertEquals(128, md.bitrate);

      // A page without the comma list yields two results: error code -3, then the shared empty
      // metadata. That is why the test waits for a total of 3.
      page[0] = "<html><body>It works!</body></html>";
      new StreamMetadataTask(streamListener).execute(url);
      awaitResults(3);
      assertEquals("-3 " + url, results.get(1));
      assertSame(TrackMetadata.empty(), results.get(2));

      StreamMetadataTask cancelled = new StreamMetadataTask(streamListener);
      cancelled.execute(url);
      // A cancelled task must report nothing. After 300 ms the count must still be exactly 3.
      cancelled.cancel(true);
      Thread.sleep(300);
      awaitResults(3);
    } finally {
      server.stop(0);
    }

    // Binding a socket and then closing it gives a port that refuses connections, which the task
    // reports as code -1.
    ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
    socket.close();
    new StreamMetadataTask(streamListener).execute(closed);
    awaitResults(5);
    assertEquals("-1 " + closed, results.get(3));
    assertSame(TrackMetadata.empty(), results.get(4));
    // An empty title is the empty string, not null.
    assertEquals("", TrackMetadata.empty().getStreamTitle());
  }

  @Test
  public void tagsOfAssetAndFile() throws Exception
  {
    AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
      .openFd("Audio584175/playlist_1023041_806347_584175/melody1.wav");
    // This key matches the asset's descriptor, offset and length, so tags added under it reach the
    // retriever that AssetInfoTask opens for fd.
    DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pan");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Reeds");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
    String file = "/sdcard/Music/song.mp3";
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Syrinx");
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nymphs");
    ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

    new AssetInfoTask(tagCallback).execute(fd);
    awaitResults(1);
    new FileInfoTask(tagCallback).execute(file);
    awaitResults(2);
    new FileInfoTask(tagCallback).execute("/sdcard/Music/untagged.mp3");
    awaitResults(3);

    TrackInfo info = (TrackInfo) results.get(0);
    assertEquals("Pan Reeds 1998", info.artist + " " + info.album + " " + info.year);
    info = (TrackInfo) results.get(1);
    assertEquals("Syrinx Nymphs 2001", info.artist + " " + info.album + " " + info.year);
    info = (TrackInfo) results.get(2);
    // No tags are registered for this path. An empty result shows that missing tags become empty
    // strings, since a null would concatenate as "null".
    assertEquals("", info.artist + info.album + info.year + info.title);
  }
}
