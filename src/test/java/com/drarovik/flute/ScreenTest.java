/*
 * Base for screen tests: a subclass names its activity, its playlist manager service, an asset
 * folder and track files, then calls the check methods with its own expected texts. setUp
 * registers fake media info for each asset, starts the activity and binds the real AudioService so
 * tests can read its state. Services the screen starts are only queued by Robolectric, so every
 * user action is followed by runStartedServices, which runs manager intents, forwards AudioService
 * commands and keeps other intents for later. Checks that restart the screen rely on state kept by
 * the services and saved files.
 */
package com.drarovik.flute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives a screen as a user does: starts it with its services, taps, picks menu items and reads
 * what it shows. The screen's asset tracks play for 65 s; the last one carries artist, album and year.
 */
@Config(qualifiers = "h720dp")
public abstract class ScreenTest<A extends Activity>
{
  protected final Application app = RuntimeEnvironment.getApplication();
  private final Class<A> screen;
  /**
   * Intents for this class run inline in runStartedServices, and the last word of each action is
   * logged in managerActions.
   */
  private final Class<? extends IntentService> manager;
  private final String folder;
  /**
   * Each asset path is folder + "/" + file, and each one gets a 65 s media entry.
   */
  private final String[] assets;
  protected ActivityController<A> controller;
  protected A activity;
  /**
   * Set when the bind connects during setUp's final idle.
   */
  protected AudioService service;
  /**
   * Started intents for services other than the manager and AudioService, kept until
   * runRingtoneService runs the SetRingtoneService ones.
   */
  protected final List<Intent> otherServices = new ArrayList<>();
  /**
   * The last dot-separated word of each manager action, such as LOAD or EXPAND, in the order the
   * screen started them.
   */
  protected final List<String> managerActions = new ArrayList<>();

  protected ScreenTest(Class<A> screen, Class<? extends IntentService> manager, String folder, String... assets)
  {
    this.screen = screen;
    this.manager = manager;
    this.folder = folder;
    this.assets = assets;
  }

