/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome as a local broadcast. A static current playlist links the steps: LOAD sets
 * it from a stored file, EXPAND rebuilds it with tracks from resource string arrays and may then
 * save it, and SAVE writes it out. Progress is kept as a PlaylistStatus both in a volatile field
 * and in private shared preferences, which the static query methods read. Cancel requests arrive
 * on the main thread through onStartCommand and set flags on the loader and builder the worker is
 * using.
 */
package com.drarovik.flute;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists.
 */
public class Audio584174_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.drarovik.flute.Audio584174.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.drarovik.flute.Audio584174.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.drarovik.flute.Audio584174.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.drarovik.flute.Audio584174.PlaylistManager.action.CANCEL";
	private static final String ACTION_ERROR = "com.drarovik.flute.Audio584174.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.drarovik.flute.Audio584174.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.drarovik.flute.Audio584174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.drarovik.flute.Audio584174.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.drarovik.flute.Audio584174.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = "com.drarovik.flute.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.drarovik.flute.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SHARED_PREFERENCES_NAME = "com.drarovik.flute.Audio584174.PlaylistManager";
	private static final String SAVED_STATUS = "STATUS";
	
	/**
	 * Shared by every instance and by callers through the static accessors; LOAD and EXPAND
	 * replace it on success, while SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; nothing in this class clears it, so it stays set for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio584174_PlaylistManager() {
		// The name is given to IntentService's worker thread.
		super("Audio584174_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio584174_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/***
	 * Terminate any in-progress playlist load.
	 */
	@Override
	public void onDestroy() {
		// Runs on the main thread and only sets flags on objects the worker thread may still be
		// using; the status read is the last value setStatus wrote.
		if (status != PlaylistStatus.SAVING
			&& playlistStore != null
			&& (playlistStore.isLoading()
				|| playlistStore.isSaving()
			)
		) {
			// A save in progress is not interrupted.
			playlistStore.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	/***
	 * Handle a request to terminate any in-progress playlist load.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent == null ? null : intent.getAction();
		
		// Handled here because queued intents run one at a time, so acting on the main thread lets
		// a cancel reach a load or build that is still running. The cancel intent is still passed
		// to super and queued, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			
			if (playlistStore != null) {
				playlistStore.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
			}

			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day counts as stale; a value of 0
				// or less turns the age check off, as createLoadIntent does.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					// The supplied filename was valid
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// If we were cancelled or if one of the cancellation flags is set, indicate that we failed and broadcast it
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
						// Cancellation wins over a successful load: the loaded playlist is dropped
						// and not made current. The builder checked may be one left from an
						// earlier EXPAND.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// If we managed to load the playlist, make it the current one and broadcast it.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast that we failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist with entries from resources and broadcast it.

				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not
				// change the source during the build.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String basePlaylistId = sourcePlaylist.id;
					// Each id must name a string array resource; 0 is not a valid resource id, so
					// a missing extra makes getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is rejected here; a null filename still sets this
					// flag, and savePlaylist then refuses it and reports ERROR_SAVING.
					boolean savingAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Build a playlist from the resources
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel can reach it. The expanded playlist
							// keeps the source's id and name and copies its folder, description,
							// summary and options before the resource tracks are added.
							playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistBuilder.folder = sourcePlaylist.folder;
								playlistBuilder.description = sourcePlaylist.description;
								playlistBuilder.summary = sourcePlaylist.summary;
								playlistBuilder.options = sourcePlaylist.options;
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If the builder was cancelled, indicate that we failed and broadcast it
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						// The builder's cancel flag may be set from the main thread by
						// onStartCommand or onDestroy while build() runs.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						// The audio service receives the playlist as it was before expansion,
						// while the expanded one becomes current.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Pass the source playlist to the audio service.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						// Replace the current playlist and broadcast it.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (savingAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// With no current playlist to expand, the error broadcast carries only the
					// status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; a null playlist or a missing or empty
				// filename ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so age is measured from when the request started.
				long timestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// A stored timestamp later than the start gives a negative age, which counts
					// as stale unless the check is off. Example: a one-day limit is 86,400,000 ms,
					// and a playlist saved two hours earlier has age 7,200,000 and is FRESH.
					long age = timestamp - playlistStore.timestamp;
					boolean freshnessDisabled = maxAgeMilliseconds <= 0;
					if (freshnessDisabled || age >= 0 && age <= maxAgeMilliseconds) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches the audio service; a stale one is returned
						// as null.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel request can reach the store while it writes.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returns on success, so the shared failure path below runs only for invalid
				// arguments or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted with the synchronous commit so getStatus, called by other components through
		// their own context, sees the new value as soon as this returns.
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SAVED_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(SAVED_STATUS)) {
			// The stored name must match a PlaylistStatus constant, since valueOf throws
			// IllegalArgumentException otherwise; with nothing stored, UNKNOWN is returned.
			status = PlaylistStatus.valueOf(preferences.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return savingOrExpanding;
	}
	
	/*
	 * Intent creators
	 */
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio584174_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check, so this request accepts a saved playlist
		// of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Intents that reveal status
	
	private void broadcastError(final String filename, final String basePlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status tells receivers which step failed and whether it was cancelled; filename and
		// playlist id are added only when known. LocalBroadcastManager delivers it only to
		// receivers in this process.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (basePlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		// Common prefix of every ACTION_ string, both requests and broadcasts, but not of the
		// EXTRA_ keys.
		return "com.drarovik.flute.Audio584174.PlaylistManager.";
	}
}
