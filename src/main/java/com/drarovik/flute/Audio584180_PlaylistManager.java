/*
 * Runs playlist work on a background worker thread: it loads a playlist file, expands the loaded
 * playlist with tracks from string-array resources, and saves a playlist to a file. Each outcome
 * is reported as a local broadcast. Requests arrive as intents and onHandleIntent runs them one at
 * a time. onStartCommand handles cancel on the main thread at once by flagging the loader and
 * builder the worker is using. Each step writes its status to a private preferences file, so
 * getStatus and the isXxx helpers can read progress from any context. EXPAND and SAVE work on
 * currentPlaylist, so a successful load or setPlaylist must come first.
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

public class Audio584180_PlaylistManager extends IntentService {

    /**
     * Every request action and outgoing broadcast action starts with this prefix, and
     * getActionPrefix exposes it to receivers.
     */
    private static final String ACTION_PREFIX =
        "com.drarovik.flute.Audio584180.PlaylistManager.";
    /**
     * Extra keys use their own prefix, which is not the action prefix, so senders and receivers
     * must use these constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
        "com.drarovik.flute.PlaylistManager.";
    /**
     * Preferences file holding the single "STATUS" key that setStatus writes and getStatus reads.
     */
    private static final String PREFERENCES_NAME =
        "com.drarovik.flute.Audio584180.PlaylistManager";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers inside this app get
     * them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    /**
     * The four *_RES_ID extras are string-array resource ids read only by EXPAND, while
     * EXTRA_STATUS and EXTRA_PLAYLIST_ID are put only on outgoing broadcasts.
     */
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static, so it outlives any one service instance; EXPAND and SAVE read it, and a successful
     * LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, so volatile keeps the latest reference visible to both threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirrors the last value setStatus wrote to preferences, and outgoing broadcasts carry its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only on the main thread by a cancel request and never reset here. Once set, each later
     * LOAD or EXPAND handled by this instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    public Audio584180_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio584180_PlaylistManager.class.getSimpleName());
    }

    /**
     * Lets other code install a playlist for a later EXPAND or SAVE without going through LOAD.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, so every broadcast path below can rely on it
        // being non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so a save can finish writing. Otherwise,
        // a loader that is still loading or saving is stopped by setting its phase directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving())
                // Cancel an unfinished load.
                loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
        }

        if (builder != null) {
            if (builder.isPending() || builder.isRunning())
                // Cancel an unfinished expansion.
                builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always passes 0,
                // which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null filename reports ERROR_LOADING with no filename extra, and an empty one
                // with an empty extra.
                if (playlistFilename != null && !"".equals(playlistFilename))
                    playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Checked after loading, so a cancel that arrives mid-load throws away even a
                // playlist that loaded. A builder cancelled during an earlier EXPAND on this
                // instance also counts.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Broadcast playlist loaded notification.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        // Replaced before sending, so a receiver that calls getPlaylist on this
                        // broadcast sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME,
                            playlistFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }

                // Notify that the playlist didn't load.
                Intent broadcastIntent = new Intent();
                // Reached when playlist is null. status holds the reason: NOT_FOUND, STALE or
                // ERROR_LOADING from loadPlaylist, or still LOADING when the loader reported
                // failure without throwing.
                broadcastIntent.setAction(
                    BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME,
                    playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                String playlistId = original.id;

                // A missing extra yields 0, which is never a valid resource id, so getStringArray
                // would throw; callers must supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this check. savePlaylist then rejects it and reports
                // ERROR_SAVING after the EXPANDED broadcast.
                if (!"".equals(playlistFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);

                } else if (original != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder starts from the original's id and name, and the lines below
                        // copy its folder, description, summary and options. The new tracks come
                        // from four arrays of files, titles, descriptions and track types.
                        builder = new Playlist.PlaylistBuilder(original.id,
                            original.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder b = builder;
                            b.folder = original.folder;
                            b.description = original.description;
                            b.summary = original.summary;
                            b.options = original.options;
                            playlist = b.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes).build();
                        }
                    }
                }

                // Outcomes are checked in this order: a cancel already reported before building, a
                // builder cancelled during building, success, and otherwise an error.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // The cancel was already reported above.
                } else if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the original playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(original);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread, so its SAVED or error broadcast
                    // always follows the EXPANDED broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, playlistFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String playlistFilename = intent.getStringExtra(
                    EXTRA_FILENAME);
                // A null currentPlaylist or an empty filename leads to ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, playlistFilename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
            } // handled in onStartCommand()
        }
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. On cancel
     * or failure, status stays LOADING. With maxAgeMillis of one day (86,400,000) and a file
     * stamped 1,000 ms before currentDate, age is 1,000 and the playlist is FRESH. A timestamp
     * later than currentDate gives a negative age, which is STALE unless maxAgeMillis is 0 or
     * less.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so time spent reading the file is not counted in the age.
                long currentDate = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                long age = currentDate - loader.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist != null && saveFilename != null &&
            !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onStartCommand can cancel the save. onDestroy skips it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * commit writes synchronously, so the stored status is already persisted before the broadcast
     * that follows, and any context reading getStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * These read the persisted status, not the field, so they still answer after the service is
     * gone. Nothing in onDestroy updates the stored value.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets max age to 0, which turns staleness off, so the returned intent loads the file whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Audio584180_PlaylistManager.ACTION_LOAD,
            null, context, Audio584180_PlaylistManager.class);
        intent.putExtra(Audio584180_PlaylistManager.EXTRA_FILENAME,
            playlistFilename);
        intent.putExtra(Audio584180_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Carries the current status name, so callers set status before calling. A null filename or
     * playlist id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME,
                filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers can use this to match broadcast actions, all of which start with this prefix.
     */
    public static String getActionPrefix() {
        return Audio584180_PlaylistManager.ACTION_PREFIX;
    }

}