  @Before
  public void setUp() throws IOException
  {
    // Robolectric reads this property and hands onServiceConnected the service's real binder,
    // which the ServiceBinder cast below needs.
    System.setProperty("robolectric.bindRealServices", "true");
    // Keys a descriptor source by its offset alone, so two descriptors opened on the same asset
    // map to one DataSource.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    DataSource source = null;
    for (String file : assets) {
      AssetFileDescriptor asset = app.getAssets().openFd(folder + "/" + file);
      source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
      // MediaInfo(65000, 0) means 65 s long with no preparation delay, which is why a playing
      // track shows 1:05.
      ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(65000, 0));
      asset.close();
    }
    // source still holds the last asset after the loop, so only the last track has artist, album
    // and year.
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pan");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Reeds");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
    // start runs the screen's queued services first; the bind then connects to AudioService, and
    // the idle below delivers onServiceConnected.
    start();
    app.bindService(new Intent(app, AudioService.class), new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
        // The binder holds the service through a reference, and get() yields the live AudioService
        // that the checks query.
        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
      }
    }, 0);
    // Delivers the connection callback so that service is set before any test step.
    idle();
  }

  @After
  public void tearDown()
  {
    // Ends whichever activity is in controller, including one that restart or a check created.
    controller.pause().stop().destroy();
    System.clearProperty("robolectric.bindRealServices");
  }

  protected void start()
  {
    // setup runs create, start, postCreate, resume and visible in turn.
    controller = Robolectric.buildActivity(screen).setup();
    activity = controller.get();
    runStartedServices();
  }

  protected void restart()
  {
    // The old activity goes through its full end before a new one is built, as when the user
    // leaves and comes back; services and saved files keep their state.
    controller.pause().stop().destroy();
    start();
  }

  protected static void idle()
  {
    // Runs every task posted to the main looper, including local broadcast deliveries and posted
    // view work.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the services the screen started, as Android would, until the screen starts no more. */
  protected void runStartedServices()
  {
    Intent intent;
    // Idling first lets queued work make the startService calls it holds.
    idle();
    // Handling an intent can start more services, so the queue is read again until it is empty.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      // The three branches: manager intents run to completion, foreign services are kept, and
      // AudioService commands other than START reach the bound service's onStartCommand with flags
      // 0 and start id 1.
      if (intent.getComponent().getClassName().equals(manager.getName())) {
        // For example, an action ending in ".action.LOAD" is logged as LOAD.
        managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        // The service is destroyed after its single intent, as an IntentService stops itself once
        // its queue is empty.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
      } else if (!intent.getComponent().getClassName().equals(AudioService.class.getName()))
        otherServices.add(intent);
      else if (intent.getAction() != null && !intent.getAction().endsWith(".START"))
        service.onStartCommand(intent, 0, 1);
      // Idles after each intent so that its broadcasts reach the screen before the next intent
      // runs.
      idle();
    }
  }

  protected void click(int id)
  {
    activity.findViewById(id).performClick();
    // A click can start services, so they run before the test reads the screen.
    runStartedServices();
  }

  protected Menu options()
  {
    // The options menu lives on the Toolbar with id action_bar.
    return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
  }

  protected void pickOption(int id)
  {
    // performIdentifierAction runs the item's action as a tap on it would, with flags 0.
    options().performIdentifierAction(id, 0);
    runStartedServices();
  }

  protected String text(int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  protected boolean shown(int id)
  {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The list row of a track, after laying the list out as the next frame would. */
  protected View row(int position)
  {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // Measuring and laying out the list at its current size binds its view holders; without this,
    // findViewHolderForAdapterPosition can return null.
    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  protected void tap(int position)
  {
    row(position).performClick();
    runStartedServices();
  }

  protected AudioItem item(int position)
  {
    // Tests change fields of the returned item to steer later actions, as makeLive does.
    return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
  }

  /** Turns a track into a live stream at this address. */
  protected void makeLive(int position, String url)
  {
    item(position).uri = url;
    item(position).source = AudioItem.SourceType.LIVE_STREAM;
  }

  protected static List<String> texts(View view, List<String> found)
  {
    // A view that is not VISIBLE is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE)
      return found;
    // Texts are collected depth first, parent before children, and the list assertions depend on
    // that order.
    if (view instanceof TextView)
      found.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        texts(((ViewGroup) view).getChildAt(i), found);
    return found;
  }

  protected List<String> screenTexts()
  {
    // Starting from the decor view covers the whole window, toolbar included.
    return texts(activity.getWindow().getDecorView(), new ArrayList<String>());
  }

  /** Drags the seek bar's thumb to its middle and lets go. */
  protected void seekToMiddle()
  {
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // x is the middle of the track between the paddings; for example, width 400 with padding 20 on
    // each side gives 20 + 360 / 2 = 200.
    float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
    long now = SystemClock.uptimeMillis();
    // Down, move and up at one point make a drag that ends at x, at the seek bar's vertical
    // centre.
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
      seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, seekBar.getHeight() / 2f, 0));
    idle();
  }

  protected void pickFromContextMenu(int position, String title)
  {
    row(position).performLongClick();
    idle();
    // The long click's context menu shows as a framework AlertDialog, whose list holds MenuItems.
    ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < items.getAdapter().getCount(); i++)
      if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
        // Clicking by position with a null view runs the list's item-click listener.
        items.performItemClick(null, i, 0);
        runStartedServices();
        return;
      }
    // Reached only when no item's title equals title.
    fail("no context menu item " + title);
  }

  /** Waits for the track-info lookup and returns the dialog that shows its result. */
  protected AlertDialog trackInfoDialog() throws InterruptedException
  {
    // Up to 500 tries of 10 ms, about 5 s in all; the sleep gives work on other threads time to
    // post its result.
    for (int i = 0; i < 500; i++) {
      idle();
      // Only a support AlertDialog that is showing counts; anything else on top, or a dismissed
      // dialog, keeps the loop waiting.
      if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
        return (AlertDialog) ShadowDialog.getLatestDialog();
      Thread.sleep(10);
    }
    throw new AssertionError("no track info");
  }

  protected static List<String> dialogTexts(AlertDialog dialog)
  {
    // Only texts inside the dialog's scrollview count, so the title bar and buttons are left out.
    return texts(dialog.findViewById(R.id.scrollview), new ArrayList<String>());
  }

  /** The message of the dialog on top. */
  protected static String dialogMessage()
  {
    // android.R.id.message is the framework's message view in an AlertDialog.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
  }

  /** A server on 127.0.0.1 whose stream status page reads 12 listeners, 30 unique, peak 40 of 500, 128 kbps, "Flute Jam". */
  protected static HttpServer statusPage() throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    // Only this path has a handler; any other request gets a 404 from the server.
    server.createContext("/7.html", exchange -> {
      byte[] body = "<html><body>12,1,40,500,30,128,Flute Jam</body></html>".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      // The length goes out in the headers, and closing the exchange ends the response.
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  protected static String streamUrl(HttpServer server)
  {
    // Shares the status page's host and port; /live itself has no handler here.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
  }

  protected Object icon(int id)
  {
    // Gives the resource id the drawable was made from, for comparing with R.drawable ids.
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  /** Whether an icon is drawn in the active colour, the play button's. */
  protected boolean highlighted(int id)
  {
    // An icon counts as highlighted exactly when its colour filter equals the play button's.
    return ((ImageView) activity.findViewById(id)).getColorFilter()
      .equals(((ImageView) activity.findViewById(R.id.play)).getColorFilter());
  }

  /** Collects the last word of each local broadcast with one of these actions. */
  protected List<String> broadcasts(String... actions)
  {
    // The list fills on later idles, so callers keep it and read it after acting.
    final List<String> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions)
      filter.addAction(action);
    // An intent's categories must all appear in the filter, so broadcasts sent with
    // CATEGORY_DEFAULT need this line.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Only the last dot-separated word is kept; for example, "...broadcast.PLAYLIST_LOADED"
        // gives PLAYLIST_LOADED.
        received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
    return received;
  }

  protected void setWriteSettings(int mode)
  {
    // Sets the WRITE_SETTINGS app-op for this app's uid and package: MODE_ERRORED reads as refused
    // and MODE_ALLOWED as granted.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
      .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  /** The user allows the storage permission that the screen asked for. */
  protected void grantStoragePermission(int requestCode)
  {
    // The runtime permission request shows up as an activity started for result, and its request
    // code must match the one expected.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(requestCode, request.requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Delivers the grant as that request's result, with permission names and results as parallel
    // arrays.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
    // A granted request can start the ringtone service, so it is run here.
    runRingtoneService();
  }

  protected void runRingtoneService()
  {
    runStartedServices();
    // Only SetRingtoneService intents run, and the clear drops every intent collected so far.
    for (Intent intent : otherServices)
      if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    otherServices.clear();
    idle();
  }

  // The jobs every screen does, each checked as a user runs it; a screen's test passes its own tracks.

  /** The screen lists these texts, with no track playing. */
  protected void checkStartListsTracks(String... texts)
  {
    // If the check fails, its message shows the full list of texts.
    assertTrue(screenTexts().toString(), screenTexts().containsAll(Arrays.asList(texts)));
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("0:00", text(R.id.time_total));
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
  }

  /**
   * Taps a track, pauses, plays, goes to the track beside it (the one before, or after the first)
   * and back, and seeks to the middle.
   */
  protected void checkTapPausePlayPreviousNextAndSeek(int position, String title, String beside)
  {
    tap(position);
    assertTrue(service.isPlaying());
    assertEquals(title, text(R.id.track_title));
    // The 65 s media entry is shown as 1:05.
    assertEquals("1:05", text(R.id.time_total));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    // The playing row's title is drawn bold.
    assertEquals(Typeface.BOLD, ((TextView) row(position).findViewById(R.id.row_title)).getTypeface().getStyle());

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(shown(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying());
    assertTrue(shown(R.id.pause));

    // Track 0 has no track before it, so then the check goes next and comes back with prev.
    click(position > 0 ? R.id.prev : R.id.next);
    assertEquals(beside, text(R.id.track_title));
    click(position > 0 ? R.id.next : R.id.prev);
    assertEquals(title, text(R.id.track_title));

    seekToMiddle();
    // Half of 65000 ms is 32500; the 2000 ms margin allows for the thumb's pixel rounding.
    assertTrue(String.valueOf(service.getPosition()), Math.abs(service.getPosition() - 32500) < 2000);
    // The shown current time equals the service's position run through the same formatter.
    assertEquals(TimeFormatter.format(service.getPosition()), text(R.id.time_current));
  }

  protected void checkShuffleAndRepeatOutliveTheScreen()
  {
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertTrue(highlighted(R.id.indicator_shuffle));
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    // Each tap on the repeat indicator moves from off to one track, then to all tracks, then back
    // to off.
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    click(R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
    assertTrue(highlighted(R.id.indicator_repeat));

    // After the restart, the indicators and menu checks must come from state kept by the service,
    // whose playlist still repeats all tracks.
    restart();
    assertTrue(highlighted(R.id.indicator_shuffle));
    assertTrue(highlighted(R.id.indicator_repeat));
    assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertFalse(highlighted(R.id.indicator_repeat));
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    assertFalse(highlighted(R.id.indicator_shuffle));

    // Menu items set the same modes as the indicators, and the indicators follow them.
    pickOption(R.id.shuffle_mode_on);
    pickOption(R.id.repeat_mode_single);
    assertTrue(highlighted(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    restart();
    assertTrue(highlighted(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
    pickOption(R.id.shuffle_mode_off);
    pickOption(R.id.repeat_mode_off);
    assertFalse(highlighted(R.id.indicator_shuffle));
    assertFalse(highlighted(R.id.indicator_repeat));
  }

  /** Plays the first track, shares it from the options menu, goes to the current track and stops. */
  protected void checkOptionsMenuSharesGoesToCurrentTrackAndStops(String first)
  {
    tap(0);

    pickOption(R.id.share);
    checkShared("Listening to " + first);

    pickOption(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    pickOption(R.id.stop);
    assertTrue(service.isStopped());
    assertTrue(shown(R.id.play));
    // Stopping resets the shown time to 0:00.
    assertEquals("0:00", text(R.id.time_current));
  }

  protected void checkShared(String text)
  {
    // The share goes out as a started activity with ACTION_SEND and the text in EXTRA_TEXT.
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
  }

  /**
   * Shows the track info of an asset track with its tags, then, on a new screen, that of the first
   * track with its asset missing from the folder: the item's own title and description.
   */
  protected void checkAssetTrackInfo(int position, String title, String description, String firstTitle,
    String firstDescription) throws InterruptedException
  {
    pickFromContextMenu(position, "Track info");
    AlertDialog dialog = trackInfoDialog();
    // The tags come from the metadata registered for the last asset in setUp, so position must
    // point at that track.
    assertEquals(Arrays.asList(title, "Artist", "Pan", "Album", "Reeds", "Year", "1998", "Description", description),
      dialogTexts(dialog));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next track info.
    restart();
    // Points the first item at an asset that is not in the folder, so no tags can be read and only
    // the item's own texts show.
    item(0).uri = "gone.wav";
    pickFromContextMenu(0, "Track info");
    assertEquals(Arrays.asList(firstTitle, "Description", firstDescription), dialogTexts(trackInfoDialog()));
  }

  /** The screen is recreated while fetching an asset track's info, before its playlist has loaded. */
  protected void checkTrackInfoRestoredBeforeThePlaylistLoads(int position, String title) throws InterruptedException
  {
    Bundle state = new Bundle();
    // This key marks a track-info lookup in progress, which the new screen finds in its restored
    // state.
    state.putParcelable("GettingTrackInfo", item(position));
    controller.pause().stop().destroy();
    // setup(state) hands the bundle to the new activity before its playlist load runs in
    // runStartedServices.
    controller = Robolectric.buildActivity(screen).setup(state);
    activity = controller.get();
    // Android restores the progress dialog; Robolectric saves no managed dialogs.
    activity.showDialog(3);
    runStartedServices();
    // Only the first three texts are compared, since the description differs from track to track.
    assertEquals(Arrays.asList(title, "Artist", "Pan"), dialogTexts(trackInfoDialog()).subList(0, 3));
  }

  /**
   * Shows the track info of a live stream with its status page, then, with no status page, without
   * its stream section.
   */
  protected void checkLiveTrackInfo(int position, String title, String description) throws Exception
  {
    HttpServer server = statusPage();
    String live = streamUrl(server);
    try {
      // Points the track at the local server and marks it LIVE_STREAM.
      makeLive(position, live);
      pickFromContextMenu(position, "Track info");
      AlertDialog dialog = trackInfoDialog();
      // The status page's title is added to the track title after a blank line, and its figures
      // fill the Stream section.
      assertEquals(Arrays.asList(title + "\n\nFlute Jam", "Stream", "Stream is online\nListeners: 12 current, 30 unique\n"
        + "Peak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps", "Description", description), dialogTexts(dialog));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    } finally {
      // Once stopped, the status page can't be reached, so the second lookup shows no stream
      // section.
      server.stop(0);
    }
    restart();

    // The new screen has its own items, so the track is made live again.
    makeLive(position, live);
    pickFromContextMenu(position, "Track info");
    assertEquals(Arrays.asList(title, "Description", description), dialogTexts(trackInfoDialog()));
  }

  /**
   * Refreshes the expanded playlist with the spinner showing; the next start loads the saved file
   * instead of expanding again.
   */
  protected void checkRefreshAndTheSavedPlaylist(String firstTitle, String firstDescription, int last, String lastTitle)
  {
    String screenName = screen.getSimpleName();
    // With an empty files directory, the first start ran a LOAD and then an EXPAND.
    assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
    assertTrue(new File(app.getFilesDir(), screenName + "_playlist.json").exists());
    String broadcast = "com.drarovik.flute." + screenName + ".PlaylistManager.broadcast.";
    // Registered only now, so only broadcasts from here on are collected.
    List<String> broadcasts = broadcasts(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED");
    // A changed title shows whether the refresh really replaced the items.
    item(0).title = "Old title";

    options().performIdentifierAction(R.id.refresh, 0);
    // While the refresh waits for the manager, the item's action view is a group holding a
    // ProgressBar.
    View spinner = options().findItem(R.id.refresh).getActionView();
    assertTrue(spinner != null && ((ViewGroup) spinner).getChildAt(0) instanceof ProgressBar);
    runStartedServices();
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);
    // Once the expand has run, the spinner is gone again.
    assertEquals(null, options().findItem(R.id.refresh).getActionView());
    assertEquals(Arrays.asList(firstTitle, firstDescription), texts(row(0), new ArrayList<String>()));

    managerActions.clear();
    restart();
    // The saved file lets the next start load without expanding, and the receiver still registered
    // adds PLAYLIST_LOADED.
    assertFalse(managerActions.toString(), managerActions.contains("EXPAND"));
    assertTrue(managerActions.contains("LOAD"));
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), broadcasts);
    // The loaded playlist's last item keeps its title.
    assertEquals(lastTitle, item(last).title);
  }

  /**
   * Sets the first track as ringtone through the write-settings and storage permission dialogs, a
   * track as notification sound after the storage rationale, and the first as alarm sound; a live
   * stream is refused as alarm sound.
   */
  protected void checkSoundsThroughThePermissionDialogs(int notification, int live)
  {
    List<String> results = broadcasts("com.drarovik.flute.SetRingtoneService.RINGTONE_SET",
      "com.drarovik.flute.SetRingtoneService.ERROR");
    // The sound is saved to external storage, which must read as mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Write-settings is refused at first, so the screen asks for it before anything else.
    setWriteSettings(AppOpsManager.MODE_ERRORED);

    pickFromContextMenu(0, "Set as ringtone");
    assertEquals("Permission to change system settings is needed to set the sound.", dialogMessage());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // OK on the dialog opens the system's write-settings screen for result.
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    setWriteSettings(AppOpsManager.MODE_ALLOWED);
    // Coming back from settings with the app-op now allowed leads to the storage request with code
    // 1.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    grantStoragePermission(1);
    assertEquals(Arrays.asList("RINGTONE_SET"), results);

    // With the rationale flag on and the permission denied, the screen first explains why it needs
    // storage.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
      Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    pickFromContextMenu(notification, "Set as notification sound");
    assertEquals("Storage access is needed to save the sound.", dialogMessage());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // OK on the rationale leads to the permission request with code 2.
    grantStoragePermission(2);

    pickFromContextMenu(0, "Set as alarm sound");
    // Both permissions are now held, so no dialog appears and the ringtone service is run
    // directly.
    runRingtoneService();
    assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);

    // Only the source changes, and a live stream is refused with this toast.
    item(live).source = AudioItem.SourceType.LIVE_STREAM;
    pickFromContextMenu(live, "Set as alarm sound");
    assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
  }
}
