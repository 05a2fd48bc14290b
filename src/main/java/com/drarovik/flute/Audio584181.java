/*
 * Shows one fixed audio playlist with transport controls, and drives a bound AudioService through
 * direct calls and service intents. onCreate either builds the playlist at once from resource
 * arrays or, for an expandable playlist, asks Audio584181_PlaylistManager to load or expand it in
 * the background; the result comes back as a local broadcast handled by PlaylistManagerReceiver.
 * onStart binds the player service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so player and playlist broadcasts reach the screen only between
 * those two calls. Shuffle and repeat modes live in shared preferences and are pushed into both
 * the local playlist and the service's playlist. Long-pressing a track offers setting it as
 * ringtone, notification or alarm sound after permission checks, sharing it, or fetching track
 * details shown through the managed dialogs 2 and 3.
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

/**
 * Listens for clicks on the control buttons and for PlaylistAdapter's item-click and context-menu
 * callbacks; refreshPlaylistView passes this activity to the adapter for those roles.
 */
public class Audio584181 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // google analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584181_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventPrefix() {
        // Evaluates to "audio_event", since "Audio" lower-cased is "audio".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabledDefault = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally does nothing
    }

    /**
     * Obtained once in onCreate; every receiver in this class registers with it in onStart and
     * unregisters in onStop, so they get only in-process local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The receiver fields are null while unregistered: onStart creates and registers each one only
     * when null, and onStop unregisters and nulls it, so at most one registration exists per
     * start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Vertical scroll offset of the track info dialog's ScrollView, captured in
     * onSaveInstanceState while that dialog shows and re-applied by onPrepareDialog after layout;
     * showTrackInfo resets it to 0 for new details.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo and rendered by onPrepareDialog, where a
     * null or empty value hides its heading, divider and text. showTrackInfo sets artist, album
     * and year to empty strings, so those sections are hidden after it runs.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup for dialog 3 (stream, asset or file task) started in onPrepareDialog;
     * cancelled when the progress dialog is cancelled or the activity is destroyed, and cleared by
     * showTrackInfo and clearTrackInfoTask.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved across
     * recreation, and onCreate uses it to ask for a saved playlist of any age.
     */
    boolean showingTrackInfo;

    /**
     * The text last passed to setTrackTitle, including the no_track message. It survives
     * recreation and is compared against no_track to decide whether incoming now-playing text may
     * replace the title.
     */
    private String statusText;
    /**
     * Set only by onCreateOptionsMenu while needsRefresh holds; until then startRefreshAnimation
     * records its request in refreshPending instead of showing the spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    /**
     * Whether the track resources need Audio584181_PlaylistManager to build the playlist; it gates
     * saving in onStop and the catch-up work in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when the two match, after which both sides share one object and its current index.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    /**
     * Lazily looked-up view references; seekBar and trackTitleView are dropped in onStop and found
     * again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils, and the share actions use it
     * for the fallback label.
     */
    int themeColorIndex = -1;
    /**
     * Placeholder tint used until applyColors replaces it; inactiveTint is later derived from
     * activeTint.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Feature switches for the context menu entries; each is checked both when the menu is built
     * and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its own icon, otherwise it is removed
     * from the menu.
     */
    private boolean showShareAction = true;

    // action bar
    private void applyColors(int defaultColor) {
        // update colors associated with action bar
        if (defaultColor == -1) {
            // A defaultColor of -1 means no color was supplied, so the toolbar theme's primary
            // color is used; if the theme attribute resolves to 0 the previous activeTint stays.
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeTint = defaultColor;
        }

        // inactiveTint starts equal to activeTint and is replaced by the theme's indicator color
        // derived from activeTint when a toolbar theme exists.
        inactiveTint = activeTint;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveTint = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, themeResId), activeTint);
        }

        // Play, pause, previous, next and the time and title texts take the active tint; each
        // lookup is null-checked because the controls stub may not have inflated.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // update audio control colors
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Background of the control strip, taken from the toolbar swatch.
     */
    private int controlsBackgroundColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background untouched; textColor is handed to
        // applyColors, where -1 likewise falls back to the theme color.
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Builds the controls and list, restores saved state, and then decides where the playlist
     * comes from: a manager still busy from earlier delivers it by broadcast, an expandable
     * playlist is requested from the manager, and anything else is built right here from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584181_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated view keeps the id from its own layout file instead of taking one
        // from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            // If inflation yields no view the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; all of them report to this
        // activity's onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // get the list and stuff
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size means the list's own size does not depend on adapter contents; layoutManager
        // is kept for restoring and saving the scroll position.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColorIndex == -1) {
            themeColorIndex = ColorUtils.getThemeColorIndex(this);
        }

        // Becomes true when the track info dialog was showing or a lookup was in progress when
        // state was saved; it then forces a maxAgeMillis of 0 below.
        boolean savedPendingTrackItem = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedPendingTrackItem = showingTrackInfo;
            // Restored so isNewUrl keeps skipping a stream URL whose lookup already failed.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                savedPendingTrackItem = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 in either value means no ringtone permission flow is pending.
            pendingPermissionType = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackPosition = savedInstanceState.getInt("PermissionTrackIndex", -1);
        }

        // handle any notifications and other intents
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the autoplay request; onServiceConnected or refreshPlaylistView consumes
        // autoPlayTrackIndex.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // the playlist manager may still be busy loading or expanding
        if (!Audio584181_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether expansion is needed is decided from the track type and track file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584181_track_types, R.array.Audio584181_track_files);
            // Example: after a rotation with the info dialog open, maxAgeMillis is 0; on a normal
            // launch it is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, sent with the LOAD action.
            if (playlistExpandable) {
                // needsRefresh keeps the refresh menu item. The age limit below is one day.
                needsRefresh = true;

                // reload the saved playlist only if it is younger than a day, unless track info is being restored
                long maxAgeMillis = (showingTrackInfo || savedPendingTrackItem) ? 0 : DateUtils.DAY_IN_MILLIS;

                // start the background service
                loadPlaylist(maxAgeMillis);
            }
            else {
                // The non-expandable playlist is built synchronously: its asset folder, the four
                // resource arrays, the stored shuffle and repeat modes, and this class as owner;
                // refreshPlaylistView then binds it to the list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio584181/playlist_1023041_806347_584181";
                builder = builder.withResources(this, R.array.Audio584181_track_files, R.array.Audio584181_track_titles, R.array.Audio584181_track_descriptions, R.array.Audio584181_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy the playlist stays null here and arrives with a
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast; on recreation the restored flags are
            // kept instead of recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio584181_track_types, R.array.Audio584181_track_files);
                needsRefresh = playlistExpandable;
            }

            // The options menu does not exist yet, so this request is stored in refreshPending and
            // started by onCreateOptionsMenu.
            if (Audio584181_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the initial rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies swatch-based ones.
        applyColors(-1);
    }

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread;
     * showTrackInfo and onPrepareDialog post through it.
     */
    private final Handler handler = new Handler();

    /**
     * Volatile so reads in isNewUrl see the latest write from any thread.
     */
    volatile String lastFailedUrl;
    /**
     * The item whose details are being fetched: set before showDialog(3), parcelled in
     * onSaveInstanceState, and cleared when the details arrive or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Null until the player connection delivers it and again after onDestroy; the uses in this
     * class check it for null or go through isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when it is null the cache actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private AudioCacheHost pendingCacheTask;

    private int lastRotation = -1;
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrackIndex = -1;

    private boolean autoPlayFirst;
    private boolean cacheBound;

    protected LinearLayoutManager layoutManager;

    /**
     * 1, 2 and 3 stand for ringtone, notification and alarm, matching the context menu group ids
     * and the permission request codes; both fields go back to -1 once the flow ends or is
     * abandoned.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from the podcast preferences on every start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    // service
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so a second start before the connection arrives
        // does not bind again; onStop unbinds whenever it is set. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            // start and bind the audio service
            serviceBinding = true;

            Intent startIntent = new Intent("com.drarovik.flute.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Player broadcasts this screen follows: state, now-playing text, position, track and
            // error.
            IntentFilter serviceFilter = new IntentFilter("com.drarovik.flute.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.drarovik.flute.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.drarovik.flute.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.drarovik.flute.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Outcomes of SetRingtoneService, which setAsSound starts.
            IntentFilter receiverFilter = new IntentFilter("com.drarovik.flute.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.drarovik.flute.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Outcomes of the playlist manager's load, save and expand work.
            IntentFilter playlistFilter = new IntentFilter("com.drarovik.flute.Audio584181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.drarovik.flute.Audio584181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.drarovik.flute.Audio584181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.drarovik.flute.Audio584181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.drarovik.flute.Audio584181.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Before the service connects this shows the idle state; onServiceConnected runs it again
        // with real data.
        updatePlaybackUi();
    }

    /**
     * Receives the AudioService instance through its binder and reconciles the service's playlist
     * with this screen's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on our playlist gets the blinking time display straight
            // away.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // If the service holds a non-empty playlist that matches ours, this screen adopts the
            // service's instance so both share its index and state; if the service has none or an
            // empty one it receives ours; if it plays a different playlist it is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean serviceRunning = audioPlaylist != null && audioPlaylist.size() != 0;

                boolean samePlaylist;

                if (serviceRunning) {
                    samePlaylist = playlist.matches(audioPlaylist);
                    if (samePlaylist) {
                        playlist = audioPlaylist;

                        audioService.
                                retryCount = 0;
                        audioService.
                                setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.
                            setPlaylist(playlist);
                    audioService.
                            retryCount = 0;
                    audioService.
                            setAutoPlay(false);
                }

                // A track index from the launching intent takes priority over autoPlayFirst; both
                // are consumed once used.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn from the stored modes now that the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared; serviceBinding stays set so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio584181_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the pending cache host as well as the flag leaves nothing pointing at the
            // lost service.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop; serviceBinding
     * is true from the bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean timeBlinkOn = false;
    /**
     * Each tick flips the current-time label between visible and invisible; started on pause,
     * stopped by resetTimeBlink and onDestroy. resetTimeBlink also forces the label visible, so a
     * stop never leaves it hidden.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Receives the RINGTONE_SET and ERROR outcome broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drarovik.flute.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.drarovik.flute.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors player broadcasts into the controls and the list, but only while the service's
     * playlist matches this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only react to broadcasts while this playlist is the one being played
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.drarovik.flute.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.drarovik.flute.extra.STATE");
                intent.getIntExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the state extra is missing.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);

                switch (playerState) {
                    // Preparing shows the service's now-playing text, the pause button when our
                    // playlist is the service's, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        resetTimeBlink();

                        break;

                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is found again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetTimeBlink();

                        // A stopped player clears the title, except when the title is null or
                        // already the no_track message, which is then kept.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each one reflects the new player state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drarovik.flute.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // updatePlaybackUi sets from the service duration.
                    int position = intent.getIntExtra("com.drarovik.flute.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.drarovik.flute.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message. While stopped, other text is blanked
                // unless the title is null or no_track: title "Song A" plus text "Song B" gives
                // "", but no_track plus "Song B" gives "Song B".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    }
                    else {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.drarovik.flute.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.drarovik.flute.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.drarovik.flute.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: installs loaded or expanded playlists, falls back to
     * expansion when loading fails, and stops the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drarovik.flute.Audio584181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service is connected and
                // either has no playlist or holds one matching the old local playlist.
                boolean samePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The loaded playlist takes the modes stored in preferences, not whatever modes it
                // was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio584181_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service receives the new playlist with its current track kept, then the
                    // list, indicators and the saved copy are brought up to date.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.
                                retryCount = 0;
                    }

                    // Controls are refreshed, and a paused service playing this playlist restarts
                    // the time blink.
                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.drarovik.flute.Audio584181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist could be loaded, expand it instead
                expandPlaylist();
            }
            else if ("com.drarovik.flute.Audio584181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except there is no savePlaylist call here, and the
                // spinner stops even when no playlist came back.
                boolean samePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio584181_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.
                                retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.drarovik.flute.Audio584181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.drarovik.flute.Audio584181.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into PlaylistStatus; only ERROR_EXPANDING has a
                // visible effect, stopping the spinner.
                String statusString = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    // playlist update
    private void expandPlaylist() {
        // Asks the playlist manager to build the playlist from the resource arrays in the
        // background; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.drarovik.flute.Audio584181.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584181_PlaylistManager.class);

        // A playlist is built without the resource arrays and made the manager's current playlist
        // before the EXPAND intent is sent; the array resource ids travel as extras instead.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio584181/playlist_1023041_806347_584181";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist loadPlaylist = builder.build();
        Audio584181_PlaylistManager.setCurrentPlaylist(loadPlaylist);

        expandIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584181_track_files);
        expandIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584181_track_titles);
        expandIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584181_track_descriptions);
        expandIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584181_track_types);
        expandIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584181_playlist.json");
        // Saving is requested of the manager itself with SAVE_AFTER_EXPANDING; the
        // PLAYLIST_EXPANDED branch of PlaylistManagerReceiver does not call savePlaylist.
        expandIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // load it asynchronously
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
        startRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists catch up here: an EXPANDED status triggers a new expansion
        // request, SAVED a fresh load, and any other status leaves things as they are.
        if (playlistExpandable) {
            AdManager.refresh();

            // the playlist manager may have finished while the activity was stopped
            PlaylistStatus status = Audio584181_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // The same one-day limit that onCreate computes.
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

        // save the player's state
        savePlaybackState();
        // Set by onRetainCustomNonConfigurationInstance and cleared at the next pause.
        configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is requested again when the delayed ad load fires.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio584181_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background pass; the field is cleared so nothing refers
        // to the old task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending binding is unbound as well as a completed one. Both flags are cleared so that
        // onStart binds afresh.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // With the receivers gone, broadcasts sent while stopped are missed; onRestart checks the
        // manager status and onServiceConnected refreshes the controls to make up for it.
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

        // These views are found again by setTrackTitle and updatePlaybackUi on the next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info lookup and drops the service and pending item, then stops
        // the blinker before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs when the activity is being recreated for a configuration change.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only when present, and the
     * scroll offset only while the info dialog is showing with its view, so otherwise onCreate
     * restores an offset of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PermissionRequestCode", pendingPermissionType);
        outState.putInt("PermissionTrackIndex", pendingTrackPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // these are restored in onCreate()
    }

    /**
     * The first call creates the adapter with this activity as its listeners; later calls only
     * hand it the current playlist. Afterwards the saved list position is restored and any pending
     * autoplay request is acted on.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584181);
            playlistView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // restore the position of the list after rotation, etc.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        // listIndex lives in this activity's own preferences, written by savePlaybackState; 0 when
        // none was saved.
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // && binds tighter than ||, so autoplay happens when the service is stopped, or paused on
        // a different playlist. Example: a service playing another playlist gets no autoplay, yet
        // the request is still consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(audioPlaylist);

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (autoPlayFirst) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(audioPlaylist);

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }

            // autoPlayFirst is cleared whenever both playlist and service exist, whether or not a
            // track started.
            autoPlayFirst = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The local current index moves even without a service. With a service and a valid row, the
     * service receives this playlist and a play intent for the index through startService, and
     * binding is started again if it is not bound.
     */
    private void playTrackAt(int playLocation) {
        if (playlist != null) {
            playlist.setCurrentIndex(playLocation);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(playLocation) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.
                        setPlaylist(playlist);
                audioService.
                        retryCount = 0;
                audioService.
                        setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", playLocation);
                startService(playIntent);

                // Dropping the title view makes updatePlaybackUi's title condition true, so the
                // next call takes the title from the service.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True whenever the connected service holds a playlist matching this one, whatever the player
     * state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its icon or removed; the refresh item is
        // kept only while needsRefresh holds, and a spinner request stored in refreshPending
        // starts as soon as the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /* Change the menu selection based on preferences */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes; resId starts at repeat_mode_off,
        // so an unlisted repeat mode checks Off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                boolean sequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                int resId = sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries change the mode but leave handled false, so the item also goes to the
        // superclass; repeat entries take effect only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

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
                // With a track in the service, the message is listening_to with the now-playing
                // text, then a space and the item's uri for URL items; otherwise it comes from
                // describeTrack for the local current item, and an empty message falls back to the
                // theme label.
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackString = audioService.getNowPlayingText();

                    if (trackString != null && trackString.length() > 0) {
                        if (!trackString.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackString);
                        }
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.hasUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }

                            message += trackItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        int currentItemIndex = playlist.getCurrentIndex();
                        if (currentItemIndex != -1) {
                            message = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColorIndex));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                // The stop intent goes to whatever class the service instance is, with the
                // service's own stop action.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt by expansion.
                savePlaybackState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // context menus
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the row position for onContextItemSelected. An invalid position
        // adds no entries at all; a null item gets a generic header and no info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (isPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when no TelephonyManager is available or the phone type is not PHONE_TYPE_NONE; a
     * device with no phone radio gets false, which hides the ringtone entry.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dispatches on the group id set by the context menu, with the item id as the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        // The item id is the track position set in onCreateContextMenu. An id of -1 goes
        // straight to the superclass.
        int trackPosition = item.getItemId();
        if (trackPosition != -1) {
            // Groups 1 to 3 share one flow: without WRITE_SETTINGS access the system settings
            // screen is requested first, otherwise the storage permission step follows directly.
            // The group number doubles as permission request code.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFilePermission(1, trackPosition);
                        } else {
                            requestSettingsPermission(1, trackPosition);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFilePermission(2, trackPosition);
                        } else {
                            requestSettingsPermission(2, trackPosition);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFilePermission(3, trackPosition);
                        } else {
                            requestSettingsPermission(3, trackPosition);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackPosition);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColorIndex));
                                }

                                // Plain-text send intent; the system chooses the receiving app.
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            handled = true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();

                            // showDialog(3) leads to onPrepareDialog(3), which starts the lookup
                            // for this pending item.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            // Download-then-play works only for cacheable items that are not live
                            // streams.
                            if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                // A fresh request code from IdGenerator keeps this PendingIntent
                                // distinct, since PendingIntents with equal intents and the same
                                // request code are shared.
                                int requestCode = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                // The play intent carries the track index, player type, playlist
                                // id, manager action prefix, title, and a nested PendingIntent to
                                // reload the saved playlist file.
                                Intent playIntent = new Intent("com.drarovik.flute.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", trackPosition);
                                playIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_MANAGER_PREFIX", Audio584181_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.drarovik.flute.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio584181_PlaylistManager.createLoadIntent(this, "Audio584181_playlist.json");
                                playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                // play the track once it has been downloaded
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service starts the download directly;
                                    // otherwise AudioCacheService is started with a DOWNLOAD
                                    // intent carrying the autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(cacheIntent);
                                    }

                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                // Download without autoplay, directly or through a DOWNLOAD intent
                                // with AUTOPLAY false.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackPosition);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(trackPosition);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(trackPosition);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // service's playlist.
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean samePlaylist = (playlist.matches(audioPlaylist));
                        if (samePlaylist && playlist.isCurrentIndex(trackPosition)) {
                            audioService.
                                    retryCount = 0;
                            audioService.
                                    setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.matches(audioPlaylist);
                        if (samePlaylist && playlist.isCurrentIndex(trackPosition)) {
                            audioService.
                                    retryCount = 0;
                            audioService.
                                    setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.matches(audioPlaylist);
                        // Restart: the current track seeks to 0 and its cache progress resets;
                        // another track only has its cache progress reset. Example: a non-current
                        // row with no cache service changes nothing and the list is not redrawn.
                        boolean isCurrent = samePlaylist && playlist.isCurrentIndex(trackPosition);
                        boolean dirty = false;

                        if (isCurrent) {
                            audioService.
                                    retryCount = 0;
                            audioService.
                                    setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(trackPosition), 0);
                            }

                            dirty = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(trackPosition), 0);
                                dirty = true;
                            }
                        }

                        if (dirty) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            // Deletion goes directly to the bound cache service, or otherwise
                            // through a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.drarovik.flute.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // An unknown group goes to the superclass, and trackPosition -1 makes the return
                // value the superclass's answer; every known group returns true even if it did
                // nothing.
                default:
                    handled = super.onContextItemSelected(item);
                    trackPosition = -1;
                    break;
            }

            return trackPosition != -1 || handled;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request, then asks for storage write permission if needed, first
     * explaining why when the system says a rationale is due; the answer arrives in
     * onRequestPermissionsResult. With permission already granted the sound is set at once and the
     * pending values are cleared.
     */
    private void requestFilePermission(int ringtoneType, int trackPosition) {
        pendingPermissionType = ringtoneType;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String request = getString(R.string.file_save_permission_request);

                showPermissionDialog(request, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType when the
                                // button is pressed.
                                ActivityCompat.requestPermissions(Audio584181.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            }
            else {
                // The ringtone type is passed as the request code so onRequestPermissionsResult
                // knows which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling the
     * dialog goes to cancelListener.
     */
    private void showPermissionDialog(String request, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        dialogBuilder.setMessage(request).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 set the matching sound when the first result is granted; an empty
     * result array counts as a denial. The pending values are cleared after any request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * The positive button opens the system screen for this package's write-settings access with
     * request code 50, which onActivityResult handles; the other outcomes abandon the flow.
     */
    private void requestSettingsPermission(int ringtoneType, int trackPosition) {
        pendingPermissionType = ringtoneType;
        pendingTrackPosition = trackPosition;

        String request = getString(R.string.write_settings_permission_request);

        showPermissionDialog(request, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Below API 23 the WRITE_SETTINGS permission is granted at install time, so no check is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * May be called off the UI thread, so after clearing the task fields it posts the work to the
     * handler. The posted work removes the progress dialog, fills the trackInfo fields and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        // run this on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Null metadata, or the TrackMetadata.empty() instance, gives just the item
                    // title and an empty stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: title "Radio" and stream title "Live" give "Radio", two
                            // line separators, then "Live".
                            trackInfoTitle = item.title + newLine  + newLine  + metadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();

                        // A non-zero streamStatus selects the online text; listener counts and
                        // bitrate follow on separate lines.
                        builder.append(getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine );

                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(newLine );

                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        builder.append(newLine );

                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        builder.append(newLine );

                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = builder.toString();
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The first showDialog(2) runs onCreateDialog, then onPrepareDialog on each
                    // showing.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        pendingTrackItem = null;
    }

    /**
     * Null gives false. Example: lastFailedUrl "a" and url "a" give false, so onPrepareDialog
     * shows empty metadata instead of starting another lookup.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id){
        // Managed dialogs: the Activity keeps the created dialog until removeDialog, calling
        // onPrepareDialog before each showing.
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                .create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog so
                // the next showDialog(3) builds it afresh; with no task running nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                removeDialog(3);
                            }
                        }
                    }
                );

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown only when its string is non-empty; a missing title falls back to
        // the track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // make sure layout has been created
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restores the offset saved before recreation, or 0 after new
                                    // details.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the lookup for the pending item: live streams with a new URL use
            // StreamMetadataTask, assets use AssetInfoTask on a descriptor opened from the APK's
            // assets, and other files use FileInfoTask.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item.source.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackItem = item;

                    	StreamMetadataTask.AudioListener callback = new Audio584181AudioListener(this, item);

                        trackInfoTask = new StreamMetadataTask(callback);
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        // showTrackInfo posts its work, so removing the progress dialog happens
                        // after this prepare call returns.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    TrackInfoCallback callback = new Audio584181TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                    	AssetInfoTask assetTask = new AssetInfoTask(callback);
                    	trackInfoTask = assetTask;

                        // read the audio file details from the assets
                        try {
                            String fileName = item.uri;

                            // Example: folder "F" and uri "a.mp3" open "F/a.mp3"; a null or empty
                            // folder opens the uri unchanged.
                            String baseDir = playlist != null ? playlist.folder : "Audio584181/playlist_1023041_806347_584181";
                            if (baseDir != null && !"".equals(baseDir)) {
                                fileName = (baseDir + "/") + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(fd);
                        }
                        catch (IOException e) {
                            // The task and pending item are cleared and
                            // Audio584181ShowTrackInfoRunnable is posted for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio584181ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                    	trackInfoTask = new FileInfoTask(callback);
                    	trackInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // nothing to look up, close the progress dialog
                if (handler != null) {
                    handler.post(new Audio584181TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted and a request is pending,
        // the storage permission step follows; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    requestFilePermission(pendingPermissionType, pendingTrackPosition);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // set file as sound
    private void setAsSound(int toneLocation, int soundType) {
        // Requires mounted external storage and a valid index. Live streams are refused, and so is
        // a ringtone on a device that isn't a phone; otherwise SetRingtoneService gets the item,
        // the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(toneLocation)) {
                    audioItem = playlist.getItem(toneLocation);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.drarovik.flute.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound have labels; any other value throws.
     */
    private String getSoundTypeLabel(int soundType) {
        String label;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return label;
    }

    private String describeTrack(AudioItem item) {
        String description = "";

        // Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)",
        // and a URL item gets its uri after a space. Without a title, the uri alone is used. The
        // result is always wrapped in listening_to, even when empty.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumOK = album != null && album.length() > 0;
                boolean artistOK = artist != null && artist.length() > 0;
                boolean yearOK = year != null && year.length() > 0;

                // The album comes first when present: album "Best" and year "2001" with no artist
                // give "Song (Best, 2001)".
                if (albumOK || artistOK || yearOK) {
                    title += " (";

                    if (albumOK) {
                        title += album;

                        if (artistOK) {
                            title += ", " + artist;
                        }

                        if (yearOK) {
                            title += ", " + year;
                        }
                    }
                    else if (artistOK) {
                        title += artist;

                        if (yearOK) {
                            title += ", " + year;
                        }
                    }
                    else if (yearOK) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                description = title;
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Dispatches on the clicked view's id to the transport, shuffle and repeat controls.
     */
    @Override
    public void onClick(View v){
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // The service receives this playlist and a play intent for its current index, or 0
                // when there is no playlist; a playlist with no current track gives -1, which is
                // sent unchanged.
                if (audioService != null) {
                    audioService.
                            setPlaylist(playlist);
                    audioService.
                            retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // If the service plays this playlist it moves tracks itself; otherwise only the
                // local index moves and the rows redraw, with nothing played.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceCause.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode) {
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

    // refresh handling
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;

    /**
     * Without the menu item the request waits in refreshPending, which onCreateOptionsMenu honours
     * and onSaveInstanceState preserves.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared as well, so a stopped spinner is not restarted when the menu is
     * rebuilt.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshPending = false;
    }

    /**
     * Finds the seek bar again and shows the player's state when the service plays this playlist;
     * otherwise disables the bar and resets time, buttons and title to idle.
     */
    private void updatePlaybackUi() {
        // set seekbar progress
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's range is the service's duration, so progress and position
                    // share a unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when the title view was dropped, or the
                    // current title is null or no_track; the local variable shadows the field,
                    // which setTrackTitle updates anyway.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String statusText = audioService.getNowPlayingText();
                        setTrackTitle(statusText);
                    }

                    int position = audioService.getPosition();
                    // -1 means the position is unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, the progressUpdater loop is started on the seek bar's message
                    // queue.
                    if (audioService.isPlaying()) {
                        // playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A listener is installed on each call; a user drag seeks only when the service
                // still plays this playlist, though the time label follows the drag regardless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();

                setPlayPauseVisible(playing);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // This also stores no_track in statusText, which later title checks compare
                // against.
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service once a second while it is playing and reposts itself; the loop ends when
     * playback stops or onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    // ProgressBar clamps the -1 to its minimum.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.drarovik.flute.Audio584181.PlaylistManager.action.LOAD", null, this, Audio584181_PlaylistManager.class);
        loadIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584181_playlist.json");
        loadIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * This screen's playlist is made the manager's current playlist before the SAVE intent goes
     * out; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.drarovik.flute.Audio584181.PlaylistManager.action.SAVE", null, this, Audio584181_PlaylistManager.class);
        saveIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584181_playlist.json");
        Audio584181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // hand the new playlist to the service, keeping the service's current track and player state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service playlist skips straight to handing over the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                // If the service's playlist is not the same as the old local one, it must match
                // the new one or the service is left untouched; then the service's current track
                // is located in the new playlist.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the item being played;
                    // otherwise the item is looked up in the new playlist, first as an item and
                    // then by uri. Example: the playing item moved from index 4 to 2 gives 2, and
                    // an index not found leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * visible asks for the pause button; it is shown only when the service also plays this
     * playlist, and exactly one of play and pause is visible.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean isPlaying = visible && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys, separate from the
     * activity preferences used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.drarovik.flute.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and preferences in that
     * order; commit writes synchronously before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist; the service's playlist is shuffled too
     * unless it already has the same order as the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = playlist != null && audioPlaylist.hasSameOrder(playlist);
                if (!samePlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * With shuffle on only the tint changes; the drawable stays as last set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the active tint, OFF
     * the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins, with OFF when the key is absent; the playlist and service
     * fallbacks are reached only if getPrefs returns null. valueOf throws for a stored name that
     * is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * One Toast is reused, so each message replaces the text of the same toast instead of creating
     * a new one.
     */
    private Toast statusToast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so it can still be saved and
        // compared.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible, as listIndex for
     * refreshPlaylistView, plus the playlist's player state name and current index when a playlist
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", position);

                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Does nothing until the current-time view has been found.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a bound cache service and a non-empty name; the file path comes from
     * cacheService.getPath.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    }

    // inner classes
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read the activity's
         * playlist, services and list through it.
         */
        Audio584181 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] items) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;

            // Compares each tracked cache record with the file on disk and with the player's
            // state, off the UI thread; nothing happens without a playlist and a bound cache
            // service.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean usePermFilesDir = CacheSettings.isAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in so no row counts
                    // as the current track.
                    AudioItem currentTrackItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentTrackItem);

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned record is unpinned when permanent storage is
                                // unavailable or its file is gone; an unpinned DOWNLOADED record
                                // is pinned when its file exists and reset to NONE when it does
                                // not.
                                if (cacheItem.pinned) {
                                    boolean downloadOK = usePermFilesDir && activity.cachedFileExists(cacheItem.fileName);
                                    if (!downloadOK) {
                                        activity.cacheService.setPinned(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check to see if the file exists
                                    boolean downloadOK = usePermFilesDir && activity.cachedFileExists(cacheItem.fileName);
                                    if (downloadOK) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // state comes from the CacheItem fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-stream tracks start
                                // downloading; PLAYING or STREAMING records of tracks not being
                                // played become STOPPED.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinned and downloaded checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean downloadOK = usePermFilesDir && activity.cachedFileExists(cacheItem.fileName);
                                    if (!downloadOK) {
                                        activity.cacheService.setPinned(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check to see if the file exists
                                    boolean downloadOK = usePermFilesDir && activity.cachedFileExists(cacheItem.fileName);
                                    if (downloadOK) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            // True when any record changed.
            return Boolean.valueOf(dirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows redraw only when the background pass changed at least one record and the task
            // was not cancelled.
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty) {
                if (activity.playlistView != null) {
                    // back on the UI thread, mark the adapter dirty
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
