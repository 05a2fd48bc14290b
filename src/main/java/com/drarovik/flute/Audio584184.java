/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The playlist is either built directly from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio584184_PlaylistManager. That manager reports back through local broadcasts handled by
 * PlaylistManagerReceiver and hands the result over through its shared playlist. onStart binds the
 * player service and registers three local receivers, and onStop undoes both, so service
 * broadcasts reach the UI only between those calls. A per-track context menu offers track info,
 * sharing, cache actions, and setting a track as ringtone, notification or alarm sound after
 * write-settings and storage permission steps whose pending choice survives recreation.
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

import com.drarovik.flute.AudioService.PlayerState;
import com.drarovik.flute.Playlist.RepeatMode;
import com.drarovik.flute.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the control buttons and for the row clicks and context-menu
 * requests raised by PlaylistAdapter, so every user action on the list or controls lands in a
 * method of this class.
 */
public class Audio584184 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate resolves it through ColorUtils; after that it picks the label used
	 * as the fallback text when sharing.
	 */
	int themeIndex = -1;

	/**
	 * The trackInfo text fields hold what the track info dialog shows; showTrackInfo fills them,
	 * onSaveInstanceState stores them and onCreate reads them back, so the dialog can be rebuilt
	 * with the same content after recreation.
	 */
	String trackInfoTitle;
	/**
	 * True from the moment showTrackInfo shows the result dialog until the user presses OK or
	 * cancels it; onCreate also uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the dialog's scroll view; captured on save and re-applied by a
	 * posted scrollTo once the description is shown.
	 */
	int trackInfoScrollY;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
	 * scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Compared by isNewTrackInfoUrl: a live stream whose URL equals this value skips the metadata
	 * fetch and is shown with empty metadata. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastFailedUrl;
	/**
	 * Item whose info is being fetched. A non-null value means a fetch is in progress, and
	 * restoring one in onCreate counts as a pending track info request.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; cancelled when the waiting dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True when the track resource arrays describe a playlist that the playlist manager must
	 * expand; it gates loading, saving, refresh and the onRestart reload.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	/**
	 * The refresh menu item, or null before the menu exists or when it was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh-spinner request made while refreshItem was still null, so
	 * onCreateOptionsMenu can start the spinner once the item exists; saved across recreation.
	 */
	private boolean refreshAnimating;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set when the framework asks for a retained instance during a configuration change and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheHost pendingLoadTask;
	/**
	 * Background pass that reconciles cache records with the playlist; cancelled in onStop.
	 */
	private CacheStateUpdateTask cacheUpdateTask;

	private SeekBar seekBar;
	private TextView trackTitleText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The sound group (GROUP_RINGTONE, GROUP_NOTIFICATION or GROUP_ALARM) and track index waiting
	 * on a permission step, or -1 for none. The group also serves as the permission request code,
	 * and both values are saved so a request survives recreation.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the shown one instead
	 * of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Replaced by applyToolbarColors. accentColor tints the transport buttons, the time and title
	 * texts and active indicators; iconColor tints the shuffle and repeat indicators in their
	 * inactive state.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	private int toolbarSwatchColor;

	/**
	 * Last text passed to setStatusText. Several places compare it with the no_track string to
	 * decide whether the title should be replaced or blanked.
	 */
	private String statusText;

	/**
	 * serviceBinding turns true as soon as bindService is issued and serviceBound only once
	 * onServiceConnected runs; onStop unbinds whenever serviceBinding is set, so a bind still in
	 * flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flips on each blink tick to alternate the current-time text between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the looper of the thread that constructs the activity, which for an Activity is
	 * the main thread; track info results are posted through it so dialogs and views are touched
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Screen rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, played once the service is
	 * connected or the playlist is in place and then reset to -1. autoPlayPending requests track 0
	 * instead.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Group ids for context menu entries. The three sound groups also act as permission request
	 * codes and as pendingPermissionType values.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	/**
	 * Ids for the managed dialogs shown with showDialog.
	 */
	private static final int DIALOG_GOT_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it.
	 */
	static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Connection to AudioService. The binder carries a reference to the service instance, and the
	 * connected callback reconciles this activity's playlist with the one the service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The reference can yield null, which is why later checks test audioService before
			// use.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// The UI is refreshed first so the controls reflect the service before any playlist
			// change below.
			updatePlayerUi();
			isSeekLoggingEnabled();

			// A service paused on this playlist makes the current time blink, matching the Paused
			// broadcast handling.
			if ((audioService != null) && isPlayingThisPlaylist()
					&& audioService.getState() == PlayerState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && (newPlaylist.size() != 0)) {
					// When the service already holds a playlist matching ours, the service's
					// instance is adopted, so its current index and shuffle order are what the
					// list shows. A non-empty playlist that does not match is left with the
					// service untouched.
					boolean replacePlaylist = playlist.matches(newPlaylist);
					if (replacePlaylist) {
						playlist = newPlaylist;
						// Shuffling, if any, is already done by the service
						audioService.retryCount = 0;
						audioService.setAutoPlay(isCacheLoggingEnabled());
						isCacheLoggingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it is given ours.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(isCacheLoggingEnabled());
				}
				isCacheLoggingEnabled();

				// Auto play is consumed here and reset, so a later reconnect does not start the
				// track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators follow the stored preferences, which getShuffleMode and getRepeatMode
			// read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag drops; serviceBinding stays set so onStop still calls
			// unbindService.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it points the service at "audio_cache.dat" and
	 * then merges the entries of this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio584184_cache.dat");
			isCacheLoggingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingLoadTask = null;
			isCacheLoggingEnabled();
		}
	};

	/**
	 * Each Blinker tick alternates the current-time text between visible and invisible. It is
	 * started while playback is paused, and stopBlinking stops it and leaves the text visible.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text once a second. It reschedules itself only while the service
	 * reports playing, so a pause ends the loop, and it returns early once onStop has cleared
	 * seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				isSeekLoggingEnabled();
				return;
			}
			int audioPosition = audioService.getPosition();
			// A position of -1 means the service has no position yet, so the label falls back to
			// 0:00.
			if (audioPosition != -1) {
				seekBar.setProgress(audioPosition);
				setCurrentTimeText(TimeFormatter.format(audioPosition));
			} else {
				seekBar.setProgress(audioPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the parent name "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
		// Ignore
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio584184_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the controls, restores saved state, then either starts an asynchronous playlist load
	 * through the manager or builds the playlist directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio584184_activity_title);

		// The controls come from a ViewStub. Setting the inflated id to NO_ID lets the inflated
		// layout keep its own id, and a failed inflation hides the stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons switches their
		// visibility; the other buttons only need the click listener.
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme index is resolved once and then kept.
		if (themeIndex == -1) {
			themeIndex = ColorUtils.getThemeColorIndex(this);
		}

		boolean trackInfoPending;

		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			// A saved fetching item means a track info fetch was interrupted by recreation, so it
			// counts as pending.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is written back into the title view right away.
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingPermissionTrack = savedInstanceState.getInt("PermissionTrackIndex", -1);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The intent's auto-play extra is read only on a fresh launch; after recreation it is
		// ignored, so rotating the screen does not restart a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is started; its
		// broadcast will deliver the playlist.
		boolean alreadyLoading = Audio584184_PlaylistManager.isLoadingOrExpanding(this);
		if (!alreadyLoading) {

			// Expandability is decided from the track types and files resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio584184_track_types,
					R.array.Audio584184_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 1 day
				// While the track info dialog is open, or its fetch was still running before
				// recreation, a maximum age of 0 asks for a fresh load. Otherwise a saved playlist
				// up to one day old is accepted.
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMillis = 0;
				}
				// The manager answers with PLAYLIST_LOADED or, for no usable saved playlist,
				// PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist.
				loadPlaylist(maxAgeMillis);
			} else {
				// Asset folder under which this playlist's files live; expandPlaylist and the
				// asset lookup in onPrepareDialog use the same value.
				String identifier = "Audio584184/playlist_1023041_806347_584184";

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = identifier;
				builder = builder.withResources(this, R.array.Audio584184_track_files, R.array.Audio584184_track_titles,
						R.array.Audio584184_track_descriptions, R.array.Audio584184_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// Installs or updates the list adapter and consumes any pending auto play.
				refreshPlaylistAdapter();
			}

		} else {

			if (savedInstanceState == null) {
				// On a fresh create the expandable flag is computed here; after recreation it came
				// from the saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio584184_track_types,
						R.array.Audio584184_track_files);
				needsRefresh = playlistExpandable;
			}

			boolean isExpanding = Audio584184_PlaylistManager.isExpanding(this);
			// An expansion already running gets its spinner back, deferred until the menu exists
			// if needed.
			if (isExpanding) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout topLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, topLayout);

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the accent from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * With toolbarColor -1 the accent comes from the primary color of the toolbar theme, or stays
	 * unchanged when no toolbar theme is set; any other value is used as the accent directly.
	 * iconColor starts equal to the accent and is replaced by the theme's indicator color derived
	 * from it when a toolbar theme exists. SRC_IN filters paint the color only where the icon has
	 * pixels.
	 */
	private void applyToolbarColors(int toolbarColor) {

		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = toolbarColor;
		}

		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarColor) {

		if (toolbarSwatch != -1) {
			toolbarSwatchColor = toolbarSwatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(toolbarColor);
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.drarovik.flute.audio.action.START", null, this, AudioService.class);
			// The START action plus BIND_AUTO_CREATE creates the service if it is not running;
			// player type 0 is passed along.
			startIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.drarovik.flute.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.drarovik.flute.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.drarovik.flute.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.drarovik.flute.broadcast.ERROR");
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
			IntentFilter intentFilter = new IntentFilter(
					"com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.drarovik.flute.Audio584184.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The service may not be connected yet, in which case the UI shows the idle state until
		// onServiceConnected refreshes it.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (!playlistExpandable) {
			return;
		}

		AdManager.refresh();

		PlaylistStatus status = Audio584184_PlaylistManager.getStatus(this);

		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(DateUtils.DAY_IN_MILLIS); // 1 day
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
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// This is where we may load one or more delayed ads
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, topLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio584184_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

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

		// Dropping trackTitleText makes the next updatePlayerUi reload the title from the service,
		// and a null seekBar ends progressRunnable on its next run.
		trackTitleText = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinkHandler.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is only read while the info dialog is open and its view exists;
		// otherwise no value is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
		outState.putInt("PermissionRequestCode", pendingPermissionType);
		outState.putInt("PermissionTrackIndex", pendingPermissionTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Publishes an empty playlist carrying the folder, modes and owner through the manager's
	 * shared slot, then asks the manager service to expand it from the resource arrays and save
	 * the result to "Audio584184_playlist.json". The spinner is stopped when PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.drarovik.flute.Audio584184.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio584184_PlaylistManager.class);
		String identifier = "Audio584184/playlist_1023041_806347_584184";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = identifier;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist sharedPlaylist = builder.build();
		Audio584184_PlaylistManager.setSharedPlaylist(sharedPlaylist);
		startIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584184_track_files);
		startIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584184_track_titles);
		startIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584184_track_descriptions);
		startIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584184_track_types);
		startIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584184_playlist.json");
		startIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio584184));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist == null) || (audioService == null)) {
			return;
		}

		// Pending auto play starts a track only when the service is stopped, or paused on another
		// playlist, so a track of this playlist that is paused is not restarted. The request is
		// reset in every case; for example, with the service paused on this playlist,
		// autoPlayTrack still becomes -1 without playing.
		if (autoPlayTrack >= 0) {
			boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !playingThisPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !playingThisPlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int index) {

		// Negative indexes, which the adapter can report for rows no longer in place, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null) {
			audioItem = playlistAdapter.getItem(index);
		}

		if (audioItem == null || (audioService == null)) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);

		Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		startIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", index);
		startService(startIntent);
		// Clearing the cached title view forces updatePlayerUi to take the new now-playing text.
		trackTitleText = null;
		if (!serviceBound) {
			serviceBinding = true;
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}

	private SharedPreferences getAppPreferences() {
		// Repeat and shuffle modes live in this shared file, apart from the activity-private
		// preferences that hold the list position.
		return getSharedPreferences("com.drarovik.flute.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// Applies the mode to the service, the local playlist, the indicator and the stored
		// preference, in that order; commit writes synchronously. The menu passes null, so only
		// the indicator button shows a toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		// Shuffle mode reorders the local playlist, then the service's playlist unless
		// hasSameOrder says both orders already match, so the list and the service keep one order.
		// Switching to SEQUENTIAL only changes the mode, without reordering.
		Playlist audioServicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {

				boolean reshuffle = true;
				if (playlist != null) {
					if (audioServicePlaylist.hasSameOrder(playlist)) {
						reshuffle = false;
					}
				}
				if (reshuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private RepeatMode getRepeatMode() {
		// The stored name is read first with OFF as default. Enum.valueOf never returns null and
		// throws for a name that matches no constant, so the fallbacks below are reached only when
		// preferences is null.
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();
		String repeatModeName = null;
		if (preferences != null) {
			repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as default.
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		String shuffleModeName = null;
		if (preferences != null) {
			shuffleModeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState() {

		int listIndex = 0;

		if (layoutManager == null) {
			return;
		}

		int listIndexView = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndexView != -1) {
			listIndex = listIndexView;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int menuId = (getShuffleMode() == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = submenu.findItem(menuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int menuId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = submenu.findItem(menuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				// Repeat choices take effect only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The scroll position and state are stored before the expansion replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Always answers with the no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// With a track in the service the message is "listening to" plus the now-playing
				// title, unless that is empty or the no_track text, followed by the item URI when
				// it has a URL. For example, title "Song A" plus a URL item gives the formatted
				// title, a space and the URI. Without one, the local current item is described,
				// and an empty message falls back to the theme label.
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null)
							&& (trackTitle.length() > 0)
							&& !trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackTitle);
					}
					// If the track has its own URL, append it
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasUrl()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = describeTrack(audioItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service and playlist both exist and the service's playlist matches
		// this one.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			contextMenu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			contextMenu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			contextMenu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			contextMenu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

			case GROUP_RINGTONE:
				if (!ringtoneMenuEnabled) {
					break;
				}
				// Without write-settings access the system screen is requested first; with it, the
				// storage permission step follows.
				if (!canWriteSettings()) {
					requestWriteSettingsThenSet(GROUP_RINGTONE, itemId);
				} else {
					requestStoragePermissionThenSet(GROUP_RINGTONE, itemId);
				}
				break;

			case GROUP_NOTIFICATION:
				if (!notificationMenuEnabled) {
					break;
				}
				if (!canWriteSettings()) {
					requestWriteSettingsThenSet(GROUP_NOTIFICATION, itemId);
				} else {
					requestStoragePermissionThenSet(GROUP_NOTIFICATION, itemId);
				}
				break;

			case GROUP_ALARM:
				if (!alarmMenuEnabled) {
					break;
				}
				if (!canWriteSettings()) {
					requestWriteSettingsThenSet(GROUP_ALARM, itemId);
				} else {
					requestStoragePermissionThenSet(GROUP_ALARM, itemId);
				}
				break;

			case GROUP_SHARE: {
				if (!shareMenuEnabled) {
					break;
				}
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String message = describeTrack(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}

			case GROUP_TRACK_INFO: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) {
					break;
				}
				audioItem.source.isLiveStream();
				// Showing the waiting dialog runs onPrepareDialog, which starts the fetch for
				// trackInfoItem.
				trackInfoItem = audioItem;
				showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
				break;
			}

			case 11: {
				// Download and play when ready
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(itemId);
				// Only cacheable items that are not live streams can be downloaded.
				if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLiveStream()) {
					break;
				}
				// Each PendingIntent gets its own request code from IdGenerator, so it is not
				// matched to another one with an equal intent. The play intent carries a nested
				// intent that reloads the playlist file, and the cache service fires the play
				// intent once the download completes.
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String trackTitle = audioItem.title;

				Intent startIntent =
						new Intent("com.drarovik.flute.audio.action.PLAY", null, this, AudioService.class);
				startIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", itemId);
				startIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					startIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				startIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_MANAGER_PREFIX",
						Audio584184_PlaylistManager.getActionPrefix());
				if ((trackTitle != null) && !trackTitle.isEmpty()) {
					startIntent.putExtra("com.drarovik.flute.extra.TITLE", trackTitle);
				}
				Intent loadIntent =
						Audio584184_PlaylistManager.createLoadIntent(this, "Audio584184_playlist.json");
				startIntent.putExtra("com.drarovik.flute.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent pendingIntent =
						PendingIntent.getService(this, requestCode, startIntent, 0);

				if (pendingIntent != null) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
					} else {
						Intent downloadIntent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case 12: {
				// Download only
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isLiveStream()) {
					break;
				}
				// Download without playback, directly through the bound service or through a
				// DOWNLOAD intent with autoplay off.
				if (cacheService != null) {
					cacheService.download(audioItem.uri);
				} else {
					Intent downloadIntent = new Intent("com.drarovik.flute.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.drarovik.flute.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}

			case 13: {
				// Cancelling a download needs the bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause the current track
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop the current track
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Rewind the track to its start
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					// The current track of this playlist is sought to 0 in the service and its
					// cached progress reset. Any other track only has its stored progress reset,
					// which needs the cache service; rows refresh only when something was rewound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUriAt(itemId), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUriAt(itemId), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: {
				// Remove from cache
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem == null) {
					break;
				}
				// Deletes the cached file directly or through a DELETE intent when the cache
				// service is not bound.
				if (cacheService != null) {
					cacheService.deleteCachedFile(audioItem.uri);
				} else {
					Intent startIntent = new Intent("com.drarovik.flute.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("com.drarovik.flute.extra.FROM_URI", audioItem.uri);
					startService(startIntent);
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every recognised group reports the item as handled, even when a guard skipped the
		// action.
		return true;
	}

	private void requestStoragePermissionThenSet(final int permissionType, int itemId) {

		this.pendingPermissionType = permissionType;
		this.pendingPermissionTrack = itemId;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio584184.this,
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
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			switch (permissionType) {
				case GROUP_RINGTONE:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_NOTIFICATION:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_ALARM:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener that branches on the button pressed; back or a touch outside
	 * runs the cancel listener instead.
	 */
	private void showPermissionRationale(final String rationale, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(rationale);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void requestWriteSettingsThenSet(final int permissionType, int itemId) {

		pendingPermissionType = permissionType;
		pendingPermissionTrack = itemId;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.drarovik.flute"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before Android M there is no write-settings runtime check, so access is assumed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {

		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					// Metadata is used only when non-null and not the same object as
					// TrackMetadata.empty(). A stream title is appended after a blank line, and
					// the shoutcast text lists status, listeners, peak, maximum and bitrate, one
					// per line. For example, a streamStatus of 0 selects the offline status
					// string.
					if ((trackMetadata != null)
							&& (trackMetadata != TrackMetadata.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						if (trackMetadata.getStreamTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
									+ trackMetadata.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = getString(trackMetadata.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator;
						trackInfoShoutcast += getString(
								R.string.metadata_current_listeners,
								trackMetadata.currentListeners, trackMetadata.uniqueListeners)
								+ lineSeparator;
						trackInfoShoutcast += getString(
								R.string.metadata_peak_listeners,
								trackMetadata.peakListeners)
								+ lineSeparator;
						trackInfoShoutcast += getString(
								R.string.metadata_max_listeners,
								trackMetadata.maxListeners) + lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate,
								trackMetadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_GOT_TRACK_INFO);
					isNewTrackInfoUrl(audioItem.uri);
				}
			});
		}
	}

	private boolean isNewTrackInfoUrl(String url) {
		// A null URL never counts as new.
		return (url != null) && !url.equals(lastFailedUrl);
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GOT_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.audio_context_menu_track_info);
				alertDialogBuilder.setView(trackInfoView);
				alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						showingTrackInfo = false;
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = alertDialogBuilder.create();
				break;
			case DIALOG_WAITING_FOR_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_GOT_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the text has been laid out and
							// the scroll range exists.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}

				}
				break;
			case DIALOG_WAITING_FOR_TRACK_INFO:
				final AudioItem audioItem = trackInfoItem;
				// With no item to look up, a failure runnable is posted instead of starting a
				// task.
				if (audioItem == null) {
					if (uiHandler != null) {
						uiHandler.post(new Audio584184TrackInfoFailedRunnable(this));
					}
					break;
				}
				// Live streams get stream metadata unless their URL equals lastFailedUrl, in which
				// case empty metadata is shown at once.
				if (audioItem.source.isLiveStream()) {
					if (isNewTrackInfoUrl(audioItem.uri)) {
						trackInfoItem = audioItem;
						StreamMetadataTask.AudioListener callback = new Audio584184AudioListener(this, audioItem);
						StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = audioItem;
					TrackInfoCallback callback = new Audio584184TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String path = audioItem.uri;
							// Asset paths are prefixed with the playlist folder, or the fixed
							// folder when no playlist exists; an empty folder leaves the URI as
							// the path.
							String filesFolder = playlist != null ? playlist.folder : "Audio584184/playlist_1023041_806347_584184";
							if (filesFolder != null && !"".equals(filesFolder)) {
								path = filesFolder + "/" + audioItem.uri;
							}
							AssetFileDescriptor mediaDescriptor = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[]{mediaDescriptor});
						} catch (IOException exception) {
							// When the asset cannot be opened, the fetch state is cleared and a
							// runnable that shows the item's info is posted in place of the task
							// result.
							exception.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio584184ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{audioItem.uri});
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.drarovik.flute.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.drarovik.flute.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// none, as on a device without a phone radio, which hides the ringtone entry.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Possible results are: PHONE_TYPE_NONE, PHONE_TYPE_GSM, PHONE_TYPE_CDMA, PHONE_TYPE_SIP
		boolean hasTelephony = ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return hasTelephony;
	}

	private void setAsSound(int playlistIndex, int ringtoneType) {

		boolean mounted = "mounted".equals(Environment.getExternalStorageState());

		if (mounted) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.drarovik.flute.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.drarovik.flute.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {

		switch (ringtoneType) {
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

	private String describeTrack(final AudioItem audioItem) {
		// Joins the title with the non-empty artist, album and year in parentheses, appends the
		// URI when the item has a URL, and falls back to the bare URI when there is no title. For
		// example, title "Song", artist "Band" and year "1999" without an album give "Song (Band,
		// 1999)". The result is wrapped in the listening_to string.
		String message = "";
		if (audioItem != null) {
			String audioTitle = audioItem.title;
			String traits = "";
			if ((audioTitle != null) && (audioTitle.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					traits = audioTitle + " (";
					if (hasArtist) {
						traits = traits + artist;
						if (hasAlbum) {
							traits = traits + ", " + album;
							if (hasYear) {
								traits = traits + ", " + year;
							}
						} else if (hasYear) {
							traits = traits + ", " + year;
						}
					} else if (hasAlbum) {
						traits = traits + album;
						if (hasYear) {
							traits = traits + ", " + year;
						}
					} else if (hasYear) {
						traits = traits + year;
					}
					traits = traits + ")";
				} else {
					traits = audioTitle;
				}
				if (audioItem.hasUrl()) {
					if (traits.length() > 0) {
						traits = traits + " ";
					}
					traits = traits + audioItem.uri;
				}
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					traits = audioItem.uri;
				}
			}
			message = traits;
		}
		message = getString(R.string.listening_to, message);

		return message;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.drarovik.flute.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
				startService(startIntent);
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
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceCause.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	private void startRefreshAnimation() {
		// With the refresh item present its action view becomes the progress layout; otherwise the
		// request is remembered in refreshAnimating for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clears the remembered request even when no menu item exists yet.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshAnimating = false;
	}

	private void updatePlayerUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}
		if ((audioService == null) || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setStatusText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			// The seek bar range is the track duration, so progress values are positions in the
			// same unit.
			int maxProgress = audioService.getDuration();
			seekBar.setMax(maxProgress);
			// The title is refreshed from the service when the view was dropped, nothing was shown
			// yet, or it still shows no_track; otherwise a status or error text already shown is
			// kept.
			if ((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
				setStatusText(audioService.getNowPlayingText());
			}
			int currentTime = audioService.getPosition();
			// A position or duration of -1 means unknown, and the labels show 0:00.
			if (currentTime != -1) {
				seekBar.setProgress(currentTime);
				setCurrentTimeText(TimeFormatter.format(currentTime));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				setTotalTimeText(TimeFormatter.format(totalTime));
			} else {
				setTotalTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only a user drag seeks, and only while the service plays this playlist; the time
				// label follows the thumb in either case.
				if (fromUser && (audioService != null)) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void loadPlaylist(final long maxAgeMillis) {
		// maxAgeMillis tells the manager how old a saved playlist it may accept; 0 asks for a
		// fresh load.
		Intent loadIntent = new Intent("com.drarovik.flute.Audio584184.PlaylistManager.action.LOAD", null, this,
				Audio584184_PlaylistManager.class);
		loadIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584184_playlist.json");
		loadIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		// The playlist is published through the manager's shared slot before the save starts, so
		// the manager has it when handling SAVE.
		Intent saveIntent = new Intent("com.drarovik.flute.Audio584184.PlaylistManager.action.SAVE", null, this,
				Audio584184_PlaylistManager.class);
		saveIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", "Audio584184_playlist.json");
		Audio584184_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean nowPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (nowPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (nowPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * selected in it when the service was already playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			Playlist.resetComparison();
			// When the service holds a different playlist that still matches the new one, its
			// selection is carried over. The service's own index is used while its item is still
			// the service's current item; otherwise the current item is searched in the new
			// playlist, first as an item and then by URI. For example, a current track that moved
			// from index 3 to 5 is found at 5.
			if (!audioPlaylist.isSameAs(playlist)) {
				if (!audioPlaylist.matches(newPlaylist)) {
					// A service playlist that does not match is left in place and the new playlist
					// is not handed over.
					return;
				}
				int previousIndex = audioPlaylist.getCurrentIndex();
				if (previousIndex == -1
						|| !AudioItem.areSame(audioPlaylist.getItem(previousIndex), audioService.getCurrentItem())) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						previousIndex = newPlaylist.indexOf(audioItem);
						if (previousIndex == -1) {
							previousIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
					} else {
						previousIndex = -1;
					}
				}
				// An index of -1 or out of range leaves the new playlist's own selection.
				if (newPlaylist.isValidIndex(previousIndex)) {
					newPlaylist.setCurrentIndex(previousIndex);
				}
			}
			// The new playlist takes over the service's player state so both agree on playing,
			// paused or stopped.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	private static boolean cacheFileExists(Audio584184 activity, String cacheFilename) {
		// Needs a bound cache service and a non-empty file name; the file is resolved through the
		// service's path for that name.
		return (activity.cacheService != null)
				&& (cacheFilename != null)
				&& (cacheFilename.length() > 0)
				&& new File(activity.cacheService.getPath(cacheFilename)).exists();
	}

	private static boolean isUiLoggingEnabled() {
		return true;
	}

	private static boolean isSeekLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingLoggingEnabled() {
		return true;
	}

	private static boolean isCacheLoggingEnabled() {
		return false;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// If our play list is not active, ignore broadcast
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.drarovik.flute.broadcast.STATE_CHANGED".equals(action)) {

				String playerStateName = intent.getStringExtra("com.drarovik.flute.extra.STATE");
				intent.getIntExtra("com.drarovik.flute.extra.PLAYER_TYPE", 0);
				PlayerState playerState = PlayerState.valueOf(playerStateName);

				// Preparing shows the new title with the pause button and reset time; Playing
				// refreshes everything; Paused shows play and starts the blink; Stopped resets
				// position and time and blanks the title unless it shows no_track. Rows are
				// redrawn afterwards for any state.
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						isUiLoggingEnabled();
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.drarovik.flute.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.drarovik.flute.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					isSeekLoggingEnabled();
				}
			} else if ("com.drarovik.flute.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				isNowPlayingLoggingEnabled();
				String nowPlaying = intent.getStringExtra("com.drarovik.flute.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. A stopped service blanks the title
				// instead, unless the title already shows no_track.
				if (nowPlaying == null || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getState() == PlayerState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setStatusText(nowPlaying);
			} else if ("com.drarovik.flute.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update here
			} else if ("com.drarovik.flute.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("com.drarovik.flute.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheLoggingEnabled();
		}
	}

	/**
	 * Reconciles cache records with the playlist off the UI thread; the activity field must be set
	 * before execute, because doInBackground reads the playlist and both services through it. The
	 * loops stop early once the task is cancelled.
	 */
	final class CacheStateUpdateTask extends AsyncTask<Object, Void, Boolean> {

		Audio584184 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {

			boolean cacheStateChanged = false;

			Playlist currentPlaylist = activity.playlist;
			AudioCacheService currentCacheService = activity.cacheService;

			if (currentPlaylist == null) {
				cacheStateChanged = false;
			} else if (currentCacheService == null) {
				cacheStateChanged = false;
			} else {
				boolean storageAvailable = CacheSettings.isAvailable();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				// Without a player service, a pinned record whose file is gone is unpinned. A
				// downloaded, unpinned record is pinned when its file exists and reset to NONE
				// otherwise.
				if (activity.audioService == null) {
					int count = activity.playlist.size();
					cacheStateChanged = false;
					for (int x = 0; x < count && !isCancelled(); x++) {
						AudioItem audioItem = activity.playlist.getItem(x);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (currentCacheService.isTracked(uri)) {
							CacheItem cacheItem = currentCacheService.getItem(uri);
							if (cacheItem.pinned) {
								boolean fileExists = storageAvailable
										&& cacheFileExists(activity, cacheItem.fileName);
								if (!fileExists) {
									currentCacheService.setPinned(uri, false);
									cacheStateChanged = true;
								}
								continue;
							}
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = storageAvailable
										&& cacheFileExists(activity, cacheItem.fileName);
								if (fileExists) {
									currentCacheService.setPinned(uri, true);
								} else {
									currentCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								cacheStateChanged = true;
							}
						}
					}
				} else {
					// AudioItem.empty() stands in for the current item when the service plays
					// another playlist, so no row is treated as the current track.
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = playingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					cacheStateChanged = false;
					for (int x = 0; x < count && !isCancelled(); x++) {
						AudioItem audioItem = activity.playlist.getItem(x);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean itemEquals = audioItem.isSameTrack(currentAudioItem);

						if (currentCacheService.isTracked(uri)) {
							CacheItem cacheItem = currentCacheService.getItem(uri);
							if (cacheItem.pinned) {
								boolean fileExists = storageAvailable
										&& cacheFileExists(activity, cacheItem.fileName);
								if (!fileExists) {
									currentCacheService.setPinned(uri, false);
									cacheStateChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = storageAvailable
										&& cacheFileExists(activity, cacheItem.fileName);
								if (fileExists) {
									currentCacheService.setPinned(uri, true);
								} else {
									currentCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								cacheStateChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued records are downloaded when auto download is allowed and the
							// item is cacheable and not live. Records left in PLAYING or STREAMING
							// that are not the current track of this playlist become STOPPED.
							if (downloadAllowed
									&& (cacheState == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
									currentCacheService.download(audioItem.uri);
								}
							} else if (((cacheState == CacheItem.CacheState.PLAYING)
									|| (cacheState == CacheItem.CacheState.STREAMING))
									&& (!playingThisPlaylist || !itemEquals)) {
								currentCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								cacheStateChanged = true;
							}
						}

						// The current track's record is set to STREAMING, PLAYING or PAUSED from
						// the service state.
						if (playingThisPlaylist && itemEquals) {
							boolean playing = activity.audioService.isPlaying();
							if (playing) {
								if (activity.audioService.isStreaming()) {
									currentCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									currentCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								cacheStateChanged = true;
							} else if (activity.audioService.isPaused()) {
								currentCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								cacheStateChanged = true;
							}
						}
					}
				}
			}

			return cacheStateChanged;
		}

		@Override
		protected void onPostExecute(Boolean cacheStateChanged) {
			// A cancelled pass redraws nothing; otherwise rows are redrawn only when some record
			// changed.
			if (!isCancelled()) {
				if (cacheStateChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist is replaced: the service is updated only if it had
				// no playlist or held one matching the old playlist.
				boolean updateService = (audioService != null)
						? (audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)
						: false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio584184_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					isUiLoggingEnabled();
					updatePlayerUi();
					isSeekLoggingEnabled();
					if ((audioService != null) && isPlayingThisPlaylist()
							&& audioService.getState() == PlayerState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
					isCacheLoggingEnabled();
				}
			} else if ("com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = (audioService != null)
						? (audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)
						: false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio584184_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					isCacheLoggingEnabled();
				}

				// The spinner stops even when no playlist was delivered.
				stopRefreshAnimation();
			} else if ("com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update here
			} else if ("com.drarovik.flute.Audio584184.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.STATUS");
				if (status != null) {

					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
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

	private void setTotalTimeText(String timeText) {
		// The time views are looked up lazily and then kept.
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(timeText);
		}
	}

	private void setStatusText(String text) {

		statusText = text;

		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	private void stopBlinking() {

		if (blinkHandler != null) {
			if (timeCurrentText != null) {
				blinkHandler.stop();
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showToast(String message) {

		if ((message == null) || (message.length() == 0)) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
}
