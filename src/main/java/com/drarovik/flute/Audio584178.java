/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, mirroring
 * the service's state in a control bar of seek bar, time labels, play/pause, shuffle and repeat
 * buttons. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio584178_PlaylistManager, whose results come back as local broadcasts.
 * onCreate builds or requests the playlist, onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters. Most methods share the playlist field, the
 * audioService reference and the shuffle and repeat modes kept in shared preferences.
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

/** Audio playlist activity. */
public class Audio584178 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean fallbackEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable hands it
     * this instance together with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource that onCreate passes to setToolbarTitle, so the analytics
        // title matches the toolbar title.
        return getString(R.string.Audio584178_activity_title);
    }

    /**
     * Set up the UI
     */
    @Override
    protected void setContentView() {
        // onCreate dereferences R.id.recycler from this layout without a null check, so audio_main
        // must contain it; the other views are looked up with null checks and may be absent.
        setContentView(R.layout.audio_main);
    }


    /** Theme index. */
    int themeIndex = -1;
    /** Swatch color. */
    private int swatchColor;

    /** Permission request code value. */
    private int permissionRequestCode = -1;
    /** Track index remembered while a permission is requested. */
    private int permissionRequestTrack = -1;

    /** Player to be used. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Reference to Audio cache service. */
    private AudioCacheService cacheService;
    /** Task for refreshing cache states. */
    private AsyncTask cacheTask;
    /** Is track info shown? */
    boolean showingTrackInfo;
    /** Status text. */
    private String statusText;
    /** Handles audio service broadcasts. */
    private AudioServiceReceiver audioServiceReceiver;
    /** Handles ringtone service broadcasts. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Handles Playlist Manager broadcasts. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Local broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** View used for track info. */
    private View trackInfoView;
    /** Track info scroll position. */
    int trackInfoScrollY;
    /** Track info title. */
    String trackInfoTitle;
    /** Track info album. */
    String trackInfoAlbum;
    /** Track info artist. */
    String trackInfoArtist;
    /** Track info year. */
    String trackInfoYear;
    /** Track info metadata. */
    String trackInfoShoutcast;
    /** Track info description. */
    String trackInfoDescription;
    /** Media item for which we want info. */
    AudioItem trackInfoItem;
    /** Task for getting and displaying metadata. */
    TrackInfoTask metadataTask;
    /** Last stream url for which no metadata could be read. */
    volatile String lastBadUrl;

    /** The player (audio service). */
    private AudioService audioService;

    /** Is the service bound? */
    private boolean serviceBound;
    /** Is the service binding? */
    private boolean serviceBinding;

    /** Is AudioCacheService bound? */
    private boolean cacheBound;
    /** Cache host binding. */
    private AudioCacheHost cacheBinding;
    /** Connection to AudioCacheService. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Casts the binder to ServiceBinder and takes the service from its serviceReference, so
        // the binder must come from a service that returns a ServiceBinder. The two file calls run
        // in this order on each connection: "audio_cache.dat" is selected first, and
        // "Audio584178_cache.dat" is then loaded and merged.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio584178_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the host binding are cleared here.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /** Color for most control elements. */
    private int primaryColor = -536870913;
    /** Color for secondary control elements. */
    private int accentColor = -536870913;

    /** Playlist for which this activity is showing a list. */
    private Playlist playlist;
    /** Is playlist expandable? */
    private boolean playlistExpandable;

    /** Manager for the list of audio items. */
    protected LinearLayoutManager layoutManager;
    /** List view for audio track items. */
    protected RecyclerView recyclerView;

    /** Should the first track be played once the player is ready? */
    private boolean startPending;
    /** Is a configuration change retaining this activity? */
    private boolean retained;

    /** Refresh toolbar menu item. */
    private MenuItem refreshItem;
    /** Is a progress status indicator needed on the refresh item? */
    private boolean progressWhenReady;
    /** Is a refresh toolbar menu item needed? */
    private boolean refreshNeeded;

    /** Index of track to play automatically when player is ready. */
    private int autoPlayTrack = -1;

    /** Context menu options. */
    private boolean ringtoneEnabled = true;
    /**
     * Like ringtoneEnabled above, these flags gate both adding the notification, alarm and share
     * entries in onCreateContextMenu and acting on them in onContextItemSelected, so turning one
     * off hides the entry and also ignores a selection of it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /** Is the share toolbar item shown? */
    private boolean shareMenuEnabled = true;

    /** Handler for posting to the UI thread. */
    private final Handler handler = new Handler();
    /** Display rotation. */
    private int rotation = -1;

    /** Seek bar for playback time. */
    private SeekBar seekBar;
    /** Total time of playing track. */
    private TextView totalTimeView;
    /** Current time being played. */
    private TextView currentTimeView;
    /** Title of currently playing item. */
    private TextView titleView;

    /** Play button. */
    private ImageButton playButton;
    /** Pause button. */
    private ImageButton pauseButton;

    /** Toast. */
    private Toast toast = null;

    /** Is blink visible. */
    private boolean blinkVisible = false;
    /** Controls blinking when audio is paused. */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the time label between shown and hidden. blinkVisible starts false, so
        // the first run hides the label, the second shows it, the third hides it again and so on.
        // stopBlink forces the label visible but leaves blinkVisible as it is, so a later blink
        // may begin with either step.
        @Override
        public final void run() {
            // Until setCurrentTime has looked up currentTimeView, a run changes nothing, not even
            // blinkVisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Updates play time. */
    private Runnable progressUpdater = new Runnable() {
        // Pulls the position from the service instead of waiting for a broadcast, and reposts
        // itself every 1000 ms while isPlaying is true, so the loop ends on its own after a pause
        // or stop; updateControls starts it. onStop sets seekBar to null, which makes the next run
        // return at once and ends the loop while the activity is stopped.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // getPosition returns -1 when no position is known; the label then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** Connection to player service. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. It stores the service, redraws
        // the controls, restarts the paused blink, reconciles the two playlists and then starts
        // any play request that arrived before the service was ready.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBinding is left true after the connection succeeds: onStop decides from that
            // flag whether to call unbindService, so clearing it here would leave the binding open
            // after the activity stops.
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist aplaylist = audioService.getPlaylist();

                // Three cases: the service holds no tracks, so it is handed this playlist without
                // starting playback; the service holds a matching playlist, so this activity
                // adopts the service's instance, keeping its current index and order, and points
                // the adapter at it; or the service holds some other playlist, which is left
                // alone.
                if (aplaylist == null || aplaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(aplaylist)) {
                    playlist = aplaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(aplaylist);
                    }
                }

                // A track index from the launching intent wins over startPending, and either
                // request is cleared so a later reconnection does not start it again. Example:
                // AutoPlayTrack 3 in the intent plays track 3 here and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }

            // The icons follow the modes stored in preferences, not whatever the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService reference itself is cleared in onDestroy.
            serviceBound = false;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584178_activity_title);

        // associate the player controls layout with the stub in the main layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID the inflated root keeps the id given in the music_controls layout rather
        // than taking an id from the stub. If inflation returns nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles them
        // often; the other buttons are wired once and dispatched by id in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // content changes need not remeasure it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        // Set the layout manager to your recyclerview
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; share actions use its label as the fallback text when a
        // track has nothing to describe.
        if (themeIndex == -1) {
            themeIndex = ColorUtils.getThemeColorIndex(this);
        }

        boolean showTrackInfoDialog;
        // On recreation the track info state, refresh flags, expandable flag and pending
        // permission request come back from the keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            // Was the track info shown or being fetched before the activity was recreated?
            showTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoDialog;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a metadata fetch was running when the old instance went away.
            // It is treated like an open dialog, so the playlist load below passes a maximum age
            // of 0.
            if (trackInfoItem != null) {
                showTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Goes through the private setTitle(String) overload, so it fills the control bar
            // title and statusText rather than the window title.
            if (statusText != null) {
                this.setTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A value of -1 in either key means no ringtone, notification or alarm request is
            // pending. A restored pair lets onActivityResult resume a request that spanned the
            // write-settings screen.
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionRequestTrack = savedInstanceState.getInt("PermissionTrackIndex", -1);
        } else {
            showTrackInfoDialog = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity after rotation does not play the
        // requested track a second time. -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in onCreate starts the first track by itself; only autoPlayTrack can trigger
        // playback once both the playlist and the service are ready.
        startPending = false;

        // While the manager is idle, the playlist is requested or built here. If it is already
        // loading or expanding, the result arrives later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast, so only the flags are set.
        if (!Audio584178_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584178_track_types, R.array.Audio584178_track_files);

            // refreshNeeded keeps the refresh item in the options menu for expandable playlists;
            // the loaded playlist reaches this activity through PlaylistManagerReceiver.
            if (playlistExpandable) {
                refreshNeeded = true;
                if (!showingTrackInfo && !showTrackInfoDialog) {
                    // The maximum age is one day. A different maximum age is passed when the track
                    // info dialog was open or being fetched.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylist(0L);  // If the user was getting track info or reading a long description
                }
            } else {
                // A fixed playlist is built synchronously from four parallel resource arrays,
                // passed as files, titles, descriptions and types, and takes its modes from
                // preferences. refreshAdapter then creates the list adapter for it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio584178/playlist_1023041_806347_584178";
                builder = builder.withResources(this, R.array.Audio584178_track_files, R.array.Audio584178_track_titles, R.array.Audio584178_track_descriptions, R.array.Audio584178_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // A restored bundle already carries playlistExpandable and refreshNeeded, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio584178_track_types, R.array.Audio584178_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Called before the menu exists, showRefreshOption only sets progressWhenReady, and
            // onCreateOptionsMenu puts the spinner on the refresh item later.
            if (Audio584178_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no default display is returned.
            rotation = display.getRotation();
        }

        // -1 selects the theme's primary colour; onToolbarSwatchReady calls applyColors again once
        // the toolbar's colours are known.
        applyColors(-1);
    }

    /**
     * Sets primaryColor and accentColor, then tints the controls: play, pause, previous, next and
     * the time and title labels get primaryColor, and the shuffle and repeat icons get
     * accentColor. A color of -1 means the primary colour is taken from the toolbar theme; if that
     * theme attribute is missing too, primaryColor keeps its previous value. updateShuffleIcon and
     * updateRepeatIcon later switch the icon of an active mode to primaryColor.
     */
    private void applyColors(int color)
    {
        // The default primary color
        if (color == -1) {
            int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context theme = ThemeUtils.getThemedContext(this, attr);
                primaryColor = ThemeUtils.getPrimaryColor(theme);
            }
        } else {
            primaryColor = color;
        }

        // Default the accent color to the primary color
        accentColor = primaryColor;

        // If the toolbar theme is set, blend it with the primary color
        int attr = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context theme = ThemeUtils.getThemedContext(this, attr);
            // accentColor is derived from the themed context and primaryColor; without a toolbar
            // theme it equals primaryColor.
            accentColor = ThemeUtils.getIndicatorColor(theme, primaryColor);
        }

        // Apply UI colors

        // Play
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Current time
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // Previous
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Next
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle icon
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat icon
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }


    /**
     * Called when the main toolbar has set its color swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // Use the toolbar's swatch as the background of the controls
        if (swatch != -1) {
            // A swatch of -1 leaves the control background and swatchColor unchanged. The accent
            // is applied either way, and an accent of -1 falls back to the theme colour in
            // applyColors.
            swatchColor = swatch;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyColors(accent);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Bind the player service and register the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reread from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a second onStart before onStop does not bind again.
        // BIND_AUTO_CREATE creates the service when it is not running, and the result arrives in
        // playerConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.drarovik.flute.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each start is paired with one registration. All three go
        // through LocalBroadcastManager, so only broadcasts sent within this app's process reach
        // them.
        if (audioServiceReceiver == null) {
            // Set up a broadcast filter
            IntentFilter filter = new IntentFilter("com.drarovik.flute.broadcast.STATE_CHANGED");
            filter.addAction("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drarovik.flute.broadcast.POSITION_CHANGED");
            filter.addAction("com.drarovik.flute.broadcast.TRACK_CHANGED");
            filter.addAction("com.drarovik.flute.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the receiver
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Set up a broadcast filter
            IntentFilter filter = new IntentFilter("com.drarovik.flute.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.drarovik.flute.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Set up a broadcast filter
            IntentFilter filter = new IntentFilter("com.drarovik.flute.Audio584178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.drarovik.flute.Audio584178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drarovik.flute.Audio584178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drarovik.flute.Audio584178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drarovik.flute.Audio584178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the receiver
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start the service is not yet connected, so this shows the idle state;
        // playerConnection calls updateControls again after binding.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart. An expanded result is expanded again,
        // and a saved one is loaded with the one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            // Any other status leaves the playlist as it is.
            PlaylistStatus status = Audio584178_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Saves the list position while the view is still laid out, and clears retained, which
        // onRetainCustomNonConfigurationInstance sets during a configuration change.
        savePosition();

        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back through the manager, unless the manager is
        // already saving or expanding, which would overlap with this save.
        if (playlistExpandable && !Audio584178_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is true from the bind call on, including after the connection succeeds,
        // so it marks whether there is a binding to undo.
        if (serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on next use; with seekBar null, the progressUpdater loop
        // stops at its next run.
        titleView = null;
        seekBar = null;

        // Removes the refresh spinner and clears progressWhenReady.
        hideRefreshOption();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch so that its callback does not act on this destroyed
        // instance.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /**
     * Remembers that the activity is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retained stays true until onPause clears it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and the playlist flags.
     *
     * @param savedInstanceState A Bundle in which the state of the activity is passed as key-value pairs.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is in progress; onCreate treats its presence like an open
        // dialog.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the track info dialog is on screen, remember its scroll position
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys mirror the reads in onCreate, so a key renamed in one place must be renamed
        // in the other.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PermissionTrackIndex", permissionRequestTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expand the playlist using the Playlist Manager service.
     */
    private void expandPlaylist() {
        // Asks the manager service to build the playlist again from the resource arrays named
        // below. The builder supplies only folder, source, modes and owner, and the manager
        // receives it through its static setter before the service starts. SAVE_AFTER_EXPANDING
        // asks for the result to be stored in Audio584178_playlist.json, and the outcome returns
        // as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.drarovik.flute.Audio584178.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584178_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio584178/playlist_1023041_806347_584178";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio584178_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584178_track_files);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584178_track_titles);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584178_track_descriptions);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584178_track_types);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584178_playlist.json");
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner on the refresh item, or marks it for the next menu creation.
        showRefreshOption();
    }

    /**
     * Update the playlist for the recycler view.
     */
    private void refreshAdapter() {
        // The first call creates the adapter with this activity as item click and context menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584178));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Starts a pending play request once both the playlist and the service exist. Example:
        // autoPlayTrack 2 with the service stopped plays track 2; with the service playing another
        // playlist nothing plays, but autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                // Java binds && tighter than ||, so this reads: the service is stopped, or it is
                // paused on a different playlist. A service paused on this same playlist is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPending) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the method ends without touching startPending.
                return;
            }

            startPending = false;
        }
    }

    /**
     * Callback interface used by the adapter.
     *
     * @param position Index of the item that was clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Moves the playlist's current index first, so the service receives a playlist already
     * pointing at the chosen track. Playback starts only when the adapter yields an item for the
     * index and the service is connected; otherwise the index has still changed but nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Both the action and the class come from the connected service, so the start request
            // goes to whichever service class is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Nulling titleView makes updateControls take the now-playing text as the title on its
            // next run.
            titleView = null;

            // The service is started first and then bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity file that getPreferences opens;
     * REPEAT_MODE and PLAYLIST_MODE are stored here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.drarovik.flute.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and preferences, in that
     * order; commit writes synchronously. A null or empty message shows no toast, which is how the
     * options menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist, while switching to SEQUENTIAL only
     * changes the mode field here. The service's playlist is reshuffled only when hasSameOrder
     * reports that its order differs from the local one, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist aPlaylist;
        if (audioService != null) {
            aPlaylist = audioService.getPlaylist();
        } else {
            aPlaylist = null;
        }
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!aPlaylist.hasSameOrder(playlist)) {
                        aPlaylist.shuffle();
                    }
                } else {
                    aPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf never returns null, so the playlist and
     * service fallbacks run only when getPrefs returns null; a stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for instance with an empty list, and that
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // save the list position and the track index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // When a playlist exists, its player state name and current index are saved
                    // alongside the list position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     * @see #onPrepareOptionsMenu(Menu)
     * @see #onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareMenuEnabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh action is wanted, so that showRefreshOption and
        // hideRefreshOption can find it; a spinner requested before the menu existed is applied
        // now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshOption();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     * @see #onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry for the stored shuffle mode: SEQUENTIAL checks shuffle_mode_off,
        // and any other mode checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Any mode not listed falls to default and checks repeat_mode_off. Example:
                // ONE_TRACK checks repeat_mode_single.
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean  Return false to allow normal menu processing to proceed, true to consume it here.
     * @see #onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Shows the no_current_track message and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.share:
                // Builds the share text from the service's track when it has one, else from the
                // local playlist's current item, else from the theme name. Example: now-playing
                // text Song and uri u give the listening_to string filled with Song, then a space
                // and u.
                StringBuilder urlBldr = new StringBuilder();

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        urlBldr.append(getString(R.string.listening_to, title));
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (urlBldr.length() > 0) {
                            urlBldr.append(" ");
                        }

                        urlBldr.append(currentItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local current item is described; this is
                    // skipped when getCurrentIndex returns -1.
                    urlBldr.append(describeItem(playlist.getCurrentItem()));
                }

                // Fall back to the theme name when there is nothing to describe
                if (urlBldr.length() == 0) {
                    // Fallback for when neither source produced any text.
                    String themeName = ColorUtils.getLabel(this, themeIndex);

                    urlBldr.append(getString(R.string.listening_to, themeName));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, urlBldr.toString());
                startActivity(intent);

                handled = true;
                break;
            // The shuffle cases leave handled false, so super.onOptionsItemSelected also sees
            // these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one handled stays false and the item
                // passes to the superclass.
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
            case R.id.stop:
                if (audioService != null) {
                    // Without a connected service nothing is sent, yet the item counts as handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                {
                    // Save the list position before the playlist is expanded again
                    savePosition();
                    // savePosition runs first so that refreshAdapter can restore the same scroll
                    // position once the expanded playlist arrives.
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected and its playlist matches this activity's. The
        // broadcast receiver, the seek bar and the prev and next buttons use it to decide whether
        // they act on this list.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Called when the context menu for a list item is about to be shown.
     *
     * @param menu The context menu to fill.
     * @param position Index of the item in the playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action, and its item id carries the playlist position,
        // which onContextItemSelected reads back. A missing playlist or an invalid position gives
        // an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with telephony, matching the check that
        // setRingtone makes.
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // itemId is the position in the playlist
        int itemId = item.getItemId();

        // -1 is not a playlist position, so such items are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog; onPrepareDialog for id 3 then starts the metadata
        // fetch for trackInfoItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.source.isLiveStream();
                    trackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1, 2 and 3 set the ringtone, notification and alarm sounds. Each first needs
        // permission to write system settings and then storage permission, and the group number
        // travels through both requests as the action code.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }

                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }

                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }

                break;
            case 4:
                // Shares the describeItem text for the item, or the theme name if that text is
                // empty.
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String urlStr = describeItem(trackItem);

                            if (urlStr.length() == 0) {
                                String themeName = ColorUtils.getLabel(this, themeIndex);

                                urlStr = getString(R.string.listening_to, themeName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, urlStr);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            case 11:
                // Download the track and play it when the download is done
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one with an equal intent, which
                        // PendingIntent.getService would otherwise return again.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.drarovik.flute.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_MANAGER_PREFIX", Audio584178_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.drarovik.flute.extra.TITLE", title);
                        }

                        // The load intent is wrapped in its own PendingIntent with another fresh
                        // code and passed to AudioService as an extra, alongside the playlist id
                        // and the manager prefix.
                        Intent loadPlaylistIntent = Audio584178_PlaylistManager.createLoadIntent(this, "Audio584178_playlist.json");
                        playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent carrying the same uri and autoplay intent starts
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.drarovik.flute.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.drarovik.flute.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }

                break;
            case 14:
                {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            case 15:
                {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            case 16:
                // Pause playback of the current track
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            case 17:
                // Stop playback of the current track
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            case 18:
                // Sets the position of the track back to the start and updates the list.
                boolean currentTrackChanged = false;

                // For the current track, the service seeks to 0 and the saved progress is reset;
                // for any other track, only the cached progress is reset, which needs a bound
                // cache service. The list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(itemId), 0);
                        }
                        currentTrackChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUriAt(itemId), 0);
                        currentTrackChanged = true;
                    }

                    if (currentTrackChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 19:
                // Deletes the item's downloaded file.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // Deletes through the bound cache service or, if none is bound, through a
                        // DELETE intent to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.drarovik.flute.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.drarovik.flute.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the action and track first, because the rationale dialog, onRequestPermissionsResult
     * and a recreated activity all read them from the fields. The action number 1, 2 or 3 is
     * reused as the permission request code. If storage permission is already granted, the sound
     * is set at once and the pending pair is cleared.
     */
    private void requestPermissionAndSet(int action, int track) {
        String permissionNeeded = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        permissionRequestCode = action;
        permissionRequestTrack = track;

        int existingPermissionCheck = ContextCompat.checkSelfPermission(Audio584178.this, permissionNeeded);
        if (existingPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the dialog's OK button asks again with the stored code,
            // while cancel, any other button or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionNeeded)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:   // Ask for permission again
                                    ActivityCompat.requestPermissions(Audio584178.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionRequestTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                        }
                    });
            } else {
                // Without a rationale, the system permission dialog is requested directly with the
                // action as its code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // 1 sets the ringtone, 2 the notification sound and 3 the alarm;
            // onRequestPermissionsResult uses the same mapping.
            switch (action) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code says which sound to set, and the track comes from
        // permissionRequestTrack. An empty grantResults array, as after a cancelled request, sets
        // nothing.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared whatever the outcome, even for request codes handled by the
        // superclass.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Stores the pending pair, then explains the need. OK opens the system screen for this
     * package's write-settings permission with request code 50, and onActivityResult continues
     * from there; any other answer clears the pair.
     */
    private void requestWriteSettings(int action, int track) {
        permissionRequestCode = action;
        permissionRequestTrack = track;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default:
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:   // Open the write settings screen
                            Intent wsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            wsIntent.setData(Uri.parse("package:com.drarovik.flute"));
                            startActivityForResult(wsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Before API level 23 there is no separate write-settings permission, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Called with a fetched result. It clears the running task and the pending item at once, then,
     * on the handler, swaps the progress dialog for the track info dialog. removeDialog discards
     * dialog 3 so that a later fetch builds a fresh one, and trackInfoScrollY is reset so a new
     * description starts at the top.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLink(trackItem.uri);
                }
            });
        }
    }

    void clearTrackInfoTask() {
        metadataTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * A null url counts as not new, and so does the url last recorded in lastBadUrl.
     */
    private boolean isNewLink(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 shows the track info, and dialog 3 is the progress dialog shown while that info
        // is fetched; any other id goes to the superclass.
        switch (id) {
            case 2:
                // trackInfoView is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so a later showDialog(3)
                // creates it again and onPrepareDialog starts a new fetch. If no task is running,
                // cancelling only dismisses.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on each showDialog, including the re-show of a managed dialog after recreation, so
        // the fields restored in onCreate are filled in again here.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // Title
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section has a heading, a rule and a text view, all shown
                    // together when the value is non-empty and all set GONE otherwise.
                    // applyTrackInfo sets artist, album and year to empty strings, so after a
                    // fetch those three sections are hidden.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View ruleView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    ruleView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    ruleView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    ruleView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted to the scroll view so that it runs after
                                // the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch that dialog 3 waits for, chosen by the kind of item: a live stream
            // with a new url uses StreamMetadataTask, a live stream whose url matches lastBadUrl
            // shows an empty result at once, an asset uses AssetInfoTask, and anything else uses
            // FileInfoTask.
            AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    if (isNewLink(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        StreamMetadataTask.AudioListener listener = new Audio584178AudioListener(this, trackItem);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        metadataTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = trackItem;
                    TrackInfoCallback listener = new Audio584178TrackInfoCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String assetName = trackItem.uri;
                            // The asset is opened under the playlist folder. Example: folder
                            // Audio584178/playlist_1023041_806347_584178 and uri a.mp3 open
                            // Audio584178/playlist_1023041_806347_584178/a.mp3; an empty folder
                            // opens the uri as given.
                            String assetPath = playlist != null ? playlist.folder : "Audio584178/playlist_1023041_806347_584178";
                            if (assetPath != null && !"".equals(assetPath)) {
                                assetName = assetPath + "/" + assetName;
                            }
                            task.execute(this.getAssets().openFd(assetName));
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // If the asset cannot be opened, the pending state is cleared and
                            // Audio584178ShowTrackInfoRunnable is posted with the item instead.
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio584178ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        metadataTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // With no item to fetch, Audio584178TrackInfoFailedRunnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio584178TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the return from the write-settings screen. If the permission is now held
        // and a pair is pending, the storage step follows; otherwise the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    requestPermissionAndSet(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhone() {
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a device without a
        // telephony radio.
        return tManager == null /* assume phone */ || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that the device is a phone, showing a
     * toast at the first failure. Past all the checks, SetRingtoneService gets the item, folder
     * and sound type, and its result returns through SetRingtoneReceiver.
     */
    private void setRingtone(int track, int audioType) {
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem trackItem;
                if (playlist.isValidIndex(track)) {
                    trackItem = playlist.getItem(track);
                } else {
                    trackItem = null;
                }

                if (trackItem != null) {
                    if (trackItem.source.isLiveStream()) {
                        // A live stream cannot be used as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(audioType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && audioType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.drarovik.flute.SetRingtoneService.RINGTONE_TYPE", audioType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(audioType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used above are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:         return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:     return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:            return getString(R.string.alarm_sound);
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Builds the share text for an item: title (artist, album, year) and the uri of playable items.
     */
    private String describeItem(AudioItem item) {
        // Puts the title first, then artist, album and year in parentheses separated by commas,
        // skipping empty parts, then the uri if the item has one. Example: title Song, artist A,
        // no album, year 1999 and uri u give Song (A, 1999) u. An untitled item falls back to its
        // uri, and a null item to empty text; the result is wrapped in the listening_to string.
        String message;

        String track;
        String artist, album, year;
        boolean showArtist, showAlbum, showYear;
        if (item != null) {
            track = item.title;
            if (track != null && track.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                showArtist = (artist != null && artist.length() > 0);
                showAlbum = (album != null && album.length() > 0);
                showYear = (year != null && year.length() > 0);

                message = track;

                if (showArtist || showAlbum || showYear) {
                    message += " (";
                    if (showArtist) {
                        message += artist;
                        if (showAlbum || showYear) {
                            message += ", ";
                        }
                    }
                    if (showAlbum) {
                        message += album;
                        if (showYear) {
                            message += ", ";
                        }
                    }
                    if (showYear) {
                        message += year;
                    }
                    message += ")";
                }

                if (item.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = uri;
                } else {
                    message = "";
                }
            }
        } else {
            message = "";
        }

        return getString(R.string.listening_to, message);
    }


    /** Tracks broadcast of set ringtone events. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drarovik.flute.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.drarovik.flute.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Tracks broadcast of Playlist Manager events. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved playlist was loaded. restartPlayback is decided against the old playlist
            // before it is replaced, and a service holding no playlist counts as playing this one.
            if ("com.drarovik.flute.Audio584178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // First make note of whether the service plays this playlist
                boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist aPlaylist = Audio584178_PlaylistManager.getPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    // The modes stored in preferences override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist lines the new list up with the service's current track before
                    // refreshAdapter binds it, and refreshAdapter may start a pending autoplay.
                    syncPlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the just-loaded playlist back through the manager, with the modes
                    // applied.
                    savePlaylist();

                    // Hands the new instance to the service if the service was playing the old one
                    // or had none.
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.drarovik.flute.Audio584178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loaded, the playlist is built anew through the manager.
                expandPlaylist();
            } else if ("com.drarovik.flute.Audio584178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // First make note of whether the service plays this playlist
                boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The expanded result is handled like a loaded one, but without an extra save,
                // because expandPlaylist already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist aPlaylist = Audio584178_PlaylistManager.getPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshOption();

            } else if ("com.drarovik.flute.Audio584178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.drarovik.flute.Audio584178.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, so an unknown name throws; only
                // ERROR_EXPANDING changes anything, by hiding the refresh spinner.
                String statusName = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:

                            break;
                        case ERROR_LOADING:

                            break;
                        case ERROR_EXPANDING:
                            hideRefreshOption();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /** Receiver for AudioCacheService events. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /** Tracks broadcast of AudioService events. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast, errors included, is ignored unless the service's playlist matches
            // this activity's, so playback of another playlist does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.drarovik.flute.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.drarovik.flute.extra.STATE");
                intent.getIntExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);

                // The state name must match a PlayerState constant, or valueOf throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerStateName);

                switch (state) {
                    // Preparing takes the title from the service, shows the pause button, stops
                    // the blink and rewinds the seek bar and time label.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been nulled in onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayButtons(false);

                        stopBlink();

                        // When playback stops, a title other than the no_track placeholder is
                        // cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls resets the duration and title and restarts the progress
                        // loop for the new playback.
                        updateControls();

                        updatePlayButtons(true);

                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking of the time label.
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redraws every row after any state change so the list can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.drarovik.flute.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the seek bar and label directly; without a seek bar
                // the broadcast is dropped, and a missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.drarovik.flute.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.drarovik.flute.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track placeholder. While the service is
                // stopped and statusText holds something other than that placeholder, the title is
                // blanked instead. Example: stopped service, statusText Song and new text Next
                // give an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTitle(nowPlayingText);
            } else if ("com.drarovik.flute.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.drarovik.flute.broadcast.ERROR".equals(action)) {

                String errorText = intent.getStringExtra("com.drarovik.flute.extra.ERROR_MESSAGE");

                // A null message keeps the current title.
                if (errorText != null) {
                    setTitle(errorText);
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the service this playlist and asks it to start at the playlist's current
            // index, or at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn; nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio584178.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceCause.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio584178.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with
                // a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * With the menu item present, the progress layout becomes its action view; otherwise
     * progressWhenReady remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshOption() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshOption() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        // Clearing progressWhenReady as well cancels a spinner requested before the menu existed.
        progressWhenReady = false;
    }


    /**
     * Looks the seek bar up on every call because onStop nulls it. When the service plays this
     * playlist, the bar, times, title and buttons follow the service, and the one-second progress
     * loop starts if it is playing; otherwise everything resets to the idle state with the
     * no_track title.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's maximum is the duration, so progress values from the service and the
                // bar's own drags share one unit.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when it is unset or still the placeholder, or when
                // titleView was just nulled by playTrack or onStop.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    this.setTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 shows 0:00.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call. Only user drags seek, and only while this
            // playlist is playing; the label follows the drag either way, as long as a service is
            // connected.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The service's isPlaying decides between the play and pause buttons.
            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to read Audio584178_playlist.json, passing maxAge in milliseconds; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.drarovik.flute.Audio584178.PlaylistManager.action.LOAD", null, this, Audio584178_PlaylistManager.class);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584178_playlist.json");
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.drarovik.flute.Audio584178.PlaylistManager.action.SAVE", null, this, Audio584178_PlaylistManager.class);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584178_playlist.json");
        // The playlist is handed over through the manager's static setter before the service
        // starts, since the save intent carries only the file name.
        Audio584178_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible, and pause only when
     * isPlaying is true and the service plays this playlist. Example: isPlaying true for another
     * playlist still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button is only shown while this playlist is playing
        boolean actuallyPlaying;
        if (isPlaying && isPlayingThisPlaylist()) {
            actuallyPlaying = true;
        } else {
            actuallyPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor; SEQUENTIAL and any other mode
     * restore the shuffle drawable, tinted with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the plain repeat icon in accentColor; ONE_TRACK shows the repeat-one icon
            // and ALL_TRACKS the plain icon, both ending tinted with primaryColor.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * One Toast is created lazily and reused, so each message replaces the text of that same
     * toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0){
            if(toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Views are looked up on first use and cached, so these setters do nothing harmful when the
     * controls are missing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Calls passing a String bind to this private overload rather than
     * Activity.setTitle(CharSequence), so they set statusText and the control bar's track title,
     * not the window title. Other methods compare statusText against the no_track placeholder.
     */
    private void setTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; after that it stops the blinker and
     * leaves the label visible.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFile(String link) {
        // True when a bound cache service maps the link to a path where a file exists; a null or
        // empty link, or no cache service, gives false.
        return cacheService != null && link != null && link.length() > 0 && new File(cacheService.getPath(link)).exists();
    }

    private void applyTrackInfo(AudioItem trackItem, TrackMetadata metadata) {
        // Without metadata, or with metadata that is the TrackMetadata.empty() result by
        // reference, only the title is used and the stream section is empty. Otherwise a non-empty
        // stream title goes below the track title after a blank line: Radio and Song give Radio,
        // an empty line, then Song. The stream section lists status, listeners, peak, maximum and
        // bitrate, one per line.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSep + lineSep + metadata.getStreamTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }

            // The status reads online for any non-zero streamStatus.
            trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Makes the given playlist point at the track the service is playing, copies the service's
     * player state into it and hands it to the service. The parameter shadows the field, and
     * isSameAs compares the service's list with the field.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            // The playlist the audio service currently holds
            Playlist aPlaylist = audioService.getPlaylist();
            if (aPlaylist != null)
            {
                Playlist.resetComparison();

                // When the service already holds the same playlist, its index is kept as it is.
                if (aPlaylist.isSameAs(this.playlist))
                {
                    // no need to sync current track
                }
                else
                {
                    if (!aPlaylist.matches(playlist))
                    {
                        // A list that does not match is not synced, and the service keeps its own
                        // playlist, because this return skips setPlaylist.
                        return;
                    }

                    // The service's index is used when its item is the one playing; otherwise the
                    // playing item is looked up in the new list, first by item and then by uri.
                    // Example: the playing item moved from index 2 to 5 in the expanded list, so
                    // indexOf returns 5 and the new list's current index becomes 5.
                    int index = aPlaylist.getCurrentIndex();
                    if (index != -1 && AudioItem.areSame(aPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // the service's current index already points at the playing track
                    }
                    else // Find the index of the service's current track
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            // Reached both after syncing and when the service had no playlist at all.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalyticsDummyGuard() {
        return null;
    }
}
