/*
 * Shows a fixed audio playlist as a list with a play/pause/prev/next/shuffle/repeat control bar,
 * and drives playback through a bound AudioService using start intents and direct calls. The
 * playlist is built in onCreate from string-array resources, or, when those arrays need expanding,
 * loaded or expanded by Audio584175_PlaylistManager. That manager hands each result back through
 * its static current-playlist slot and a local broadcast. Service state comes back through local
 * broadcasts and a one-second position poll on the seek bar. Long-pressing a track can set it as a
 * ringtone, notification or alarm after a permission chain, share it, or fetch track info into two
 * managed dialogs. onStart binds the service and registers the receivers; onStop saves the
 * playlist, unbinds and unregisters, so every callback here assumes the activity is between those
 * two calls.
 */
package com.drarovik.flute;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio584175 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean initialized = true;

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * about the "material" parent.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentChecker
            .isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio584175_activity_title);
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The body is empty and super is not called, so the base class's handling of this hint does not
   * run for this screen.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The steps run in a fixed order: inflate the control bar, wire the buttons, set up the list,
   * restore saved state, then pick how to get the playlist. Restoring comes before the playlist
   * branch because showingTrackInfo and pendingItem decide the maximum cache age passed to
   * loadPlaylist. The service itself is bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set here, before onStart registers the three receivers with it and before onStop
    // unregisters them.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio584175_activity_title);

    // Null when the layout has no stub with this id; then the control bar is simply not inflated
    // here.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout.
      // onToolbarSwatchReady later finds it as R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null)
        stub.setVisibility(View.GONE);
    }

    // setPlayPauseVisible also fills these fields lazily, so each is looked up only if it is still
    // null.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    // The prev, next, shuffle and repeat buttons are not kept in fields; they only need this
    // activity as their click listener, and onClick tells them apart by view id.
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
      button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
      button.setOnClickListener(this);

    // setHasFixedSize tells RecyclerView that adapter changes never alter the view's own size, so
    // item updates can skip a full relayout.
    trackList = (RecyclerView)findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);
    // -1 means not yet resolved. The resolved value later feeds ColorUtils.getLabel for the
    // fallback share text.
    if (accentColor == -1)
      accentColor = ColorUtils.getThemeColorIndex(this);

    // True when the track info dialog was showing or being fetched
    boolean trackInfoPending = false;
    // Each key read here must match the key written in onSaveInstanceState, including the odd
    // "LastBad7Html", or the value silently comes back as null, false or the given default.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      // A non-null item means a track info fetch was still running when the state was saved. It
      // counts as pending even if the info dialog itself was not yet showing.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        trackInfoPending = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // The key is written only while the info dialog is on screen, so the default 0 covers every
      // other case.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Putting the saved title back in place keeps the control bar from flashing the no-track
      // text until the service reconnects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      // -1 for both means no permission flow is waiting. Otherwise the pair lets
      // onRequestPermissionsResult and onActivityResult finish a ringtone request that started
      // before recreation.
      pendingPermissionType = savedInstanceState.getInt("PermissionRequestCode", -1);
      pendingPermissionTrack = savedInstanceState.getInt("PermissionTrackIndex", -1);
    }

    Intent intent = getIntent();
    // Only a fresh launch reads the autoplay extra. A recreated activity takes the saved-state
    // path, so a rotation does not replay the launch request.
    if (intent != null && savedInstanceState == null) {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstPending = false;

    // When the manager is already loading or expanding, no second request is sent. The activity
    // just recomputes the expandable flag on a fresh start and, if expansion is running, asks for
    // the refresh spinner.
    if (!Audio584175_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio584175_track_types,
              R.array.Audio584175_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A cached playlist up to one day old is accepted. The maximum age is 0 when a track info
        // dialog is being restored.
        loadPlaylist(!showingTrackInfo && !trackInfoPending
                ? DateUtils.DAY_IN_MILLIS
                : 0L);
      } else {
        // A non-expandable playlist is built at once from the four parallel resource arrays. It
        // takes the saved shuffle and repeat modes and names this class as its owner.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio584175/playlist_1023041_806347_584175";
        Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this,
                R.array.Audio584175_track_files,
                R.array.Audio584175_track_titles,
                R.array.Audio584175_track_descriptions,
                R.array.Audio584175_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();
        // At this point audioService is normally still null, because binding starts in onStart.
        // refreshTrackList therefore only sets the adapter and scroll position, and any autoplay
        // is left to onServiceConnected.
        refreshTrackList();
      }
    } else {
      // On recreation the restored playlistExpandable and needRefreshAction values are kept rather
      // than recomputed.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio584175_track_types,
                R.array.Audio584175_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The options menu does not exist yet, so startRefreshSpinner only sets
      // startProgressWhenReady. onCreateOptionsMenu then starts the spinner once the refresh item
      // exists.
      if (Audio584175_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }

    // With this stream set, the hardware volume keys adjust music volume while this screen is in
    // front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // -1 asks applyToolbarColors to take the primary color from the toolbar theme.
    // onToolbarSwatchReady may later call it again with a concrete color.
    applyToolbarColors(-1);
  }

  /**
   * Applies primary (and then secondary) colors to toolbar icons.
   *
   * @param primaryColorArg primary highlight color, or -1 to take it from the toolbar theme
   */
  private void applyToolbarColors(int primaryColorArg) {
    // Standard highlight colors
    if (primaryColorArg == -1) {
      // A resource id of 0 means the toolbar_theme attribute did not resolve. primaryColor then
      // keeps its previous value, which is 0xDFFFFFFF the first time.
      int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
      }
    } else {
      primaryColor = primaryColorArg;
    }
    // Custom highlight colors
    secondaryColor = primaryColor;
    // The secondary color starts equal to the primary and is replaced only when the toolbar theme
    // resolves. With no theme, shuffle and repeat are tinted like the other controls.
    int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      secondaryColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
    }

    // Play, pause, prev, next and both time texts take the primary color; shuffle and repeat take
    // the secondary. updateShuffleIcon and updateRepeatIcon later re-tint those two per mode.
    ImageView image = (ImageView)findViewById(R.id.play);
    if (image != null)
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    image = (ImageView)findViewById(R.id.pause);
    if (image != null)
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(primaryColor);

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(primaryColor);

    image = (ImageView)findViewById(R.id.prev);
    if (image != null)
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    image = (ImageView)findViewById(R.id.next);
    if (image != null)
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    image = (ImageView)findViewById(R.id.indicator_shuffle);
    if (image != null)
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null)
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(primaryColor);
  }

  /**
   * A color of -1 means no swatch was produced, so the control bar background is left alone. The
   * icons are still recolored with the primaryColor argument, which shadows the field of the same
   * name; an argument of -1 falls back to the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int primaryColor) {
    if (color != -1) {
      swatchColor = color;
      // Update audio controls background color
      LinearLayout barLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (barLayout != null)
        barLayout.setBackgroundColor(swatchColor);
    }
    // Toolbar icons and time texts
    applyToolbarColors(primaryColor);
  }

  /**
   * Creates a one-word event string to send to analytics. Will be
   * something like "{activityTypeForAnalytics}_event".
   */
  private static String getAnalyticsEvent() {
    // Lowercases the type name and appends "_event", so "Audio" yields "audio_event".
    return new StringBuilder().append(
            "Audio".toLowerCase())
            .append("_event").toString();
  }

  /**
   * The binding and each receiver are guarded so that a second onStart without an onStop in
   * between does not bind twice or register a receiver twice.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Start and bind audio service
    if (!serviceBound && !serviceBinding) {
      // Set before bindService. onStop checks this flag rather than serviceBound, so a binding
      // still waiting for onServiceConnected is also undone.
      serviceBinding = true;
      // BIND_AUTO_CREATE creates the service if it is not running. The explicit class makes the
      // action string only a label for the service to read.
      Intent intent = new Intent("com.drarovik.flute.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Create and register service message receiver
    if (audioServiceReceiver == null) {
      // Registered through LocalBroadcastManager, so only broadcasts sent inside this app process
      // reach these receivers.
      IntentFilter filter = new IntentFilter("com.drarovik.flute.broadcast.STATE_CHANGED");
      filter.addAction("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.drarovik.flute.broadcast.POSITION_CHANGED");
      filter.addAction("com.drarovik.flute.broadcast.TRACK_CHANGED");
      filter.addAction("com.drarovik.flute.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.drarovik.flute.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.drarovik.flute.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // audioService is usually still null here, so this shows the stopped, no-track state.
    // onServiceConnected calls updatePlaybackUi again once the service is available.
    updatePlaybackUi();
  }

  /**
   * Runs only when coming back from the stopped state. For an expandable playlist it re-reads the
   * manager's status: EXPANDED asks for a fresh expansion, SAVED reloads the saved file if it is
   * at most a day old, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus result = Audio584175_PlaylistManager.getStatus(this);
      if (result == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (result == PlaylistStatus.SAVED)
          loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving the first visible row on every pause lets refreshTrackList scroll back to it when the
    // list is rebuilt.
    saveListState();
    retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  /**
   * Teardown mirrors onStart: the playlist is saved, the cache sync is cancelled, the service is
   * unbound, and all three receivers are unregistered and nulled so onStart can register fresh
   * ones.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // A save is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Audio584175_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // cancel(true) may interrupt the worker thread. doInBackground also polls isCancelled between
    // tracks, and onPostExecute skips the list refresh once cancelled.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind audio service
    if (serviceBinding) {
      // Both flags are cleared together so the next onStart passes its guard and binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Unregister service message receivers
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Avoid leaks
    trackTitle = null;
    // Both views are looked up again on demand: setTrackTitle re-finds the title, and
    // updatePlaybackUi re-finds the seek bar. A null seek bar also stops progressUpdater from
    // rescheduling itself.
    seekBar = null;

    // Also clears startProgressWhenReady, so a spinner requested before the stop does not appear
    // on the next menu creation.
    stopRefreshSpinner();
  }
  /**
   * Runs after onSaveInstanceState, so clearing pendingItem here does not affect what was saved.
   * Stopping the blinker keeps its runnable from touching views of a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  /**
   * Set only when the system retains state across a configuration change; onPause clears it again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  /**
   * Writes every key that onCreate reads back. The scroll offset is read from the live dialog view
   * and written only while the info dialog is showing, so otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The key is left out when nothing is being fetched, and onCreate then reads null for it.
    if (pendingItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

    savedInstanceState.putString("LastBad7Html", lastFailedUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View root = trackInfoView.findViewById(R.id.scrollview);
      if (root != null) {
        trackInfoScrollY = root.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
    savedInstanceState.putInt("PermissionRequestCode", pendingPermissionType);
    savedInstanceState.putInt("PermissionTrackIndex", pendingPermissionTrack);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private TextView trackTitle; // Name of the current track
  private TextView timeCurrent; // Current time position
  private TextView timeTotal; // Time total
  private SeekBar seekBar; // Seek bar for playing track
  /**
   * Play and pause occupy the same place; setPlayPauseVisible shows exactly one of them.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  // Playlist
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  // Playlist expansion
  private boolean playlistExpandable;
  /**
   * When true, the options menu keeps the refresh item and records it in refreshItem; when false,
   * the item is removed from the menu.
   */
  private boolean needRefreshAction;
  /**
   * Null until onCreateOptionsMenu runs, and again whenever the refresh item has been removed.
   */
  private MenuItem refreshItem;
  /**
   * Set when a spinner is requested before refreshItem exists, so onCreateOptionsMenu can start it
   * later.
   */
  private boolean startProgressWhenReady;
  /**
   * When true, the first track is played as soon as both the playlist and the service are
   * available, from refreshTrackList or onServiceConnected.
   */
  private boolean playFirstPending;
  private int swatchColor;
  /**
   * -1 marks the color as not yet resolved; onCreate fills it only while it is still -1.
   */
  int accentColor = -1;
  // Permissions
  private int pendingPermissionType = -1;
  /**
   * The type pairs with pendingPermissionType: 1 ringtone, 2 notification, 3 alarm, -1 none. The
   * type also serves as the permission request code. The track index is needed again after the
   * asynchronous permission answer, and -1 means none.
   */
  private int pendingPermissionTrack = -1;

  // Music service and player types
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set from the binder in onServiceConnected. Almost every playback action checks it for null and
   * does nothing while it is unset.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * serviceBound becomes true only in onServiceConnected. serviceBinding is true from bindService
   * until onStop, which covers a binding that has not connected yet.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;
  private boolean serviceBinding = false;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;
  /**
   * The list shown on screen. onServiceConnected may replace it with the service's matching copy,
   * so both then share one current index and mode.
   */
  private Playlist playlist;
  private CacheSyncTask cacheSyncTask;
  // Menu items
  private boolean ringtoneMenuEnabled = true;
  /**
   * These flags gate which context menu entries are added and which selections are acted on.
   */
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;

  /**
   * Created with the activity on the main thread, so runnables posted to it run on the main
   * thread. showTrackInfo relies on this for its dialog work.
   */
  private final Handler mainHandler = new Handler();

  // Makes the current time text blink
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Each tick flips the time text. timeVisible starts false, so the first tick hides the text,
      // the second shows it, and so on.
      if (timeCurrent != null) {
        if (timeVisible)
          timeCurrent.setVisibility(View.VISIBLE);
        else
          timeCurrent.setVisibility(View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * One toast is reused so that quick repeated mode taps replace the message instead of queueing
   * several toasts.
   */
  private Toast statusToast = null;
  /**
   * Used until applyToolbarColors resolves theme colors.
   */
  private int primaryColor = 0xDFFFFFFF; // Default highlight colors
  private int secondaryColor = 0xDFFFFFFF;
  private int rotation = -1; // Screen rotation
  // Track to play automatically, from the launching intent
  private int autoPlayIndex = -1;

  /**
   * Refreshes the track list display.
   */
  private void refreshTrackList() {
    // The adapter is created once, with this activity as both its click and context-menu listener.
    // Later calls only swap the playlist inside it, so the RecyclerView keeps its adapter.
    if (trackList == null)
      return;
    if (trackList.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
              this, this, playlist, R.layout.audio_list_row_audio584175);
      trackList.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Restore first visible list position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // The row index comes from this activity's own preferences, where saveListState writes it; 0
      // when nothing was saved.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }

    // Without both a playlist and a bound service nothing can autoplay. Returning here leaves
    // autoPlayIndex and playFirstPending set, so onServiceConnected can act on them later.
    if (playlist == null || audioService == null)
      return;

    // The requested track is played only when the service is stopped, or is paused on a different
    // playlist. The index is cleared either way, so it fires at most once.
    if (autoPlayIndex >= 0) {
      // Play the track requested by the launching intent
      boolean samePlaylist = playlist.matches(audioService.getPlaylist());
      // For example, with the service paused on this same playlist the condition is false, so the
      // user's paused track is kept rather than replaced.
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        playTrack(autoPlayIndex);
      autoPlayIndex = -1;
    } else {
      // If track list just loaded, auto-play first track if asked to
      if (playFirstPending) {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(0);
      } else
        return;
    }
    // Reached after either autoplay branch, so a first-track request cannot fire a second time.
    playFirstPending = false;
  }
  @Override
  public final void onItemClick(int index) {
    // The click also fires the two analytics getters, whose return values are not used.
    if (index < 0) // Negative index means no item
      return;
    playTrack(index);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }
  /**
   * Starts playing the track at the selected position.
   *
   * @param trackIndex index of track to play
   */
  private void playTrack(int trackIndex) {
    // The current index is moved before the checks below, so even when nothing can be played yet
    // the list's selection still changes.
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    // Start and bind player service
    Intent intent;
    // The item is taken from the adapter's view of the playlist, not from playlist directly.
    RecyclerView.Adapter adapter = trackList.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex);

    // With no item or no service the method stops here, with only the index changed.
    if (item == null || audioService == null)
      return;
    // The service is given this activity's playlist, a zero retry count and autoplay off before
    // the play intent, so it starts the chosen track fresh on the right list.
    audioService.setPlaylist(playlist);
    audioService.retryCount = 0;
    audioService.setAutoPlay(false);

    // The service supplies its own play action string. The intent is addressed to the service's
    // actual class, and startService keeps it running independently of the binding.
    String action = audioService.getPlayAction();
    intent = new Intent(action, null, this, audioService.getClass());
    intent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", trackIndex);
    startService(intent);
    // Clearing the view reference makes updatePlaybackUi treat the title as unset and fill it from
    // the service's now-playing text.
    trackTitle = null;

    // If the service has not connected yet, the same intent is used to bind it, and
    // onServiceConnected refreshes the UI; otherwise the UI is refreshed right away.
    if (!serviceBound) {
      serviceBinding = true;
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    } else {
      updatePlaybackUi();
    }
  }

  /**
   * A named preferences file holding the REPEAT_MODE and PLAYLIST_MODE strings. It is separate
   * from the per-activity getPreferences file that stores the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
            "com.drarovik.flute.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The mode is applied in order: to the service, then to this playlist, then to the icon. It is
   * then persisted with commit, which writes synchronously so getRepeatMode reads it back at once.
   * A null or empty notice means no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (notice != null && notice.length() > 0)
      showToast(notice);
  }

  /**
   * Sets shuffle mode, which is orthogonal to repeat mode.
   *
   * @param mode   either sequential or shuffle
   * @param notice toast message for manual mode change
   *               or empty or null for automatic mode change
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String notice) {
    // Shuffling the activity's list happens first. The service's list is then shuffled only when
    // there is no activity list or hasSameOrder reports that its order differs from the activity's
    // list.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist plist = null;
    if (audioService != null)
      plist = audioService.getPlaylist();
    if (plist != null) {
      plist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
              (playlist != null ? !plist.hasSameOrder(playlist) : true))
        plist.shuffle();
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (notice != null && notice.length() > 0)
      showToast(notice);
  }

  /** @return repeat mode from settings or playlist or player */
  private Playlist.RepeatMode getRepeatMode() {
    // getString has a non-null default, and valueOf either returns a constant or throws
    // IllegalArgumentException for an unknown stored name. So mode is null only when getPrefs
    // returns null, which is the only case that reaches the fallback chain below.
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(
              prefs.getString("REPEAT_MODE",
                      Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /** @return shuffle mode from settings or playlist or player */
  private Playlist.ShuffleMode getShuffleMode() {
    // Same lookup as getRepeatMode, defaulting to SEQUENTIAL, with valueOf throwing on an unknown
    // stored name.
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(
              prefs.getString("PLAYLIST_MODE",
                      Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Besides the scroll row, it stores the playlist's player state name and current index in the
   * same per-activity preferences.
   */
  private void saveListState() {
    if (layoutManager == null)
      return;
    // Save first visible list position
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    // The layout manager returns -1 when no row is completely visible, for example an empty list
    // or a row taller than the view. 0 is stored instead.
    if (index == -1)
      index = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          editor.putString("playerState",
                  playlist.playerState.name());
          editor.putInt("currentTrack",
                  playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  // Option and context menu handling

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is shown as a toolbar icon or removed. The refresh item is kept only when
    // needRefreshAction is set.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Show share action in the toolbar
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      // A spinner that was requested before the menu existed starts here, once refreshItem is
      // available.
      if (startProgressWhenReady)
        startRefreshSpinner();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu is shown, so the checked shuffle and repeat entries follow the saved
    // preferences rather than the last tap.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffleMenu = item.getSubMenu();
      if (shuffleMenu != null) {
        int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on;
        item = shuffleMenu.findItem(id);
        if (item != null)
          item.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu repeatMenu = item.getSubMenu();
      if (repeatMenu != null) {
        // OFF and any unlisted mode check repeat_mode_off; for example ONE_TRACK checks
        // repeat_mode_single.
        int id = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        item = repeatMenu.findItem(id);
        if (item != null)
          item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = false;
    switch (menuItem.getItemId()) {
      // The scroll row is saved first so the reloaded list can return to it. Expansion then runs
      // in the manager and ends with a PLAYLIST_EXPANDED broadcast.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(Audio584175.this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The stop request goes through the service's own stop action, not through the binder.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // The repeat entries act only when a playlist exists; setRepeatMode also updates the service
      // if one is bound.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.share:
        // The message prefers what the service is playing: "listening to" plus the title, then a
        // space and the track URI. Without a service track it describes the list's current item.
        // If both give nothing, it names the accent color label.
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track)))
            message = getString(R.string.listening_to, title);
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.hasUrl()) {
            if (message.length() > 0)
              message += " ";
            message += item.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1)
            message = getNowPlayingText(playlist.getCurrentItem());
        }
        if (message.length() == 0)
          message = getString(R.string.listening_to,
                  ColorUtils.getLabel(this, accentColor));

        // Starts a plain-text ACTION_SEND with no chooser wrapper, so the system decides how to
        // offer the target apps.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(intent);
        handled = true;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  /**
   * True only with a bound service whose playlist matches the one on screen. Prev, next, the seek
   * bar and the service receiver all depend on this test.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
  }
  /**
   * The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
   * info), and the item id carries the track index. onContextItemSelected reads both back.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int selectedIndex) {
    if (playlist == null || !playlist.isValidIndex(selectedIndex))
      return;

    AudioItem item = playlist.getItem(selectedIndex);
    // Context menu header text
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
    } else
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

    // The ringtone entry is offered only on devices whose telephony service reports a phone type.
    if (ringtoneMenuEnabled && isPhoneCapable())
      contextMenu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
    if (notificationMenuEnabled)
      contextMenu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
    if (alarmMenuEnabled)
      contextMenu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
    if (shareMenuEnabled)
      contextMenu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the track index, not a menu resource id; the action comes from the group id
    // read below.
    int trackIndex = menuItem.getItemId();
    if (trackIndex == -1) // -1 value has no meaning for any context menu item
      return super.onContextItemSelected(menuItem);
    int id = menuItem.getGroupId();
    switch (id) {
      case 1: // Create ringtone
        // Each sound-setting action first needs permission to write system settings, which is
        // granted on a system screen. It then needs external storage permission, and only then
        // does setRingtone run.
        if (ringtoneMenuEnabled) {
          // If user can write settings, then set
          if (canWriteSettings())
            checkStoragePermission(1, trackIndex);
          else
            checkWriteSettingsPermission(1, trackIndex);
        }
        break;

      case 2: // Create notification sound
        if (notificationMenuEnabled) {
          // If user can write settings, then set
          if (canWriteSettings())
            checkStoragePermission(2, trackIndex);
          else
            checkWriteSettingsPermission(2, trackIndex);
        }
        break;

      case 3: // Create alarm sound
        if (alarmMenuEnabled) {
          // If user can write settings, then set
          if (canWriteSettings())
            checkStoragePermission(3, trackIndex);
          else
            checkWriteSettingsPermission(3, trackIndex);
        }
        break;

      case 4: // Share track
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              String text = getNowPlayingText(item);
              if (text.length() == 0)
                text = getString(R.string.listening_to,
                        ColorUtils.getLabel(this, accentColor));
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
          }
          if (intent != null)
            startActivity(intent);
        }
        break;

      case 6: // Track info
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            item.source.isLiveStream();
            // The fetch itself is started by onPrepareDialog for dialog 3, which reads this item.
            pendingItem = item;
            showDialog(3); // Get track info
          }
        }
        break;

      case 11:
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
            // Each PendingIntent gets its own request code from IdGenerator. PendingIntents that
            // share a code and an equal intent would otherwise resolve to the same one, and flag 0
            // returns the existing one.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;
            // Construct autoplay intent
            Intent serviceIntent = new Intent(
                    "com.drarovik.flute.audio.action.PLAY", null, this, AudioService.class);
            serviceIntent.putExtra(
                    "com.drarovik.flute.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra(
                    "com.drarovik.flute.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              serviceIntent.putExtra(
                      "com.drarovik.flute.extra.PLAYLIST_ID", currentPlaylist.id);
            // The manager prefix and a PendingIntent that reloads Audio584175_playlist.json let
            // the service rebuild this playlist when autoplay fires after the download.
            serviceIntent.putExtra(
                    "com.drarovik.flute.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio584175_PlaylistManager.getActionPrefix());
            // Pass the track title along
            if (title != null && !title.isEmpty())
              serviceIntent.putExtra(
                      "com.drarovik.flute.extra.TITLE", title);

            // Construct playlist loading intent
            Intent loadIntent = Audio584175_PlaylistManager
                    .createLoadIntent(this, "Audio584175_playlist.json");
            serviceIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(),
                            loadIntent, 0));

            // Schedule sending of serviceIntent via PendingIntent
            PendingIntent autoplayIntent = PendingIntent.getService(this,
                    requestCode, serviceIntent, 0);

            // Cache the item, scheduling autoplay
            if (autoplayIntent != null) {
              // With a bound cache service the download starts directly. Otherwise the same
              // request, including the autoplay PendingIntent, is sent as a DOWNLOAD start intent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(
                        item.uri, false, true, autoplayIntent);
              } else {
                Intent pendingIntent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                pendingIntent.putExtra("com.drarovik.flute.extra.FROM_URI",
                        item.uri);
                pendingIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", true);
                pendingIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT",
                autoplayIntent);
                startService(pendingIntent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this,
                              R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          // Downloads without autoplay. Items that are not cacheable and live streams are skipped.
          if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(item.uri);
            } else {
              Intent pendingIntent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              pendingIntent.putExtra("com.drarovik.flute.extra.FROM_URI", item.uri);
              pendingIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", false);
              startService(pendingIntent);
            }
          }
        }
        break;

      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback for it.
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
            audioCacheService.cancelDownload(item.uri);
        }
        break;

      case 14:
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;

      case 15: // Play
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;

      case 16: // Pause if current
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the chosen row is the current track of the list the
          // service is playing; otherwise the selection is ignored.
          boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(trackIndex);
          if (isPlaying) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 17: // Stop if current
        if (audioService != null && playlist != null) {
          boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(trackIndex);
          if (isPlaying) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 18: // Reset progress
        if (audioService != null && playlist != null) {
          boolean updateList = false;
          boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(trackIndex);
          // For the current track the player seeks to 0. Saved cache progress is set to 0 whenever
          // the cache service is bound. The list redraws only if something changed.
          if (isPlaying) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
            updateList = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
              updateList = true;
            }
          }
          if (updateList) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19: // Delete cached file
        // Deleting uses the bound cache service if present, or else a DELETE start intent to the
        // cache service.
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(item.uri);
            } else {
              Intent pendingIntent = new Intent("com.drarovik.flute.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              pendingIntent.putExtra("com.drarovik.flute.extra.FROM_URI", item.uri);
              startService(pendingIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }
    // Every handled group reports the selection as consumed, even when its guard did nothing.
    return true;
  }

  private void checkStoragePermission(int type, int trackIndex) {
    // The pending pair is stored first, because a granted permission is answered asynchronously
    // and only the request code comes back with it.
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // True after an earlier denial. A confirm dialog then explains the need before the system
      // prompt; cancelling it clears the pending pair.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The request code equals the type (1, 2 or 3), which is how
                        // onRequestPermissionsResult maps the answer back to a sound type.
                        ActivityCompat.requestPermissions(Audio584175.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionType);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                  }
                });
      } else {
        // Automatically gets result at onRequestPermissionsResult
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    } else {
      // Granted
      switch (type) {
        // Already granted: the type is mapped straight to its RingtoneManager constant, and the
        // pending pair is cleared since no callback will follow.
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          // Unknown type, do nothing
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener canceller) {
    // The same listener serves both buttons and tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder
            (Audio584175.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(canceller)
            .create()
            .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Codes 1 to 3 map to ringtone, notification and alarm, just as in checkStoragePermission. A
    // denial or an empty result array for a cancelled prompt sets nothing. The pending pair is
    // cleared for every code afterwards.
    switch (requestCode) {
      case 1:
        // If request is cancelled, result arrays are empty
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack,
                  RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        // If request is cancelled, result arrays are empty
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack,
                  RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        // If request is cancelled, result arrays are empty
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack,
                  RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
    }

    // Clear the pending request
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }
  /**
   * Asks the user to allow this app to write system settings.
   */
  private void checkWriteSettingsPermission(
          int type, int trackIndex) {
    // Opens the system screen where the user allows this app to change system settings. The answer
    // comes back to onActivityResult as request code 50 while the pending pair waits.
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;

    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open directly on this app's entry.
                    intent.setData(Uri.parse(
                            "package:com.drarovik.flute"));
                    startActivityForResult(intent, 50);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            });
  }

  private boolean canWriteSettings() {
    // Before Android M the permission is granted at install, so writing is assumed possible there.
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);

    return canWrite;
  }

  /**
   * Pops up a text dialog with details about the given
   * item and metadata
   *
   * @param item     item for which to display metadata
   * @param metadata metadata to display
   */
  void showTrackInfo(final AudioItem item,
                             final TrackMetadata metadata) {
    // The task and item are cleared on the calling thread. The dialog work is posted to
    // mainHandler, so it always runs on the main thread whoever calls this.
    infoTask = null;
    pendingItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog dismisses and discards the progress dialog, so the next showDialog(3)
          // builds a fresh one.
          removeDialog(3); // Fetching dialog
          // Compared by reference with TrackMetadata.empty(). Missing metadata shows only the item
          // title, and the stream section is hidden by its empty text.
          if (metadata == null ||
                  metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String newline = System.getProperty("line.separator");
            // With stream metadata, the title becomes the item title, a blank line, then the
            // stream title, for example "Song", "" and "Now on air".
            if (metadata.getStreamTitle().length() > 0) {
              trackInfoTitle = item.title + newline +
                      newline + metadata.getStreamTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Builds five lines: online when streamStatus is nonzero and offline otherwise, then
            // current and unique listeners, peak, max and bitrate.
            trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
          }
          // Artist, album and year are set to empty strings so onPrepareDialog hides those
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The new info opens at the top, not at the scroll position of an earlier dialog.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // The first showDialog(2) builds the dialog in onCreateDialog. Every call runs
          // onPrepareDialog, which copies these fields into the view.
          showDialog(2); // TextView info dialog
          isNewUrl(item.uri);
        }
      });
    }
  }
  /**
   * The running fetch task. It is cancelled from the progress dialog's cancel listener and from
   * onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * isNewUrl compares against it, so a live stream whose URL equals it shows empty info without a
   * network fetch. volatile makes a write on one thread visible to reads on another.
   */
  volatile String lastFailedUrl;
  AudioItem pendingItem; // Item getting track info

  void clearTrackInfoTask() {
    infoTask = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  void clearTrackInfoItem() {
    pendingItem = null;
  }
  /**
   * Checks whether the passed URL differs from the last one
   * that returned problematic HTML.
   *
   * @param url URL to check against last bad ICY parsed HTML
   * @return true if URL is not null and not the last bad one
   */
  private boolean isNewUrl(String url) {
    // For example, with lastFailedUrl "u1", the URL "u2" returns true, "u1" returns false, and
    // null returns false.
    return (url != null && !url.equals(lastFailedUrl));
  }

  /**
   * Creates the track info dialog and the progress dialog shown while fetching it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // These are managed dialogs: each id is built once and cached until removeDialog, and
    // onPrepareDialog runs before every showing.
    Dialog dialog;
    switch (id) {
      case 2: // Track info
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag on OK or cancel keeps a recreated activity from reopening
                    // the dialog.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public      final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops a running fetch and discards this dialog so the next request builds a
        // new one. With no task running, nothing is changed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The trackInfo fields hold the text currently shown in the info dialog. They are saved in the
   * bundle so the dialog can be refilled after recreation.
   */
  private View trackInfoView;
  boolean showingTrackInfo; // True while showing text dialog
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Case 2 fills the info view; case 3 starts fetching the info that will replace the progress
    // dialog.
    super.onPrepareDialog(id, dialog);
    TextView textView;
    View heading;
    View line;
    switch (id) {
      case 2: {
        // The view is filled only while showingTrackInfo is set; otherwise a reshown dialog keeps
        // its old content.
        if (showingTrackInfo && trackInfoView != null) {
          // Fill in the track info
          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
              textView.setText(trackInfoTitle);
            else
              textView.setText(getString(R.string.track_has_no_title));
          }

          // Each optional section has a heading, a divider line and a text. All three are shown
          // when the text is non-empty and set to GONE otherwise; for example, an empty artist
          // hides all three artist views.
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog is laid out. Before layout the
                // ScrollView has no content height, so the saved offset could not be reached.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
        }
        break;
      }

      // Get pending track info when opening progress dialog
      case 3: {
        if (pendingItem != null) {
          // Live streams are queried for stream metadata unless their URL is the last one that
          // failed. Other items are read as an app asset or as a file, each through its own task
          // sharing one callback.
          if (pendingItem.source.isLiveStream()) {
            if (isNewUrl(pendingItem.uri)) {
              final AudioItem item = pendingItem;
              pendingItem = item;
              StreamMetadataTask.AudioListener callback = new Audio584175AudioListener(this, item);
              StreamMetadataTask streamTask = new StreamMetadataTask(callback);
              infoTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            } else {
              // A stream whose URL failed last time gets empty metadata at once, which shows only
              // the title.
              showTrackInfo(pendingItem, TrackMetadata.empty());
            }
          } else {
            final AudioItem item = pendingItem;
            pendingItem = item;
            TrackInfoCallback callback = new Audio584175TrackInfoCallback(this, item);
            if (pendingItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              infoTask = assetTask;
              try {
                String url = item.uri;
                // The asset path is the folder joined to the item URI; for example "F" and "a.mp3"
                // give "F/a.mp3". An empty or null folder uses the URI alone.
                String folder = playlist != null ? playlist.folder : "Audio584175/playlist_1023041_806347_584175";
                if (folder != null && !"".equals(folder))
                  url = folder + "/" + url;
                // openFd is called before the task starts, so a missing asset throws IOException
                // on this thread and is handled below.
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
              } catch (IOException e) {
                // On failure the task and item are cleared, and a runnable is posted that shows
                // the info without file details.
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Audio584175ShowTrackInfoRunnable(this, item));
                }
              }
            } else {
              FileInfoTask fileTask = new FileInfoTask(callback);
              infoTask = fileTask;
              fileTask.execute(new String[]{pendingItem.uri});
            }
          }
        } else {
          // No item is waiting, for example when the progress dialog is shown again with nothing
          // pending, so a failure runnable is posted.
          if (mainHandler != null) {
            mainHandler.post(new Audio584175TrackInfoFailedRunnable(this));
          }
        }
        break;
      }

      default:
        break;
    }
  }
  /**
   * Process result code after polite request to set modification settings.
   *
   * @param requestCode  code indicating which request was made
   * @param resultCode   result indicator from user's response to request
   * @param resultIntent return data from user's response to request
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    // Request code 50 comes from the write-settings screen. Its result code is not used; the
    // permission is read again with canWriteSettings. A grant continues to the storage check with
    // the saved pair.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Granted, try setting the ringtone again
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
          checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
      } else {
        // Declined, abort
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, resultIntent);
  }

  /* Checks whether the device has a phone radio.
   *
   * @return false only if the telephony service reports no phone type
   */
  private boolean isPhoneCapable() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as phone capable; only a reported PHONE_TYPE_NONE returns
    // false.
    if (telephonyManager != null)
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        return false;
    return true;
  }

  /**
   * Sets the given track as ringtone, notification, or alarm sound.
   *
   * @param trackIndex index of item in track list
   * @param type       ringtone manager type
   */
  private void setRingtone(int trackIndex, int type) {
    // Every step must pass in order: external storage mounted, a playlist, a valid track, not a
    // live stream, and for ringtones a phone-capable device. Each failure shows its own toast and
    // starts nothing.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(Audio584175.this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio584175.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
          }
          // The service receives the item, the playlist folder and the RingtoneManager type. Its
          // RINGTONE_SET and ERROR broadcasts are the actions SetRingtoneReceiver is registered
          // for.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.drarovik.flute.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio584175.this,
              getString(R.string.unable_to_set_no_external_storage,
                      getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Nicer string for type of ringtone in message string
   *
   * @param type ringtone manager type
   * @return string for ringtone type
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      // Only the three RingtoneManager types have names; any other value throws, and every caller
      // here passes one of the three.
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Constructs standard "Listening to" string
   *
   * @param item item for which to build description
   * @return standard listening string
   */
  private String getNowPlayingText(AudioItem item) {
    String detail = "";
    if (item != null) {
      // List with title, artist or album, URL
      String name = item.title;
      // For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
      // followed by a space and the URI when the item has one. Without a title the raw URI is
      // used, and a null item gives an empty detail.
      if (name != null && name.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          name += " (";
          if (hasArtist) {
            name += artist;
            if (hasAlbum) {
              name += ", " + album;
              if (hasYear)
                name += ", " + year;
            } else if (hasYear) {
              name += ", " + year;
            }
          } else if (hasAlbum) {
            name += album;
            if (hasYear)
              name += ", " + year;
          } else if (hasYear) {
            name += year;
          }
          name += ")";
        }
        if (item.hasUrl()) {
          if (name.length() > 0)
            name += " ";
          name += item.uri;
        }
        detail = name;
      } else { // No title, assume raw URL
        String url = item.uri;
        if (url != null && url.length() > 0)
          detail = item.uri;
      }
    }
    return getString(R.string.listening_to, detail);
  }

  @Override
  public void onClick(View view) {
    // Views are told apart by id. Play, pause and stop always go through the service; prev and
    // next act on the service only while it is playing this list.
    if (view == null)
      return;
    int id = view.getId();

    if (id == R.id.play) { // Play
      if (audioService != null) {
        // The service gets this list first, then a play intent for the list's current index, or 0
        // when there is no list.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.drarovik.flute.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) { // Pause
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) { // Stop
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) { // Previous
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(),
                null, this, audioService.getClass());
        startService(intent);
      } else {
        // When the service is on another list or unbound, only the on-screen selection moves, and
        // the adapter redraws to show it.
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) { // Next
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(),
                null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceCause.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) { // Shuffle
      // Toggles between the two modes and shows a toast naming the new one.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else { // Repeat or other
      if (id != R.id.indicator_repeat)
        return;

      // Each tap cycles the mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, then back to OFF.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Starts showing the progress indicator in the action bar.
   * Sets pending flag to start spinner later if refresh button isn't ready.
   */
  private void startRefreshSpinner() {
    // MenuItemCompat replaces the refresh icon with the progress layout. Without the item, the
    // request is remembered in startProgressWhenReady.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Stops showing the progress indicator in the action bar.
   * Clears pending flag to start spinner later.
   */
  private void stopRefreshSpinner() {
    // Setting the action view to null brings back the normal refresh icon.
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    startProgressWhenReady = false;
  }

  /**
   * Asks the playlist manager to expand the playlist
   * and shows the refresh spinner.
   */
  private void expandPlaylist() {
    // The manager reads the four resource arrays by id and writes its result to the given JSON
    // file, saving right after expansion.
    Intent intent = new Intent("com.drarovik.flute.Audio584175.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio584175_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio584175/playlist_1023041_806347_584175";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The template playlist goes into the manager's static slot before the service starts.
    // PlaylistManagerReceiver reads that same slot with getCurrentPlaylist once the result
    // broadcast arrives.
    Audio584175_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584175_track_files);
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584175_track_titles);
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584175_track_descriptions);
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584175_track_types);
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME",
            "Audio584175_playlist.json");
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Updates playback ui elements when service becomes connected
   * or track changes or player prepares a track.
   */
  private void updatePlaybackUi() {
    // The seek bar is looked up again on each call because onStop clears the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null)
      return;
    // Player is not running, no track loaded
    if (audioService == null || !isPlayingThisPlaylist()) {
      // Not bound, or bound to another list: the bar is disabled, times and title show the empty
      // state, and the time blinks.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayPauseVisible(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      startTimeBlink();
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
      return;
    }

    // The bar's maximum is the track duration, so seek positions and progress share the same unit
    // as getPosition.
    seekBar.setEnabled(true);
    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());

      // Show track name and position
      if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track)))
        setTrackTitle(audioService.getNowPlayingText());

      // -1 means the player has no position yet, so 0:00 is shown.
      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
      }

      int duration = audioService.getDuration();
      if (duration != -1)
        setTotalTimeText(TimeFormatter.format(duration));
      else
        setTotalTimeText("0:00");

      if (audioService.isPlaying()) {
        // Starts the one-second poll. progressUpdater reposts itself for as long as the service
        // reports playing.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }
    // The listener is installed again on each call. Only touch-driven changes seek, so the
    // updater's own setProgress calls do not feed back into seekTo.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public      final void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public      final void onStartTrackingTouch(SeekBar seekBar) {
      }

      /** While tracking, seeks and updates current time text. */
      @Override
      public      final void onProgressChanged(SeekBar seekBar, int seek,
        boolean fromTouch) {
        if (fromTouch && audioService != null) {
          if (isPlayingThisPlaylist())
            audioService.seekTo(seek);
          setCurrentTimeText(TimeFormatter.format(seek));
        }
      }
    });
    setPlayPauseVisible(audioService.isPlaying());
  }

  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.drarovik.flute.Audio584175.PlaylistManager.action.LOAD",
            null, this, Audio584175_PlaylistManager.class);
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME",
            "Audio584175_playlist.json");
    // Maximum cache age in milliseconds. DAY_IN_MILLIS is 86,400,000, and onCreate passes 0 while
    // restoring track info. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.drarovik.flute.Audio584175.PlaylistManager.action.SAVE",
            null, this, Audio584175_PlaylistManager.class);
    intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME",
            "Audio584175_playlist.json");
    // The playlist goes into the manager's static slot before the save request is started.
    Audio584175_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows or hides buttons as needed for either playing or not playing.
   *
   * @param play true to show pause button, false to show play button
   */
  private void setPlayPauseVisible(boolean play) {
    // The pause button shows only when play is requested and the service is on this list; for
    // example, play true on another list still shows the play button.
    boolean playing = play && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button == null)
      return;
    // SHUFFLE keeps the current drawable and takes the primary tint. SEQUENTIAL and any other mode
    // use the shuffle drawable with the secondary tint.
    switch (mode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image == null)
      return;

    // ONE_TRACK is the only mode with its own drawable. ONE_TRACK and ALL_TRACKS take the primary
    // tint, and OFF takes the secondary.
    switch (mode) {
      case OFF:
        image.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        image.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_one_black_24dp));
        image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        image.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        image.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }
  /**
   * Shows toast message, reusing existing toast
   *
   * @param message message to show
   */
  private void showToast(String message) {
    if (message == null || message.length() <= 0) {
      return;
    }
    // The toast is created once with an empty text, and each call swaps in the new message.
    if (statusToast == null) {
      statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (statusToast != null) {
      statusToast.setText(message);
      statusToast.show();
    }
  }
  /**
   * Sets duration text view to new string.
   * Lazy initializes duration reference.
   *
   * @param text string to set
   */
  private void setTotalTimeText(String text) {
    // The view is looked up only while the field is null.
    if (timeTotal == null)
      timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setText(text);
  }
  /**
   * Sets position text view to new string.
   * Lazy initializes position reference.
   *
   * @param text string to set
   */
  private void setCurrentTimeText(String text) {
    if (timeCurrent == null)
      timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setText(text);
  }

  /**
   * The last text given to setTrackTitle, even when no view exists. It is saved in the bundle and
   * compared with the no-track string to decide whether a title is being shown.
   */
  private String statusText;
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitle == null)
      trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setText(text);
  }
  private void startTimeBlink() {
    // Starts only once the time view has been looked up. The text is forced visible so blinking
    // begins from a shown state.
    if (blinker != null && timeCurrent != null) {
      blinker.start();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  private void stopTimeBlink() {
    if (blinker != null)
      blinker.stop();
  }

  /** Resets the seek bar and current time text to the start. */
  private void resetProgress() {
    // Resets the seek bar and the time text to the start, looking up the seek bar again if onStop
    // cleared it.
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping
   * the track that the service is currently on.
   *
   * @param loaded newly loaded playlist
   */
  private void syncServicePlaylist(Playlist loaded) {
    // Hands a newly loaded list to the service while keeping its place. If the service holds a
    // different list that still matches the loaded one, the service's current track is located in
    // the loaded list. A service list that does not match the loaded one is left untouched.
    if (audioService != null && loaded != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        // Resets the comparison before isSameAs and matches run.
        Playlist.resetComparison();
        if (!current.isSameAs(playlist)) {
          if (!current.matches(loaded))
            return;
          int index = current.getCurrentIndex();
          // The service list's own index is trusted only when its item equals the service's
          // current item. Otherwise the loaded list is searched by item and then by URI; for
          // example, a track at index 1 before that now sits at 3 gives index 3.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = loaded.indexOf(item);
              if (index == -1)
                index = loaded.indexOfUri(item.uri);
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the loaded list's current index as it was.
          if (loaded.isValidIndex(index))
            loaded.setCurrentIndex(index);
        }
        // The loaded list takes the service's player state before replacing the service's list.
        loaded.playerState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.retryCount = 0;
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  private boolean timeVisible = false;
  /**
   * Polls the service about once a second. The chain ends when the service is gone, the seek bar
   * has been cleared, or playback is no longer running.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public      final void run() {
      // If player is gone, do nothing
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        // Current position
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // Schedule the next polling
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };
  /**
   * Connects to and disconnects from the music service.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    /**
     * Binds audio controller to {@link AudioService} when
     * service is created.
     */
    @SuppressWarnings("cast")
    @Override
    public      final void onServiceConnected(ComponentName name,
    IBinder service) {
      // The binder's serviceReference gives the running service instance. The bound flag is set
      // before updatePlaybackUi so the UI sees a ready service.
      ServiceBinder binder = (ServiceBinder) service;
      // Get a reference to the service
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();

      // A paused player on this list keeps its time text steady instead of blinking.
      if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlayerState.Paused) {
        if (blinker != null)
          blinker.stop();
      }

      if (playlist != null && audioService != null) {
        Playlist plist = audioService.getPlaylist();
        // A service without a list, or with an empty one, receives this activity's list. A service
        // already holding a matching list keeps it, and the activity and adapter switch to that
        // copy.
        if (plist == null || plist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(plist)) {
          // Take over the service's copy of this playlist
          playlist = plist;
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(plist);
          }
        }

        // A launch request takes priority over a pending first-track play, and both flags are
        // cleared so neither can fire twice.
        if (autoPlayIndex >= 0) {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          playFirstPending = false;
        } else {
          // Play the first track if that is still pending
          if (playFirstPending) {
            playTrack(0);
            playFirstPending = false;
          }
        }
      }

      // The icons are refreshed after the list exchange, so they reflect the modes now shared with
      // the service.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public      final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService still refers to the last instance.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    /**
     * Binds to {@link AudioCacheService} when
     * service is created.
     */
    @SuppressWarnings("cast")
    @Override
    public      final void onServiceConnected(ComponentName name, IBinder service) {
      // On connect it calls switchFile with "audio_cache.dat", then loadAndMerge with this
      // activity's own cache file, in that order.
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio584175_cache.dat");
    }

    @Override
    public      final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      infoLoader = null;
    }
  };
  private AudioCacheHost infoLoader;
  private AudioCacheService audioCacheService;

  /**
   * Brings cache records in line with the files on disk and the player state, on a worker thread,
   * for each track of the playlist. It returns true when any record changed, so onPostExecute
   * redraws the list unless the task was cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio584175 activity;
    @Override
    protected final void onCancelled() {
    }
    @Override
    protected final void onPostExecute(Object result) {
      Boolean refresh = (Boolean) result;
      if (!isCancelled()) {
        if (refresh && activity.trackList != null) {
          RecyclerView.Adapter adapter = activity.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
    @Override
    protected final Object doInBackground(Object[] nothing) {
      // Without a playlist or a bound cache service there is nothing to check, so false is
      // returned.
      boolean refresh = false;
      Playlist currentList = activity.playlist;
      if (currentList == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
        return new Boolean(refresh);
      }
      // Both settings are read once, before the loop, and apply to every track.
      boolean cacheEnabled = CacheSettings.isAvailable();
      boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
      // Get current track and list size
      if (activity.audioService != null) {
        boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
        // When the service plays another list, AudioItem.empty() stands in as the current item so
        // no track counts as current.
        AudioItem currentItem = isPlaying ?
                activity.audioService.getCurrentItem() :
                AudioItem.empty();
        // Check downloads to see if state has changed for any track
        int size = activity.playlist.size();
        for (int i = 0; i < size; ++i) {
          // Checked on every track, so cancel(true) from onStop ends the scan between tracks.
          if (isCancelled())
            return new Boolean(refresh); // Cancellation is checked periodically
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String url = item.uri;
            boolean isCurrent = item.isSameTrack(currentItem);
            if (activity.audioCacheService.isTracked(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              // A pinned record is unpinned when caching is off or its file no longer exists. A
              // DOWNLOADED record is pinned when its file exists and reset to NONE when it does
              // not.
              if (cacheItem.pinned) {
                // Had cache controls and had a file,
                // but maybe user deleted file, so confirm
                boolean recovered = cacheEnabled && activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                if (!recovered) {
                  activity.audioCacheService.setPinned(url, false);
                  refresh = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Had a file but not cache controls
                boolean hasCacheAndFile = cacheEnabled && activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                if (hasCacheAndFile) {
                  activity.audioCacheService.setPinned(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                refresh = true;
              }
              // With auto download on, queued tracks that are cacheable and not live streams start
              // downloading. PLAYING or STREAMING records are set to STOPPED once their track is
              // no longer the current one on this list.
              CacheItem.CacheState status = cacheItem.state;
              // Start queued items if auto download is enabled
              if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                // Make sure item shouldn't be excluded from caching
                if (item.isCacheable() && !item.source.isLiveStream())
                  activity.audioCacheService.download(item.uri);
              } else if (status == CacheItem.CacheState.PLAYING ||
                status == CacheItem.CacheState.STREAMING) {
                // No longer playing this list or no longer the current track
                boolean needState = !isPlaying || !isCurrent;
                if (needState) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  refresh = true;
                }
              }
            }
            // The current track's record follows the player: STREAMING or PLAYING while playing,
            // PAUSED while paused.
            if (isPlaying && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming())
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                else
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                refresh = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                refresh = true;
              }
            }
          }
        }
      } else {
        // Check downloads to see if state has changed for all tracks
        int size = activity.playlist.size();
        // Without a service only the file checks run; play states are left as they are.
        for (int i = 0; i < size; ++i) {
          if (isCancelled())
            return new Boolean(refresh); // Cancellation is checked periodically
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String url = item.uri;
            if (activity.audioCacheService.isTracked(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.pinned) {
                // Had cache controls and had a file,
                // but maybe user deleted file, so confirm
                boolean recovered = cacheEnabled && activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                if (!recovered) {
                  activity.audioCacheService.setPinned(url, false);
                  refresh = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Had a file but not cache controls
                boolean hasCacheAndFile = cacheEnabled && activity.audioCacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                if (hasCacheAndFile) {
                  activity.audioCacheService.setPinned(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                refresh = true;
              }
            }
          }
        }
      }
      return new Boolean(refresh);
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.drarovik.flute.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.drarovik.flute.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the manager's replies. Loaded and expanded lists replace the on-screen list, and
      // errors may stop the spinner.
      String action = intent.getAction();
      boolean attachToService = true;
      if ("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is decided against the old list, before playlist is replaced below. It is false
        // when there is no service, or when the service holds a list that does not match the
        // current one, so a list the user is playing elsewhere is not taken over.
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          attachToService = false;
        }
        // The saved modes are applied to the loaded list, so preference changes override whatever
        // modes the file stored.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio584175_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The order is: sync the service's place, rebuild the list, update the icons, save, then
          // attach. The service then ends up holding the same object the screen shows.
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateModeIcons();
          savePlaylist();
          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getState() == AudioService.PlayerState.Paused) {
            stopTimeBlink();
          }
        }
        return;
      }
      // When the manager could not load the file, an expansion is requested instead.
      if ("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // Handled like a load, except there is no save and no UI refresh here, and the spinner stops
      // even when no list came back.
      if ("com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio584175_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateModeIcons();
          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshSpinner();
        return;
      }
      // Only the ERROR action passes this test. Its status names a PlaylistStatus, and valueOf
      // throws on an unknown name. Only ERROR_EXPANDING acts, by stopping the spinner.
      if (!"com.drarovik.flute.Audio584175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.drarovik.flute.Audio584175.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every broadcast is ignored while the service plays a different list.
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      if ("com.drarovik.flute.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.drarovik.flute.extra.STATE");
        intent.getIntExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or unknown. After each handled state the
        // adapter redraws so row indicators follow the player.
        switch (AudioService.PlayerState.valueOf(state)) {
          // Preparing already shows the pause button and a blinking 0:00, before any position is
          // known.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            setPlayPauseVisible(true);
            startTimeBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the progress and blanks the title, unless the title already shows the
          // no-track text.
          case Stopped:
            resetProgress();
            setPlayPauseVisible(false);
            startTimeBlink();
            if (statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          // Playing runs the full UI refresh, which also restarts the one-second position poll.
          case Playing:
            updatePlaybackUi();
            setPlayPauseVisible(true);
            startTimeBlink();
            break;
          case Paused:
            setPlayPauseVisible(false);
            stopTimeBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.drarovik.flute.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 and is shown in the same unit as the seek bar
          // maximum.
          int position = intent.getIntExtra("com.drarovik.flute.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.drarovik.flute.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no-track string. A non-empty text that arrives while
        // stopped, with a title showing, blanks the title instead.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track)))
            text = "";
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Only ERROR reaches the body. A non-null message replaces the track title, and
      // TRACK_CHANGED gets no handling here.
      if (!"com.drarovik.flute.broadcast.TRACK_CHANGED".equals(action)
              && "com.drarovik.flute.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.drarovik.flute.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }
}
