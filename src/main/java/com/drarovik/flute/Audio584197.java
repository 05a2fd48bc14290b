/*
 * Shows an audio playlist and drives a bound playback service from it. In onCreate the playlist is
 * either built straight from resource arrays or requested from the playlist manager service, which
 * loads a saved copy or expands the arrays and reports back through PlaylistManagerReceiver.
 * onStart binds AudioService and registers the local receivers, and onStop undoes both, so service
 * broadcasts about state, position and titles reach the controls only between those calls.
 * Buttons, list taps and the context menu send intents to the service, set a track as a system
 * sound after permission checks, share track text, show a track-info dialog or manage cached
 * downloads. Shuffle and repeat choices persist in shared preferences and are pushed to both the
 * activity's and the service's playlist.
 */
package com.drarovik.flute;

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

//
// Audio584197 - Music Player Activity
//
public class Audio584197
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Used by isParentReachable()
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	private static boolean featureEnabled = true;
	
	// Controls
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only when the options menu keeps the refresh item; showRefreshAction and
	 * hideRefreshAction swap its action view, and while it is null showRefreshAction just records
	 * startProgressWhenReady for later.
	 */
	private MenuItem refreshMenuItem = null;

	/**
	 * Name under which the playlist manager loads and saves this screen's playlist; loadPlaylist,
	 * savePlaylist, expandPlaylist and the download-and-play path all pass it so they refer to the
	 * same saved copy.
	 */
	private static final String PLAYLIST_FILENAME = "Audio584197_playlist.json";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to loadPlaylist as the maximum age of a saved
	 * playlist it may accept.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	// Track resource arrays
	protected static final int ADHOC_PLAYLIST_FILE_ARRAY_ID = R.array.Audio584197_track_files;
	protected static final int ADHOC_PLAYLIST_TITLE_ARRAY_ID = R.array.Audio584197_track_titles;
	protected static final int ADHOC_PLAYLIST_DESCRIPTION_ARRAY_ID = R.array.Audio584197_track_descriptions;
	/**
	 * The four arrays are passed together to the builder in onCreate and as extras in
	 * expandPlaylist; only the type and file arrays go to Playlist.isExpandable, which decides
	 * between building at once and going through the playlist manager.
	 */
	protected static final int ADHOC_PLAYLIST_TYPE_ARRAY_ID = R.array.Audio584197_track_types;
	
	// Listeners
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Obtained in onCreate; every receiver here registers with it, so only broadcasts sent through
	 * the app-local manager arrive, never system-wide ones.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Service connection
	private boolean serviceBound = false;	
	/**
	 * Set as soon as bindService is called, before onServiceConnected sets serviceBound; onStart
	 * checks both so no second bind is issued while one is pending, and onStop keys the unbind off
	 * this flag.
	 */
	private boolean serviceBinding = false;

	// Cache service connection
	private boolean cacheServiceBound;	
	
	// Playlists
	private Playlist playlist;
	private AudioCacheHost playlistLoadTask;

	// Service
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It is consumed once, by onServiceConnected or refreshPlaylistView, whichever
	 * first has both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved across
	 * recreation and compared against the no-track string to decide whether a new now-playing text
	 * may replace it.
	 */
	private String statusText;

	/**
	 * Keys in the activity's private preferences written by savePlaylistState; refreshPlaylistView
	 * reads the list index back to restore the scroll position.
	 */
	private static final String SAVE_PLAYER_STATE = "playerState";
	private static final String SAVE_CURRENT_TRACK = "currentTrack";
	private static final String SAVE_LIST_INDEX = "listIndex";
	
	//
	// Persistence-related class methods
	//
	private static final String PersistencePrefs = "com.drarovik.flute.AudioActivity";
	
	/**
	 * Keys in the shared preferences file; the stored values are ShuffleMode and RepeatMode names,
	 * read back with valueOf.
	 */
	private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	
	// Play/pause controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private PlayerType playbackSource = PlayerType.STREAM;
	
	/**
	 * Reused by showToast so quick successive mode changes replace the text of one toast instead
	 * of stacking new ones.
	 */
	private Toast toast = null;
	
	// Context menu options
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags, with ringtoneMenuEnabled, decide both which entries onCreateContextMenu adds
	 * and whether onContextItemSelected acts on a chosen entry.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Bundle keys for what onSaveInstanceState writes and onCreate reads back: the info dialog's
	 * content and scroll offset, a pending info request, the refresh spinner flags and any pending
	 * permission request.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_TRACK_INFO = "LastBad7Html";
	private static final String TRACK_INFO_TO_GET = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SHOWING_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SHOWING_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SHOWING_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SHOWING_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SHOWING_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SHOWING_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String REFRESH_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String PERMISSION_REQUEST_CODE = "PermissionRequestCode";
	private static final String PERMISSION_TRACK_INDEX = "PermissionTrackIndex";
	
	/**
	 * Replaced by applyToolbarTheme; the shuffle and repeat indicators use controlColor when their
	 * mode is on and indicatorColor when it is off.
	 */
	private int controlColor = -536870913;
	private int indicatorColor = -536870913;

	// Request codes for setting a sound
	private static final int SET_RINGTONE = 1;
	/**
	 * Request codes for the sound to set; they also serve as the runtime permission request codes
	 * that onRequestPermissionsResult switches on, and any other code there goes to the base
	 * class.
	 */
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM= 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request when that screen returns with access granted.
	 */
	private static final int REQUEST_ACTIVITY_WRITE_SETTINGS = 50;
	
	/**
	 * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds each dialog once
	 * and onPrepareDialog refreshes it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private boolean showShareAction = true;
	/**
	 * True from when the info dialog is shown until it is dismissed with OK or cancelled; it is
	 * saved, and when set on restore onCreate reloads the playlist without the one-day allowance.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
	 * layout by onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Item whose info has been requested but not yet shown; onPrepareDialog starts the lookup from
	 * it, and it is saved so a lookup interrupted by recreation starts again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, kept so cancelling the progress dialog or onDestroy can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Uri whose stream lookup is skipped, compared by isNewTrackInfo and saved across recreation;
	 * volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastFailedUrl;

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
	 * Sound request (one of the SET_ codes) and track index waiting on a permission decision; -1
	 * in both means nothing is pending, and both are reset once the request completes, is refused
	 * or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionTrack = -1;
	
	private boolean playFirstOnConnect;
	/**
	 * Mirrors playlistExpandable; onCreateOptionsMenu keeps the refresh item only while it is
	 * true.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers that the refresh spinner was asked for before the menu existed, so
	 * onCreateOptionsMenu can show it once the item is created.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * Created with the main thread's looper, since the activity is constructed there, so runnables
	 * posted from lookup callbacks update fields and dialogs on the main thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Cancelled and dropped in onStop so its background walk does not keep running after the
	 * activity stops.
	 */
	private Audio584197.CacheSyncTask cacheSyncTask;

	/**
	 * Theme color index looked up once in onCreate; it also chooses the fallback label used in
	 * share text when no track can be described.
	 */
	int themeFallbackId = -1;

	// Playlist
	protected RecyclerView recyclerView;

	private int toolbarBackgroundColor;
	private int lastDisplayRotation = -1;
	/**
	 * Phase of the paused-time blink: each tick applies it and then flips it, so the current time
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Receives the AudioService instance when binding completes and reconciles the activity's
	 * playlist with the one the service already holds before any auto-play starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Callback for service binding, passed to bindService() 
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Cast the IBinder and get AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			
			// audioService can still be null after the reference lookup, so each step below checks
			// it before use.
			serviceBound = true;
			
			// Controls are refreshed first so the seek bar and title reflect the service before
			// any auto-play below starts another track.
			updateTrackControls();

			// If the service is already paused on this playlist, the blink is restarted here,
			// since the Paused broadcast may have arrived while no receiver was registered.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist svc = audioService.getPlaylist();
	
					// A non-empty service playlist that matches ours is adopted so both sides
					// share one object and the current index follows the service; a non-matching
					// one is left alone and ours is not pushed. Only a null or empty service
					// playlist is replaced by ours.
					if (svc != null && svc.size() != 0) {
						if (playlist.matches(svc)) {
							// Playlists are the same, use the service's playlist reference
							playlist = svc;
		
							// Reset the position
							audioService.retryCount = 0;
							
							// Auto-play is cleared so that reconnecting alone does not start
							// playback.
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(svc);
							}
						}
					}
					else {
						// Place our new playlist into the service, and use it from now on
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					}					
					
					// A pending auto-play request wins over playFirstOnConnect; both are cleared
					// after either fires so a later reconnect does not play again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstOnConnect = false;
					}
					else if (playFirstOnConnect) {
						playTrack(0);
						playFirstOnConnect = false;						
					}
				}
			}
			
			// The indicators read the persisted modes, so they show what the user last chose
			// rather than the service's fields.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this only when the service's process goes away unexpectedly, not after
			// unbindService.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Callback for service binding, passed to bindService() 
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Cast the IBinder and get AudioCacheService instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			
			// Bound state is tracked only through this flag; onServiceDisconnected clears it
			// together with the playlist load task reference.
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio584197_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoadTask = null;
		}
	};

	// Blinks the current time while paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Does nothing until setCurrentTime has looked up the time view.
			if (currentTimeView != null) {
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
	 * Polls the service once a second while it plays: each run copies the position into the seek
	 * bar and time label and reposts itself only if the service is still playing, so the chain
	 * ends by itself on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
		
					// Repeat if playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);	
					}
				}
			}			
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584197_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The empty body replaces the base class's handling, since super is not called.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Wires up the controls, restores saved dialog and permission state, then either builds the
	 * playlist from resources or hands loading to the playlist manager; in the second case
	 * playlist may still be null when onCreate returns and arrives later through
	 * PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Controls
		setToolbarTitle(R.string.Audio584197_activity_title);
		
		// Get playback controls reference
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls come from a stub replaced by music_controls; NO_ID lets the inflated layout
		// keep its own id instead of having the stub assign one.
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View controlPanel = controlStub.inflate();
			if (controlPanel == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		
		// Play/pause buttons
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
		
		// Track navigation buttons
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}		
		
		// Playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that content changes do not change the list's own size, so item updates do not
		// force a re-layout of the RecyclerView itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
	
		// Preferences
		if (themeFallbackId == -1) {
			themeFallbackId = ColorUtils.getThemeColorIndex(this);
		}

		// Restore state
		boolean trackInfoPending;
		// A saved trackInfoItem means a lookup was interrupted, which counts as pending track info
		// just like a dialog that was showing.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString(LAST_BAD_TRACK_INFO);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_TO_GET);
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(SHOWING_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SHOWING_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SHOWING_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SHOWING_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SHOWING_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SHOWING_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SHOWING_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null) {
				// The last status is put back on screen at once, before the service connects and
				// updateTrackControls may replace it.
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(REFRESH_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
			pendingRequestCode = savedInstanceState.getInt(PERMISSION_REQUEST_CODE, -1);
			pendingPermissionTrack = savedInstanceState.getInt(PERMISSION_TRACK_INDEX, -1);
		}
		else {
			trackInfoPending = false;
		}

		// Parse the intent
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so recreating the activity does not repeat the
		// launch's auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Initialize
		playFirstOnConnect = false;

		// Get the playlist
		if (!Audio584197_PlaylistManager.isLoadingOrExpanding(this)) {
			// Nothing is loading or expanding in the playlist manager, so this call decides how to
			// obtain the playlist.
			playlistExpandable = Playlist.isExpandable(this, ADHOC_PLAYLIST_TYPE_ARRAY_ID, ADHOC_PLAYLIST_FILE_ARRAY_ID);

			if (playlistExpandable) {
				// An expandable playlist gets the refresh action; loading goes through the manager
				// and ends in PLAYLIST_LOADED, or in PLAYLIST_NOT_LOADED, which starts an
				// expansion.
				needRefreshAction = true;

				// Reload at once while track info is involved, otherwise accept a playlist up to a day old
				if (showingTrackInfo || trackInfoPending) {
					loadPlaylist(0);
				}
				else {
					loadPlaylist(ONE_DAY_MILLIS);
				}
			}
			else {
				// Not expandable: the playlist is built in place from the resource arrays with the
				// persisted modes and shown at once, with no round trip through the manager.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.folder = "Audio584197/playlist_1023041_806347_584197";
				pb = pb.withResources(this
                        , ADHOC_PLAYLIST_FILE_ARRAY_ID
                        , ADHOC_PLAYLIST_TITLE_ARRAY_ID
                        , ADHOC_PLAYLIST_DESCRIPTION_ARRAY_ID
                        , ADHOC_PLAYLIST_TYPE_ARRAY_ID
                );
				pb.source = Playlist.PlaylistSource.AUTOMATIC;
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				pb.ownerClassName = getClass().getName();
				playlist = pb.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is already busy, so only the flags are set, and only on a fresh start
			// because a restore brought them back from the bundle; the receiver registered in
			// onStart picks up the result.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, ADHOC_PLAYLIST_TYPE_ARRAY_ID, ADHOC_PLAYLIST_FILE_ARRAY_ID);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner here; a load in progress does not.
			if (Audio584197_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Set the stream as the default so we get volume button constraints to work.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		// Content ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Holds the current display rotation value
		int displayRotation = -1;
		
		// Get screen rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			// displayRotation stays -1 when no default display is available.
			displayRotation = display.getRotation(); 
		}

		lastDisplayRotation = displayRotation;

	    // Handle colors
		applyToolbarTheme(-1);
	}

	/**
	 * Recolors the player controls. -1 means use the toolbar theme's primary color, leaving
	 * controlColor unchanged if the theme attribute is missing; any other value is used directly.
	 * Because -1 is the marker, an opaque white swatch (0xFFFFFFFF is -1 as an int) also falls
	 * back to the theme. The indicator color starts equal to the control color and is replaced by
	 * one derived from it when the theme exists.
	 */
	private void applyToolbarTheme(int swatchColor) {
		// Get the desired color
		if (swatchColor == -1) {
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			
			if (themeId != 0) {
				controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			controlColor = swatchColor;
		}
		
		indicatorColor = controlColor;
		
		int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		
		if (themeId != 0) {
			indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
		}
		
		// SRC_IN keeps each icon's shape and fills its opaque pixels with the chosen color.
		ImageView view = (ImageView) findViewById(R.id.play);
		
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView) findViewById(R.id.pause);
		
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		
		view = (ImageView) findViewById(R.id.prev);
		
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView) findViewById(R.id.next);
		
		if (view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		// The indicators start in indicatorColor here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to controlColor when their mode is on.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (view != null) {
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (view != null) {
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
	}
	
	/**
	 * A background of -1 leaves the control panel's background alone, while the foreground color
	 * always goes through applyToolbarTheme, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int onBgColor) {
		if (bgColor != -1) {
			toolbarBackgroundColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			
			if (controls != null) {
				controls.setBackgroundColor(toolbarBackgroundColor);
			}
		}
		
		applyToolbarTheme(onBgColor);
	}
	
	/**
	 * Lowercases the tag and appends a suffix, so Audio becomes audio_event.
	 */
	private static String getEventName() {
		String tag = "Audio";
		return tag.toLowerCase() + "_event";
	}
	
	/**
	 * Binds the playback service and registers the three local receivers, each step guarded so a
	 * repeated onStart does not bind or register twice; onStop undoes each one.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the desired player
		playbackSource = PodcastPreferences.getPlayerType(this);

		// Start/bind to service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action travels with the bind, and BIND_AUTO_CREATE creates the service if
			// it is not running; binding alone does not deliver the intent to onStartCommand.
			Intent intent = new Intent("com.drarovik.flute.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.drarovik.flute.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.drarovik.flute.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.drarovik.flute.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.drarovik.flute.broadcast.ERROR");
			// An intent with no categories still matches this filter, while one carrying any
			// category other than the default would not.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.drarovik.flute.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.drarovik.flute.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.drarovik.flute.Audio584197.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.drarovik.flute.Audio584197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.drarovik.flute.Audio584197.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.drarovik.flute.Audio584197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.drarovik.flute.Audio584197.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Enable appropriate controls
		updateTrackControls();
	}

	/**
	 * Mirrors the service's broadcasts into the controls, but only while the service is playing
	 * this screen's playlist; broadcasts about any other playlist are dropped before the action is
	 * checked.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if (!isPlaylistPlaying()) {
				return;
			}
			else if ("com.drarovik.flute.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null between onStop and the next updateTrackControls, so position
				// updates are skipped then.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.drarovik.flute.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}				
			}
			else if ("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.drarovik.flute.extra.NOW_PLAYING_TEXT");
				
				// An empty text becomes the no-track label. A non-empty one is blanked while the
				// service is stopped and the current status is something other than no-track, so a
				// stopped player shows an empty title instead of the old one.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else {									
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				
				setTrackTitle(title);
			}
			else if ("com.drarovik.flute.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.drarovik.flute.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.drarovik.flute.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
			else if ("com.drarovik.flute.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf throws IllegalArgumentException for a name that is not a PlayerState and
				// NullPointerException when the extra is missing.
				String state = intent.getStringExtra("com.drarovik.flute.extra.STATE");
				intent.getIntExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(state)) {
				// A new track is loading: its title is shown, pause is offered, the blink stops
				// and the position is zeroed.
				case Preparing:
					// Update track title for player
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseVisibility(true);
					stopTitleBlink();
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");

					break;
					
				case Playing:
					// Update controls for player
					updateTrackControls();
					updatePlayPauseVisibility(true);					
					stopTitleBlink();
					break;
					
				// Paused: play is offered and the time starts blinking until a later Preparing,
				// Playing or Stopped broadcast calls stopTitleBlink.
				case Paused:
					updatePlayPauseVisibility(false);
					
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					
					break;
				
				case Stopped:
					// onStop cleared seekBar, so it is looked up again before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");			
					updatePlayPauseVisibility(false);
					stopTitleBlink();
					
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					
					break;
				}

				// Refresh playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every handled state change redraws the whole list.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Takes results from the playlist manager: a loaded or expanded playlist replaces the
	 * activity's, a failed load starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			if ("com.drarovik.flute.Audio584197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// replace ends up false when there is no service, or when the service holds a
				// playlist that does not match the current one; it is computed before playlist is
				// swapped, so it compares against the old playlist. Example: the service is
				// playing another screen's list, so that list is not taken over.
				boolean replace = true;
				
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					replace = false;
				}

				// Modes come from preferences, so a playlist read back by the manager never
				// overrides the user's latest choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null result means there is nothing to apply, and the broadcast then changes
				// nothing.
				Playlist onDiskPlaylist = Audio584197_PlaylistManager.getCurrentPlaylist();
				
				if (onDiskPlaylist != null) {
					playlist = onDiskPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist may already hand the new playlist to the service; it
					// returns without doing so when the service holds a different playlist that
					// does not match.
					syncServicePlaylist(playlist);
	
					refreshPlaylistView();
	
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the load path saves again here; the expand path relies on the
					// save-after-expanding extra that expandPlaylist sends.
					savePlaylist();
					
					// audioService cannot be null here, because replace is false whenever it is
					// null.
					if (replace) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updateTrackControls();

					// As on connect, a service already paused on this playlist restarts the time
					// blink.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.drarovik.flute.Audio584197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt from resources; expandPlaylist
				// also shows the spinner.
				expandPlaylist();
			}
			else if ("com.drarovik.flute.Audio584197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement rule as the loaded case, again computed against the playlist in
				// use before the swap.
				boolean replace = true;
				
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					replace = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist onDiskPlaylist = Audio584197_PlaylistManager.getCurrentPlaylist();
				
				if (onDiskPlaylist != null) {
					playlist = onDiskPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
	
					refreshPlaylistView();
	
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	
					if (replace) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				// Hide the progress spinner
				hideRefreshAction();
			}
			else if ("com.drarovik.flute.Audio584197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.drarovik.flute.Audio584197.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra carries a PlaylistStatus name; a missing extra is ignored,
				// while an unknown name makes valueOf throw.
				String strStatus = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.STATUS");
				
				if (strStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					// Only an expansion error needs the spinner hidden; save and load errors
					// change nothing on screen.
					case ERROR_EXPANDING:
						// Hide the spinner
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Points the service at the given playlist, keeping the track that is playing current
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a playlist. When the service holds a playlist that is
		// not the same as the activity's and does not match the new one, it returns before
		// touching the service.
		if (audioService != null && newPlaylist != null) {
			Playlist svc = audioService.getPlaylist();

			if (svc != null) {
				Playlist.resetComparison();
				
				// When the service's playlist differs from the activity's, the track the service
				// is actually playing is located in the new playlist so the list's current
				// position carries over.
				if (!svc.isSameAs(playlist)) {
					if (!svc.matches(newPlaylist)) {
						return;
					}

					// Switch to the track that is physically playing
					int updateTrackIndex = svc.getCurrentIndex();
					
					// The service's own index is kept only if its item is the one actually
					// playing; otherwise the playing item is looked up in the new playlist, first
					// as an item and then by uri. Example: the service points at index 3 but plays
					// a track found at 5 in the new list, so 5 becomes current.
					if (updateTrackIndex == -1 || !AudioItem.areSame(svc.getItem(updateTrackIndex)
							, audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							updateTrackIndex = newPlaylist.indexOf(currentItem);
							if (updateTrackIndex == -1) {
								updateTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							updateTrackIndex = -1;
						}
					}
					
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(updateTrackIndex)) {
						newPlaylist.setCurrentIndex(updateTrackIndex);
					}
				}
				
				// Keep the player status in sync
				newPlaylist.playerState = audioService.getState();
			}

			// retryCount is reset at each place in this activity that gives the service a
			// playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * On return from the stopped state, an expandable playlist is expanded when the manager
	 * reports EXPANDED and reloaded, accepting a copy up to a day old, when it reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Check if we're expanding
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio584197_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Start loading the playlist
				loadPlaylist(ONE_DAY_MILLIS);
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

		// The list position and player state are saved here, before the activity can be stopped or
		// killed.
		savePlaylistState();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached views
	 * so they are looked up again on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();
				
		// Save the playlist
		if (playlistExpandable && !Audio584197_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel threads to prevent leaking
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind service
		if (serviceBinding) {
			// The unbind follows serviceBinding, which is set when bindService is called, so a
			// bind still waiting for its connection is released too.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers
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

		// Bye-bye controls
		trackTitleView = null;
		// Cleared so updateTrackControls and setTrackTitle look these views up again after the
		// next onStart.
		seekBar = null;
		
		// Stop the refresh progress indicator
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// The in-flight lookup is cancelled and the blinker stopped so neither acts after the
		// activity is destroyed.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		blinkTimer.stop();
		super.onDestroy();			
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
	    super.onSaveInstanceState(outState);

	    // The pending item is written only when set, so onCreate's null check can tell an
	    // interrupted lookup from none.
	    if (trackInfoItem != null) {
			outState.putParcelable(TRACK_INFO_TO_GET, trackInfoItem);
		}
	    
		outState.putString(LAST_BAD_TRACK_INFO, lastFailedUrl);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SHOWING_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(SHOWING_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SHOWING_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SHOWING_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SHOWING_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SHOWING_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SHOWING_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(REFRESH_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
		outState.putInt(PERMISSION_REQUEST_CODE, pendingRequestCode);
		outState.putInt(PERMISSION_TRACK_INDEX, pendingPermissionTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Restore UI state from the savedInstanceState.
	    // This bundle has also been passed to onCreate.
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
	 * from the folder, persisted modes and owner, without the arrays, is set as the manager's
	 * current playlist before the service is started; the result comes back as PLAYLIST_EXPANDED
	 * or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.drarovik.flute.Audio584197.PlaylistManager.action.EXPAND", null
				, getApplicationContext(), Audio584197_PlaylistManager.class);

		// Builder pattern
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.folder = "Audio584197/playlist_1023041_806347_584197";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClassName = getClass().getName();
		
		Audio584197_PlaylistManager.setCurrentPlaylist(pb.build());

		intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID", ADHOC_PLAYLIST_FILE_ARRAY_ID);
		intent.putExtra("com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID", ADHOC_PLAYLIST_TITLE_ARRAY_ID);
		intent.putExtra("com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID", ADHOC_PLAYLIST_DESCRIPTION_ARRAY_ID);
		intent.putExtra("com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID", ADHOC_PLAYLIST_TYPE_ARRAY_ID);
		intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		// Save the playlist once it has been expanded
		intent.putExtra("com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
		showRefreshAction();
	}

	/**
	 * Shows the current playlist in the list, restores the saved scroll position and then, if the
	 * service is connected, acts on a pending auto-play or play-first request.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only give it the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist
					, R.layout.audio_list_row_audio584197));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top row when no position was saved.
			int listIndex = prefs.getInt(SAVE_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// A track starts only when the service is stopped, or paused on a different playlist;
			// a playing service, or one paused on this same playlist, is left alone. The request
			// is dropped either way. Example: paused on this playlist with autoPlayTrack 2 plays
			// nothing and resets autoPlayTrack to -1.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With neither a pending request nor playFirstOnConnect there is nothing to start.
				if (!playFirstOnConnect) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}
			
	/**
	 * Walks every track on a background thread and brings the cache service's records in line with
	 * the files on the SD card and with what the player is doing; it returns true when any record
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio584197 owner;
		
		@Override
		protected Boolean doInBackground(Object[] params) {

			boolean needUpdate = false;

			if (playlist != null && audioCacheService != null) {
				// Both settings are read once, so a change during the walk only takes effect on
				// the next run.
				boolean copyToSd = CacheSettings.isAvailable();
				boolean backgroundDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					// Walk the list and update the background status of each
					boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
					// currentItem comes from the service only when it plays this playlist;
					// otherwise AudioItem.empty() is compared, and the playback-state updates
					// below are skipped anyway because they also require playlistIsPlaying.
					AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					
					final int count = playlist.size();
					CacheItem item;
					
					// isCancelled is checked on each step, so cancel(true) from onStop ends the
					// walk between tracks.
					for (int trackNumber=0; trackNumber < count && !isCancelled(); ++trackNumber) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						
						if (audioItem != null) {
							final String path = audioItem.uri;
							final boolean isCurrent = audioItem.isSameTrack(currentItem); 
							
		            		// Only tracks the cache service already tracks are reconciled here;
		            		// any track can still receive a playback state further down.
		            		if (audioCacheService.isTracked(path)) {	
		            			item = audioCacheService.getItem(path);
		            			
		            			// A pinned item stays pinned only while its copy on the SD card exists
		            			if (item.pinned) {
		                			if (!(copyToSd && cachedFileExists(item.fileName))) {
		            					audioCacheService.setPinned(path, false);
		        						needUpdate = true;
			            			}
		            			}
		            			else if (item.state == CacheItem.CacheState.DOWNLOADED) {
				                	// A downloaded item becomes pinned when its copy exists on the
				                	// SD card and is reset to NONE otherwise; either way the list
				                	// needs redrawing.
				                	if (copyToSd && cachedFileExists(item.fileName)) {
				            			audioCacheService.setPinned(path, true);
				            		}
				            		else {
		    		                	audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
		            				}
		                			
		                			needUpdate = true;
		                		}
		            			
		            			CacheItem.CacheState cacheState = item.state;
				            	
				            	// With background download on, a queued track is fetched unless it
				            	// cannot be cached or is a live stream.
				            	if (backgroundDownload && cacheState == CacheItem.CacheState.QUEUED) {
				            		if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
				            			audioCacheService.download(audioItem.uri);
				            		}
				            	}
				                // Check for needing stop, if playlist is not playing
				            	else if ((cacheState == CacheItem.CacheState.PLAYING 
				            			|| cacheState == CacheItem.CacheState.STREAMING)
				            			&& (!playlistIsPlaying || !isCurrent)) {
				                	// A track recorded as playing or streaming that is no longer
				                	// the one playing from this playlist becomes STOPPED.
				                	audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
				                	needUpdate = true;
			            		}
		            		}
		
				            // The track the service is playing from this playlist is marked
				            // STREAMING or PLAYING, or PAUSED when paused; a stopped service
				            // leaves its record unchanged.
				            if (playlistIsPlaying && isCurrent) {
				            	if (audioService.isPlaying()) {
				            		if (audioService.isStreaming()) {
				            			audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
				            		}
				            		else {
				            			audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
				            		}
				            		
				            		needUpdate = true;
				            	}
				            	else if (audioService.isPaused()) {
				            		audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
				            		needUpdate = true;
				            	}
				            }
						}
					}
				}
				else {
					// Walk the list and update the cache status of each
					CacheItem item;
					final int count = playlist.size();
					
					for (int trackNumber=0; trackNumber < count && !isCancelled(); ++trackNumber) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						
						if (audioItem != null) {
							final String path = audioItem.uri;
							
		            		// Without a service only the pinned and downloaded checks run;
		            		// playback states keep whatever was recorded.
		            		if (audioCacheService.isTracked(path)) {	
		            			item = audioCacheService.getItem(path);
		            			
		            			if (item.pinned) {
		                			if (!(copyToSd && cachedFileExists(item.fileName))) {
		            					audioCacheService.setPinned(path, false);
		        						needUpdate = true;
			            			}
		            			}
		            			else if (item.state == CacheItem.CacheState.DOWNLOADED) {
		                			if (copyToSd && cachedFileExists(item.fileName)) {
		            					audioCacheService.setPinned(path, true);
		            				}
		            				else {
		    		                	audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
		            				}
		                			
		                			needUpdate = true;
		                		}
		            		}
						}
					}
				}
			}

            return needUpdate;
		}
		
        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the walk changed something, the task was not cancelled and a list
            // view still exists.
            if (!isCancelled() && result && owner.recyclerView != null) {
        		RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        		
        		if (adapter != null) {
        			// Refresh the display
        			adapter.notifyDataSetChanged();
        		}
            }
        }

        @Override
        protected void onCancelled() {
        }
	}

	/**
	 * False for a null or empty name or with no cache service; otherwise checks whether a file
	 * exists at the path the cache service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}
	
	/**
	 * Routes a finished lookup for the requested item to showTrackInfo, which moves the work to
	 * the main thread itself.
	 */
	class MetadataCallback implements TrackMetadata.Callback {
		AudioItem requested;
		Audio584197 owner;
		
		public MetadataCallback(Audio584197 owner, AudioItem requested) {
			this.owner = owner;
			this.requested = requested;
		}
		
		public void handleEvent(final TrackMetadata metadata) {
			owner.showTrackInfo(requested, metadata);
		}
	}
	
	/**
	 * Same routing as MetadataCallback, kept as its own type for asset lookups.
	 */
	class AssetCallback implements TrackMetadata.Callback {
		AudioItem requested;
		Audio584197 owner;
		
		public AssetCallback(Audio584197 owner, AudioItem requested) {
			this.owner = owner;
			this.requested = requested;
		}
		
		public void handleEvent(final TrackMetadata metadata) {
			owner.showTrackInfo(requested, metadata);
		}
	}
	
	/**
	 * Same routing again, for lookups of ordinary files.
	 */
	class FileInfoCallback implements TrackMetadata.Callback {
		AudioItem requested;
		Audio584197 owner;
		
		public FileInfoCallback(Audio584197 owner, AudioItem requested) {
			this.owner = owner;
			this.requested = requested;
		}
		
		public void handleEvent(final TrackMetadata metadata) {
			owner.showTrackInfo(requested, metadata);
		}
	}

	/**
	 * Removes the progress dialog when run; it leaves trackInfoItem and metadataTask as they are.
	 */
	class ClearInfoRunnable implements Runnable {
		Audio584197 owner;
		
		public ClearInfoRunnable(Audio584197 owner) {
			this.owner = owner;
		}
		
		@Override
		public void run() {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	/**
	 * Shows the info dialog with only the title and description the item already carries, with
	 * every other section empty and the scroll reset.
	 */
	class AssetErrorRunnable implements Runnable {
		AudioItem requested;
		Audio584197 owner;
		
		public AssetErrorRunnable(Audio584197 owner, AudioItem requested) {
			this.owner = owner;
			this.requested = requested;
		}

		@Override
		public void run() {
			owner.trackInfoTitle = requested.title;
			owner.trackInfoShoutcast = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoDescription = requested.description;
			owner.trackInfoScrollY = 0;
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
			owner.isNewTrackInfo(requested.uri);
		}
	}
	
	/**
	 * Returns false for a null path or for the path recorded in lastFailedUrl.
	 */
	private boolean isNewTrackInfo(String path) {
		return path != null && !path.equals(lastFailedUrl);
	}

	/**
	 * May be called from a lookup's thread: it clears the task and the pending item at once, then
	 * posts the dialog work to the main-thread handler, where the progress dialog is replaced by
	 * the info dialog.
	 */
	void showTrackInfo(final AudioItem requested, final TrackMetadata metadata) {
		metadataTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// TrackMetadata.empty() is compared by reference, so passing that exact object
					// means no metadata and only the item's own title is shown.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						
						// A stream title goes under the item title after a blank line. Example:
						// title Radio with stream title Song gives Radio, two line separators,
						// then Song.
						if (metadata.getStreamTitle().length() > 0) {
							trackInfoTitle = requested.title + newline + newline + metadata.getStreamTitle();
						}
						else {
							trackInfoTitle = requested.title;
						}
						
						// The listener block has five lines: online or offline status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online 
								: R.string.metadata_status_offline) + newline
						+ getString(R.string.metadata_current_listeners, metadata.currentListeners
								, metadata.uniqueListeners) + newline
						+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
						+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
						+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = requested.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are always empty on this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = requested.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewTrackInfo(requested.uri);
				}
			});	
		}		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    
	    switch (id) {
	    case DIALOG_GETTING_TRACK_INFO:
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        // Cancelling the progress dialog cancels the lookup and forgets the item, so a later
	        // recreation does not restart it.
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
	        	
	        });
	        break;
	        
	    case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new android.support.v7.app.AlertDialog.Builder(this))
					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so a recreation after
							// dismissal does not reopen the dialog.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
			
	    default:
	        dialog = super.onCreateDialog(id);
	    }
	    
	    return dialog;

	}
	
	/**
	 * For the progress dialog, starts the lookup that fits the pending item: stream metadata for
	 * live streams, asset info for bundled files, file info otherwise. For the info dialog, copies
	 * the stored fields into the view and hides each section whose text is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
	    switch (id) {
	    case DIALOG_GETTING_TRACK_INFO:	
		    if (trackInfoItem != null) {
		    	AudioItem currentItem = trackInfoItem;

		    	// A live stream whose uri equals lastFailedUrl is not queried; the dialog is shown
		    	// at once with empty metadata.
		    	if (currentItem.source.isLiveStream()) {
					if (isNewTrackInfo(currentItem.uri)) {
						StreamMetadataTask trackInfoTask = new StreamMetadataTask(new TrackInfoListener(this, currentItem));
						metadataTask = trackInfoTask;
						trackInfoTask.execute(currentItem.uri);
					}
					else {
						showTrackInfo(currentItem
								, TrackMetadata.empty());
					}
		    	}
		    	else {
		    		if (currentItem.isAsset()) {
		    			AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackInfoLoadedCallback(this, currentItem));
		    			metadataTask = assetInfoTask;
		    			try {
		    				String path = currentItem.uri;
		    				// Asset paths are relative to the playlist's folder, which is prefixed
		    				// unless empty; with no playlist the screen's fixed folder is used.
		    				// Example: folder A and uri b.mp3 give A/b.mp3.
		    				String playlistPath = playlist != null ? playlist.folder : "Audio584197/playlist_1023041_806347_584197";
		    				
		    				if (playlistPath != null && !"".equals(playlistPath)) {
		    					path = playlistPath + "/" + path;
		    				}
		    				
		    				assetInfoTask.execute(getAssets().openFd(path));
		    				
		    			} catch (IOException e) {
		    				// openFd failed, so the lookup is abandoned and the fallback runnable
		    				// shows what the item already knows.
		    				e.printStackTrace();
			    			metadataTask = null;
							trackInfoItem = null;

			    			if (handler != null) {
			    				handler.post(new TrackInfoFallbackRunnable(this, currentItem));
			    			}
		    			}
		    		}
		    		else {
		    			FileInfoTask fileInfoTask = new FileInfoTask(new TrackInfoLoadedCallback(this, currentItem));
		    			metadataTask = fileInfoTask;
		    			fileInfoTask.execute(currentItem.uri);
		    		}
		    	}
		    }
		    else {
				// No pending item, for example after the lookup was cancelled, so an error
				// runnable is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
		    }

	    	break;
	    case DIALOG_TRACK_INFO:
		    // Nothing is filled unless showingTrackInfo is set and the view exists.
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

		    	View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
		    	View line = (View)trackInfoView.findViewById(R.id.artist_line);
		    	textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

		    	// Each section's heading, divider line and text are shown together when its text
		    	// is non-empty and hidden together otherwise.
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

		    	heading = (View)trackInfoView.findViewById(R.id.album_heading);
		    	line = (View)trackInfoView.findViewById(R.id.album_line);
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
		    	
		    	heading = (View)trackInfoView.findViewById(R.id.year_heading);
		    	line = (View)trackInfoView.findViewById(R.id.year_line);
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

		    	heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
		    	line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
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

		    	heading = (View)trackInfoView.findViewById(R.id.description_heading);
		    	line = (View)trackInfoView.findViewById(R.id.description_line);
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
		    			
		    			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    			
		    			if (scrollView != null) {
		    				// The scroll is posted so it runs after the new text has been laid
		    				// out; before layout the view has no content height to scroll into.
		    				scrollView.post(new Runnable() {
		    					public void run() {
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
	    	break;
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: with access now granted the pending sound
		// request continues into the storage permission check, otherwise it is dropped.
		if (requestCode == REQUEST_ACTIVITY_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must be set; either being -1 means the request was already cleared.
				if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
					setSoundWithPermission(pendingRequestCode, pendingPermissionTrack);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Assumes telephony when no TelephonyManager is available; otherwise a phone type of NONE
	 * means the device has no radio.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return hasTelephony;
	}

	/**
	 * Hands the chosen track to SetRingtoneService with the playlist folder and sound type, after
	 * checks that each end in a toast when they fail: external storage mounted, a playlist, a
	 * valid index, not a live stream, and for ringtones a telephony radio.
	 */
	private void setSoundAsRingtone(int trackIndex, int type) {
		// Get the path for the item and see if it exists
		String state = Environment.getExternalStorageState();
		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);

		if (mediaMounted) {
			AudioItem item = null;

			if (playlist != null) {
				// An invalid index leaves item null, which leads to the could-not-get-item toast.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					
					// A live stream cannot be used as a sound
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream
								, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony()) {
							// Ringtone does not work for phones without a radio
							if (type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi
										, Toast.LENGTH_LONG).show();
								return;
							}
						}
						
						// The service does the actual work; it reports back with the RINGTONE_SET
						// or ERROR actions that SetRingtoneReceiver listens for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.drarovik.flute.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
					, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();			
		}
	}
	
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
	 * Maps a RingtoneManager type to its label; any other type throws, so callers must pass one of
	 * the three.
	 */
	private String getRingtoneTypeName(int type) {
		
		String typeName;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone); 
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound); 
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound); 
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	/**
	 * Builds share text. With a title, the artist, album and year follow in parentheses, comma
	 * separated and skipping empty ones, then the url if the item has one; without a title, the
	 * uri alone is used. Example: title Song, artist Band, no album, year 1999 gives Song (Band,
	 * 1999). The result is wrapped in the listening_to string even for a null item.
	 */
	private String describeTrack(AudioItem item) {
		String trackText = "";

		if (item != null) {
			String trackTitle = item.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}						
					}
					else if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle += ", " + year;
						}						
					}
					else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}

				if (item.hasUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}

					trackTitle += item.uri;
				}
			}
			else {
				String path = item.uri;
				
				if (path != null && path.length() > 0) {
					trackTitle = item.uri;
				}			
			}
			
			trackText = trackTitle;
		}
		
		return getString(R.string.listening_to, trackText);
	}
	
	/**
	 * Play, pause and stop go to the service as start intents; previous and next go to the service
	 * only while it plays this playlist and otherwise just move the activity's own current index;
	 * the two indicators cycle the modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play first gives the service this playlist and then asks it to play the
					// current index, so pressing play after browsing starts the track the list
					// points at. Nothing happens before the service connects.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this
							, audioService.getClass());
					intent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
					startService(intent);
					// Analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null
							, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null
							, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// If the service is playing this playlist, let it move to the previous track
				if (isPlaylistPlaying()) {					
					startService(new Intent(audioService.getPreviousAction(), null
							, this, audioService.getClass()));
				}
				else {
					// Not playing this playlist, so only the selection moves and the list redraws;
					// no sound starts.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}											
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}					
			}
			else if (viewId == R.id.next) {
				// If the service is playing this playlist, let it move to the next track
				if (isPlaylistPlaying()) {					
					startService(new Intent(audioService.getNextAction(), null
							, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceCause.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}											
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the press turns shuffle off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Repeat cycles from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
			}
		}
	}

	/**
	 * Pins the share item to the toolbar when sharing is on and keeps the refresh item only for
	 * expandable playlists, remembering it for the spinner; a spinner requested before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
				
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entries that match the persisted modes;
	 * any shuffle mode but SEQUENTIAL checks the on entry, and any repeat mode but the two named
	 * checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleOptions != null) {
			SubMenu shuffleSubMenu = shuffleOptions.getSubMenu();
			
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				MenuItem subMenuOption = null;
				
				switch (shuffleMode) {
				case SEQUENTIAL:
					subMenuOption = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
					break;
				default:
					subMenuOption = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
					break;
				}
				
				if (subMenuOption != null) {
					subMenuOption.setChecked(true);
				}
			}
		}
		
		MenuItem repeatOptions = menu.findItem(R.id.repeat_mode);
		
		if (repeatOptions != null) {
			SubMenu repeatSubMenu = repeatOptions.getSubMenu();
			
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				MenuItem subMenuOption = null;
				
				switch (repeatMode) {
				case ONE_TRACK:
					subMenuOption = repeatSubMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					subMenuOption = repeatSubMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					subMenuOption = repeatSubMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				
				if (subMenuOption != null) {
					subMenuOption.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's, persists it and shows the
	 * message if one is given. Turning shuffle on reshuffles the activity's playlist at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist activePlaylist = null;
		
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Reshuffle the service's playlist unless it already follows ours
				boolean reshuffle = true;
				
				if (playlist != null) {
					// A service playlist that already has the same order as the activity's is left
					// unshuffled, so both keep one order.
					if (activePlaylist.hasSameOrder(playlist)) {
						reshuffle = false;
					}
				}
				if (reshuffle) {
					activePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);

		SharedPreferences sp = getPrefs();
		
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			
			if (spe != null) {
				spe.putString(PREFS_SHUFFLE_MODE, shuffleMode.name());
				// commit writes synchronously on the calling thread.
				spe.commit();
			}
		}
		
		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	/**
	 * Repeat reaches the service through its own setter rather than by editing the service's
	 * playlist; the activity's playlist is updated too and the choice persisted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences sp = getPrefs();
		
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			
			if (spe != null) {
				spe.putString(PREFS_REPEAT_MODE, repeatMode.name());
				spe.commit();
			}
		}
		
		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		// The shuffle entries leave handled false, so after applying the mode the item is also
		// passed to the base class.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_all:
			// Each repeat entry does nothing without a playlist and then falls through to the base
			// class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			{
				// Refresh saves the list position first, then rebuilds the playlist through the
				// manager with the spinner showing.
				savePlaylistState();

	            expandPlaylist();

	            // Analytics
	            getEventName();
	            getActivityTitleForAnalytics();
	        }

            handled = true;
			break;
		case R.id.share:
			{
				String trackInfo = "";
				
				// Share prefers the service's now-playing text and current url; otherwise the
				// playlist's current item is described; when both give nothing the theme label is
				// used.
				if (audioService != null && audioService.hasTrack()) {
					String serviceInfo = audioService.getNowPlayingText();
					
					// The no-track text is never shared as though it were a title.
					if (serviceInfo != null && serviceInfo.length() > 0 && !serviceInfo.equals(
							getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, serviceInfo);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.hasUrl()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}

						trackInfo += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = describeTrack(playlist.getCurrentItem());
				}
				
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, ColorUtils.getLabel(this, themeFallbackId));
				}
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
				startActivity(intent);
			}
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null
						, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt(SAVE_LIST_INDEX, listIndex);
					
					if (playlist != null) {
						editor.putString(SAVE_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(SAVE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist matching this screen's, whatever the play state; many
	 * updates that touch the service are gated on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService
				.getPlaylist());
	}

	/**
	 * The menu item id carries the track index and the group id the action: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share. Nothing is added for an invalid index, and ringtone is
	 * offered only on devices with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu
			, int index) {

		// Add menu items
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Group 0x6 is the track-info group handled by onContextItemSelected.
					menu.add(0x6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				
				if (notificationMenuEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmMenuEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index and the group id the action; groups 11 to 19 cover
		// download, playback and cache actions. An id of -1 or an unknown group goes to the base
		// class.
		int index = item.getItemId();
		
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int menuGroup = item.getGroupId();

		switch (menuGroup) {
		// Each sound action first needs write-settings access; without it the user is asked and
		// the request resumes in onActivityResult.
		case 1:
			// Ringtone
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(SET_RINGTONE, index);
				}
				else {
					requestWriteSettingsPermission(SET_RINGTONE, index);
				}
			}
			break;
		case 2:
			// Notification
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(SET_NOTIFICATION, index);
				}
				else {
					requestWriteSettingsPermission(SET_NOTIFICATION, index);
				}
			}
			break;
		case 3:
			// Alarm
			if (alarmMenuEnabled) {	
				if (canWriteSettings()) {
					setSoundWithPermission(SET_ALARM, index);
				}
				else {
					requestWriteSettingsPermission(SET_ALARM, index);
				}
			}
			break;
		case 4:
			// Share
			if (shareMenuEnabled) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null) {
						String trackInfo = describeTrack(audioItem);
						
						if (trackInfo.length() == 0) {
							trackInfo = getString(R.string.listening_to, ColorUtils.getLabel(this, themeFallbackId));
						}
						
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Track info
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.source.isLiveStream();
					// The item must be set before showDialog, because onPrepareDialog reads it to
					// start the lookup.
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
					// Download and play: the play request is wrapped in a PendingIntent handed to
					// the cache download, carrying the track index, playlist id, manager prefix,
					// title if any, and a second PendingIntent for loading this screen's saved
					// playlist. Fresh request codes from IdGenerator keep these PendingIntents
					// from being matched with other ones, since the system treats equal request
					// codes with matching intents as one.
					int playRequestCode = IdGenerator.next();
					Playlist selectedPlaylist = playlist;
					String audioItemTitle = audioItem.title;

					Intent audioServiceIntent = new Intent("com.drarovik.flute.audio.action.PLAY"
							, null, this, AudioService.class);
					audioServiceIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", index);
					audioServiceIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
					if (selectedPlaylist != null) {
						audioServiceIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_ID", selectedPlaylist.id);
					}
					audioServiceIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_MANAGER_PREFIX"
							, Audio584197_PlaylistManager.getActionPrefix());
					if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
						audioServiceIntent.putExtra("com.drarovik.flute.extra.TITLE", audioItemTitle);
					}

					Intent playlistLoadIntent = Audio584197_PlaylistManager.createLoadIntent(this
							, PLAYLIST_FILENAME);
					audioServiceIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_LOAD_INTENT"
							, PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

					PendingIntent audioServicePendingIntent = PendingIntent.getService(
							this, playRequestCode, audioServiceIntent, 0);

					if (audioServicePendingIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carries the same PendingIntent as the autoplay intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false
									, true, audioServicePendingIntent);
						}
						// Start the download service; it starts playback when done
						else {
							Intent intent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD"
									, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.drarovik.flute.extra.AUTOPLAY", true);
							intent.putExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
							startService(intent);
						}

						// Analytics
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD"
								, null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.drarovik.flute.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && audioCacheService != null) {
				// Cancelling needs the bound cache service; without it nothing happens.
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		// Groups 14 and 15 both just play the chosen track.
		case 15:
			playTrack(index);
			// Analytics
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			// Stop
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Restart from the beginning
			if (audioService != null && playlist != null) {
				// Restart: for the track being played the service seeks to 0 and the cached
				// progress is reset; for any other track only the cached progress is reset, which
				// needs the cache service. The list redraws only when something changed.
				boolean updated = false;

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUriAt(index), 0);
					}
					updated = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUriAt(index), 0);
					updated = true;
				}

				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.drarovik.flute.AudioCache.action.DELETE"
								, null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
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
	 * Records the pending request, then checks storage write permission: if granted the sound is
	 * set at once and the pending state cleared; if not, a rationale dialog or the system prompt
	 * asks, with the SET_ code as request code, and onRequestPermissionsResult completes the work.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		
		pendingRequestCode = requestCode;
		// This field holds the track index. onActivityResult and
		// onRequestPermissionsResult pass it back as the index.
		pendingPermissionTrack = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this
				, "android.permission.WRITE_EXTERNAL_STORAGE");

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this
					, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	switch (which) {
				    	case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode still holds the SET_ code here, so the result
							// comes back to the matching case in onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio584197.this, 
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }
							, pendingRequestCode);
					    	break;
				    	case DialogInterface.BUTTON_NEGATIVE:
				    	default:
					    	// Disallow
					    	pendingRequestCode = -1;
					    	pendingPermissionTrack = -1;	
					    	break;
				    	}
				    }
				};
				
				DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
				    	pendingRequestCode = -1;
				    	pendingPermissionTrack = -1;	
					}
					
				};
				
				showPermissionDialog(getString(R.string.file_save_permission_request)
						, okClick, cancelClick);				
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this
						, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}
						, requestCode);
			}
			return;
		}

		// Permission is already available
		switch (requestCode) {
			case SET_RINGTONE:
				setSoundAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION:
				setSoundAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM:
				setSoundAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}
		
	private void showPermissionDialog(String message, DialogInterface.OnClickListener ok
			, DialogInterface.OnCancelListener cancel) {
		// The negative button gets the same listener as OK; that listener clears the pending state
		// for every button except positive.
		new android.support.v7.app.AlertDialog.Builder(Audio584197.this)
			.setMessage(message).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok)
			.setOnCancelListener(cancel)
			.create().show();
	}
	
	/**
	 * Routes by the SET_ code used as request code; the track comes from pendingPermissionTrack,
	 * since the permission result carries no track. The pending state is cleared afterwards
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode
			, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
			    break;
			case SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			    break;
			case SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
			    break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
		}
		
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;	
	}
	
	/**
	 * Explains the need and, on OK, opens the system screen for this package's write-settings
	 * access; the result returns through onActivityResult with REQUEST_ACTIVITY_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		
		pendingRequestCode = requestCode;
		pendingPermissionTrack = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	switch (which) {
				    	case DialogInterface.BUTTON_POSITIVE:
							Intent settingsPermissionIntent = new Intent(Settings
									.ACTION_MANAGE_WRITE_SETTINGS);
							settingsPermissionIntent.setData(Uri.parse("package:com.drarovik.flute"));
							startActivityForResult(settingsPermissionIntent
									, REQUEST_ACTIVITY_WRITE_SETTINGS);							
					    	break;
				    	case DialogInterface.BUTTON_NEGATIVE:
				    	default:
					    	// Disallow
					    	pendingRequestCode = -1;
					    	pendingPermissionTrack = -1;	
					    	break;
				    	}
				    }
			},
			new DialogInterface.OnCancelListener() {
	
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPermissionTrack = -1;	
				}			
			});
	}
	
	private boolean canWriteSettings() {
		boolean permissionGranted;
		
        // Write-settings access is a runtime grant only from API level 23 (M); earlier levels
        // treat it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	permissionGranted = Settings.System.canWrite(this);
        }
        else {
        	permissionGranted = true;
        }
        
        return permissionGranted;
	}

	/**
	 * Swaps the refresh item's view for the progress layout; if the menu does not exist yet, sets
	 * startProgressWhenReady so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
			return;
		}

		// Show it once the menu is created
		startProgressWhenReady = true;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		// The deferred flag is always cleared, so hiding before the menu exists cancels a pending
		// show.
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up again and syncs every control with the service. While the service
	 * plays this playlist the bar is enabled and given the service's duration and position, the
	 * title may be refreshed and the once-a-second updater starts if playing; otherwise all
	 * controls reset to the no-track state.
	 */
	private void updateTrackControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
	
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				// Resumed, update display
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Check against the status before destroy was called
					if (trackTitleView == null || statusText == null 
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					// -1 from getPosition or getDuration is shown as 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					
					// Repeat if playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call. A user drag seeks only while
				// this playlist is playing, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}						
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
			
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Refresh the display
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved file within the given age; the answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageInMillis) {
		Intent intent = new Intent("com.drarovik.flute.Audio584197.PlaylistManager.action.LOAD", null
				, this, Audio584197_PlaylistManager.class);

		intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		// Maximum age of a saved playlist that may be loaded
		intent.putExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
		
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.drarovik.flute.Audio584197.PlaylistManager.action.SAVE", null
				, this, Audio584197_PlaylistManager.class);
		intent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		// The manager saves whatever it holds as its current playlist, so the activity's playlist
		// is set there before the service is started.
		Audio584197_PlaylistManager.setCurrentPlaylist(playlist);

		// Save what's there
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		// Analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index to the position, then, if the adapter has an item there
	 * and the service is connected, hands the playlist to the service and starts that index.
	 * Without a connected service only the index moves.
	 */
	private void playTrack(final int position) {
		// Set the playlist to point to the new position, so the track controls is correct
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem clickedItem = null;
		
		if (adapter != null) {
			clickedItem = adapter.getItem(position);
		}

		if (clickedItem != null) {
			// This allows switching to any track in the background service
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				
				// Play 
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
						.getClass());
				intent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", position);
				startService(intent);

				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;

				// Bind if unbound
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {					
					updateTrackControls();
				}
			}
		}
	}
	
	/**
	 * A named preferences file shared by every component that opens this name, unlike
	 * getPreferences, which is tied to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PersistencePrefs, Context.MODE_PRIVATE);
	}
	
	/**
	 * The persisted value wins, defaulting to SEQUENTIAL when unset; the playlist and service
	 * fallbacks are reached only if getPrefs returns null. A stored name that is not a ShuffleMode
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sp = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		
		if (sp != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(
					PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));			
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
	 * Same rule as getShuffleMode, with OFF as the default when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sp = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		
		if (sp != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sp.getString(
					PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));	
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
	 * Pause is shown only when the caller reports playing and the service is on this playlist;
	 * otherwise play. Exactly one of the two buttons ends up visible once both are found.
	 */
	private void updatePlayPauseVisibility(boolean isPlayerPlaying) {
		boolean showPause = false;
		
		if (isPlayerPlaying && isPlaylistPlaying()) {
			showPause = true;
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on tints the icon with controlColor and keeps whatever drawable it already has; any
	 * other mode resets the shuffle icon and tints it with indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon and the other modes use the plain repeat icon;
	 * ONE_TRACK and ALL_TRACKS are tinted with controlColor, OFF and anything else with
	 * indicatorColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (imageButton != null) {
			switch (mode) {
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.resolveColor(this
							, R.attr.colorPrimary));
					imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String string) {
		if (string != null && string.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * compared later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Does nothing until the time view has been looked up; otherwise stops the blinker and leaves
	 * the time visible.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

}
