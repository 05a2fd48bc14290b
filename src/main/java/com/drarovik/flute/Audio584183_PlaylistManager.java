/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action: LOAD goes through
 * loadPlaylist, EXPAND rebuilds the shared current playlist from string-array resources and can
 * chain into savePlaylist, and SAVE calls savePlaylist directly. Status changes during handling go
 * through setStatus, which also writes the status name to shared preferences so that the static
 * getStatus helpers can read it from other components. CANCEL is handled in onStartCommand on the
 * main thread, because a queued intent would only reach the worker after the current work ends.
 */
package com.drarovik.flute;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584183_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * receivers can match these names.
     */
    private static final String ACTION_PREFIX =
            "com.drarovik.flute.Audio584183.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.drarovik.flute.PlaylistManager.";

    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    protected static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    protected static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    protected static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    protected static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    protected static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    protected static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    protected static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    protected static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    protected static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    protected static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    protected static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    protected static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The status name is stored in this preferences file under PREF_STATUS. setStatus writes it
     * and getStatus reads it back.
     */
    private static final String PREFS_NAME =
            "com.drarovik.flute.Audio584183.PlaylistManager";

    private static final String PREF_STATUS =
            "STATUS";

    /**
     * The worker thread writes this field and onDestroy reads it on the main thread, so it is
     * volatile.
     */
    private volatile PlaylistStatus status;

    /**
     * This field is static, so it is shared by every instance of the service. A successful LOAD or
     * EXPAND sets it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * The loader and builder are kept in fields so that onStartCommand and onDestroy, on the main
     * thread, can cancel the operation the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder builder;

    /**
     * onStartCommand sets this flag and this class never resets it, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name passed to super names the worker thread. UNKNOWN is held only in memory here; the
     * preferences keep their last value until the first setStatus call.
     */
    public Audio584183_PlaylistManager() {
        super("Audio584183_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader phase is forced to CANCELLED only when the status is not SAVING, so a save
        // that is running is not interrupted when the service is destroyed.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
        }

        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Cancellation is handled here because onHandleIntent runs queued on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // LOAD reads this flag after loadPlaylist returns, and EXPAND reads it before
            // building. The CANCEL intent is still passed on to super below, so it is queued as
            // well, and onHandleIntent ignores it.
            cancelled = true;

            if (loader != null) {
                loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing.
        if (intent == null) {
        }
        else {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Used when the extra is absent: one day.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                // When the filename is null, the error broadcast has no filename extra, because
                // broadcastError leaves null values out; an empty filename is sent as "".
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                            null);
                }
                else {
                    final Playlist playlist =
                            loadPlaylist(filename,
                                    maxAgeMillisecs);
                    // Cancellation wins over any result, so a playlist that finished loading just
                    // before a cancel is dropped and reported as CANCELLED_LOADING. The builder
                    // check also catches a builder left cancelled by an earlier EXPAND in this
                    // instance.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,
                                null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is set before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            Audio584183_PlaylistManager.setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status extra shows why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING come from loadPlaylist. It stays LOADING when the loader
                        // reported failure, because loadPlaylist sets no status in that case.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS,
                                status.name());

                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist originalPlaylist =
                        getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    // All four ids must name string-array resources, because each one is passed to
                    // getStringArray. An absent extra gives 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID,
                                    0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                    0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and the filename not to be "". A null
                    // filename still passes this test; for example, null with the flag true sets
                    // saveAfterExpanding, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // A cancel seen here is reported once. The status check further down then
                    // skips a second report.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                originalPlaylist.id);
                    }
                    else {
                        if (originalPlaylist == null) {
                            expandedPlaylist = null;
                        }
                        else {
                            final Resources resources =
                                    getResources();
                            if (resources == null) {
                                expandedPlaylist = null;
                            }
                            else {
                                // Only the id and name go to the constructor; the following lines
                                // copy folder, source, description and options, so the expanded
                                // playlist keeps the original's metadata and takes only its tracks
                                // from resources.
                                builder =
                                        new Playlist.PlaylistBuilder(originalPlaylist.id,
                                                originalPlaylist.name);
                                if (builder == null) {
                                    expandedPlaylist = null;
                                }
                                else {
                                    final String[] files =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    builder.folder = originalPlaylist.folder;
                                    builder.source = originalPlaylist.source;
                                    builder.description = originalPlaylist.description;
                                    builder.options = originalPlaylist.options;

                                    expandedPlaylist =
                                            builder.addTracks(files, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported above.
                    }
                    else if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the original playlist, before the shared current
                        // playlist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio584183_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs inside the same handler call, after the EXPANDED broadcast
                        // has gone out. The status therefore moves from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,
                                    filename);
                        }
                    }
                    else {
                        // This branch is reached when no expanded playlist was built and nothing
                        // was cancelled, for example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the shared current playlist; savePlaylist sets SAVING again
                // after it validates its inputs.
                setStatus(PlaylistStatus.SAVING);

                final Playlist currentPlaylist =
                        getCurrentPlaylist();
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist,
                        filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the loaded playlist, or null. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING; when
     * the loader is cancelled or failed it sets nothing, and the caller tells these cases apart by
     * checking for cancellation.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist;

        // The loader is stored in the field before load starts, so that a cancel on the main
        // thread can set its phase while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            playlist = null;
        }
        else {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // towards the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this,
                        filename);
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    playlist = null;
                }
                else {
                    // A non-positive maximum age accepts any saved playlist.
                    final long age = now - loader.timestamp;
                    // Example: with the default maximum of DateUtils.DAY_IN_MILLIS (86,400,000)
                    // and a timestamp 90,000,000 ms before now, age exceeds the maximum and the
                    // result is STALE. A timestamp later than now gives a negative age and is also
                    // STALE.
                    if ((maxAgeMillisecs > 0)
                            && ((age < 0) || (age > maxAgeMillisecs))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about a fresh load. Stale, missing and failed
                        // loads are not reported to it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException notFound) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A missing playlist, or a null or empty filename, is reported as ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader kept in the field, so that onDestroy can see that it is
     * saving.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                    null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
            }
            else {
                try {
                    loader.save(this,
                            filename);
                    // SAVED and the saved broadcast happen only after save returns without
                    // throwing.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(EXTRA_FILENAME,
                            filename);

                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,
                            null);
                }
            }
        }
    }

    /**
     * The status is set in memory first because every broadcast reads the in-memory field, so
     * setStatus must run before broadcastError. commit writes synchronously, which is acceptable
     * because callers run on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS,
                        status.name());

                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted name, not an instance field, so any component with a context can query
     * the service's last status. It returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted value, which can still show LOADING, EXPANDING or SAVING
     * after a service instance was destroyed mid-operation.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 makes loadPlaylist skip the age check, so a load started through this
     * intent accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent loadIntent =
                new Intent(ACTION_LOAD,
                        null,
                        context,
                        Audio584183_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME,
                filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);

        return loadIntent;
    }

    /**
     * The status extra comes from the in-memory field, so callers set the failure status first.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS,
                status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,
                    filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
