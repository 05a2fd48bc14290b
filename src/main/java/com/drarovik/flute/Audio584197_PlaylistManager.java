/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand runs on the main thread and
 * handles CANCEL at once by setting a flag and cancelling whatever loader or builder is current,
 * while onHandleIntent dispatches LOAD, EXPAND and SAVE. A successfully loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read, so those need an
 * earlier LOAD or a call to setCurrentPlaylist. Each status change is also written to private
 * shared preferences, so the static helpers can report progress from any context without holding
 * the service.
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

import static com.drarovik.flute.PlaylistStatus.*;

/**
 * ---------du---------
 *
 * An {@link IntentService} loads, expands and saves music playlists outside the UI thread.
 * Expand intents carry the resource ids of a set of string arrays (files, titles, descriptions
 * and track types) that are added to the current playlist.
 *
 * After loading, expanding or saving is complete, the service broadcasts an intent, so receivers
 * can get the <em>Playlist</em> id.
 *
 * ---------de---------
 *
 * Ein {@link IntentService} lädt, erweitert und speichert Musik-Playlisten außerhalb des UI Threads.
 * Expand-Intents enthalten die Ressourcen-IDs eines Sets von String-Arrays (Dateien, Titel,
 * Beschreibungen und Track-Typen), die der aktuellen Playlist hinzugefügt werden.
 *
 * Nach dem Laden, Erweitern oder Speichern der Playlist sendet der Dienst einen Intent, so dass
 * Broadcast Receiver die ID der Playlist erhalten.
 *
 */
