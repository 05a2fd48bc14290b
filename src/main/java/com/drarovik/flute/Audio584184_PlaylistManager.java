/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a status name, file name or playlist id.
 * Progress is kept both in the volatile status field and under "STATUS" in private shared
 * preferences, so the static helpers can read it through any ContextWrapper. A loaded or expanded
 * Playlist is handed on through the static sharedPlaylist, which expand reads as its source and
 * save writes out. Cancel requests act in onStartCommand on the main thread by flagging the
 * loader, the builder and cancelled, so the running onHandleIntent reports a cancelled status
 * instead of a result.
 */
package com.drarovik.flute;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports the
 * outcome through local broadcasts.
 */
public class Audio584184_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; broadcastError also copies it into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every loadPlaylist and savePlaylist call and kept in a field so a cancel or
     * onDestroy can mark the current operation CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Set only by an expand and kept afterwards, so the load branch also sees whether the last
     * expand's builder was cancelled.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Never reset within a service instance, so once a cancel arrives every later load or expand
     * in the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives the service instance and passes playlists between requests and to
	 * other components.
	 */
	private static Playlist sharedPlaylist;

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

    public Audio584184_PlaylistManager() {
        super("Audio584184_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast finds the
		// manager already set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
		// While status is SAVING the loader's phase is left alone; under any other status a
		// loading or saving loader is marked CANCELLED, and the builder below is cancelled
		// regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving())) {
				fileHandler.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
			}
		}
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread as soon as the
		// intent arrives, whereas onHandleIntent would only see it after the running request
		// finishes.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and the ACTION_CANCEL branch of
		// onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so the stored value is updated before this returns on the
	 * worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.drarovik.flute.Audio584184.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}

	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.drarovik.flute.Audio584184.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always puts 0, which switches off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    android.text.format.DateUtils.DAY_IN_MILLIS
                );
				// A null name leaves the error broadcast without a file name extra; an empty name
				// is included.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked after loading returns because a cancel can arrive mid-load; a
					// cancelled builder left from an earlier expand also makes this load count as
					// cancelled.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadCastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						broadCastIntent.putExtra(
								EXTRA_STATUS, status.name());
						broadCastIntent.putExtra(
								EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadCastIntent);
					} else {
						if (playlist != null) {
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadCastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting because the broadcast carries only the
							// id, and receivers fetch the playlist through getSharedPlaylist.
							setSharedPlaylist(playlist);
							broadCastIntent.putExtra(
									EXTRA_FILENAME, fileName);
							broadCastIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadCastIntent);
						}
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist sourcePlaylist = getSharedPlaylist();
				String id = null;
				if (sourcePlaylist != null) {
					id = sourcePlaylist.id;
					// A missing extra yields id 0, which is never a valid resource id, so the
					// matching getStringArray call throws Resources.NotFoundException.
					final int filesResource = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0),
							titlesResource = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0),
							descriptionsResource = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResource = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(
							EXTRA_FILENAME);
					// An empty name turns saving off; a missing name (null) still passes here, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false
					);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(
									sourcePlaylist.id,
									sourcePlaylist.name
							);
							if (builder != null) {
								String[] files = resources
										.getStringArray(filesResource);
								String[] titles = resources
										.getStringArray(titlesResource);
								String[] descriptions = resources
										.getStringArray(descriptionsResource);
								String[] trackTypes = resources
										.getStringArray(trackTypesResource);
								// Copies sourcePlaylist's metadata so the expanded playlist keeps
								// it.
								builder.description = sourcePlaylist.description;
								builder.folder = sourcePlaylist.folder;
								builder.summary = sourcePlaylist.summary;
								builder.options = sourcePlaylist.options;
								playlist = builder.addTracks(
										files,
										titles,
										descriptions,
										trackTypes
								).build();
							}
						}
					}
					// Tells the early-cancel branch apart from a cancel that reached the builder
					// during addTracks or build.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives sourcePlaylist, not the expanded playlist.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadCastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces sourcePlaylist before receivers are
							// told.
							setSharedPlaylist(playlist);
							broadCastIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadCastIntent);
						}
						// Saving starts only after the EXPANDED broadcast, so status then moves
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Without a shared playlist there is nothing to expand, so the error broadcast
					// has neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				// A null shared playlist or an empty or missing file name makes savePlaylist
				// report ERROR_SAVING.
				savePlaylist(getSharedPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
        }
    }

    /**
     * Returns a playlist only when the file loads without failure or cancel and is fresh; every
     * other outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String fileName,
							final long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Read before loading, so the time spent reading the file does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                // This can throw an IOException in here:
                fileHandler.load(this, fileName);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    final long age = now - fileHandler.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                    // exceeds the limit and STALE is set with null returned; a timestamp in the
                    // future gives a negative age, which is also stale; a limit of 0 or less skips
                    // the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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

    private void savePlaylist(final Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileHandler lets a cancel intent reach this save, though onDestroy leaves
			// it alone while status is SAVING.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				// SAVED is set and broadcast only when save returns without throwing.
				fileHandler.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadCastIntent = new Intent();
				broadCastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadCastIntent.putExtra(
						EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadCastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
    }

	/**
	 * The status extra is the current field value, so every caller sets the failure status first.
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(ACTION_ERROR);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(
				EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadCastIntent.putExtra(
					EXTRA_FILENAME, fileName);
		}
		if (id != null) {
			broadCastIntent.putExtra(
					EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadCastIntent);
	}

	/**
	 * Max age 0 disables the staleness check, so any file that loads without error counts as
	 * FRESH.
	 */
	static Intent createLoadIntent(Context context, final String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio584184_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.drarovik.flute.Audio584184.PlaylistManager.";
	}

	/**
	 * The actions are private; outside code can recognise them by the prefix from getActionPrefix.
	 */
	private static final String ACTION_LOAD =
			"com.drarovik.flute.Audio584184.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.drarovik.flute.Audio584184.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.drarovik.flute.Audio584184.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.drarovik.flute.Audio584184.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED =
			"com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.drarovik.flute.Audio584184.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.drarovik.flute.Audio584184.PlaylistManager.broadcast.ERROR";

	/**
	 * Package-visible so senders can build request intents and receivers can read broadcast
	 * results.
	 */
	static final String EXTRA_STATUS =
			"com.drarovik.flute.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME =
			"com.drarovik.flute.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID =
			"com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID =
			"com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID";
}
