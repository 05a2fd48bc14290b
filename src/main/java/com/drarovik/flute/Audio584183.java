/*
 * Drives a music screen that shows one playlist, plays it through a bound AudioService and mirrors
 * the player's progress in a control bar. In onCreate the playlist is either built at once from
 * resource arrays or requested from Audio584183_PlaylistManager. The manager loads or expands it
 * and answers with local broadcasts, and PlaylistManagerReceiver turns each answer into the
 * activity playlist and hands it to the service. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them; in between, AudioServiceReceiver and
 * updateControls keep the buttons, seek bar, times and status text in step with the service.
 * Shuffle and repeat choices live in a preferences file shared by name with other activities,
 * while scroll and playback position live in this activity's own preferences. Row menus start
 * track info lookups, set a track as ringtone, notification or alarm sound after a two-step
 * permission flow, share it, or drive AudioCacheService downloads.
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
import java.util.concurrent.TimeUnit;

/**
 * Activity that owns the control bar and the playlist list. It is the click listener for its own
 * buttons, and it is also passed to PlaylistAdapter so that row clicks and row context menus come
 * back to onItemClick and onCreateContextMenu.
 */
public class Audio584183 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Turns AudioService broadcasts into control bar updates. It is registered in onStart and
     * unregistered in onStop, so it only receives broadcasts while the activity is started. After
     * a restart, updateControls rebuilds the bar from the service instead.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Every action is ignored unless the service holds a playlist that matches this
            // activity's playlist, so broadcasts about a list started elsewhere cannot repaint
            // these controls. A null service also returns here.
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.drarovik.flute.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.drarovik.flute.extra.STATE");
                intent.getIntExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant. Enum.valueOf
                // throws on an unknown name and on a missing (null) extra, and nothing here
                // catches it.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state)
                {
                    case Playing:
                        // Make sure the track info is updated
                        updateControls();

                        // Passing true shows the pause button, because isPlaylistPlaying was
                        // already confirmed above. stopBlink then ends any blinking left over from
                        // a pause and makes the current time visible again.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // A new track is being prepared. The status line takes the service's
                    // now-playing text, and the seek bar and current time go back to zero before
                    // any position broadcast for the new track arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            // Only read when the service is known; without it the status line
                            // keeps its text.
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives after a
                        // restart looks the bar up again before resetting it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The status line is cleared on stop unless it already shows the no-track
                        // text. That placeholder therefore survives a stop, while a track title
                        // does not.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;

                    // Paused keeps the play button visible and starts the blinker. The blinker
                    // toggles the current time's visibility until a later state calls stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list can reflect the new player
                // state. playlistView is set in onCreate and is used here without a check.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drarovik.flute.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while seekBar is null, which is the case between
                // onStop and the next updateControls call.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.drarovik.flute.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    // The elapsed-time label shows the same position value, formatted by
                    // TimeFormatter.
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing now-playing text is replaced by the no-track string before the
                // stopped-state check below.
                String status = intent.getStringExtra("com.drarovik.flute.extra.NOW_PLAYING_TEXT");
                final boolean noText = ((status == null) || (status.length() == 0));

                if (noText)
                {
                    status = getString(R.string.no_track);
                }

                // Worked cases while Stopped: incoming "B" with status "A" gives ""; incoming "B"
                // with status null or the no-track string gives "B"; empty incoming text gives the
                // no-track string. In any other state the incoming text, or no-track, is shown as
                // it is.
                if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped))
                {
                    // While stopped, a new now-playing text only clears an existing status text
                    if (!noText)
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            status = "";
                        }
                    }
                }

                setStatusText(status);
            }
            else if ("com.drarovik.flute.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.drarovik.flute.broadcast.ERROR".equals(action))
            {
                // An error message replaces the status line. An ERROR broadcast without a message
                // leaves the current status untouched.
                final String message = intent.getStringExtra("com.drarovik.flute.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, the service that
     * setAsSound starts. It is registered and unregistered together with the other receivers in
     * onStart and onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.drarovik.flute.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.drarovik.flute.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles Audio584183_PlaylistManager results. Each success branch reads the playlist from the
     * manager's static getCurrentPlaylist slot, not from the intent, and adopts it when it is
     * present.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.drarovik.flute.Audio584183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced below. The service should get the new list
                // if it has none yet, or if it still holds a list matching the old activity
                // playlist. Computing this after the swap would compare against the new list
                // instead.
                boolean updateService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));
                // The stored shuffle and repeat modes are read first and written onto the loaded
                // list. The user's current choice therefore overrides whatever modes the loaded
                // object carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the activity playlist, the adapter and the service as they
                // were.
                Playlist activityPlaylist = Audio584183_PlaylistManager.getCurrentPlaylist();

                if (activityPlaylist != null)
                {
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track and player state
                    // onto the new list and may already hand that list to the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch saves back. savePlaylist also puts this list into the
                    // manager's shared slot before starting the save.
                    savePlaylist();

                    if (updateService)
                    {
                        // Repeats the hand-over for the case where syncServicePlaylist returned
                        // early because the service list did not match the new list, even though
                        // it matched the old activity list.
                        audioService.setPlaylist(playlist);

                        // retryCount is reset to zero every time this file gives the service a
                        // playlist.
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // If the service is paused on this playlist, the blinker is started again so
                    // the current time keeps flashing after the reload.
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.drarovik.flute.Audio584183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays through expansion. The result arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.drarovik.flute.Audio584183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as the loaded branch, except that this branch does not call
                // savePlaylist; expandPlaylist already asked the manager to save after expanding.
                boolean updateService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist activityPlaylist = Audio584183_PlaylistManager.getCurrentPlaylist();

                if (activityPlaylist != null)
                {
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }
                }

                // The refresh spinner started by expandPlaylist is stopped here even when no
                // playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.drarovik.flute.Audio584183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.drarovik.flute.Audio584183.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local variable shadows the statusText field. It holds a PlaylistStatus
                // name, and valueOf throws on a name outside that enum.
                final String statusText = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.STATUS");

                // A missing status extra leaves the error without any effect here.
                if (statusText != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        // Only an expansion failure has a visible effect: it stops the refresh
                        // spinner that expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it about the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills it
     * or starts its work.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means the theme color index has not been looked up yet. onCreate fills it, and the share
     * texts use it to pick a fallback label.
     */
    int appIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Mirrors the text last set on the track title view, even when the view was missing, and
     * survives recreation through the saved state. Several methods compare it with the no-track
     * string to decide whether the status line may be overwritten.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * The list that is shown and played from. It can be replaced by a loaded or expanded list from
     * the manager, or by the service's own matching object when the service connects.
     */
    private Playlist playlist;

    /**
     * playlistIsExpandable says the tracks must be expanded by the playlist manager.
     * needRefreshAction keeps the refresh menu item. startProgressWhenReady remembers a spinner
     * request made before that menu item existed. All three are saved and restored across
     * recreation.
     */
    private boolean playlistIsExpandable, needRefreshAction, startProgressWhenReady;
    /**
     * Both colors start with this placeholder and are replaced by applyColorTheme, which onCreate
     * calls at its end.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int displayRotation = -1;
    private int swatchColor;

    /**
     * When true, refreshPlaylistAdapter or the service connection plays track 0 once both a
     * playlist and the service are available. onCreate sets it to false.
     */
    private boolean playFirstTrackPending;

    /**
     * Kind of pending sound request (1 ringtone, 2 notification, 3 alarm) and the row it applies
     * to. They are kept while a permission dialog or the settings screen is open, and -1 means
     * none. Both are saved in the instance state so a result can still be applied after
     * recreation.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up in onCreate, and looked up again by updatePlayPauseButtons if still null.
     */
    private ImageButton playButton, pauseButton;

    /**
     * trackTitleView and seekBar are reset to null in onStop, and playTrack also nulls
     * trackTitleView, so the next use fetches them again. currentTimeView and totalTimeView are
     * kept once found.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * One Toast reused by showToast, so repeated shuffle or repeat taps change the text of a
     * single toast.
     */
    private Toast toast = null;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved while the dialog shows and applied by
     * onPrepareDialog after layout; showTrackInfo sets it back to 0 for a new result.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what the info dialog shows. fillTrackInfo sets them, and they are saved
     * and restored so a recreated activity can show the same dialog. A null or empty string hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. It is saved as a
     * Parcelable, and onCreate turns a restored item into a zero max age when it loads an
     * expandable playlist.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. It is cancelled in onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value gets no metadata query and shows empty info. The
     * field is volatile and is saved in the instance state.
     */
    volatile String lastFailedUrl;
    /**
     * True while the track info dialog is up. The OK button and the cancel handler clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;

    void clearTrackInfoTask()
    {
        this.trackInfoTask = null;
    }

    void resetTrackInfoScroll()
    {
        this.trackInfoScrollY = 0;
    }

    void clearTrackInfoItem()
    {
        this.trackInfoItem = null;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio584183_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Used by refreshPlaylistAdapter to scroll and by savePlaybackState to find the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    private AudioCacheHost cacheHost;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int themeColor)
    {
        // A swatch of -1 leaves the control bar background unchanged. The theme color is applied
        // to the controls in both cases.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            // The control bar background takes the swatch only when a LinearLayout with
            // R.id.music_controls is found.
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyColorTheme(themeColor);
    }

    private static String getEventName()
    {
        // Example: "Audio".toLowerCase() is "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner into the content ad container after the base class's delayed step.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the screen in a fixed order. It inflates the control bar from its stub before any
     * button lookup, sets up the list and its layout manager, restores saved state, builds or
     * requests the playlist, and applies colors last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before onStart registers any receiver with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584183_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated view keeps the id from its own layout instead of
            // taking an id set on the stub.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because playlistView is used without null checks
        // in several methods. setHasFixedSize tells the RecyclerView that adapter changes do not
        // alter its own size.
        this.playlistView = (RecyclerView)findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (this.appIndex == -1)
        {
            this.appIndex = ColorUtils.getThemeColorIndex(this);
        }

        boolean trackInfoLoading = false;

        // Restores the state that onSaveInstanceState wrote under the same keys. trackInfoLoading
        // becomes true if the info dialog was up or a lookup was still pending.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoLoading = this.showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.trackInfoItem != null)
            {
                trackInfoLoading = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // setStatusText updates both the field and the title view.
            if (this.statusText != null)
            {
                setStatusText(this.statusText);
            }

            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Pending permission values default to -1 (none) when they are absent.
            this.pendingPermissionRequest = savedInstanceState.getInt("PermissionRequestCode", -1);
            this.pendingItemIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
        }

        final Intent intent = this.getIntent();

        // AutoPlayTrack is read only on a fresh start, so a rotation does not start the track
        // again. -1 means no autoplay.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstTrackPending = false;

        // When the manager is not already loading or expanding, the playlist is built or requested
        // now. Otherwise only the flags and the spinner are set, and the running job's broadcast
        // is awaited.
        if (!Audio584183_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio584183_track_types, R.array.Audio584183_track_files);

            if (this.playlistIsExpandable)
            {
                this.needRefreshAction = true;
            }

            if (this.playlistIsExpandable)
            {
                // The max age is 0 when the track info dialog was showing or loading. Otherwise it
                // is TimeUnit.DAYS.toMillis(1), which is 86,400,000 ms.
                loadPlaylist((this.showingTrackInfo || trackInfoLoading) ?
                        0 : TimeUnit.DAYS.toMillis(1));
            }
            else
            {
                // Tracks that need no expansion are built synchronously from the resource arrays
                // under the folder below, using the stored shuffle and repeat modes.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = "Audio584183/playlist_1023041_806347_584183";

                // withResources takes the file, title, description and type arrays by resource id.
                // The source, modes and owner class name are then set on the builder it returns.
                final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio584183_track_files,
                        R.array.Audio584183_track_titles,
                        R.array.Audio584183_track_descriptions, R.array.Audio584183_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();

                this.playlist = resourceBuilder.build();

                // audioService is still null here, since binding starts in onStart. This call
                // therefore only sets up the adapter and the scroll position, and autoplay waits
                // for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Saved state already restored these flags, so they are recomputed only on a fresh
                // start.
                this.playlistIsExpandable = this.needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio584183_track_types,
                                R.array.Audio584183_track_files);
            }

            // If expansion is running, the spinner is requested. With no menu yet, the request is
            // remembered through startProgressWhenReady.
            if (Audio584183_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the primary color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Sets activeColor to the given color, or to the toolbar theme's primary color when color is
     * -1; with -1 and no toolbar theme, activeColor keeps its previous value. inactiveColor
     * becomes the theme's indicator color for that active color, or the active color itself when
     * no theme is found. The controls are then tinted.
     */
    private void applyColorTheme(final int color)
    {
        if (color == -1)
        {
            final int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;

        // The indicator color is derived from the active color inside the toolbar theme's context.
        final int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            this.inactiveColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, themeId),
                    this.activeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);

        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);

        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);

        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);

        if (view != null)
        {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color. updateShuffleIndicator and
        // updateRepeatIndicator recolor them according to their modes.
        view = (ImageView)findViewById(R.id.indicator_shuffle);

        if (view != null)
        {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Connection for AudioCacheService. On connect it takes the service instance from the
     * ServiceBinder and switches it to the shared cache file. Only after that switch does it merge
     * this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            audioCacheService =
                    (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio584183_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Disconnect clears the bound flag and cacheHost; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;

            cacheHost = null;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Binds to AudioService, registers the three local receivers and refreshes the controls.
     * onStop unbinds and unregisters them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bindService while the first is still waiting for
        // onServiceConnected. onStop unbinds, pending or bound, and clears both flags.
        if (!this.serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The bind intent carries the START action. BIND_AUTO_CREATE creates the service if it
            // is not running.
            final Intent intent = new Intent("com.drarovik.flute.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);

            // bindService answers asynchronously through playerConnection.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null. onStop unregisters and nulls them, so each start
        // registers each receiver exactly once.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.drarovik.flute.broadcast.STATE_CHANGED");

            filter.addAction("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drarovik.flute.broadcast.POSITION_CHANGED");
            filter.addAction("com.drarovik.flute.broadcast.TRACK_CHANGED");
            filter.addAction("com.drarovik.flute.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.drarovik.flute.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.drarovik.flute.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                            "com.drarovik.flute.Audio584183.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.drarovik.flute.Audio584183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drarovik.flute.Audio584183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drarovik.flute.Audio584183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drarovik.flute.Audio584183.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The service is usually not connected yet at this point, so this call mostly resets the
        // bar to the no-track state. onServiceConnected calls updateControls again once the
        // binding completes.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back from the stopped state, an expandable playlist is refreshed according to the
        // manager's last status. EXPANDED expands again, and SAVED reloads the saved file with a
        // one-day max age; any other status changes nothing.
        if (this.playlistIsExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus status = Audio584183_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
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

        // Scroll position and playback state are stored at every pause.
        savePlaybackState();

        this.retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist only when the manager is not already saving or expanding.
        if (this.playlistIsExpandable &&
                !Audio584183_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceBinding stays true after the connection completes, so this check covers both the
        // pending and the bound case. Both flags are cleared so that onStart binds again.
        if (this.serviceBinding)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);

            this.audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);

            this.setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);

            this.playlistManagerReceiver = null;
        }

        // These two views are looked up again on demand by setStatusText, updateControls and the
        // Stopped handler.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancel any track info lookup that is still running
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // A pending lookup is dropped together with its task.
        this.trackInfoItem = null;
        this.audioService = null;

        this.blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending lookup item is written only when present, so onCreate restores null
        // otherwise.
        if (this.trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog and written only while the dialog shows.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            final View view = this.trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
        outState.putInt("PermissionRequestCode", this.pendingPermissionRequest);
        outState.putInt("PermissionTrackIndex", this.pendingItemIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion. A playlist carrying folder, source, modes and owner goes into
     * the manager's shared slot, and the intent names the resource arrays to expand from and the
     * JSON file to save into. The result comes back to PlaylistManagerReceiver, which also stops
     * the spinner started here.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.drarovik.flute.Audio584183.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio584183_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Audio584183/playlist_1023041_806347_584183";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // The manager reads this playlist from its shared slot, so the slot must be set before
        // startService.
        Audio584183_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio584183_track_files);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio584183_track_titles);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio584183_track_descriptions);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio584183_track_types);
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME",
                "Audio584183_playlist.json");
        // Asks the manager to write the expanded list to the JSON file after expanding.
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        startRefreshAnimation();
    }

    /**
     * Gives the adapter the current playlist, creating the adapter on the first call, and scrolls
     * to the row saved by savePlaybackState. It then starts any pending autoplay once both the
     * playlist and the service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if (this.playlistView == null)
        {
            return;
        }

        if (this.playlistView.getAdapter() == null)
        {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio584183));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // listIndex defaults to 0, the first row.
            final int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((this.playlist != null) && (this.audioService != null))
        {
            // autoPlayTrack wins over playFirstTrackPending. Playback starts only when the service
            // is stopped, or paused on another playlist, so a paused track of this playlist is not
            // replaced. Example: autoPlayTrack 3 while the service plays another list does not
            // start track 3, yet autoPlayTrack still drops to -1.
            if (this.autoPlayTrack >= 0)
            {
                final boolean playlistsMatch = this.playlist.matches(audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else if (this.playFirstTrackPending)
            {
                final boolean playlistsMatch = this.playlist.matches(audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending, playFirstTrackPending is left as it is.
                return;
            }

            this.playFirstTrackPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Row clicks start that track; negative positions are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes index current on the activity playlist. Then, if the adapter has an item there and the
     * service is known, it hands the playlist to the service and asks it to play that index.
     * Without a service nothing plays, although the current index has already moved.
     */
    private void playTrack(final int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();

        // Make sure there's a valid item
        if (((adapter != null) ? adapter.getItem(index) : null) != null)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);

                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);

                final Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());

                intent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", index);
                // startService delivers the play action with TRACK_INDEX. A started service keeps
                // running after its clients unbind, unlike a service that is only bound.
                this.startService(intent);

                // Nulling the title view makes updateControls treat the status as stale and
                // refresh it from the service's now-playing text.
                this.trackTitleView = null;

                // If the binding was lost, it is made again with the same intent; otherwise the
                // controls are refreshed right away.
                if (!this.serviceBound)
                {
                    this.serviceBinding = true;

                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    /**
     * REPEAT_MODE and PLAYLIST_MODE live in this named file, shared by every activity that uses
     * the same name. getPreferences is per activity and holds listIndex and the playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.drarovik.flute.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity playlist, the indicator and the shared
     * preferences file. statusText is shown as a toast only when it is non-empty, and the options
     * menu passes null for none.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference file synchronously before returning.
                editor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0))
        {
            showToast(statusText);
        }
    }

    /**
     * Sets a shuffle mode on the activity playlist and on the service's playlist, reshuffling when
     * SHUFFLE is chosen. It then updates the indicator, the shared preference and the optional
     * toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Choosing SHUFFLE reshuffles even if shuffle was already on. SEQUENTIAL only assigns
            // the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;

            // The service list is shuffled only when hasSameOrder reports that its order differs
            // from the activity list's order.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist)))
            {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0))
        {
            showToast(statusText);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared file, with OFF as the default when unset; valueOf throws
     * on a stored name outside the enum. The fallbacks below run only if getPrefs returned null:
     * the playlist's mode, then the service's mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as both the default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            final String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's player state name and its current index to
     * this activity's own preferences. Nothing is written when layoutManager is null.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example with an empty list. 0 is stored
            // instead, so scrollToPosition later gets a usable index.
            if (position == -1)
            {
                position = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (this.playlist != null)
                    {
                        // playerState and currentTrack are stored together with listIndex in one
                        // commit.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu. The share item is forced into the action bar or removed, and the
     * refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            // refreshMenuItem is kept so that startRefreshAnimation and stopRefreshAnimation can
            // swap its action view. A spinner requested before the menu existed is started now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Without a refresh item, the spinner helpers only track startProgressWhenReady.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Example:
     * REPEAT_MODE ONE_TRACK checks repeat_mode_single. SEQUENTIAL checks shuffle_mode_off, and any
     * other shuffle mode checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                final Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        // Leave id as R.id.repeat_mode_off
                        break;
                }

                item = subMenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns handled || super, so entries marked unhandled are also passed to the base class. The
     * shuffle cases change the mode and still report false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;

        // Handle item selection
        switch (item.getItemId())
        {
            // Refresh saves the scroll and playback state first, then expands the playlist again
            // from its resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat choices are applied only while a playlist exists; otherwise the item goes on
            // to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text prefers the service's now-playing text, formatted with listening_to,
            // followed by the current item's uri when it has one. Example: text "Song" and uri u
            // give the listening_to text for "Song", a space, then u. Without a service track it
            // describes the playlist's current item, and an empty result falls back to the app
            // label for appIndex.
            case R.id.share:
                String text = "";

                if ((this.audioService != null) && this.audioService.hasTrack())
                {
                    final String track = this.audioService.getNowPlayingText();

                    if ((track != null) && (track.length() > 0) &&
                            !track.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, track);
                    }

                    // The uri is added whether or not a now-playing text was found. A space
                    // separates the two only when text already exists.
                    final AudioItem audioItem = this.audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.hasUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    text = describeTrack(this.playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, this.appIndex));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds this playlist (matches), whatever the player state, so
     * paused and stopped count too.
     */
    private boolean isPlaylistPlaying()
    {
        return ((this.audioService != null) && (this.playlist != null) &&
                this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Adds entries for the long-pressed row. The group id selects the action and the item id
     * carries the row position, which onContextItemSelected reads back. Track info needs a
     * non-null item, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu,
                                                  final int position)
    {
        // Positions outside the playlist's valid range get no entries at all.
        if ((this.playlist != null) && this.playlist.isValidIndex(position))
        {
            final AudioItem item = this.playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && hasPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareContextEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the row index set in onCreateContextMenu. An id of -1 or an unknown group
        // goes to the base class, and groups 11 to 19 drive playback and the download cache for
        // that row.
        final int index = item.getItemId();

        if (index != -1)
        {
            final Intent intent;

            switch (item.getGroupId())
            {
                case 6:
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            audioItem.source.isLiveStream();

                            // The item is stored before showDialog because onPrepareDialog reads
                            // trackInfoItem to start the lookup for the progress dialog.
                            this.trackInfoItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 1:
                    if (this.ringtoneMenuEnabled)
                    {
                        // Setting a sound takes two grants: first WRITE_SETTINGS, through the
                        // system settings screen, then storage access in requestPermissionThenSet.
                        if (canWriteSettings())
                        {
                            requestPermissionThenSet(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionThenSet(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionThenSet(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // Share builds its text with describeTrack. A missing item or playlist shows
                    // an error toast instead.
                    if (this.shareContextEnabled)
                    {
                        if (this.playlist != null)
                        {
                            final AudioItem audioItem = this.playlist.getItem(index);

                            if (audioItem != null)
                            {
                                String text = describeTrack(audioItem);

                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                            ColorUtils.getLabel(this, this.appIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:
                    // Download the track, then play it once the download is done
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isCacheable()
                                && !audioItem.source.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator. The
                            // system hands back an existing PendingIntent when the request code
                            // and intent match, so fresh codes keep one row's intent from
                            // replacing another's.
                            int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;
                            // The play intent carries the row index, the playlist id, the manager
                            // prefix, the title when present, and a PendingIntent that loads the
                            // saved playlist file.
                            final Intent playIntent = new Intent(
                                    "com.drarovik.flute.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                            {
                                playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio584183_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.drarovik.flute.extra.TITLE", title);
                            }

                            final Intent loadIntent = Audio584183_PlaylistManager.createLoadIntent(this,
                                    "Audio584183_playlist.json");
                            // Flags 0 wrap the load intent for later delivery to the manager
                            // service.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);

                            playIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the download starts directly.
                                // Otherwise a DOWNLOAD intent is sent instead, with AUTOPLAY set
                                // and the play PendingIntent attached.
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.startDownload(audioItem.uri, false,
                                            true, pendingIntent);
                                }
                                else
                                {
                                    final Intent downloadIntent = new Intent(
                                            "com.drarovik.flute.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download only: cacheable items that are not live streams are downloaded
                    // without autoplay.
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isCacheable()
                                && !audioItem.source.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent(
                                        "com.drarovik.flute.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", false);

                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Resets playback progress for the row. If the service is on this playlist and the
                // row is current, playback also seeks to 0. Otherwise only the cache's stored
                // progress is reset, which needs the cache service. The list is redrawn only if
                // something was reset.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        final boolean playlistsMatch =
                                this.playlist.matches(this.audioService.getPlaylist());
                        boolean shouldReset = false;

                        if (playlistsMatch && this.playlist.isCurrentIndex(index))
                        {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUriAt(index), 0);
                            }

                            shouldReset = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(this.playlist.getUriAt(index), 0);
                            shouldReset = true;
                        }

                        if (shouldReset)
                        {
                            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deletes the row's cached file, either through the bound cache service or by
                    // a DELETE intent.
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                final Intent deleteIntent = new Intent(
                                        "com.drarovik.flute.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);

                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both start the row's track through playTrack.
                case 14:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        final boolean playlistsMatch =
                                this.playlist.matches(this.audioService.getPlaylist());
                        // Pause acts only on the row the service is currently playing from this
                        // playlist; other rows are ignored. Stop below follows the same rule.
                        final boolean doPause = playlistsMatch && this.playlist.isCurrentIndex(index);

                        if (doPause)
                        {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(),
                                    null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if ((this.audioService != null) && (this.playlist != null))
                    {
                        final boolean playlistsMatch =
                                this.playlist.matches(this.audioService.getPlaylist());
                        final boolean doStop = playlistsMatch && this.playlist.isCurrentIndex(index);

                        if (doStop)
                        {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(),
                                    null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if ((this.playlist != null) && (this.audioCacheService != null))
                    {
                        final AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request before any check, because the dialog buttons and
     * onRequestPermissionsResult run later and read the pending fields. If storage access is
     * already granted, it sets the sound at once and clears the pending state. Otherwise it asks,
     * showing a rationale dialog first when the platform suggests one.
     */
    private void requestPermissionThenSet(final int type, final int index)
    {
        this.pendingPermissionRequest = type;
        this.pendingItemIndex = index;

        // Has permission been granted?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should the app show an explanation of why permission is needed for this feature?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation; the permission is requested once the user accepts it
                showRationaleDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialogInterface,
                                                final int which)
                            {
                                switch (which)
                                {
                                    // The request code is the pending type (1 to 3), which
                                    // onRequestPermissionsResult switches on.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK clicked
                                        ActivityCompat.requestPermissions(
                                                Audio584183.this,
                                                new String[]{Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                Audio584183.this.pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel clicked
                                        Audio584183.this.pendingPermissionRequest = -1;
                                        Audio584183.this.pendingItemIndex = -1;
                                        break;

                                    default:
                                        // Treat any other button action as Cancel
                                        Audio584183.this.pendingPermissionRequest = -1;
                                        Audio584183.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface)
                            {
                                Audio584183.this.pendingPermissionRequest = -1;
                                Audio584183.this.pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Already granted: types 1, 2 and 3 map to the ringtone, notification and alarm sound
            // types. Any other type does nothing.
            switch (type)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Pending state is cleared once the request has been passed on.
            this.pendingPermissionRequest = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showRationaleDialog(final String message,
                                              final DialogInterface.OnClickListener listener,
                                              final DialogInterface.OnCancelListener
                                                      cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code equals the pending type set in requestPermissionThenSet, and the row comes
     * from pendingItemIndex. Pending state is cleared afterwards whether or not the grant was
     * given.
     */
    @Override
    public void onRequestPermissionsResult(final int type, final String[] permissions,
                                           final int[] grantResults)
    {
        switch (type)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(type, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Request code for the WRITE_SETTINGS screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Records the pending request and shows a rationale. OK opens the system screen where the user
     * lets this package change system settings, and onActivityResult continues from there. Any
     * other outcome clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index)
    {
        this.pendingPermissionRequest = requestType;
        this.pendingItemIndex = index;

        showRationaleDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface,
                                        final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK clicked
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package: uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.drarovik.flute"));

                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel clicked
                                Audio584183.this.pendingPermissionRequest = -1;
                                Audio584183.this.pendingItemIndex = -1;
                                break;

                            default:
                                // Treat any other button action as Cancel
                                Audio584183.this.pendingPermissionRequest = -1;
                                Audio584183.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        Audio584183.this.pendingPermissionRequest = -1;
                        Audio584183.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before Android M this grant comes with installation, so true is returned. From M on,
     * Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings()
    {
        boolean writeSettingsApproved = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Marshmallow+, may have to ask permission from user
            writeSettingsApproved = Settings.System.canWrite(this);
        }

        return (writeSettingsApproved);
    }

    /**
     * Receives a lookup result. It clears the task and the item at once, then, on the handler's
     * thread, swaps the progress dialog for the filled info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        // With the item cleared, a state save from this point no longer records a pending lookup.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog drops the progress dialog, so the next lookup builds a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The fields are filled before showDialog because onPrepareDialog reads them.
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastFailedUrl. Example: lastFailedUrl null and
     * a non-null url give true; equal strings give false.
     */
    private boolean differsFromLastBad(final String url)
    {
        return (url != null) && !url.equals(this.lastFailedUrl);
    }

    /**
     * Artist, album and year are always cleared here, so those sections are hidden in the dialog.
     * info is compared with TrackMetadata.empty() by reference.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        if ((info != null) && (info != TrackMetadata.empty()))
        {
            final String newline = System.getProperty("line.separator");

            // Example: item title "Radio" and stream title "Live" give "Radio", two line
            // separators, then "Live".
            if (info.getStreamTitle().length() > 0)
            {
                this.trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
            }
            else
            {
                this.trackInfoTitle = item.title;
            }

            // The status block lists online or offline (a non-zero streamStatus counts as online),
            // then current and unique listeners, peak, maximum and bitrate, one per line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(getString((info.streamStatus != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            // Null or empty metadata shows only the item title, and the empty status text hides
            // its section.
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the item whatever the metadata holds.
        this.trackInfoDescription = item.description;
    }

    /**
     * Creates each dialog the first time it is shown. showDialog reuses it afterwards, and
     * onPrepareDialog refreshes it; removeDialog drops it, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        final Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated with a null parent because the AlertDialog hosts the view. The view is
                // kept for onPrepareDialog and onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate, since the lookup reports no progress.
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog, so
                // the next request creates a fresh one. With no task running, it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides those whose text is null or empty. For the
     * progress dialog, starts the lookup for trackInfoItem. It runs on every showDialog, so a
     * reused dialog gets current data.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless showingTrackInfo is set; showTrackInfo sets it before
            // calling showDialog.
            if (this.showingTrackInfo && (this.trackInfoView != null))
            {
                final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                    {
                        titleView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                // The heading, divider and text of a section are shown or hidden together. The
                // album, year, status and description sections follow the same rule.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText =
                        (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is ready
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so that the scroll runs after the text has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        // Returns right after posting the scroll, since the description is the
                        // last section.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the lookup for the item chosen in the context menu. With no item, a failure
            // runnable is posted instead.
            final AudioItem item = this.trackInfoItem;

            if (item != null)
            {
                // Live streams are queried with StreamMetadataTask unless their uri equals
                // lastFailedUrl; in that case the dialog opens with empty info.
                if (item.source.isLiveStream())
                {
                    if (differsFromLastBad(item.uri))
                    {
                        this.trackInfoItem = item;

                        // The task is kept in trackInfoTask so that the progress dialog's cancel
                        // can stop it.
                        final StreamMetadataTask.AudioListener streamListener = new Audio584183AudioListener(this, item);
                        final StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);

                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A live stream whose uri equals lastFailedUrl skips the query and opens the
                    // dialog with empty metadata.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                this.trackInfoItem = item;

                // Asset and file lookups both report through this callback for the same item.
                final TrackInfoCallback listener = new Audio584183TrackInfoCallback(this, item);

                // Bundled assets are read through an AssetFileDescriptor; everything else goes to
                // FileInfoTask with the uri.
                if (item.isAsset())
                {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);

                    this.trackInfoTask = assetTask;

                    try
                    {
                        final String fileName = item.uri;
                        // Before the playlist has loaded, its folder is the one it will load with.
                        final String folder = this.playlist != null ? this.playlist.folder : "Audio584183/playlist_1023041_806347_584183";
                        // Assets are opened under the playlist folder: folder "f" and uri "a.mp3"
                        // give "f/a.mp3". A null or empty folder uses the uri alone.
                        final String path = ((folder != null) && !"".equals(folder)) ?
                                folder + "/" + fileName : fileName;

                        // openFd throws IOException when it cannot open the path as an asset,
                        // which the catch below handles.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (final IOException e)
                    {
                        // If the asset cannot be opened, the pending state is cleared and a
                        // runnable built from the item is posted instead.
                        e.printStackTrace();

                        this.trackInfoTask = null;
                        this.trackInfoItem = null;

                        if (this.handler != null)
                        {
                            this.handler.post(new Audio584183ShowTrackInfoRunnable(this, item));
                        }

                        return;
                    }
                }

                // Items that are neither live streams nor assets are read by FileInfoTask from
                // their uri.
                final FileInfoTask remoteTask = new FileInfoTask(listener);

                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            if (this.handler != null)
            {
                // With no item to look up, a runnable reports the failure on the handler's thread.
                this.handler.post(new Audio584183TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data)
    {
        // Only the WRITE_SETTINGS request is handled. Once that grant is given, the stored request
        // continues to the storage permission step; if it is still denied, the request is dropped.
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings())
                {
                    // Both values must still be set; a recreated activity restores them from saved
                    // state.
                    if ((this.pendingPermissionRequest != -1) && (this.pendingItemIndex != -1))
                    {
                        requestPermissionThenSet(this.pendingPermissionRequest, this.pendingItemIndex);
                    }
                }
                else
                {
                    this.pendingPermissionRequest = -1;
                    this.pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone()
    {
        final TelephonyManager phoneService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A null TelephonyManager counts as having a phone; otherwise any phone type other than
        // NONE does.
        return ((phoneService == null) || (phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not live and, for ringtones only, that there is a phone. It shows a
     * toast for the first check that fails. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int index, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;

                if (this.playlist.isValidIndex(index))
                {
                    audioItem = this.playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    if (!audioItem.source.isLiveStream())
                    {
                        // Notification and alarm sounds are allowed without a phone; only a
                        // ringtone needs one.
                        if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            final Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_FOLDER",
                                    Audio584183.this.playlist.folder);
                            intent.putExtra("com.drarovik.flute.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, so callers must
     * pass one of the three types.
     */
    private String getSetTypeName(final int type)
    {
        String typeName;

        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
        }

        return typeName;
    }

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses joined
     * by ", ", then the uri when hasUrl is true. With no title it uses the uri alone, and the
     * result is always wrapped in listening_to. Example: title "T", artist "A", year "Y" and no
     * album give "T (A, Y)".
     */
    private String describeTrack(final AudioItem audioItem)
    {
        String text = "";

        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
        {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean haveArtist = (artist != null) && (artist.length() > 0);
            final boolean haveAlbum = (album != null) && (album.length() > 0);
            final boolean haveYear = (year != null) && (year.length() > 0);

            text = audioItem.title;

            // More examples: artist "A" and album "B" only give "T (A, B)"; a year "Y" alone gives
            // "T (Y)"; with none of the three, no parentheses are added.
            if (haveArtist || haveAlbum || haveYear)
            {
                text += " (";

                if (haveArtist)
                {
                    text += artist;

                    if (haveAlbum)
                    {
                        text += ", " + album;

                        if (haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (haveAlbum)
                {
                    text += album;

                    if (haveYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (haveYear)
                {
                    text += year;
                }

                text += ")";
            }

            // The uri is appended after a space whenever hasUrl is true.
            if (audioItem.hasUrl())
            {
                if (text.length() > 0)
                {
                    text += " ";
                }

                text += audioItem.uri;
            }
        }
        else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
        {
            // Without a title, a non-empty uri alone is used; otherwise the inner text stays
            // empty.
            text = audioItem.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the control bar buttons. Prev and next go through the service only when it holds
     * this playlist; otherwise they move the local current index and redraw the list.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Play hands the playlist to the service each time, even if the service
                    // already holds it.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;

                    final Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());

                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.drarovik.flute.extra.TRACK_INDEX",
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();

                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();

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
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceCause.MANUAL);

                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();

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
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                final Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean cacheFileExists(final String fileName)
    {
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. Both receiver
     * callers set this.playlist to newPlaylist first, so the isSameAs check below normally
     * compares the service playlist with newPlaylist itself. When the service holds no playlist,
     * the index work is skipped and newPlaylist is handed over unchanged.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if ((this.audioService != null) && (newPlaylist != null))
        {
            final Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.resetComparison();

                if (!servicePlaylist.isSameAs(this.playlist))
                {
                    // If the service list does not match the new one, the service is playing a
                    // different list; it is left alone and nothing is handed over.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int serviceCurrent = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its item at that index is the item
                    // the service is actually playing. Otherwise the playing item is searched for
                    // in the new list, first as an item and then by uri. Example: a playing track
                    // that is at row 5 of the new list gives 5.
                    if ((serviceCurrent == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceCurrent),
                                    this.audioService.getCurrentItem()))
                    {
                        final AudioItem item = this.audioService.getCurrentItem();

                        if (item != null)
                        {
                            serviceCurrent = newPlaylist.indexOf(item);

                            if (serviceCurrent == -1)
                            {
                                serviceCurrent = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            serviceCurrent = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(serviceCurrent))
                    {
                        newPlaylist.setCurrentIndex(serviceCurrent);
                    }
                }

                // The player state is copied whenever the service held a playlist.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached unless the early return above was taken; like every other hand-over, it
            // resets retryCount.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Background pass that brings the cache's per-track states in line with the files on disk, the
     * cache settings and, when the audio service is known, the player state. doInBackground
     * reports whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask
            extends AsyncTask<Boolean, Void, Boolean>
    {
        @Override
        protected final Boolean doInBackground(final Boolean[] params)
        {
            final Playlist playlist = activity.playlist;
            boolean refresh = false;

            // With no playlist or no cache service, nothing is checked and false is returned.
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // Reconcile the cache states of the playlist tracks with the cached files
                // and the player state
                final boolean autoPin = CacheSettings.isAvailable();
                // Both settings are read once per pass.
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // isPlaylistPlaying is worked out once for the whole pass.
                    final boolean isPlaylistPlaying =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentTrack is only acted on together with isPlaylistPlaying.
                    final AudioItem currentItem = isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();

                    refresh = false;

                    // The loop checks isCancelled on each step, so a cancel(true) ends it early.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.isSameTrack(currentItem);

                            // Playlist track in cache tracking?
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned entry stays pinned only while auto-pinning is available
                                // and its file exists. A DOWNLOADED entry is pinned under the same
                                // conditions and is otherwise reset to NONE.
                                if (cacheItem.pinned)
                                {
                                    if (!(autoPin && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setPinned(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoPin && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                final CacheItem.CacheState status = cacheItem.state;

                                // QUEUED entries start downloading when auto-download is on and
                                // the item is cacheable and not live. PLAYING or STREAMING entries
                                // that are not the service's current track of this playlist are
                                // set to STOPPED.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlaylistPlaying || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while the service plays, or PAUSED while it is paused. Any other
                            // player state leaves its entry as it is.
                            if (isPlaylistPlaying && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the pin state is reconciled. continue skips
                    // entries that need no change, so they do not set refresh.
                    final int trackCount = activity.playlist.size();

                    refresh = false;

                    for (int index = 0; index < trackCount && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            final String uri = audioItem.uri;

                            // Playlist track in cache tracking?
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    if (autoPin && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (autoPin && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                refresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return (new Boolean(refresh));
        }

        @Override
        protected final void onPostExecute(final Boolean result)
        {
            // The list is redrawn only when the pass was not cancelled and changed something.
            if (!isCancelled() && result && (activity.playlistView != null))
            {
                final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        Audio584183 activity;
    }

    /**
     * Connection to AudioService. On connect it refreshes the controls, restarts the blink for a
     * paused track of this playlist, reconciles the two playlists and plays any pending autoplay
     * track. It then repaints the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service)
        {
            // Bound to AudioService, get the service instance from the binder
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // serviceBound is set before updateControls, which reads the audioService assigned
            // just above.
            serviceBound = true;

            updateControls();

            if (Audio584183.this.audioService != null)
            {
                if (isPlaylistPlaying() && (Audio584183.this.audioService.getState() ==
                                AudioService.PlayerState.Paused))
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes the activity playlist. A matching one is adopted instead,
                // so the activity, the adapter and the service share the service's object and its
                // current index. A different, non-empty one is left untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack wins, and both pending values are cleared once a track is
                // requested. Without a playlist or a service they are kept for
                // refreshPlaylistAdapter.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                }
                else if (playFirstTrackPending)
                {
                    playTrack(0);

                    playFirstTrackPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each run flips the current time between visible and invisible. Blinker decides when runs
     * happen, and stopBlink restores visibility.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks that bindService was
     * called and not yet undone by onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the row and options menu entries; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;

    private MenuItem refreshMenuItem;

    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created together with the activity object, so posted runnables run on the thread that
     * constructed it, which is the main thread for an activity.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and the current time from the service, then posts itself again after
     * 1000 ms while the service is playing.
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

                    // -1 marks an unknown position: the bar receives -1 and the label shows 0:00.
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

                    // The chain ends by itself once the service stops playing; updateControls
                    // starts a new one.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Track index to play on start, taken from the launching intent; -1 means none. It is cleared
     * once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge)
    {
        final Intent intent = new Intent("com.drarovik.flute.Audio584183.PlaylistManager.action.LOAD", null,
                this, Audio584183_PlaylistManager.class);

        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584183_playlist.json");
        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.drarovik.flute.Audio584183.PlaylistManager.action.SAVE", null,
                this, Audio584183_PlaylistManager.class);

        intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584183_playlist.json");
        // The playlist goes into the manager's shared slot before the service starts, since the
        // intent carries only the file name.
        Audio584183_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Rebuilds the control bar from the service. While the service holds this playlist, the bar is
     * enabled and shows duration, position, both times and, when stale, the now-playing text.
     * Otherwise everything resets to the no-track state and the list is redrawn.
     */
    private void updateControls()
    {
        // Looked up on every call, which also brings the bar back after onStop set it to null.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if ((audioService != null) && this.isPlaylistPlaying())
            {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's range is the track duration as the service reports it, in the same
                    // units as getPosition.
                    this.seekBar.setMax(audioService.getDuration());

                    // The status is replaced only when the title view had to be fetched again, or
                    // the status is null or the no-track text. An error or other status shown
                    // otherwise survives.
                    if ((this.trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    // A position of -1 is treated as unknown and shown as 0:00; the duration below
                    // is handled the same way.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    position = audioService.getDuration();

                    if (position != -1)
                    {
                        setTotalTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // The progress updater starts only while playing, so a paused bar stays where
                    // it is.
                    if (audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // A new listener is attached on each call. It reads audioService when an event
                // arrives, so it follows later reconnections.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                                                        final int progress, final boolean fromUser)
                    {
                        // Only user drags seek, and only while the service still holds this
                        // playlist. Calls to setProgress from code pass fromUser as false and are
                        // ignored here.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                });

                // The play/pause pair follows the service's playing state, so a paused service
                // shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service, or with another playlist active, the bar is disabled and reset
                // to the no-track state.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));

                stopBlink();

                // The list is redrawn so the rows match the reset state.
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playing)
    {
        // The pause button is only shown while this activity's playlist is playing
        boolean isPlaylistPlaying = playing && isPlaylistPlaying();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (isPlaylistPlaying)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (isPlaylistPlaying)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active color. Any other mode
     * restores the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                default:        // SEQUENTIAL
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            // OFF, and any unlisted mode, shows the repeat icon in the inactive color. ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active color.
            switch (mode)
            {
                default:        // Playlist.RepeatMode.OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio584183.this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String text)
    {
        // Null or empty text shows nothing; otherwise the single reused toast gets the text and is
        // shown.
        if ((text != null) && (text.length() > 0))
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Both time labels are looked up when first needed and then reused; a missing view makes the
     * call do nothing.
     */
    private void setTotalTime(final String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    private void setStatusText(final String text)
    {
        // The field is updated even when the view is missing, so the text is still saved and
        // compared later.
        this.statusText = text;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * With the menu item present, the spinner replaces its view now. Otherwise the request is
     * remembered, and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);

            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner when there is a menu item, and drops any remembered request in every
     * case.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing until the current time view has been looked up. After that it stops the blinker
     * and makes the view visible, since the blinker may have left it hidden.
     */
    private void stopBlink()
    {
        if ((this.blinker != null) && (this.currentTimeView != null))
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
