/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A LOAD reads a file, rejects it
 * when too old, and stores the result in the static currentPlaylist. An EXPAND builds a new
 * playlist from four parallel string-array resources plus the current playlist's metadata, and can
 * chain into a save. A SAVE writes currentPlaylist to a file. Every step records its
 * PlaylistStatus both in a field and in shared preferences, so the static helpers can report
 * progress without a reference to the service.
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
 * A long-running service (separate thread) that handles all the work of loading, expanding, saving
 * playlists.
 */
public class Audio584181_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are built from the action prefix, so every action and broadcast string
     * this class sends or accepts begins with ACTION_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.drarovik.flute.Audio584181.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.drarovik.flute.PlaylistManager.extra.";
    private static final String PREFS_FILE = "com.drarovik.flute.Audio584181.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance, which the IntentService stops once
     * its queue is empty; the static accessors at the end read and replace it from other classes.
     */
    private static Playlist currentPlaylist = null;

    // Current status of playlist loading, expanding, or saving
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when work is cancelled so that we know we can quit
    private volatile boolean cancelled;

    // Object that loads playlists from files and saves them
    private volatile Playlist.PlaylistLoader loader = null;

    // Object that expands playlists from resource string arrays
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast below can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /** @see IntentService */
    public Audio584181_PlaylistManager() {
        // The name is given to the IntentService's worker thread.
        super("Audio584181_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not interrupted while saving, to keep the file intact
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here, on the main thread, because onHandleIntent handles intents
            // in order and would reach a CANCEL only after the running work had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename     = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24L);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel markers counts, since CANCEL may have set the flag,
                    // the loader phase, or both.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (   expander != null &&   expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Send error broadcast
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The playlist was not loaded, e.g. because it was stale or missing

                        // Send "not loaded" broadcast
                        final Intent failureIntent = new Intent();
                        failureIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded, such as STALE or
                        // NOT_FOUND as set by loadPlaylist.
                        failureIntent.putExtra(EXTRA_STATUS, status.name());
                        failureIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failureIntent);
                    } else {
                        if (playlist != null) {
                            // Broadcast "loaded" event
                            final Intent successIntent = new Intent();
                            successIntent.setAction(ACTION_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a stale or missing
                            // file leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            successIntent.putExtra(EXTRA_FILENAME, filename);
                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    }
                } else {
                    // No filename
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Send error broadcast
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Playlist to expand, taken once so that it cannot change underneath us
                final Playlist sourcePlaylist = currentPlaylist;
                // With no loaded playlist there is nothing to expand, so the error is broadcast
                // and the intent ends here.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send error broadcast
                    broadcastError(null, null);
                    return;
                }

                final String currentPlaylistId = sourcePlaylist.id;
                // String array of file names
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Titles corresponding to the above filenames
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                // Descriptions for each file
                final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                // Track types for each file
                final int trackTypes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra; a null filename passes the empty-string test,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpand = (!"".equals(filename) &&
                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Send error broadcast
                    broadcastError(null, sourcePlaylist.id);
                } else if (sourcePlaylist != null) {
                    final Resources res = getResources();
        
                    if (res != null) {
                        // A new builder is made for each expand and kept in the field so CANCEL
                        // and onDestroy can reach it while tracks are added.
                        expander =
                                new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            // The four arrays are passed to addTracks together, one entry per
                            // track.
                            final String files[] = res.getStringArray(filesResId);
                            final String titles[] = res.getStringArray(titlesResId);
                            final String descriptions[] = res.getStringArray(descriptions_id);
                            final String trackTypes[] = res.getStringArray(trackTypes_id);

                            // The builder is given only id and name, so the remaining metadata is
                            // copied from the source playlist.
                            expander.folder = sourcePlaylist.folder;
                            expander.description = sourcePlaylist.description;
                            expander.summary = sourcePlaylist.summary;
                            expander.options = sourcePlaylist.options;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // When cancellation was already detected above, its error broadcast has been sent,
                // so this keeps it from being sent twice.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // The cancel was already reported above.
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Send error broadcast
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send error broadcast
                    broadcastError(null, currentPlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist before currentPlaylist is
                    // switched to the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (expandedPlaylist != null) {
                        // Broadcast expanded event
                        final Intent successIntent = new Intent();
                        successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, SAVE and later EXPAND intents work on the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }

                    if (saveAfterExpand) {
                        // Runs on the same worker thread, so the save finishes before the next
                        // queued intent is handled.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from the given file.
     *
     * @return the playlist, or null if it could not be loaded, was stale or loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        // Stored in the field rather than a local so a CANCEL arriving on the main thread can set
        // its phase while load runs.
        loader = new Playlist.PlaylistLoader();
       
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader reports cancellation or failure, no status is set here and null is
                // returned; the caller checks cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAgeMillisecs of zero or less turns the age check off. A negative age,
                    // meaning a timestamp later than now, also counts as stale. For example, with
                    // the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms earlier
                    // is STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every path that does not return after a successful save, including a null playlist, a
        // null or empty filename, or an IOException, ends in ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced with a saving loader, and status is SAVING, so onDestroy
            // leaves this loader alone and the file is written completely.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent successIntent = new Intent();
                successIntent.setAction(ACTION_PLAYLIST_SAVED);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(successIntent);
                return;
            } catch (final IOException ioe) {
                // Fall through to error case.
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preference in step; the preference is what the static getStatus and
     * its helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save state
        final SharedPreferences shdState = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (shdState != null) {
            final SharedPreferences.Editor editor = shdState.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, this.status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows in the caller.
                editor.commit();
            }
        }
    }

    // Convenience methods

    /**
     * @return  Current status (loading, expanding, expanded, error loading, etc.) as stored in
     *          the preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences shdState = cw.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (shdState != null && shdState.contains(PREF_STATUS)) {
             // valueOf accepts only PlaylistStatus constant names; setStatus always stores name(),
             // so stored values match.
             status = PlaylistStatus.valueOf(shdState.getString(PREF_STATUS,
                                                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @return  true if we're expanding a playlist
     */
    static boolean isExpanding(ContextWrapper cw) {
       return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return True if we're loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus playlistStatus = getStatus(cw);
        return (       playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @return  true if we're saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus playlistStatus = getStatus(cw);
        return (      playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent =
            new Intent(ACTION_LOAD, null, context, Audio584181_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // loaded.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Broadcast errors.
     *
     * @param filename   Filename (this is where a playlist was to be stored or loaded) or null
     * @param playlistId ID of playlist or null
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell a cancel from a failure by this status name, since both use the same
        // ERROR action.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE intents use, without going through a
        // load.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
}
