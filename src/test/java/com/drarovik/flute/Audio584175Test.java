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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Audio584175Test
{
  private static final String FOLDER = "Audio584175/playlist_1023041_806347_584175";

  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<Audio584175> controller;
  private Audio584175 activity;
  private AudioService service;
  private final List<Intent> otherServices = new ArrayList<>();
  private final List<String> managerActions = new ArrayList<>();

  @Before
  public void setUp() throws IOException
  {
    System.setProperty("robolectric.bindRealServices", "true");
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    DataSource source = null;
    for (String file : new String[] {"melody1.wav", "melody2.wav"}) {
      AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/" + file);
      source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
      ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(65000, 0));
    }
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pan");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Reeds");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
    start();
    app.bindService(new Intent(app, AudioService.class), new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
      }
    }, 0);
    idle();
  }

  @After
  public void tearDown()
  {
    controller.pause().stop().destroy();
    System.clearProperty("robolectric.bindRealServices");
  }

  private void start()
  {
    controller = Robolectric.buildActivity(Audio584175.class).setup();
    activity = controller.get();
    runStartedServices();
  }

  private void restart()
  {
    controller.pause().stop().destroy();
    start();
  }

  private static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the services the screen started, as Android would, until the screen starts no more. */
  private void runStartedServices()
  {
    Intent intent;
    idle();
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getComponent().getClassName().equals(Audio584175_PlaylistManager.class.getName())) {
        managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        Robolectric.buildIntentService(Audio584175_PlaylistManager.class, intent).create().handleIntent().destroy();
      } else if (!intent.getComponent().getClassName().equals(AudioService.class.getName()))
        otherServices.add(intent);
      else if (intent.getAction() != null && !intent.getAction().endsWith(".START"))
        service.onStartCommand(intent, 0, 1);
      idle();
    }
  }

  private void click(int id)
  {
    activity.findViewById(id).performClick();
    runStartedServices();
  }

  private Menu options()
  {
    return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
  }

  private void pickOption(int id)
  {
    options().performIdentifierAction(id, 0);
    runStartedServices();
  }

  private String text(int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private boolean shown(int id)
  {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The list row of a track, after laying the list out as the next frame would. */
  private View row(int position)
  {
    RecyclerView list = activity.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static List<String> texts(View view, List<String> found)
  {
    if (view.getVisibility() != View.VISIBLE)
      return found;
    if (view instanceof TextView)
      found.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        texts(((ViewGroup) view).getChildAt(i), found);
    return found;
  }

  private void pickFromContextMenu(int position, String title)
  {
    row(position).performLongClick();
    idle();
    ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < items.getAdapter().getCount(); i++)
      if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
        items.performItemClick(null, i, 0);
        runStartedServices();
        return;
      }
    fail("no context menu item " + title);
  }

  /** Waits for the track-info lookup and returns the dialog that shows its result. */
  private AlertDialog trackInfoDialog() throws InterruptedException
  {
    for (int i = 0; i < 500; i++) {
      idle();
      if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
        return (AlertDialog) ShadowDialog.getLatestDialog();
      Thread.sleep(10);
    }
    throw new AssertionError("no track info");
  }

  private static List<String> dialogTexts(AlertDialog dialog)
  {
    return texts(dialog.findViewById(R.id.scrollview), new ArrayList<String>());
  }

  private Object icon(int id)
  {
    return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  /** Whether an icon is drawn in the active colour, the play button's. */
  private boolean highlighted(int id)
  {
    return ((ImageView) activity.findViewById(id)).getColorFilter()
      .equals(((ImageView) activity.findViewById(R.id.play)).getColorFilter());
  }

  @Test
  public void startListsTheTracksWithNoTrackPlaying()
  {
    List<String> screen = texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Flute Melodies", "Morning Melody",
      "A calm flute melody", "Evening Melody", "Remote Melody", "Flute Live", "A live flute radio stream")));
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("0:00", text(R.id.time_total));
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
  }

  @Test
  public void tapTrackPlaysItThenPausePlayNextPreviousAndSeek()
  {
    row(1).performClick();
    runStartedServices();
    assertTrue(service.isPlaying());
    assertEquals("Evening Melody", text(R.id.track_title));
    assertEquals("1:05", text(R.id.time_total));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(shown(R.id.play));
    click(R.id.play);
    assertTrue(service.isPlaying());
    assertTrue(shown(R.id.pause));

    click(R.id.prev);
    assertEquals("Morning Melody", text(R.id.track_title));
    click(R.id.next);
    assertEquals("Evening Melody", text(R.id.track_title));

    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
    long now = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
      seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, seekBar.getHeight() / 2f, 0));
    idle();
    assertTrue(String.valueOf(service.getPosition()), Math.abs(service.getPosition() - 32500) < 2000);
    assertEquals(TimeFormatter.format(service.getPosition()), text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatButtonsAndMenusSetModesThatOutliveTheScreen()
  {
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertTrue(highlighted(R.id.indicator_shuffle));
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    click(R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
    assertTrue(highlighted(R.id.indicator_repeat));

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

    pickOption(R.id.shuffle_mode_on);
    pickOption(R.id.repeat_mode_single);
    assertTrue(highlighted(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    restart();
    assertTrue(highlighted(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    pickOption(R.id.shuffle_mode_off);
    pickOption(R.id.repeat_mode_off);
    assertFalse(highlighted(R.id.indicator_shuffle));
    assertFalse(highlighted(R.id.indicator_repeat));
  }

  @Test
  public void optionsMenuSharesGoesToCurrentTrackAndStops()
  {
    row(0).performClick();
    runStartedServices();

    pickOption(R.id.share);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Morning Melody", share.getStringExtra(Intent.EXTRA_TEXT));

    pickOption(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());

    pickOption(R.id.stop);
    assertTrue(service.isStopped());
    assertTrue(shown(R.id.play));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void contextMenuSharesAndShowsTrackInfo() throws Exception
  {
    pickFromContextMenu(1, "Share");
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Evening Melody", share.getStringExtra(Intent.EXTRA_TEXT));

    pickFromContextMenu(1, "Track info");
    AlertDialog dialog = trackInfoDialog();
    assertEquals(Arrays.asList("Evening Melody", "Artist", "Pan", "Album", "Reeds", "Year", "1998",
      "Description", "A slow flute melody"), dialogTexts(dialog));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // An asset missing from the folder. Robolectric prepares a managed dialog only when it creates
    // it, so a new screen shows the next track info.
    restart();
    item(0).uri = "gone.wav";
    pickFromContextMenu(0, "Track info");
    dialog = trackInfoDialog();
    assertEquals(Arrays.asList("Morning Melody", "Description", "A calm flute melody"), dialogTexts(dialog));
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/7.html", exchange -> {
      byte[] body = "<html><body>12,1,40,500,30,128,Flute Jam</body></html>".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    try {
      item(3).uri = live;
      pickFromContextMenu(3, "Track info");
      AlertDialog dialog = trackInfoDialog();
      assertEquals(Arrays.asList("Flute Live\n\nFlute Jam", "Stream", "Stream is online\nListeners: 12 current, 30 unique\n"
        + "Peak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps", "Description", "A live flute radio stream"),
        dialogTexts(dialog));
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    } finally {
      server.stop(0);
    }
    restart();

    // No status page: the dialog has no stream section.
    item(3).uri = live;
    pickFromContextMenu(3, "Track info");
    AlertDialog dialog = trackInfoDialog();
    assertEquals(Arrays.asList("Flute Live", "Description", "A live flute radio stream"), dialogTexts(dialog));
  }

  @Test
  public void refreshShowsTheSpinnerRebuildsTheListAndTheNextStartLoadsTheSavedFile()
  {
    assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
    assertTrue(new File(app.getFilesDir(), "Audio584175_playlist.json").exists());
    final List<String> broadcasts = new ArrayList<>();
    IntentFilter filter = new IntentFilter("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_LOADED");
    filter.addAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
    item(0).title = "Old title";

    options().performIdentifierAction(R.id.refresh, 0);
    View spinner = options().findItem(R.id.refresh).getActionView();
    assertTrue(spinner != null && ((ViewGroup) spinner).getChildAt(0) instanceof ProgressBar);
    runStartedServices();
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);
    assertEquals(null, options().findItem(R.id.refresh).getActionView());
    assertEquals(Arrays.asList("Morning Melody", "A calm flute melody"), texts(row(0), new ArrayList<String>()));

    managerActions.clear();
    restart();
    assertFalse(managerActions.toString(), managerActions.contains("EXPAND"));
    assertTrue(managerActions.contains("LOAD"));
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), broadcasts);
    assertEquals("Flute Live", item(3).title);
  }

  private AudioItem item(int position)
  {
    return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs()
  {
    final List<String> results = new ArrayList<>();
    IntentFilter filter = new IntentFilter("com.drarovik.flute.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.drarovik.flute.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        results.add(intent.getAction().substring(38));
      }
    }, filter);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

    pickFromContextMenu(0, "Set as ringtone");
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Permission to change system settings is needed to set the sound.",
      ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    grantStoragePermission(1);
    assertEquals(Arrays.asList("RINGTONE_SET"), results);

    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
      Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    pickFromContextMenu(1, "Set as notification sound");
    ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Storage access is needed to save the sound.",
      ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    grantStoragePermission(2);

    pickFromContextMenu(0, "Set as alarm sound");
    runRingtoneService();
    assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);

    pickFromContextMenu(3, "Set as alarm sound");
    assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
  }

  /** The user allows the storage permission that the screen asked for. */
  private void grantStoragePermission(int requestCode)
  {
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(requestCode, request.requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
    runRingtoneService();
  }

  private void runRingtoneService()
  {
    runStartedServices();
    for (Intent intent : otherServices)
      if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    otherServices.clear();
    idle();
  }
}
