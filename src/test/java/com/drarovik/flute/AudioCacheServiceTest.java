/*
 * Exercises AudioCacheService against a local HTTP server on a free port, driving it with
 * start-command intents or direct calls and reading back the local broadcasts it sends. Every test
 * builds services through cache(), sends actions through send(), and waits in runUntil(). runUntil
 * starts whatever services were requested, idles the main looper and polls until a condition
 * holds, because downloads finish on other threads. The events list is the shared state: event()
 * finds the first broadcast of an action, and actions() turns them into a readable sequence.
 * tearDown destroys every service, drops the receiver and stops the server.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Prefix of every extra key the service reads and writes, as in X plus TO_PATH.
   */
  private static final String X = "com.drarovik.flute.extra.";
  /**
   * Prefix of the cache broadcast actions; actions() strips it to get short names.
   */
  private static final String B = "com.drarovik.flute.AudioCache.broadcast.";
  private static final byte[] BODY = new byte[50000];

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every broadcast caught by receiver, in arrival order; tests clear it between phases so event()
   * sees only the newest phase.
   */
  private final List<Intent> events = new ArrayList<>();
  /**
   * Services started through startService, keyed by class name so a second intent for the same
   * class reaches the same instance.
   */
  private final Map<String, ServiceController<?>> running = new HashMap<>();
  /**
   * Services built by cache(); stopCaches destroys them before a saved file is read by a fresh
   * service.
   */
  private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      events.add(intent);
    }
  };
  private HttpServer server;
  /**
   * Accept header of the most recent request the server handled.
   */
  private String accept;
  /**
   * Raised for every start command so each one carries a new start id.
   */
  private int startId;

  @Before
  public void setUp() throws Exception
  {
    // With every byte set to 7, a file of the right length that holds only zeros fails the content
    // comparison.
    Arrays.fill(BODY, (byte) 7);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system pick a free port; url() reads the real one back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      accept = exchange.getRequestHeaders().getFirst("Accept");
      String path = exchange.getRequestURI().getPath();
      // Paths under /slow wait 300 ms before answering, which leaves time to cancel or switch
      // files while the download runs.
      if (path.startsWith("/slow")) {
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
      // /page answers with an HTML body labelled text/html, and /missing answers 404 with length
      // -1, meaning no body. Every other path gets BODY as audio/mpeg.
      byte[] body = path.startsWith("/page") ? "<html></html>".getBytes() : BODY;
      exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : body.length);
      if (!path.startsWith("/missing")) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
    IntentFilter filter = new IntentFilter();
    // A filter that lists no categories rejects intents that carry one, so DEFAULT is listed for
    // broadcasts that add it.
    filter.addCategory("android.intent.category.DEFAULT");
    // Includes STATUS_CHANGE, which actions() reports by its STATUS extra rather than by name.
    for (String action : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "LOADED", "SAVED",
      "CANCELLED", "DELETED", "ERROR"}) {
      filter.addAction(B + action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown()
  {
    // Cache services go first, then the ones runUntil started, before the receiver and server are
    // released.
    stopCaches();
    for (ServiceController<?> controller : running.values()) {
      controller.destroy();
    }
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // A delay of 0 stops the server without waiting for exchanges still open.
    server.stop(0);
  }

  private void stopCaches()
  {
    for (ServiceController<AudioCacheService> controller : caches) {
      controller.destroy();
    }
    caches.clear();
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private AudioCacheService cache()
  {
    // The service is only created, not started; tests call onStartCommand or its methods
    // themselves.
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    caches.add(controller);
    return controller.get();
  }

  private void send(AudioCacheService service, String action, String... extras)
  {
    Intent intent = new Intent("com.drarovik.flute.AudioCache.action." + action);
    // Extras come as name and value pairs, each name given the X prefix; an odd count would index
    // past the array.
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(X + extras[i], extras[i + 1]);
    }
    service.onStartCommand(intent, 0, ++startId);
  }

  /** Starts the services that were asked for, as Android would, until the condition holds. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void runUntil(Callable<Boolean> done) throws Exception
  {
    // Up to 500 rounds with a 20 ms sleep each, so a condition gets roughly ten seconds before the
    // test fails listing the events seen so far.
    for (int i = 0; i < 500; ++i) {
      for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
        String name = next.getComponent().getClassName();
        ServiceController controller = running.get(name);
        if (controller == null) {
          // The first intent for a class builds and creates its service, and later ones reuse the
          // controller stored in running.
          controller = Robolectric.buildService((Class<Service>) Class.forName(name), next).create();
          running.put(name, controller);
        }
        controller.withIntent(next).startCommand(0, ++startId);
      }
      // Idling the main looper delivers pending local broadcasts and posted work before done is
      // checked.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.call()) {
        return;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("timed out; events " + actions());
  }

  private Intent event(String action)
  {
    for (Intent intent : events) {
      // Returns the first match, so a phase must clear events if an earlier phase sent the same
      // action.
      if ((B + action).equals(intent.getAction())) {
        return intent;
      }
    }
    return null;
  }

  private List<String> actions()
  {
    List<String> list = new ArrayList<>();
    for (Intent intent : events) {
      String action = intent.getAction().substring(B.length());
      // A STATUS_CHANGE is listed by its STATUS value, so a run reads QUEUED, DOWNLOADING and so
      // on instead of repeated STATUS_CHANGE entries.
      list.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(X + "STATUS") : action);
    }
    return list;
  }

  private Intent download(AudioCacheService service, String url) throws Exception
  {
    // Returns the DOWNLOADED broadcast, whose TO_PATH extra names the stored file.
    send(service, "DOWNLOAD", "FROM_URI", url);
    runUntil(() -> event("DOWNLOADED") != null);
    return event("DOWNLOADED");
  }

  @Test
  public void downloadStoresTheFileAndReportsEachState() throws Exception
  {
    AudioCacheService service = cache();
    String url = url("/tune.mp3");
    Intent done = download(service, url);

    File file = new File(done.getStringExtra(X + "TO_PATH"));
    assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    assertTrue(file.getParent().startsWith(Environment.getExternalStorageDirectory().getPath()));
    assertEquals("audio/*", accept);
    // The exact sequence, with status changes shown by their value, fixes both the states passed
    // through and the order of the other broadcasts.
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), actions());
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    assertTrue(service.getItem(url).pinned);
    assertTrue(shadowOf(service).isForegroundStopped());

    events.clear();
    // A repeat request for a cached URL is answered at once: one idle is enough, no service is
    // started and no request reaches the server.
    send(service, "DOWNLOAD", "FROM_URI", url);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), actions());
    assertEquals(file.getPath(), event("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
    assertEquals(null, shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void autoplayContinuationIsSentOnceTheFileIsThere() throws Exception
  {
    final List<Boolean> played = new ArrayList<>();
    final String url = url("/autoplay.mp3");
    final AudioCacheService service = cache();
    app.registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Records whether the file is already on disk at the moment the continuation arrives.
        played.add(new File(service.getPath(url)).exists());
      }
    }, new IntentFilter("test.PLAY"));
    PendingIntent continuation = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    Intent intent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD");
    intent.putExtra(X + "FROM_URI", url);
    intent.putExtra(X + "AUTOPLAY", true);
    intent.putExtra(X + "AUTOPLAY_INTENT", continuation);
    service.onStartCommand(intent, 0, 1);
    // Nothing is sent while the download is still pending.
    assertTrue(played.isEmpty());

    runUntil(() -> event("DOWNLOADED") != null);
    // The continuation is a broadcast PendingIntent, so one more idle is needed after DOWNLOADED
    // for it to reach the receiver.
    shadowOf(Looper.getMainLooper()).idle();
    // Exactly one continuation, and it was sent after the file existed.
    assertEquals(Arrays.asList(true), played);
  }

  @Test
  public void failedDownloadsEndInError() throws Exception
  {
    AudioCacheService service = cache();
    String missing = url("/missing.mp3");
    send(service, "DOWNLOAD", "FROM_URI", missing);
    runUntil(() -> event("ERROR") != null);
    Intent error = event("ERROR");
    assertEquals(missing, error.getStringExtra(X + "FILE"));
    // The message is also the assertion text, so a failure shows it.
    assertTrue(error.getStringExtra(X + "ERROR_MESSAGE"), error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
    assertFalse(new File(service.getPath(missing)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());

    events.clear();
    String page = url("/page.mp3");
    send(service, "DOWNLOAD", "FROM_URI", page);
    runUntil(() -> event("ERROR") != null);
    assertTrue(event("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
    // The cache folder is empty, so neither failed request left a file behind.
    assertEquals(0, new File(service.getPath(page)).getParentFile().list().length);

    events.clear();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    // With storage removed, download refuses at once and the URL is not even tracked.
    assertFalse(service.download(url("/later.mp3")));
    assertFalse(service.isTracked(url("/later.mp3")));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFile() throws Exception
  {
    AudioCacheService service = cache();
    String url = url("/gone.mp3");
    File file = new File(download(service, url).getStringExtra(X + "TO_PATH"));
    events.clear();

    send(service, "DELETE", "FROM_URI", url);
    runUntil(() -> event("DELETED") != null);
    assertFalse(file.exists());
    assertEquals(file.getPath(), event("DELETED").getStringExtra(X + "TO_PATH"));
    assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    assertFalse(service.getItem(url).pinned);
  }

  @Test
  public void savedEntriesComeBackAndMergedFilesFoldIn() throws Exception
  {
    AudioCacheService first = cache();
    first.setStatus("http://host/a.mp3", CacheItem.CacheState.STOPPED);
    first.setProgress("http://host/a.mp3", 1234);
    // Each of the two services saves its own entries to its own file.
    send(first, "SAVE_CACHE", "FILENAME", "main_cache.dat");
    runUntil(() -> event("SAVED") != null);
    AudioCacheService other = cache();
    other.setStatus("http://host/b.mp3", CacheItem.CacheState.PAUSED);
    events.clear();
    send(other, "SAVE_CACHE", "FILENAME", "other_cache.dat");
    runUntil(() -> event("SAVED") != null);
    assertTrue(app.getFileStreamPath("main_cache.dat").exists());
    stopCaches();
    AudioCacheService.registerMap("main_cache.dat", null);
    AudioCacheService.registerMap("other_cache.dat", null);

    AudioCacheService service = cache();
    events.clear();
    send(service, "LOAD_CACHE", "FILENAME", "main_cache.dat");
    runUntil(() -> event("LOADED") != null);
    assertEquals(CacheItem.CacheState.STOPPED, service.getItem("http://host/a.mp3").state);
    assertEquals(1234, service.getItem("http://host/a.mp3").progress);
    // Loading main_cache.dat brings back a.mp3 with its state and progress, but not the entry
    // saved in the other file.
    assertFalse(service.isTracked("http://host/b.mp3"));

    events.clear();
    service.loadAndMerge("other_cache.dat");
    // Waits both for LOADED and for other_cache.dat to disappear, since the merge removes the file
    // it read.
    runUntil(() -> event("LOADED") != null && !app.getFileStreamPath("other_cache.dat").exists());
    assertEquals("other_cache.dat", event("LOADED").getStringExtra(X + "FILENAME"));
    assertEquals(CacheItem.CacheState.PAUSED, service.getItem("http://host/b.mp3").state);
    // Merging keeps the entries already held; a.mp3's progress is still 1234.
    assertEquals(1234, service.getItem("http://host/a.mp3").progress);

    events.clear();
    service.loadAndMerge("other_cache.dat");
    // The file is gone now, so a second merge gets one round of services and idling and must send
    // no LOADED.
    runUntil(() -> true);
    assertEquals(null, event("LOADED"));
  }

  @Test
  public void entriesGatheredBeforeTheFirstSwitchJoinTheLoadedFile() throws Exception
  {
    AudioCacheService first = cache();
    first.setStatus("http://host/saved.mp3", CacheItem.CacheState.STOPPED);
    send(first, "SAVE_CACHE", "FILENAME", "first_cache.dat");
    runUntil(() -> event("SAVED") != null);
    stopCaches();
    AudioCacheService.registerMap("first_cache.dat", null);

    AudioCacheService service = cache();
    // This entry exists before any file is switched to, and it must survive next to the entries
    // loaded from the file.
    service.setStatus("http://host/early.mp3", CacheItem.CacheState.PAUSED);
    events.clear();
    service.switchFile("first_cache.dat");
    runUntil(() -> event("LOADED") != null);
    assertEquals(CacheItem.CacheState.STOPPED, service.getItem("http://host/saved.mp3").state);
    assertEquals(CacheItem.CacheState.PAUSED, service.getItem("http://host/early.mp3").state);
  }

  @Test
  public void cancelStopsOnlyTheDownloadStartedBeforeIt() throws Exception
  {
    AudioCacheService service = cache();
    String url = url("/slow.mp3");
    // The /slow delay keeps the download running when the cancel arrives right after it.
    service.download(url);
    service.cancelDownload(url);
    runUntil(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
    assertFalse(new File(service.getPath(url)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());

    // Sleeping 5 ms makes the next download start strictly after the cancel, and the cancel must
    // not stop it.
    Thread.sleep(5);
    download(service, url);
    assertTrue(new File(service.getPath(url)).exists());
  }

  @Test
  public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception
  {
    AudioCacheService service = cache();
    String url = url("/slow-old.mp3");
    // The download starts while a_cache.dat is current. The /slow-old path starts with /slow, so
    // the download is still running after the switch to b_cache.dat.
    service.switchFile("a_cache.dat");
    service.download(url);
    service.switchFile("b_cache.dat");
    runUntil(() -> event("DOWNLOADED") != null);
    // The finished download is missing from the current map but recorded in a_cache.dat, which is
    // read straight from storage.
    assertFalse(service.isTracked(url));
    AudioCacheMap old = AudioCacheMap.load(app, "a_cache.dat");
    assertEquals(CacheItem.CacheState.DOWNLOADED, old.getState(url));
    assertTrue(new File(old.getPath(url)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
