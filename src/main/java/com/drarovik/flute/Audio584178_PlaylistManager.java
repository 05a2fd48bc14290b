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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio584178_PlaylistManager extends IntentService {

    /**
     * Both jobs are volatile because onStartCommand and onDestroy run on the main thread and
     * cancel whichever loader or builder the worker thread in onHandleIntent is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * This is static so the playlist outlives the service instance. IntentService stops itself
     * once its queue is empty, and a later start gets a new instance.
     */
    private static Playlist currentPlaylist; 

    /**
     * This is set only by CANCEL and never cleared. Every later LOAD or EXPAND handled by this
     * instance therefore reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * This holds the same value that setStatus writes to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private LocalBroadcastManager broadcastManager; 

    /**
     * Get the prefix for all actions and broadcast messages.
     * @return The prefix for all actions and broadcast messages.
     */
    public static String getActionPrefix() {
        // Actions and broadcasts are this prefix plus "action.X" or "broadcast.X". Extras use the
        // separate "com.drarovik.flute.PlaylistManager.extra." prefix.
        return "com.drarovik.flute.Audio584178.PlaylistManager.";
    }

    public Audio584178_PlaylistManager() {
        super("Audio584178_PlaylistManager");
    }
    
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    static Playlist getPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this process, so receivers must register through
        // LocalBroadcastManager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone. Only a load in progress is marked
        // cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
            }
        }
        
        if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. CANCEL must act here, because
        // in onHandleIntent it would wait behind the job it is meant to stop.
        if(intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            } 
        }
        
        // CANCEL is still queued by super, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME");
                // The default is 60*60*24*1000 = 86,400,000 ms (24 hours). createLoadIntent passes
                // 0 instead, which accepts any age.
                long maxAge = intent.getLongExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", 60*60*24*1000L);
                if(filename == null || "".equals(filename)) { // can't load a playlist with no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns. A playlist that was read
                    // successfully is still dropped if any cancel arrived.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent sendIntent = new Intent();

                                sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                this.currentPlaylist = playlist;
                                sendIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
                                sendIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(sendIntent);
                            }
                        } else {
                            // STATUS tells receivers why nothing was loaded: NOT_FOUND, STALE,
                            // ERROR_LOADING, or still LOADING when the loader reported failure.
                            Intent sendIntent = new Intent();

                            sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            sendIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.STATUS", this.status.name());
                            sendIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(sendIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) { // fill the current playlist with tracks from string array resources
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist currentPlaylist = getPlaylist();
                if(currentPlaylist == null) { // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist != null ? currentPlaylist.id : null; 

                // Each id must name a string-array resource. With the default 0, getStringArray
                // throws Resources.NotFoundException, which is not caught here.
                final int filesResId = intent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.drarovik.flute.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, but savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.drarovik.flute.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if(this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(currentPlaylist != null){
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Only id, name, folder, timestamp, title and description are copied from
                        // the current playlist. Tracks come from the four resource arrays.
                        this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if(this.expander != null){
                            final String[] fileNames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.folder = currentPlaylist.folder;
                            this.expander.summary = currentPlaylist.summary;
                            this.expander.options = currentPlaylist.options;
                            this.expander.description = currentPlaylist.description;
                            playlist = this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build(); 
                        }
                    }
                }

                // A cancelled builder is reported as cancelled even if build() returned a
                // playlist.
                if(this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // The cancel was already reported above.
                } else if(this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // notify listeners (i.e. AudioService) that playlist has changed
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if(playlist != null) {
                            Intent sendIntent = new Intent();

                            sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            this.currentPlaylist = playlist;
                            sendIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(sendIntent);
                        }

                        // Saving runs on this worker thread after the EXPANDED broadcast, so
                        // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getPlaylist();
                // A null current playlist or filename ends in an ERROR_SAVING broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action))  { // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Load a given {@link Playlist} from a file.
     * @param filename name of the file.
     * @param maxAge max age of a playlist in milliseconds, i.e. current time in milliseconds - timestamp of the
     *               loaded playlist; 0 or less means any age is accepted.
     * @return {@link Playlist} parsed from the file, if file is fresh enough, or null if not retrieved or too stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;

        // Each call replaces the field, so a CANCEL in onStartCommand reaches the job that is
        // running now.
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader is cancelled or failed, status is not changed here and stays
                // LOADING, and null is returned.
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long timeSinceLastUpdate = now - this.loader.timestamp;
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the
                    // playlist is STALE. A future timestamp (negative difference) is also stale
                    // unless maxAge <= 0.
                    if(maxAge <= 0L || (timeSinceLastUpdate >= 0L && timeSinceLastUpdate <= maxAge)) {
                        result = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH); // [i.e. playlist loaded isn't too stale to use]
                        AudioService.onPlaylistLoaded(result); // notify listeners that playlist has loaded
                    } else {
                        setStatus(PlaylistStatus.STALE); // not an error i.e. too stale to use
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND); // not an error i.e. just not there!
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Save a given {@link Playlist} to a file.
     * @param playlist the {@link Playlist} to save.
     * @param filename filename to save the playlist in.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // "exists" means the inputs are valid and the save succeeded. It is cleared on IOException
        // so that both failure paths share the error broadcast below.
        boolean exists = playlist != null && filename != null && !"".equals(filename);
        if(exists) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field, so a CANCEL during a save targets the saving loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent sendIntent = new Intent();

                    sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    sendIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(sendIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    exists = false;
                }
            }
        }

        if(!exists) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, in which case broadcastError leaves out the FILENAME
            // extra.
            broadcastError(filename, null);
        }
    }
    
    /**
     * Store current {@link PlaylistStatus} in the shared preferences so other objects can
     * check playlist status.
     * @param status a {@link PlaylistStatus} value.
     */
    private void setStatus(final PlaylistStatus status) {

        // The field is set first because broadcastError reads this.status.
        this.status = status; 

        SharedPreferences prefs =
                this.getSharedPreferences("com.drarovik.flute.Audio584178.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus called after this returns sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Get current {@link PlaylistStatus} from the shared preferences, so other objects can
     * check playlist status.
     * @return a {@link PlaylistStatus} value.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.drarovik.flute.Audio584178.PlaylistManager", MODE_PRIVATE);

        
        // The stored value survives the process. A status left as LOADING by a killed process
        // stays LOADING until the next setStatus.
        if(prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        
        return result;
    }

    /**
     * Is the playlist manager currently expanding a playlist?
     * @param context app context, not this
     * @return true if playlist is expanding, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        boolean result = status == PlaylistStatus.EXPANDING;
        
        return result;
    } 

    /**
     * Is the playlistmanager currently loading or expanding a playlist?
     * @param context app context, not this
     * @return true if playlist is loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        
        boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
        
        return result;
    } 

    /**
     * Is the playlist manager expanding or saving?
     * @param context app context, not this
     * @return true if playlist is saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        
        boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

        return result;
    }
    
    /**
     * Create an intent to load a playlist given a filename, accepting a playlist of any age.
     * @param context context with which to create the intent.
     * @param filename the name of the file.
     * @return the intent to start the service with.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // This is an explicit intent for this service. MAX_AGE 0 overrides the 24-hour default in
        // onHandleIntent.
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio584178_PlaylistManager.class);

        result.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.drarovik.flute.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Broadcast an error message related to PlaylistManager.
     * @param filename filename, or null
     * @param playlistId id of the playlist, or null
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent sendIntent = new Intent();

        sendIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // STATUS is always sent; FILENAME and PLAYLIST_ID are sent only when they are non-null.
        sendIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            sendIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            sendIntent.putExtra("com.drarovik.flute.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(sendIntent);
    }
}