public class Audio584197_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and never reset, so for the rest of this service instance
     * every LOAD ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so a cancel reaches only the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A new builder is created for each expansion and stays here afterwards, so its cancelled
     * state is still visible when the result is checked.
     */
    private volatile Playlist.PlaylistBuilder builder;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist pl) {
        Audio584197_PlaylistManager.currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return Audio584197_PlaylistManager.currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio584197_PlaylistManager() {
        super(Audio584197_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix(){
        // For this class this gives "com.drarovik.flute.Audio584197.PlaylistManager.". Action
        // names build on it. Extra keys are literals and do not.
        return Audio584197_PlaylistManager.class.getPackage().getName() + ".Audio584197.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load that is still running is cancelled, but while the status is SAVING the loader is left
     * alone so the file being written is not cut off.
     */
    @Override
    public void onDestroy() {
        // Cancel a running load unless the playlist is being saved.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
        }

        // Cancel a running expansion.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL take effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Action.CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The super call also queues CANCEL intents; onHandleIntent then ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Action.LOAD.equals(action)) {

                setStatus(LOADING);
                final String filename = intent.getStringExtra(Extra.FILENAME);
                // The default of 1000*60*60*24 = 86,400,000 ms (one day) applies only when the
                // extra is absent; createLoadIntent always sends 0, which turns off the age check.
                final long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1000*60*60*24);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING just
                // below.
                Playlist playlist = (filename == null || "".equals(filename)) ? null : loadPlaylist(filename, maxAgeMillisecs);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else if ((cancelled) || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that read
                    // getCurrentPlaylist see the new playlist.
                    Audio584197_PlaylistManager.setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(Extra.FILENAME, filename);
                    broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Extra.STATUS, status.name());
                    broadcastIntent.putExtra(Extra.FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                }

            } else if (Action.EXPAND.equals(action)) {

                setStatus(EXPANDING);
                // Expansion always starts from the stored current playlist, not from one named in
                // the intent.
                final Playlist sourcePlaylist = Audio584197_PlaylistManager.getCurrentPlaylist();
                final String originalPlaylistId;
                final Playlist playlist;

                if (sourcePlaylist == null) {

                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    // Each resource id defaults to 0, which names no resource, so all four array
                    // extras must be supplied.
                    final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extra.FILENAME);
                    // Only an empty string disables saving here; a missing filename passes this
                    // test and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    // Kept so error broadcasts can name the source playlist even when no expanded
                    // playlist was built.
                    originalPlaylistId = sourcePlaylist.id;

                    if (cancelled) {

                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;

                    } else if (sourcePlaylist == null) {

                        playlist = null;


                    } else {

                        final Resources res = getResources();
                        if (res == null) {

                            playlist = null;


                        } else {
                            // The builder reuses the source playlist's id and name, copies
                            // summary, folder, description and options, then appends the tracks
                            // from the four arrays.
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.summary = sourcePlaylist.summary;
                                builder.folder = sourcePlaylist.folder;
                                builder.description = sourcePlaylist.description;
                                builder.options = sourcePlaylist.options;

                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // The order matters: a cancel seen before building was already broadcast, a
                    // builder cancelled during addTracks or build comes next, and only then is a
                    // null result treated as an error.
                    if (status == CANCELLED_EXPANDING) {
                        // The cancel was already reported above.
                    } else if (builder != null && builder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist == null) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        setStatus(EXPANDED);
                        // The audio service is passed the source playlist, not the expanded one
                        // built above.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio584197_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the result.
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread, so queued intents wait until
                            // the file is written.
                            savePlaylist(playlist, filename);
                        }
                    }
                }

            } else if (Action.SAVE.equals(action)) {

                // Saves whatever playlist is current; with none, or with a missing or empty
                // filename, savePlaylist reports ERROR_SAVING.
                setStatus(SAVING);
                final Playlist playlist = Audio584197_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(Extra.FILENAME);
                savePlaylist(playlist, filename);

            } else if (Action.CANCEL.equals(action)) {

                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when the load neither failed nor was cancelled and the file
     * is fresh enough; in every other case it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load runs, so time spent loading is not counted as age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled or failed without throwing leaves the status at
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long ageMillis = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less accepts any age; otherwise, with the default
                    // 86,400,000 and a timestamp 25 hours old, ageMillis is 90,000,000 and the
                    // playlist is marked STALE. A timestamp in the future gives a negative age and
                    // also counts as stale.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);

                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e1) {
                setStatus(NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again because after an expansion the status arrives as EXPANDED.
            setStatus(SAVING);
            // The save loader replaces any earlier loader, so a CANCEL arriving now sets its
            // phase, while onDestroy skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Broadcast.PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Extra.FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first because broadcastError reads it. commit writes synchronously on
     * the worker thread, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences("com.drarovik.flute.Audio584197.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }

        }

    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the name that
     * setStatus last wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.drarovik.flute.Audio584197.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it can be asked from any
     * context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; the maxAge of 0 means the file's age never makes
     * it stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Action.LOAD, null, context, Audio584197_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        // Use 0 for maxAge in order to always load a fresh playlist.
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Extra.STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(Extra.FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each action is the prefix from getActionPrefix followed by "action." and the verb, for
     * example "com.drarovik.flute.Audio584197.PlaylistManager.action.LOAD".
     */
    public static class Action {
        public final static String LOAD = Audio584197_PlaylistManager.getActionPrefix() +
                "action.LOAD";
        public final static String EXPAND = Audio584197_PlaylistManager.getActionPrefix() +
                "action.EXPAND";
        public final static String SAVE = Audio584197_PlaylistManager.getActionPrefix() +
                "action.SAVE";
        public final static String CANCEL = Audio584197_PlaylistManager.getActionPrefix() +
                "action.CANCEL";
    }

    /**
     * Keys used both in request intents and in broadcasts; FILENAME and PLAYLIST_ID appear in
     * both, while STATUS is only put into broadcasts.
     */
    public static class Extra {
        public final static String PLAYLIST_ID =
                "com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID";
        public final static String FILENAME =
                "com.drarovik.flute.PlaylistManager.extra.FILENAME";
        public final static String MAX_AGE_MILLISECS =
                "com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS";
        // Expand extras
        public final static String FILES_RES_ID =
                "com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID";
        public final static String TITLES_RES_ID =
                "com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID";
        public final static String DESCRIPTIONS_RES_ID =
                "com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public final static String TRACK_TYPES_RES_ID =
                "com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public final static String SAVE_AFTER_EXPANDING =
                "com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public final static String STATUS =
                "com.drarovik.flute.PlaylistManager.extra.STATUS";
    }

    public static class Broadcast {
        /**
         * Matches the string getActionPrefix returns followed by "broadcast.", so broadcast names
         * share the namespace of the action names.
         */
        public final static String PREFIX = "com.drarovik.flute.Audio584197.PlaylistManager.broadcast.";
        public final static String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
        public final static String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
        public final static String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
        public final static String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
        public final static String ERROR = PREFIX + "ERROR";
    }
}
