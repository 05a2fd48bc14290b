/*
 * Shows a playlist of audio tracks and controls their playback through a bound AudioService, while
 * a playlist manager service loads, expands and saves the playlist in the background. onCreate
 * either builds the playlist at once from resource arrays or, for an expandable playlist, asks the
 * manager for a saved copy; the manager answers with local broadcasts, and PlaylistManagerReceiver
 * installs the result, matches it to the service's playlist and refreshes the list. onStart binds
 * the player service and registers three local receivers, and onStop unbinds it and unregisters
 * them. Player state comes back as broadcasts that switch the play and pause buttons, the seek
 * bar, the time labels and a blinking time display. Shuffle and repeat modes persist in a shared
 * preferences file. Context-menu actions set a track as a ringtone, notification or alarm sound
 * after a write-settings then storage permission chain, or share a track or show its info.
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
import android.content.res.Resources;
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
 * Audio player activity showing a playlist.
 */
public class Audio584180 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean playerControlsEnabled = true;

    /** The current playlist, or null if not loaded. */
    private Playlist playlist;

    /** The cache host to manage cache service connection. */
    private AudioCacheHost cacheHost;

    /** The current playlist. */
    protected RecyclerView recyclerView;

    /** List item layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The refresh action icon. */
    private MenuItem refreshItem;

    /** Whether to start the progress bar when the refresh action is ready. */
    private boolean startProgressWhenReady;

    /** Whether showing the refresh action. */
    private boolean needRefreshAction;

    /** Whether configuration is changing. */
    private boolean configChanging;

    /**
     * -1 means not resolved yet; onCreate fills it from the theme colour index, and share messages
     * use it to pick a label when no track text is available.
     */
    int brandIndex = -1;
    /**
     * When true, the first track starts once both a playlist and a connected service exist;
     * onCreate sets it false, and each attempt clears it.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and updateAdapter first sees both a playlist and a service resets it to
     * -1, so the request fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Tint for active controls and text; applyColors replaces it with a colour from the toolbar
     * theme or with the colour passed by the swatch callback.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyColors starts it as
     * a copy of accentColor and, when a toolbar theme is set, derives it from the accent through
     * ThemeUtils.
     */
    private int inactiveColor = -536870913;
    /**
     * Background colour of the player bar, set from the toolbar swatch when one arrives.
     */
    private int controlsColor;

    /**
     * Sound action waiting on permissions: 1 ringtone, 2 notification, 3 alarm, -1 none. It is
     * saved in the instance state, so the chain survives recreation while the settings screen or
     * the permission dialog is in front.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track the pending sound action applies to, -1 when none; it is always
     * cleared together with permissionRequestCode.
     */
    private int permissionTrackIndex = -1;

    /** Context menu and options menu entries. */
    private boolean ringtoneMenuEnabled = true;
    /**
     * Like ringtoneMenuEnabled, these flags decide both whether onCreateContextMenu adds an entry
     * and whether onContextItemSelected acts on it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Governs the share action in the options menu, shown as a toolbar icon, apart from the
     * per-track share entry that shareMenuEnabled governs.
     */
    private boolean showShareOption = true;

    /** The active player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Services */
    private AudioService audioService;
    /**
     * True once onServiceConnected has run; cleared on disconnect and in onStop. playTrack uses it
     * to decide between binding and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop unbinds. onStart checks it with serviceBound, so
     * no second bind is issued while one is pending.
     */
    private boolean serviceBinding = false;
    /**
     * Connection to the player service. Its connect callback brings the activity's playlist and
     * the service's playlist into line before any auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder hands the service over through serviceReference. The checks on
            // audioService below allow for a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first, so the seek bar and buttons reflect the service's
            // track before the playlist is reconciled.
            updatePlayerUi();
            isDebugLogging();

            // Resume blinking
            if (audioService != null && isOurPlaylistPlaying())
            {
                // A paused track of this playlist restarts the blinking time display, as the
                // Paused broadcast does.
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    // Check if the service has our playlist
                    Playlist serviceOwned = audioService.getPlaylist();
                    // A missing or empty service playlist is replaced outright by ours, and
                    // auto-play is set from the cache flag.
                    if (serviceOwned == null || serviceOwned.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                    }
                    else
                    {
                        // When the service already holds an equal playlist, the activity adopts
                        // the service's instance. Both then share one current index and player
                        // state, and the adapter is pointed at that instance.
                        if (playlist.matches(serviceOwned))
                        {
                            playlist = serviceOwned;

                            audioService.retryCount = 0;
                            audioService.setAutoPlay(isCacheEnabled());
                            isCacheEnabled();

                            // Only an existing adapter is retargeted here; when none exists yet,
                            // updateAdapter later creates one from the playlist field, which now
                            // holds the service's instance.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                                playlistAdapter.setPlaylist(serviceOwned);
                            }
                        }
                    }
                    isCacheEnabled();

                    // If we have a track to play, start it
                    if (autoPlayTrack >= 0)
                    {
                        // An explicit track index takes precedence over autoPlayFirst. Both flags
                        // are cleared, so updateAdapter will not start the same request again.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }

                    // Or if we want to autoplay the first track
                    else if (autoPlayFirst)
                    {
                        // Starts index 0 of the playlist.
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // Show the saved repeat and shuffle mode
            final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // The indicators come from the saved preferences rather than from the service, so they
            // agree with the menu check marks and the toggle buttons.
            updateShuffleIndicator(shuffleMode);
            final Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; the audioService field keeps its value until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Set by cacheConnection when it connects. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to the cache service; on connect it selects the cache index files before anything
     * uses the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set the cache index files
            AudioCacheService cacheService = audioCacheService;
            // Selects the shared index file first and then merges this activity's own index file
            // into it, so the merge lands in the shared file.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio584180_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheHost is dropped together with the bound flag when the service goes away.
            cacheHost = null;
            isCacheEnabled();
        }
    };

    /**
     * Each receiver field is null while it is not registered: onStart creates and registers it
     * only when the field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /** Blink indicator. */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The visibility is applied before the flag flips, so successive ticks alternate
                // between shown and hidden. INVISIBLE keeps the label's space, so the layout does
                // not shift while it blinks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Next visibility the blink toggle will apply; stopBlinking forces the label visible without
     * resetting this flag.
     */
    private boolean blinkVisible = false;

    /** Handler for UI updates. */
    private final Handler handler = new Handler();

    /** View for current track's info. */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved across recreation and applied again when
     * the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track-info dialog. The fields outlive the dialog so
     * onSaveInstanceState can restore an open one; null or empty fields hide their section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is under way. It is parcelled into
     * the saved state under GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. Cancel paths call cancel(true) on it and then set it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the metadata dialog is meant to be visible. It is saved in the instance state,
     * and a true value makes onCreate treat the start as a restore when choosing the playlist age
     * limit.
     */
    boolean showingTrackInfo;
    /**
     * volatile, so a write from another thread becomes visible to the UI thread. isNewUrl compares
     * against it, and a matching stream URL shows the item's own details instead of fetching
     * stream metadata.
     */
    volatile String lastFailedUrl;

    /**
     * Drops the reference to the fetch task without cancelling it.
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    /**
     * Makes the next metadata dialog open at the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Marks that no fetch is pending.
     */
    void clearTrackInfoItem()
    {
        trackInfoItem = null;
    }
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /** Whether the playlist can be expanded. */
    private boolean playlistExpandable;

    /** The external storage cache sync task. */
    private CacheSyncTask cacheTask;

    /** The static parent reachability status. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // The checker is static, so one answer is shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // The candidate parent activities are listed in a string-array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio584180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getAnalyticsEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which needs it to register the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584180_activity_title);

        // Inflate the player
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // Layouts without a player bar have no stub, and the player setup below tolerates that.
        // NO_ID leaves the inflated root with the id from its own layout, which
        // onToolbarSwatchReady looks up as music_controls.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Register click listener for our player buttons
        if (playButton == null)
        {
            // The play and pause buttons are cached in fields; updatePlayButtons looks them up in
            // the same lazy way, so both paths share one instance.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat are not cached; onClick tells every button apart by view
        // id.
        ImageButton ibutton = (ImageButton) findViewById(R.id.prev);
        if (ibutton != null)
        {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton) findViewById(R.id.next);
        if (ibutton != null)
        {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibutton != null)
        {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibutton != null)
        {
            ibutton.setOnClickListener(this);
        }

        // The list view is required by the audio_main layout; unlike the player buttons, it is
        // used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged does not relayout the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance from the current theme.
        if (brandIndex == -1)
        {
            brandIndex = ColorUtils.getThemeColorIndex(this);
        }

        // Restore instance state
        boolean startingTrackInfo = false;
        // State is restored before the playlist is loaded, because the age decision below depends
        // on whether the track-info dialog was open.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startingTrackInfo = showingTrackInfo;
            // Every key read here matches one written in onSaveInstanceState; renaming one side
            // alone loses that value.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // Check the saved track
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means a fetch was in progress. It counts as starting track info, so
            // the saved playlist is requested with no one-day age limit.
            if (trackInfoItem != null)
            {
                startingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is pushed into the title view, so it shows before the service
            // reconnects.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // Restores whether the refresh spinner should start once the options menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Both default to -1, so a bundle without these keys means no pending sound action.
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
        }

        // Check for new intent
        Intent currentIntent = getIntent();
        // Only a fresh launch reads the intent. After recreation autoPlayTrack stays -1, so a
        // rotation does not restart the requested track.
        if (currentIntent != null && savedInstanceState == null)
        {
            // Pick up arguments to auto-play a track
            autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);
            currentIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is switched off for this screen.
        autoPlayFirst = false;

        // If the manager is already loading or expanding, the activity waits for its broadcast
        // instead of sending another request.
        if (!Audio584180_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Package playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio584180_track_types, R.array.Audio584180_track_files);
            // An expandable playlist is fetched through the manager, asynchronously; otherwise it
            // is built here, synchronously, from the resource arrays.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Age limit in milliseconds handed to the manager; it stays 0 when track info was
                // showing or starting.
                long ageLimit = 0L;

                // Check if this is a new state and the saved playlist is stale
                if (!showingTrackInfo && !startingTrackInfo)
                {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A fresh start asks for a saved
                    // playlist no older than that.
                    ageLimit = 24 * 60 * 60 * 1000L;
                }

                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes
                // the receiver call expandPlaylist.
                loadPlaylist(ageLimit);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Asset folder of the bundled tracks. onPrepareDialog prefixes asset paths with
                // playlist.folder and SetRingtoneService receives it too.
                builder.folder = "Audio584180/playlist_1023041_806347_584180";

                // The four arrays supply files, titles, descriptions and types by index, so their
                // entries belong together position by position.
                builder = builder.withResources(this, R.array.Audio584180_track_files, R.array.Audio584180_track_titles, R.array.Audio584180_track_descriptions, R.array.Audio584180_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved shuffle and repeat modes go into the new playlist, so the first play
                // honours them.
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                // The owner class name is recorded in the playlist.
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // The list can show at once because this playlist is complete when built.
                updateAdapter();
            }
        }
        else
        {
            // After recreation these flags came from the bundle; they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio584180_track_types, R.array.Audio584180_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check if we're already refreshing
            if (Audio584180_PlaylistManager.isExpanding(this))
            {
                // The refresh item may not exist yet; startRefreshAnimation then sets
                // startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Activate ads
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Display metrics
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, so the rotation is read only after a check.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the accent from the toolbar theme.
        applyColors(-1);
    }

    /**
     * -1 means take the accent from the toolbar theme, and any other value is used as given. With
     * -1 and no toolbar theme attribute, the previous accent stays. Play, pause, prev, next and
     * the title and time texts get the accent; the shuffle and repeat indicators get the inactive
     * tint, which updateShuffleIndicator and updateRepeatIndicator replace when their mode is on.
     */
    private void applyColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.accentColor = accentColor;
        }
        // The inactive tint starts as the accent and stays so when no toolbar theme is set.
        inactiveColor = this.accentColor;

        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        // Player controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        // -1 means no swatch: the bar background is left alone, but the accent is still applied.
        if (swatchColor != -1)
        {
            controlsColor = swatchColor;
            // Finds the player bar through the id its inflated root keeps from the music_controls
            // layout.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(controlsColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from preferences again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Start audio service
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService, so a second onStart while the bind is still pending does not
            // bind twice.
            serviceBinding = true;
            Intent playerIntent = new Intent("com.drarovik.flute.audio.action.START", null,
                this, AudioService.class);
            playerIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows later on
            // the main thread.
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for player service messages
        if (audioServiceReceiver == null)
        {
            // LocalBroadcastManager delivers only broadcasts sent within this app's process.
            IntentFilter intentFilter = new IntentFilter("com.drarovik.flute.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drarovik.flute.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drarovik.flute.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drarovik.flute.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new com.drarovik.flute.Audio584180.AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register receiver for ringtone set messages
        if (setRingtoneReceiver == null)
        {
            // Ringtone result actions from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.drarovik.flute.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.drarovik.flute.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new com.drarovik.flute.Audio584180.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register receiver for playlist manager messages
        if (playlistManagerReceiver == null)
        {
            // The five manager actions; PlaylistManagerReceiver handles them, doing nothing for
            // PLAYLIST_SAVED.
            IntentFilter intentFilter = new IntentFilter("com.drarovik.flute.Audio584180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.drarovik.flute.Audio584180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.drarovik.flute.Audio584180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.drarovik.flute.Audio584180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drarovik.flute.Audio584180.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new com.drarovik.flute.Audio584180.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update UI
        updatePlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check playlist status
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Returning from the stopped state checks the manager again: EXPANDED sends a new
            // expand request, and SAVED reloads the saved file with the one-day limit.
            PlaylistStatus playlistStatus = Audio584180_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save list position and player state for next time
        savePlaybackState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it to true.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner loads again once the base class reports the delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Auto-save playlists that aren't handled by the playlist manager
        if (playlistExpandable)
        {
            // Skipped while the manager is busy, so this save does not overlap a running save or
            // expand.
            if (!Audio584180_PlaylistManager.isSavingOrExpanding(this))
            {
                // Hands the current playlist to the manager and asks it to write
                // Audio584180_playlist.json; skipped while the manager is already saving or
                // expanding.
                savePlaylist();
            }
        }

        // Release background threads
        if (cacheTask != null)
        {
            // cancel(true) may interrupt doInBackground; its loops also check isCancelled before
            // each track.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service
        if (serviceBinding)
        {
            // Keyed on serviceBinding, which stays true from bindService until here, even when
            // onServiceConnected never ran.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null)
        {
            // Receivers are removed on stop, so broadcasts while the screen is hidden change
            // nothing here; onStart registers new ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Setting seekBar to null also ends the one-second loop: progressUpdater stops reposting
        // itself when it finds no seek bar. The title view is looked up again the next time
        // setStatusText runs.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and its deferred-start flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata fetch still running and drops the pending item.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Null pointers
        audioService = null;
        // Stopped so that Blinker ticks no longer reach currentTimeView.
        blinker.stop();

        // Let the activity be destroyed
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set while the instance is retained for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a fetch in progress is saved; onCreate reads it back and then counts the start as
        // showing track info.
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read live from the dialog's ScrollView, so the restored dialog opens at
        // the same place.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner and refresh-action flags, so onCreateOptionsMenu can rebuild the refresh
        // action after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PermissionTrackIndex", permissionTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist()
    {
        // The intent goes to the application context's manager service; the extras below tell it
        // where the tracks come from and what file to write.
        Intent pmIntent = new Intent("com.drarovik.flute.Audio584180.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio584180_PlaylistManager.class);

        // The template carries folder, modes and owner, and reaches the manager through a static
        // setter rather than the intent, so it is never parcelled.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio584180/playlist_1023041_806347_584180";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist template = builder.build();

        Audio584180_PlaylistManager.setPlaylist(template);

        pmIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584180_track_files);
        pmIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584180_track_titles);
        pmIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584180_track_descriptions);
        pmIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584180_track_types);
        // The same file name as loadPlaylist and savePlaylist, so an expanded playlist is the one
        // a later load reads.
        pmIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584180_playlist.json");
        // Asks the manager to save once expansion completes.
        pmIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(pmIntent);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Updates the playlist adapter with the new playlist items.
     */
    private void updateAdapter()
    {
        // Broadcast handlers call this as well, so the list view is checked first.
        if (recyclerView == null)
        {
            return;
        }

        // Create adapter if it doesn't exist
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once, with this activity as both click and context-menu listener;
        // later calls only swap its playlist.
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584180));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to last list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row, written by savePlaybackState, so the list
            // reopens where it was left; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play interrupts only a stopped player, or a paused one holding a different
        // playlist; a paused track of this playlist is left for the user to resume. For example,
        // with autoPlayTrack 3 and the service paused on this playlist, nothing plays, yet
        // autoPlayTrack still becomes -1.
        if (playlist != null && audioService != null)
        {
            // If we have a track to play, start it
            if (autoPlayTrack >= 0)
            {
                boolean isLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLoaded))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            // Or if we want to autoplay the first track
            else if (autoPlayFirst)
            {
                boolean isLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLoaded))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no request pending, nothing else here needs doing.
                return;
            }

            autoPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(int tag)
    {
        // Only non-negative tags are treated as track indexes.
        if (tag >= 0)
        {
            playTrack(tag);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes index the current track, then hands the whole playlist to the service and sends it a
     * play command for that index. The command is sent only when the adapter has an item at index
     * and a service is connected; the local index changes either way.
     */
    private void playTrack(int index)
    {
        // Load the selected track and play
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so a row with no adapter item plays
        // nothing.
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Auto-play is turned off, so the service plays only what this command asks for.
            audioService.setAutoPlay(false);
            // The service supplies both the action and its class, so the command matches the bound
            // service.
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", index);

            // Let the service handle stopping and starting the player
            startService(playerIntent);

            // The service name might have changed
            trackTitleView = null;

            // Show controls
            if (!serviceBound)
            {
                // When not bound, binding with the same intent makes onServiceConnected refresh
                // the UI once it connects; when bound, the UI is refreshed right away.
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Shuffle and repeat modes live in this fixed-name file, apart from the per-activity
        // preferences that hold the list position.
        return getSharedPreferences("com.drarovik.flute.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores it
     * under REPEAT_MODE and toasts message when it is non-empty. The options menu passes null for
     * no toast; the indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save it
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next loadRepeatMode call already sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it for SHUFFLE, then on the service's
     * playlist, stores it under PLAYLIST_MODE and toasts any non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when its order differs from ours. When both
            // are the same instance, just shuffled above, hasSameOrder holds and it is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
            {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save it
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String repeatModeString =
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A missing key yields OFF through the default. valueOf throws
            // IllegalArgumentException for a stored name that is not a RepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        // Fallback order: local playlist, then the service, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String shuffleModeString =
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Called from onPause and before a refresh. Stores the first fully visible row and, when a
     * playlist exists, its player state and current index, all in the per-activity preferences.
     */
    private void savePlaybackState()
    {
        // Get current scroll
        if (layoutManager != null)
        {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list or a row taller than the
            // screen; 0 is stored instead.
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Items for a disabled share option or refresh are removed from the inflated menu below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Icon for share
        if (showShareOption)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                // Share always appears as a toolbar action with the share icon.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh button
        if (needRefreshAction)
        {
            // The item is kept so startRefreshAnimation can put the progress view on it. A start
            // requested before the menu existed runs now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Set to null, so later spinner calls fall back to the deferred flag instead of using
            // a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check marks are rebuilt from saved preferences each time the menu opens, so they also
        // reflect changes made with the indicator buttons.
        MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);
        if (shuffleOptions != null)
        {
            SubMenu submenu = shuffleOptions.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatOptions = menu.findItem(R.id.repeat_mode);
        if (repeatOptions != null)
        {
            SubMenu submenu = repeatOptions.getSubMenu();
            if (submenu != null)
            {
                int itemId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                // default sits with OFF, so an unexpected mode still checks an item.
                default:
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // The go-to-current-track entry only shows a toast here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The position is saved before expanding, so updateAdapter scrolls back to it when the
            // expanded list arrives.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.share:
            String message = "";
            AudioItem audioItem;
            // Prefers what the service is playing: its now-playing text, unless empty or the
            // no-track placeholder, then the item's URI when it has one. Text T and URI U give
            // listening_to(T) + " " + U.
            if (audioService != null && audioService.hasTrack())
            {
                // Player has a track - name of track
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, trackName);
                }

                // Link
                audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
            else
            {
                // No track in the player - current track of the playlist
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no track in the player, the playlist's current item is described
                    // instead.
                    audioItem = playlist.getCurrentItem();
                    message = describeNowPlaying(audioItem);
                }
            }
            // Share intent needs something
            if (message.length() == 0)
            {
                // An empty message falls back to the label chosen by brandIndex, because the
                // ACTION_SEND intent carries text.
                message = getString(R.string.listening_to, ColorUtils.getLabel(this, brandIndex));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                // The stop command goes to the service; without a service the item still counts as
                // handled.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            // Shuffle changes from the menu leave handled false, so the base class also receives
            // the item.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }

        // Any item not handled above reaches the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a playlist that matches ours, whatever its play state. Broadcast
     * handling, prev and next, seeking and the play and pause buttons are all gated on it.
     */
    private boolean isOurPlaylistPlaying()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int tag)
    {
        // Every entry's item id is the track index, and its group id selects the action in
        // onContextItemSelected: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
        if (playlist != null && playlist.isValidIndex(tag))
        {
            AudioItem audioItem = playlist.getItem(tag);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item.
                menu.add(6, tag, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                // The ringtone entry appears only on devices whose telephony service reports a
                // phone type.
                if (hasPhoneService())
                {
                    menu.add(1, tag, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, tag, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, tag, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, tag, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index; -1 carries none, so the base class handles it.
        int tag = item.getItemId();
        if (tag == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        case 1:
            if (ringtoneMenuEnabled)
            {
                // Writing settings is needed before the storage permission
                if (canWriteSettings())
                {
                    // When settings can be written, the flow goes straight to the storage
                    // permission; otherwise requestWriteSettings stores the action and
                    // onActivityResult resumes it.
                    requestStoragePermission(1, tag);
                }
                else
                {
                    requestWriteSettings(1, tag);
                }
            }
            break;

        case 2:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(2, tag);
                }
                else
                {
                    requestWriteSettings(2, tag);
                }
            }
            break;

        case 3:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(3, tag);
                }
                else
                {
                    requestWriteSettings(3, tag);
                }
            }
            break;

        case 4:
            if (shareMenuEnabled)
            {
                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(tag);
                    if (audioItem != null)
                    {
                        // Shares the description of this row's item, whatever is playing.
                        String message = describeNowPlaying(audioItem);
                        if (message.length() == 0)
                        {
                            message = getString(R.string.listening_to, ColorUtils.getLabel(this, brandIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;

        case 6:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(tag);

                if (audioItem != null)
                {
                    audioItem.source.isLiveStream();

                    // Track info is fetched while the progress dialog shows
                    trackInfoItem = audioItem;
                    // trackInfoItem is set before showDialog, because onPrepareDialog for the
                    // progress dialog reads it to choose and start the fetch.
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;

        case 11:
            // Download and play
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(tag);

                // Only cacheable items that are not live streams can be downloaded.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                {
                    // Fresh request codes keep PendingIntent.getService from returning an earlier
                    // PendingIntent with the same action and component, whose old extras would
                    // otherwise be used.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.drarovik.flute.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", tag);
                    playIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                    }
                    playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio584180_PlaylistManager.getActionPrefix());
                    // The title is attached only when non-empty.
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.drarovik.flute.extra.TITLE", title);
                    }
                    // The play command carries a PendingIntent for the manager's load action on
                    // this playlist's file.
                    Intent loadIntent = Audio584180_PlaylistManager.createLoadIntent(this, "Audio584180_playlist.json");
                    playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    // onFinishIntent wraps the play command. It goes to the bound cache service
                    // directly, or as the AUTOPLAY_INTENT extra of a download intent.
                    final PendingIntent onFinishIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (onFinishIntent != null)
                    {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri,
                                false, true, onFinishIntent);
                        }
                        else
                        {
                            // Download
                            Intent downloadIntent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT", onFinishIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        // A null PendingIntent means the play command could not be wrapped, so no
                        // download starts.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12:
            // Download
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(tag);

                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                {
                    // Plain download without autoplay, by direct call or by intent like group 11.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        case 13:
            // Cancel download
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(tag);

                if (audioItem != null)
                {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case 14:
            // Groups 14 and 15 both start this row's track.
            playTrack(tag);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case 15:
            playTrack(tag);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause
            if (audioService != null && playlist != null)
            {
                boolean isLoaded = playlist.matches(audioService.getPlaylist());
                // Pause acts only when the service holds this playlist and the row is its current
                // track.
                if (isLoaded && playlist.isCurrentIndex(tag))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case 17:
            // Stop
            if (audioService != null && playlist != null)
            {
                boolean isLoaded = playlist.matches(audioService.getPlaylist());
                if (isLoaded && playlist.isCurrentIndex(tag))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case 18:
            // Rewind
            if (audioService != null && playlist != null)
            {
                boolean handled = false;
                // When the row is the current track of the loaded playlist, the player seeks to 0
                // and the stored progress is reset. Otherwise only the cache's stored progress is
                // reset, which needs the bound cache service. The list is redrawn only when one of
                // these ran.
                boolean isLoaded = playlist.matches(audioService.getPlaylist());
                if (isLoaded && playlist.isCurrentIndex(tag))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUriAt(tag), 0);
                    }
                    handled = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUriAt(tag), 0);
                    handled = true;
                }
                if (handled)
                {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19:
            // Delete cached file
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(tag);

                if (audioItem != null)
                {
                    // Deletes by direct call when bound, otherwise with a DELETE intent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.drarovik.flute.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every group above reports the item as handled, even when its conditions skipped the
        // action.
        return true;
    }

    /**
     * Ids of the managed dialogs: PROGRESS shows while info is fetched, METADATA shows the result.
     */
    private static final int DIALOG_METADATA = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Stores the pending action first, so the rationale buttons and onRequestPermissionsResult can
     * finish or clear it. When the storage permission is already granted, the sound is set at
     * once: 1 maps to ringtone, 2 to notification, 3 to alarm.
     */
    private void requestStoragePermission(int requestCode, int tag)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = tag;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored action code doubles as the permission request code,
                                // so onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Audio584180.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending action, so no sound is set later.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
            case 1:
                setTrackAsSound(tag, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(tag, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(tag, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared once the sound has been handed to setTrackAsSound.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that branches on which; back or a touch outside goes to
     * onCancelListener.
     */
    private void showPermissionRationale(String message,
        DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // If request is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // permissionTrackIndex is restored from the saved state, so the track is still
                // known after recreation.
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // If request is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // If request is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared after every result, granted or not, so an old action cannot fire later.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Always shows the explanation first. OK opens the system write-settings page for this package
     * with request code 50, which onActivityResult matches; cancel or back clears the pending
     * action.
     */
    private void requestWriteSettings(int requestCode, int tag)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = tag;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.drarovik.flute"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions the method returns true
     * without a check.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the fetch state at once and posts all dialog work to the main handler, so callers on
     * other threads can use it.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            // Back on the UI thread
            handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(Audio584180.DIALOG_PROGRESS);

                            // Both null and the shared empty instance mean no stream metadata: the
                            // dialog shows the item title and no statistics section.
                            if (metadata == null || metadata == TrackMetadata.empty())
                            {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }
                            else
                            {
                                String nl = System.getProperty("line.separator");
                                // A stream title goes below the item title after a blank line, as
                                // in "Radio" + nl + nl + "Evening show".
                                if (metadata.getStreamTitle().length() > 0)
                                {
                                    trackInfoTitle = audioItem.title + nl + nl + metadata.getStreamTitle();
                                }
                                else
                                {
                                    trackInfoTitle = audioItem.title;
                                }
                                // Builds five lines: online or offline status, current and unique
                                // listeners, peak listeners, maximum listeners and bitrate.
                                trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                            }

                            // Artist, album and year are emptied, so onPrepareDialog hides those
                            // sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog reuses a dialog built earlier, and onPrepareDialog fills
                            // its views from these fields each time.
                            showDialog(DIALOG_METADATA);

                            isNewUrl(audioItem.uri);
                        }
                    });
        }
    }

    /**
     * False for null or for a URL equal to lastFailedUrl. onPrepareDialog then shows the item's
     * own details instead of fetching stream metadata.
     */
    private boolean isNewUrl(String url)
    {
        boolean isNew = false;
        if (url != null && !url.equals(lastFailedUrl))
        {
            isNew = true;
        }
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_METADATA:
            // Metadata text view
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // The inflated view stays in trackInfoView, so onPrepareDialog and onSaveInstanceState
            // can reach its text and scroll views.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.audio_context_menu_track_info);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Closing the dialog clears the flag, so it is not brought back after
                        // recreation.
                        showingTrackInfo = false;
                    }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
            });
            dialog = builder.create();
            break;

        case DIALOG_PROGRESS:
            // An indeterminate spinner, since the fetch gives no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Release background thread
                        if (trackInfoTask != null)
                        {
                            // Cancelling also removes the dialog, so the next showDialog builds a
                            // new one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Remove the dialog
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            break;

        default:
            // Ids not listed here go to the base class.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_METADATA:
            // Each section (artist, album, year, stream statistics, description) shows its
            // heading, divider and text only when its field is non-empty. Otherwise all three are
            // GONE, so no empty rows remain.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        // An empty title still shows a placeholder line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a post, so it runs after the new text is
                        // laid out; scrolling before that would be limited by the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Picks the fetch by item kind: live streams read stream metadata unless isNewUrl rejects
        // the URL, in which case the item's details show at once; assets open a file descriptor
        // under the playlist folder; other items pass their URI to a file task.
        case DIALOG_PROGRESS:
            // Get metadata from the selected track
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.source.isLiveStream())
                {
                    if (isNewUrl(audioItem.uri))
                    {
                        // Stream metadata
                        trackInfoItem = audioItem;
                        // The listener and the task are tied to this activity and item;
                        // trackInfoTask keeps the task so the cancel paths can stop it.
                        StreamMetadataTask.AudioListener streamCallback = new Audio584180AudioListener(this, audioItem);
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    trackInfoItem = audioItem;
                    TrackInfoCallback callback = new Audio584180TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        // Asset file
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            // Path to the file
                            String file = audioItem.uri;
                            // Falls back to the bundled folder when no playlist is loaded, so
                            // "a.mp3" opens as "Audio584180/playlist_1023041_806347_584180/a.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio584180/playlist_1023041_806347_584180";
                            if (folder != null && !"".equals(folder))
                            {
                                file = folder + "/" + file;
                            }

                            // Open resource
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(file);
                            // The descriptor is opened here on the UI thread, and only the read
                            // happens in the task.
                            task.execute(fileDescriptor);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // On failure the fetch state is cleared, and the progress dialog is
                            // replaced by the item's own title and description.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                // The runnable is posted, not run inline, so it executes after
                                // onPrepareDialog returns.
                                handler.post(new Audio584180ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Ordinary file
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        // Ordinary files and URIs go to the task as strings.
                        task.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // Back on the UI thread now
                if (handler != null)
                {
                    // Without an item, the failure runnable is posted to the UI thread.
                    handler.post(new Audio584180TrackInfoFailedRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Matches the code 50 used in requestWriteSettings.
            if (canWriteSettings())
            {
                // Continues to the storage step with the action stored before leaving for the
                // settings page.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        // The base class also receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Brings the cache records in line with the playlist and the player on a background thread,
     * then redraws the list if any record changed. The activity field must be set before execute,
     * since doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Intent, Void, Boolean>
    {
        /**
         * Activity whose playlist and services the task reads.
         */
        com.drarovik.flute.Audio584180 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Intent... inIntents)
        {
            boolean refresh = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                int count;

                // Check the preferences
                final boolean checkFile = CacheSettings.isAvailable();

                // QUEUED records start downloading only when auto-download is enabled.
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // loaded decides both the PLAYING and STREAMING cleanup and the status update
                    // below.
                    boolean loaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem = loaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean matchPlayer = item.isSameTrack(audioItem);
                            if (activity.audioCacheService.isTracked(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A pinned record whose file is gone is unpinned; when file checks
                                // are unavailable, fileCheckOk stays false and every pinned record
                                // is unpinned.
                                if (cacheItem.pinned)
                                {
                                    boolean fileCheckOk = false;
                                    if (checkFile)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                            fileCheckOk = file.exists();
                                        }
                                    }

                                    // File doesn't exist anymore
                                    if (!fileCheckOk)
                                    {
                                        activity.audioCacheService.setPinned(fromUri, false);

                                        // Update the icon
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileCheckOk = false;
                                    if (checkFile)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                            fileCheckOk = file.exists();
                                        }
                                    }

                                    // Mark as cached if the file is there, else reset the state
                                    if (fileCheckOk)
                                    {
                                        // A downloaded file that still exists becomes pinned; a
                                        // missing one resets the record to NONE.
                                        activity.audioCacheService.setPinned(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    // Update the icon
                                    refresh = true;
                                }

                                // The state is read from the same cacheItem after the updates
                                // above.
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (autoCache && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued downloads that aren't live streams
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING
                                    || cacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked PLAYING or STREAMING for a row the
                                    // player is not on is set to STOPPED.
                                    if (!loaded || !matchPlayer)
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            } // If in cache

                            // The row the player is on gets STREAMING, PLAYING or PAUSED to match
                            // the player; a stopped player leaves the record as it is.
                            if (loaded && matchPlayer)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    } // For each track
                } // If player is connected
                else
                {
                    // Check for download states
                    count = activity.playlist.size();
                    // Without a player connection, only the file checks run.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned)
                                {
                                    boolean fileCheckOk = false;
                                    if (checkFile)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                            fileCheckOk = file.exists();
                                        }
                                    }

                                    // File doesn't exist anymore
                                    if (!fileCheckOk)
                                    {
                                        activity.audioCacheService.setPinned(fromUri, false);

                                        // Update the icon
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileCheckOk = false;
                                    if (checkFile)
                                    {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                            fileCheckOk = file.exists();
                                        }
                                    }

                                    // Mark as cached if the file is there, else reset the state
                                    if (fileCheckOk)
                                    {
                                        activity.audioCacheService.setPinned(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    // Update the icon
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Show state changes
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Broadcasts about other playlists are dropped, so playback started from another screen does
     * not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check for matching playlist
            if (!isOurPlaylistPlaying())
            {
                return;
            }

            if ("com.drarovik.flute.broadcast.STATE_CHANGED".equals(action))
            {
                // Handle state changes
                String stateName =
                    intent.getStringExtra("com.drarovik.flute.extra.STATE");
                intent.getIntExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    // Preparing shows the pause button and resets the position to 0:00 while the
                    // new track loads.
                    updatePlayButtons(true);

                    stopBlinking();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    // Reset the position
                    if (seekBar == null)
                    {
                        // onStop sets seekBar to null, so it is looked up again here.
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updatePlayButtons(false);

                    stopBlinking();

                    // Keeps the no-track placeholder but clears any other title once stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText("");
                    }
                    break;

                case Playing:
                    isControlsEnabled();
                    // Playing refreshes the whole player UI, which also starts the one-second
                    // progress loop.
                    updatePlayerUi();

                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayButtons(false);

                    if (blinker != null)
                    {
                        // Paused starts the blinking time display; Preparing, Stopped and Playing
                        // stop it.
                        blinker.start();
                    }
                    break;
                }

                // Rows are redrawn after every state change, so per-row state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drarovik.flute.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position changed
                if (seekBar != null)
                {
                    // A missing extra reads as 0.
                    int position = intent.getIntExtra("com.drarovik.flute.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    isDebugLogging();
                }
            }
            else if ("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.drarovik.flute.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. While the service is stopped, other
                // text is blanked unless the placeholder is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            }
            else if ("com.drarovik.flute.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changed
            }
            else if ("com.drarovik.flute.broadcast.ERROR".equals(action))
            {
                // A null message leaves the status text unchanged.
                String message = intent.getStringExtra("com.drarovik.flute.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Reports a phone when the telephony service is unavailable; only PHONE_TYPE_NONE means no
     * phone.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, playlist present, a valid index with an item, not
     * a live stream, and a phone when the type is ringtone. Each failure shows a toast with the
     * reason. On success SetRingtoneService receives the item, the folder and the type.
     */
    private void setTrackAsSound(int tag, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.isValidIndex(tag) ? playlist.getItem(tag) : null;
                if (selectedItem != null)
                {
                    if (selectedItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.drarovik.flute.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                        return;
                    }
                }
                // Reached only when the index was invalid or held no item.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String errorString = getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeLabel(ringtoneType));
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name of a ringtone type.
     */
    private String ringtoneTypeLabel(int ringtoneType)
    {
        // Throws for any type other than the three RingtoneManager constants that setTrackAsSound
        // uses.
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.drarovik.flute.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.drarovik.flute.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the playing track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. When the service's playlist is another
        // instance than ours and does not match the new one, the service is left alone. Otherwise
        // the new playlist takes the service's playing track and player state and then replaces
        // the service's playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetComparison();

                // Check if our playlist is the one being played
                if (!servicePlaylist.isSameAs(playlist))
                {
                    // Only take over a playlist with the same tracks
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Match the playing track and playlist index
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when its item equals what is actually
                    // playing; otherwise the playing item is looked up in the new list, first by
                    // item and then by URI. For example, with item X playing and X at position 5
                    // of the new list, 5 becomes current.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        // Current isn't the playing track, try to get the playing track
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Carries the service's player state over to the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives the manager's results; both the loaded and the expanded case replace the playlist
     * field, sync it into the service and refresh the list and indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.drarovik.flute.Audio584180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: attach when a service exists and
                // has no playlist, or one matching our old playlist. A service playing another
                // screen's list leaves it false.
                boolean attachToService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                // Preserve repeat and shuffle mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Modes come from preferences, so the user's saved choice wins over whatever the
                // loaded file held.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager passes the playlist through a static getter, not through the intent.
                final Playlist playlist = Audio584180_PlaylistManager.getPlaylist();
                if (playlist != null)
                {
                    com.drarovik.flute.Audio584180.this.playlist = playlist;
                    com.drarovik.flute.Audio584180.this.playlist.repeatMode = repeatMode;
                    com.drarovik.flute.Audio584180.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(com.drarovik.flute.Audio584180.this.playlist);

                    // We can play now
                    updateAdapter();

                    // Update indicators
                    final Playlist.ShuffleMode newShuffleMode = loadShuffleMode();
                    updateShuffleIndicator(newShuffleMode);
                    final Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                    updateRepeatIndicator(newRepeatMode);

                    // Hands the adjusted playlist back to the manager to save.
                    savePlaylist();

                    if (attachToService)
                    {
                        audioService.setPlaylist(com.drarovik.flute.Audio584180.this.playlist);
                        audioService.retryCount = 0;
                    }

                    // Update player UI
                    isControlsEnabled();
                    updatePlayerUi();
                    isDebugLogging();

                    // Resume blinking
                    if (audioService != null && isOurPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.drarovik.flute.Audio584180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager could not supply a saved copy, the playlist is expanded
                // instead.
                expandPlaylist();
            }
            else if ("com.drarovik.flute.Audio584180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean attachToService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                // Preserve repeat and shuffle mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist playlist = Audio584180_PlaylistManager.getPlaylist();
                if (playlist != null)
                {
                    com.drarovik.flute.Audio584180.this.playlist = playlist;
                    com.drarovik.flute.Audio584180.this.playlist.repeatMode = repeatMode;
                    com.drarovik.flute.Audio584180.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(com.drarovik.flute.Audio584180.this.playlist);

                    // We can play now
                    updateAdapter();

                    // Update indicators
                    final Playlist.ShuffleMode newShuffleMode = loadShuffleMode();
                    updateShuffleIndicator(newShuffleMode);
                    final Playlist.RepeatMode newRepeatMode = loadRepeatMode();
                    updateRepeatIndicator(newRepeatMode);

                    if (attachToService)
                    {
                        audioService.setPlaylist(com.drarovik.flute.Audio584180.this.playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheEnabled();
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.drarovik.flute.Audio584180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.drarovik.flute.Audio584180.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                    "com.drarovik.flute.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only expansion errors stop the spinner; load and save errors leave the UI as
                    // it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item inside the listening_to string. Without a title, the URI
     * alone is used; a null item gives an empty argument.
     */
    private String describeNowPlaying(AudioItem audioItem)
    {
        String message = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Append album name, etc.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song", artist "Abba" and year "1999" give "Song (Abba,
                // 1999)", and a web link appends " " plus the URI.
                if (hasArtist || hasAlbum || hasYear)
                {
                    message = title + " (";
                    if (hasArtist)
                    {
                        message += artist;
                        if (hasAlbum)
                        {
                            message += ", " + album;
                        }
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else
                    {
                        // Without an artist, album and year follow the parenthesis directly: album
                        // "Gold" and year "1992" give "Song (Gold, 1992)".
                        if (hasAlbum)
                        {
                            message += album;
                            if (hasYear)
                            {
                                message += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                message += year;
                            }
                        }
                    }
                    message += ")";
                }
                else
                {
                    message = title;
                }
                // A web link follows the text after one space.
                if (audioItem.hasUrl())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
            else
            {
                String sourceUri = audioItem.uri;
                if (sourceUri != null && sourceUri.length() > 0)
                {
                    message = audioItem.uri;
                }
            }
        }
        // The text is always wrapped in listening_to, so callers receive the formatted sentence.
        return getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands our playlist to the service, replacing any other, and plays its current
            // index, or index 0 when no playlist exists.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playerIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    playerIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next go to the service only for our playlist; otherwise only the local
                // selection moves, without playing.
                if (isOurPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isOurPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceCause.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the saved mode, so it flips the stored state rather than the
                // service's.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                switch (shuffleMode)
                {
                case SEQUENTIAL:
                    // Change to shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;

                case SHUFFLE:
                default:
                    // Change to sequential mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for the new
                // mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    // Change to single track repeat
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Change to whole list repeat
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                default:
                    // Change to repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Starts the animation in the refresh action menu item.
     */
    private void startRefreshAnimation()
    {
        // Without a menu item yet, the request is stored and onCreateOptionsMenu starts it.
        if (refreshItem != null)
        {
            // The refresh_progress layout takes the place of the refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the animation in the refresh action menu item.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // Removing the action view brings back the item's icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the player controls state.
     */
    private void updatePlayerUi()
    {
        // View may not exist
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up on every call because onStop sets the field to null; without a
        // seek bar nothing else is updated.
        if (seekBar == null)
        {
            return;
        }

        // The controls are live only while the service holds our playlist; otherwise everything
        // resets to 0:00 and the no-track text.
        if (audioService != null && isOurPlaylistPlaying())
        {
            // Enable seek bar
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // Configure bar
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title view is cached yet or the
                // text is null or the placeholder, so an error message set by a broadcast is not
                // replaced.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String name = audioService.getNowPlayingText();
                    setStatusText(name);
                }

                int position = audioService.getPosition();
                // -1 means the service has no position, and the display shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // Start bar updater
                if (audioService.isPlaying())
                {
                    // Starts the one-second loop in progressUpdater, which reposts itself while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Reset seek bar
                seekBar.setProgress(0);
            }

            // Each call installs a new listener, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; updates made by code arrive with fromUser false
                        // and are ignored, so they do not trigger a seek.
                        if (fromUser && audioService != null)
                        {
                            if (isOurPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

            // Update buttons
            updatePlayButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);

            seekBar.setProgress(0);

            // Update buttons
            updatePlayButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads the position once per second. It stops reposting when the seek bar is gone or playback
     * has stopped, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Keep updating while playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                isDebugLogging();
            }
        }
    };

    /**
     * Requests a playlist from the playlist manager.
     *
     * @param maxAge The maximum acceptable age of the saved playlist.
     */
    private void loadPlaylist(long maxAge)
    {
        // maxAge is in milliseconds; onCreate passes one day on a fresh start, 0 otherwise, and
        // onRestart passes one day.
        String fileName = "Audio584180_playlist.json";
        Intent intent = new Intent("com.drarovik.flute.Audio584180.PlaylistManager.action.LOAD", null, this, Audio584180_PlaylistManager.class);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Save the current playlist with the playlist manager.
     */
    private void savePlaylist()
    {
        String filename = "Audio584180_playlist.json";
        Intent intent = new Intent("com.drarovik.flute.Audio584180.PlaylistManager.action.SAVE", null,
            this, Audio584180_PlaylistManager.class);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
        // The playlist goes to the manager through the static setter before the intent; the intent
        // carries only the file name.
        Audio584180_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /** Player controls */
    private SeekBar seekBar;
    /**
     * The time views are looked up on first use by setCurrentTime and setTotalTime and then kept.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setStatusText. It is compared with the no-track placeholder and saved in
     * the instance state.
     */
    private String statusText;
    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing toasts.
     */
    private Toast toast = null;

    private void updatePlayButtons(boolean playing)
    {
        // A playing service counts only while it plays our playlist; otherwise play is shown and
        // pause hidden.
        playing = playing && isOurPlaylistPlaying();

        // Update buttons
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle state indicator.
     *
     * @param shuffleMode The new shuffle state.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current image and only retints it; SEQUENTIAL also resets the image.
        ImageButton ibutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibutton != null)
        {
            switch (shuffleMode)
            {
            case SHUFFLE:
                ibutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ibutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Updates the repeat state indicator.
     *
     * @param repeatMode The new repeat state.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // ALL_TRACKS and OFF share the repeat icon and differ only in tint; ONE_TRACK uses its
            // own icon.
            switch (repeatMode)
            {
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int sourceColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(sourceColor);
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Displays a toast with the given message.
     *
     * @param message The message to display.
     */
    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Created once with empty text; setText then changes it on each call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the total track time.
     *
     * @param totalTime The total time string.
     */
    private void setTotalTime(String totalTime)
    {
        // The view is looked up once and cached; without it the call does nothing.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the current track time.
     *
     * @param currentTime The current time string.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the status text label.
     *
     * @param statusText the status text
     */
    private void setStatusText(String statusText)
    {
        // The text is stored even when no view exists, so updatePlayerUi's placeholder check and
        // the saved state still see it.
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Stop the current time blinking animation.
     */
    private void stopBlinking()
    {
        // The label is made visible again, so the time is not left hidden partway through a blink.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isControlsEnabled()
    {
        return true;
    }

    private static boolean isDebugLogging()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Empty override, so the base class's leave-hint handling is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
