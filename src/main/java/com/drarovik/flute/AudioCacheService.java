/*
 * Keeps the in-memory audio cache map for the currently selected cache file and coordinates the
 * helper services that download, save, load and update it, relaying their results to the rest of
 * the app through in-process local broadcasts. Work arrives either as intents to onStartCommand or
 * as direct calls through the binder; helper services report back through local broadcasts caught
 * by four inner receivers, registered in onCreate and unregistered in onDestroy. A static
 * filename-to-map registry lets maps outlive a switch of file and is filled by startSaver before
 * each save. The fields currentFile, savingFile, loadingFile and pendingFile hold the file in use
 * and the save or load in flight, so duplicate requests are dropped and result broadcasts can be
 * matched. Unsaved changes are found by comparing lastChangeTime with lastSaveTime, and
 * activeDownloads counts the downloads holding the foreground notification, which is dropped and a
 * save started once the count returns to zero.
 */
package com.drarovik.flute;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.drarovik.flute.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheHost {
    /**
     * Static registry of maps keyed by cache filename, created lazily by registerMap and shared by
     * every instance of the service, so entries stay after onDestroy; it is a ConcurrentHashMap,
     * which rejects null keys and values, and registerMap never passes either.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every broadcast this service sends, and every helper result it receives,
     * goes through this in-process manager.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcast;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename whose map is audioCache; "" means no file has been chosen yet, which makes
     * switchFile merge the existing entries into the first file and lets the loader receiver
     * accept a plain LOADED for any file.
     */
    private String currentFile = "";
    /**
     * Filename of the save in flight, or "" when idle; startSaver drops a second request for the
     * same name, and only a saver result carrying this name is handled.
     */
    private String savingFile;
    /**
     * Filename of the plain load in flight, or "" when idle; startLoader drops a repeated request,
     * and CANCELLED, FILE_NOT_FOUND and ERROR results count only for this name.
     */
    private String loadingFile;
    /**
     * File whose load should run once the current save ends; the saver receiver starts a loader
     * for it after any save result, and it is reset to "" when that file's load starts or arrives.
     */
    private String pendingFile = "";
    /**
     * Time of the latest status change or load; compared with lastSaveTime in hasUnsavedChanges,
     * e.g. a change at 1000 ms followed by SAVED at 1200 ms leaves nothing unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URLs whose downloads this service started or saw begin; lazily created, and set back to null
     * when the last URL is removed.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads holding the foreground notification; raised by each non-duplicate
     * startDownload call and lowered by onDownloadFinished, which clamps it at zero.
     */
    private int activeDownloads;
    private android.app.NotificationManager notificationManager;
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    /**
     * Optional outside listener, called after each STATUS_CHANGE broadcast when it is not null.
     */
    private AudioCacheHost.StatusListener statusListener;
    /**
     * Handed to each map as its delete callback: a successful deletion is sent as a DELETED
     * broadcast with key and path, and a failure as an ERROR broadcast whose message has the path
     * formatted into the unable_to_delete_file string.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onResult(String key, String path, boolean success) {
            String message;
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                message = AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path});
                AudioCacheService.this.broadcastErrorMessage(key, message);
            }
        }
    };
    /**
     * Built at field initialisation with deleteListener, which is declared above and so already
     * set; onCreate replaces it when it is null or the shared DEFAULT map, and onDestroy sets it
     * to null.
     */
    AudioCacheMap audioCache = new AudioCacheMap(deleteListener);
    /**
     * Attached to the current map as its status listener: each change stamps lastChangeTime so
     * hasUnsavedChanges turns true, then goes out as a STATUS_CHANGE broadcast carrying the
     * state's enum name and the key.
     */
    private StatusListener itemStatusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            Intent intent;
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            intent = new Intent();
            intent.setAction("com.drarovik.flute.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.drarovik.flute.extra.STATUS", state.name());
            intent.putExtra("com.drarovik.flute.extra.FILE", key);
            AudioCacheService.this.localBroadcast.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification needs a channel; "audio_cache" is the id
        // getNotificationBuilder uses, and it is set to low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared DEFAULT instance is swapped for a fresh map before the status
        // listener is attached, so listeners are never set on DEFAULT here.
        if (this.audioCache == null || this.audioCache == AudioCacheMap.DEFAULT) {
            this.audioCache = new AudioCacheMap(this.deleteListener);
        }
        this.audioCache.statusListener = this.itemStatusCallback;
        IntentFilter filter;
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and sets the field back to null.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.drarovik.flute.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.drarovik.flute.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.drarovik.flute.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.drarovik.flute.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.drarovik.flute.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.drarovik.flute.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.drarovik.flute.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.drarovik.flute.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcast.registerReceiver(this.saverReceiver, filter);
                // savingFile and loadingFile start as "" so the idle value in their equality
                // checks is an empty string rather than null.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.drarovik.flute.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.drarovik.flute.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.drarovik.flute.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.drarovik.flute.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.drarovik.flute.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.drarovik.flute.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.drarovik.flute.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcast.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM only make sure the service is
        // running; SAVE_CACHE and LOAD_CACHE use the FILENAME extra or fall back to currentFile;
        // DOWNLOAD and DELETE take the source URI from FROM_URI.
        String action = intent.getAction();
        String filename;
        if (action.equals("com.drarovik.flute.AudioCache.action.START")) {
        } else if (action.equals("com.drarovik.flute.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
            // When neither the extra nor currentFile names a file, filename stays null or empty
            // and saveCache or startLoader then does nothing.
            if (filename == null || filename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    filename = this.currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load has
            // come after the last SAVED result.
            boolean onlyIfChanged = intent.getBooleanExtra("com.drarovik.flute.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.drarovik.flute.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    filename = this.currentFile;
                }
            }
            this.startLoader(filename);
        } else if (action.equals("com.drarovik.flute.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.drarovik.flute.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.drarovik.flute.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.drarovik.flute.extra.OVERWRITE", false);
            boolean startOnDownload = intent.getBooleanExtra("com.drarovik.flute.extra.AUTOPLAY", false);
            // Optional continuation that the downloader is given and that is sent after the
            // download completes when AUTOPLAY is set.
            android.app.PendingIntent continuation = (android.app.PendingIntent) intent.getParcelableExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT");
            this.startDownload(fromUrl, overwrite, startOnDownload, continuation);
        } else if (action.equals("com.drarovik.flute.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.drarovik.flute.extra.FROM_URI");
            this.deleteCachedFile(fromUrl);
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Called on the last download finishing and on destroy; startSaver ignores an empty
     * currentFile, so nothing is saved before a file is chosen.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFile, this.audioCache);
        }
    }

    private void saveCache(String filename) {
        this.startSaver(filename, this.audioCache);
    }

    /**
     * Needs a non-empty filename and a non-null map. A request whose filename equals savingFile is
     * dropped until the saver receiver clears savingFile, e.g. two saves of "a" in a row start
     * only one saver. Only the filename travels in the intent; the map is registered under that
     * name first.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(this.savingFile)) {
                    Intent service = new Intent(this, AudioCacheSaver.class);
                    registerMap(filename, map);
                    service.putExtra("com.drarovik.flute.extra.FILENAME", filename);
                    this.savingFile = filename;
                    // Started as a foreground service because Android O and later limit starting
                    // background services.
                    ContextCompat.startForegroundService(this, service);
                }
            }
        }
    }

    /**
     * A request for the file already in loadingFile is dropped; a match with pendingFile clears it
     * so the saver receiver does not start the same load again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFile)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.drarovik.flute.extra.FILENAME", filename);
                this.loadingFile = filename;
                startService(service);
                if (filename.equals(this.pendingFile)) {
                    this.pendingFile = "";
                }
            }
        }
    }

    /**
     * Puts map under filename, or removes the entry when map is null; a null or empty filename
     * changes nothing, and the registry is created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (cacheMaps == null) {
                    cacheMaps = new ConcurrentHashMap<>();
                }

                if (cacheMaps != null) {
                    if (map != null) {
                        cacheMaps.put(filename, map);
                    } else {
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map is registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap findMap(String filename) {
        AudioCacheMap value = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            value = cacheMaps.get(filename);
        }

        return value;
    }

    /**
     * Starts a loader with MERGE_AND_DELETE so its LOADED result goes through mergeAndDelete;
     * nothing is requested for the current file or for a file already marked not found. filename
     * must not be null, and an empty one does nothing.
     */
    public final void loadAndMerge(String filename) {
        boolean notfound = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                // The key is "notfound_" plus the filename, as written by markNotFound.
                SharedPreferences sharedPrefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPrefs != null) {
                    notfound = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }

            // The merge load is started directly rather than through startLoader, so it neither
            // checks nor sets loadingFile.
            if (!notfound && !filename.equals(this.currentFile)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.drarovik.flute.extra.FILENAME", filename);
                service.putExtra("com.drarovik.flute.extra.MERGE_AND_DELETE", true);
                this.startService(service);
            }
        }
    }

    /**
     * Makes filename's map the current one and sets currentFile. With no registered map, a new map
     * (holding the previous current entries when merge is set) is registered and a load is started;
     * the LOADED broadcast later calls this again with merge set. With a registered map, it takes
     * over both listeners.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = findMap(filename);
        if (map == null) {
            AudioCacheMap previous = this.audioCache;
            this.audioCache = new AudioCacheMap(this.deleteListener);
            this.audioCache.statusListener = this.itemStatusCallback;
            // Skipped when merge is false, as on a normal switch from one named file to another.
            if (merge && previous != null) {
                this.audioCache.mergeFrom(previous);
            }
            registerMap(filename, this.audioCache);
            // The map registered just above is what findMap returns when the LOADED receiver calls
            // switchCache again, so that second call takes the else branch.
            this.startLoader(filename);
        } else {
            map.deleteCallback = this.deleteListener;
            map.statusListener = this.itemStatusCallback;
            // The identity test skips merging a map into itself, which is the case in the second
            // call described above where the registered map already is audioCache.
            if (merge && this.audioCache != null && map != this.audioCache) {
                map.mergeFrom(this.audioCache);
            }

            this.audioCache = map;
        }

        this.currentFile = filename;
    }

    /**
     * Does nothing for the current file. With no current file, the existing entries are merged
     * into the new file's map. Otherwise the outgoing map is saved under the old name and the new
     * file is switched to without merging; e.g. current "a", switchFile("b") saves "a" then calls
     * switchCache("b", false). filename must not be null.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (this.audioCache != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    this.switchCache(filename, true);
                    return;
                }
                // Keeps the outgoing map registered under its old name, so switching back to that
                // file finds it through findMap instead of starting a fresh load.
                registerMap(this.currentFile, this.audioCache);
                this.saveCache(this.currentFile);
            }
            // Also reached when audioCache is null, in which case nothing is saved before
            // switching.
            this.switchCache(filename, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change and a save stamped in the same millisecond count as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void addPendingDownload(String fromUrl) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new android.support.v4.util.ArraySet<>();
        }

        // The set holds each URL once, so adding a URL already pending changes nothing.
        this.pendingUrls.add(fromUrl);
    }

    final boolean isPendingDownload(String fromUrl) {
        boolean ret = false;
        // A null URL or a missing set both give false.
        if (this.pendingUrls != null && fromUrl != null && this.pendingUrls.contains(fromUrl)) {
            ret = true;
        }

        return ret;
    }

    public final boolean download(String fromUrl) {
        // Same as startDownload with no overwrite, no autoplay and no continuation.
        return this.startDownload(fromUrl, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every download and progress update on the "audio_cache"
        // channel; ongoing and alerting only once, so later progress updates do not alert again.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache"))
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * A URL already pending returns true without touching the count. Otherwise the count rises and
     * the service enters the foreground before any check, and every path that does not queue a
     * download calls onDownloadFinished to undo that rise. Returns true when queued or already
     * cached, false with no map, a null or empty URL, or when CacheSettings.isAvailable() is
     * false.
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean startOnDownload, android.app.PendingIntent continuation) {
        String fname;
        File f;
        if (this.isPendingDownload(fromUrl)) {
            return true;
        } else {
            NotificationCompat.Builder bld = this.getNotificationBuilder().setContentText("");
            android.app.Notification notification = bld.build();
            ++this.activeDownloads;
            this.startForeground(R.id.audio_download_notification, notification);
            if (this.audioCache != null) {
                if (fromUrl != null) {
                    if (fromUrl.length() > 0) {
                        Intent intent;
                        // The cached copy is reused only when overwrite is false, the map has an
                        // entry and the file at its stored path exists; otherwise a new download
                        // is queued.
                        if (!overwrite && this.audioCache.hasEntry(fromUrl)) {
                            fname = this.audioCache.getPath(fromUrl);
                            f = new File(fname);
                            if (f.exists()) {
                                // The entry is marked READY and ALREADY_IN_CACHE carries the
                                // existing path, then the count rise from above is undone.
                                this.audioCache.setState(fromUrl, CacheState.READY);
                                intent = new Intent();
                                intent.setAction("com.drarovik.flute.AudioCache.broadcast.ALREADY_IN_CACHE");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.drarovik.flute.extra.FROM_URI", fromUrl);
                                intent.putExtra("com.drarovik.flute.extra.TO_PATH", fname);
                                this.localBroadcast.sendBroadcast(intent);
                                this.onDownloadFinished();
                                return true;
                            }
                        }

                        // Only when CacheSettings.isAvailable() returns true is the download
                        // queued; otherwise the call falls through to onDownloadFinished and
                        // returns false.
                        if (CacheSettings.isAvailable()) {
                            this.audioCache.setState(fromUrl, CacheState.QUEUED);
                            f = new File(this.audioCache.getDirectory());
                            // Creates the cache directory if needed; the result is not checked,
                            // and an existing directory is left as is.
                            f.mkdirs();
                            // A fresh path from createPath replaces any stored path before the
                            // downloader is started, and that stored path is what TO_PATH carries.
                            String path = this.audioCache.createPath(fromUrl);
                            this.audioCache.setPath(fromUrl, path);
                            intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.drarovik.flute.extra.FROM_URI", fromUrl);
                            intent.putExtra("com.drarovik.flute.extra.TO_PATH", this.audioCache.getPath(fromUrl));
                            intent.putExtra("com.drarovik.flute.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.drarovik.flute.extra.AUTOPLAY", startOnDownload);
                            // Tags the download with the cache file current now; the downloader
                            // receiver compares this tag with currentFile to tell whether a result
                            // belongs to a file switched away from since.
                            intent.putExtra("com.drarovik.flute.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                            long timestamp = System.currentTimeMillis();
                            intent.putExtra("com.drarovik.flute.extra.TIMESTAMP", timestamp);
                            if (continuation != null) {
                                intent.putExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT", continuation);
                            }

                            intent.putExtra("com.drarovik.flute.extra.OVERWRITE", false);
                            ArrayList<String> excluded = new ArrayList<>();
                            excluded.add("text/html");
                            intent.putStringArrayListExtra("com.drarovik.flute.extra.UNACCEPTABLE_MIME_TYPES", excluded);
                            this.startService(intent);
                            // Recorded as pending only after the downloader is started, so a later
                            // call for the same URL returns early without raising the count.
                            this.addPendingDownload(fromUrl);
                            return true;
                        }
                    }
                }
            }

            this.onDownloadFinished();
            return false;
        }
    }

    /**
     * Sends CANCEL to the downloader only while the entry is QUEUED or DOWNLOADING; other states,
     * a missing map or an empty URL do nothing. The count is released later by the CANCELLED
     * broadcast, not here.
     */
    public final void cancelDownload(String fromUrl) {
        if (this.audioCache != null) {
            if (fromUrl != null) {
                if (fromUrl.length() > 0) {
                    CacheState status = this.audioCache.getState(fromUrl);
                    if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                        Intent cancel = new Intent("com.drarovik.flute.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                        cancel.putExtra("com.drarovik.flute.extra.FROM_URI", fromUrl);
                        long timestamp = System.currentTimeMillis();
                        cancel.putExtra("com.drarovik.flute.extra.TIMESTAMP", timestamp);
                        cancel.putExtra("com.drarovik.flute.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                        this.startService(cancel);
                    }
                }
            }
        }

    }

    /**
     * Returns true whenever a map exists, the URI is non-empty, CacheSettings.isAvailable() is
     * true and the map has an entry, even when the path is empty or the deletion later fails. An
     * existing file is deleted by a FileDeleteTask; a file already gone is only unpinned and set
     * READY, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.audioCache != null) {
            if (fromUri != null && fromUri.length() > 0 && CacheSettings.isAvailable() && this.audioCache.hasEntry(fromUri)) {
                final String path = this.audioCache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultListener() {
                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    AudioCacheService.this.audioCache.setPinned(fromUri, false);
                                    AudioCacheService.this.audioCache.setState(fromUri, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(fromUri, path);
                                } else {
                                    String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path});
                                    AudioCacheService.this.broadcastErrorMessage(fromUri, message);
                                }

                            }
                        });
                        task.execute(new String[]{path});
                    } else {
                        this.audioCache.setPinned(fromUri, false);
                        this.audioCache.setState(fromUri, CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    public final CacheItem getItem(String key) {
        // After onDestroy the map is null, and this returns CacheItem.empty() instead of an entry.
        return this.audioCache != null ? this.audioCache.getCacheItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        // false when there is no map.
        return this.audioCache != null ? this.audioCache.isTracked(key) : false;
    }

    public final boolean hasEntry(String key) {
        // false when there is no map.
        return this.audioCache != null ? this.audioCache.hasEntry(key) : false;
    }

    public final void setPinned(String key, boolean isPinned) {
        // Ignored when there is no map.
        if (this.audioCache != null) {
            this.audioCache.setPinned(key, isPinned);
        }

    }

    public final void setProgress(String key, int progress) {
        // Ignored when there is no map.
        if (this.audioCache != null) {
            this.audioCache.setProgress(key, progress);
        }

    }

    public final void setStatus(String key, CacheState status) {
        // Ignored when there is no map.
        if (this.audioCache != null) {
            this.audioCache.setState(key, status);
        }

    }

    public final String getPath(String key) {
        // "" when there is no map; otherwise whatever the map stores for the key.
        String path = "";
        if (this.audioCache != null) {
            path = this.audioCache.getPath(key);
        }

        return path;
    }

    /**
     * Receivers are unregistered first so late helper broadcasts are not handled. The final save
     * then starts with the saver receiver already gone, so its SAVED result never updates
     * lastSaveTime.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if (this.audioCache != null) {
            // Listeners are detached because the map can stay in the static registry after the
            // service is gone.
            this.audioCache.statusListener = null;
            this.audioCache.deleteCallback = null;
        }

        this.audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * DOWNLOADED broadcast with source URI and local path; sent by the downloader and updater
     * receivers.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent broadcastEvent = new Intent();
        broadcastEvent.setAction("com.drarovik.flute.AudioCache.broadcast.DOWNLOADED");
        broadcastEvent.addCategory("android.intent.category.DEFAULT");
        broadcastEvent.putExtra("com.drarovik.flute.extra.FROM_URI", fromUrl);
        broadcastEvent.putExtra("com.drarovik.flute.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(broadcastEvent);
    }

    /**
     * LOADED broadcast naming the cache file, sent after a plain load is applied or a merge load
     * is folded in.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastEvent = new Intent();
        broadcastEvent.setAction("com.drarovik.flute.AudioCache.broadcast.LOADED");
        broadcastEvent.addCategory("android.intent.category.DEFAULT");
        broadcastEvent.putExtra("com.drarovik.flute.extra.FILENAME", filename);
        this.localBroadcast.sendBroadcast(broadcastEvent);
    }

    /**
     * CANCELLED broadcast naming the cache file, used for both saver and loader cancellations.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastEvent = new Intent();
        broadcastEvent.setAction("com.drarovik.flute.AudioCache.broadcast.CANCELLED");
        broadcastEvent.addCategory("android.intent.category.DEFAULT");
        broadcastEvent.putExtra("com.drarovik.flute.extra.FILENAME", filename);
        this.localBroadcast.sendBroadcast(broadcastEvent);
    }

    /**
     * DELETED broadcast with source URI and removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastEvent = new Intent();
        broadcastEvent.setAction("com.drarovik.flute.AudioCache.broadcast.DELETED");
        broadcastEvent.addCategory("android.intent.category.DEFAULT");
        broadcastEvent.putExtra("com.drarovik.flute.extra.FROM_URI", fromUri);
        broadcastEvent.putExtra("com.drarovik.flute.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(broadcastEvent);
    }

    /**
     * ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent broadcastEvent = new Intent();
        broadcastEvent.setAction("com.drarovik.flute.AudioCache.broadcast.ERROR");
        broadcastEvent.addCategory("android.intent.category.DEFAULT");
        broadcastEvent.putExtra("com.drarovik.flute.extra.FILE", "");
        this.localBroadcast.sendBroadcast(broadcastEvent);
    }

    /**
     * ERROR broadcast with a message and the key or file it concerns in FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastEvent = new Intent();
        broadcastEvent.setAction("com.drarovik.flute.AudioCache.broadcast.ERROR");
        broadcastEvent.addCategory("android.intent.category.DEFAULT");
        broadcastEvent.putExtra("com.drarovik.flute.extra.ERROR_MESSAGE", message);
        broadcastEvent.putExtra("com.drarovik.flute.extra.FILE", filename);
        this.localBroadcast.sendBroadcast(broadcastEvent);
    }

    // Remembers a missing cache file so loadAndMerge does not request it again.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Same preferences file and key format that loadAndMerge reads; apply() writes the
            // flag in the background.
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * For a non-current file with a registered map, current entries are merged into that map,
     * which becomes audioCache, is re-registered under currentFile, and loses its own name; the
     * file of that name is deleted and marked not found. Returns false otherwise, and the receiver
     * then broadcasts nothing. E.g. current "main", merge "old": old's map takes main's entries
     * and becomes main's map.
     */
    private boolean mergeAndDelete(String fileName) {
        boolean result = false;
        if (fileName != null) {
            if (fileName.length() > 0) {
                if (!fileName.equals(this.currentFile)) {
                    AudioCacheMap map = findMap(fileName);
                    String path;
                    if (map != null) {
                        if (map != null) {
                            map.deleteCallback = this.deleteListener;
                            map.statusListener = this.itemStatusCallback;
                            if (map != this.audioCache && this.audioCache != null) {
                                map.mergeFrom(this.audioCache);
                            }

                            this.audioCache = map;
                            // Registering under currentFile keeps findMap(currentFile) pointing at
                            // the adopted map, since the old map there was replaced.
                            registerMap(this.currentFile, this.audioCache);
                        }

                        // The file named fileName in the app's private files directory; it is
                        // deleted in the background only when it exists.
                        File f = this.getFileStreamPath(fileName);
                        path = f.getAbsolutePath();
                        if (f.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, path));
                            task.execute(new String[]{path});
                        }

                        // Marked not found even though the file existed, so loadAndMerge does not
                        // request the same file again.
                        markNotFound(this, fileName);
                        if (fileName != null) {
                            if (fileName.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private void removePendingDownload(String fromUrl) {
        if (this.pendingUrls != null) {
            // The set goes back to null when emptied and is recreated by addPendingDownload.
            this.pendingUrls.remove(fromUrl);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }

    }

    /**
     * At zero, pending changes are saved and the notification is removed. Clamping stops extra
     * calls pushing the count below zero; e.g. two downloads running, the first finishing leaves 1
     * and keeps the notification.
     */
    private void onDownloadFinished() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }

    }

    /**
     * Needs a non-empty filename, URL and path. All extras of the downloader's broadcast,
     * including AUTOPLAY and its continuation, are copied first, then filename, key and path are
     * set over them, and the updater is started in the foreground.
     */
    private void startUpdater(String filename, String url, String path, Intent fromIntent) {
        if (filename != null && !filename.isEmpty()) {
            if (url != null && !url.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.drarovik.flute.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
                    if (fromIntent != null) {
                        intent.putExtras(fromIntent.getExtras());
                    }

                    intent.putExtra("com.drarovik.flute.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("com.drarovik.flute.extra.KEY", url);
                    intent.putExtra("com.drarovik.flute.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'.
     * "/music/song.mp3" gives "song.mp3", "dir\b.ogg" gives "b.ogg", a path without a separator
     * comes back whole, a trailing separator gives "" and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        } else {
            int start = path.lastIndexOf('/');
            if (start < 0) {
                start = path.lastIndexOf('\\');
            }

            return start >= 0 ? path.substring(start + 1) : path;
        }
    }

    /**
     * Each action is acted on only when the download was tagged with the current file or the
     * current map tracks its URL, except that a finished download for another file always goes to
     * the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.drarovik.flute.extra.AUDIO_CACHE_FILENAME");

            // Computed once from the AUDIO_CACHE_FILENAME tag that startDownload or cancelDownload
            // set.
            boolean isCurrentCache = filename != null &&
                    filename.equals(AudioCacheService.this.currentFile);

            String fromUri;
            if ("com.drarovik.flute.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.drarovik.flute.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache ||
                                AudioCacheService.this.audioCache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.drarovik.flute.extra.TO_PATH");
                    // Marking the URL pending here makes a repeated startDownload for it return
                    // early.
                    AudioCacheService.this.audioCache.setState(fromUri, CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent downloadingEvent = new Intent();
                    downloadingEvent.setAction("com.drarovik.flute.AudioCache.broadcast.DOWNLOADING");
                    downloadingEvent.addCategory("android.intent.category.DEFAULT");
                    downloadingEvent.putExtra("com.drarovik.flute.extra.FROM_URI", fromUri);
                    downloadingEvent.putExtra("com.drarovik.flute.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcast.sendBroadcast(downloadingEvent);
                }
            }

            if ("com.drarovik.flute.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.drarovik.flute.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache ||
                            AudioCacheService.this.audioCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.drarovik.flute.extra.TO_PATH");
                        // A finished download is pinned and set DOWNLOADED, then the continuation
                        // is sent when AUTOPLAY is set; a cancelled PendingIntent is ignored.
                        AudioCacheService.this.audioCache.setPinned(fromUri, true);
                        AudioCacheService.this.audioCache.setState(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.drarovik.flute.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent continuation = (PendingIntent) intent.getParcelableExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT");
                            if (continuation != null) {
                                try {
                                    continuation.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before removePendingDownload, which would make isPendingDownload
                        // false; the count is released only for a current-file or pending
                        // download.
                        boolean finished = isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri);
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (finished) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }

                    // Downloads for another cache file are recorded in that file by the updater.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.drarovik.flute.extra.TO_PATH");
                        // Runs whether or not the URL is tracked; when it was untracked the count
                        // stays held, and the updater receiver releases it once the URL is still
                        // pending.
                        AudioCacheService.this.startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            }

            String errorMessage;
            Intent broadcastEvent;
            if ("com.drarovik.flute.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.drarovik.flute.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache ||
                            AudioCacheService.this.audioCache.isTracked(fromUri)) {
                        // Missing byte counts default to 0; the notification shows the
                        // destination's file name, e.g. "/x/song.mp3" as "song.mp3", with a
                        // determinate bar of progress over total.
                        long progressBytes = intent.getLongExtra("com.drarovik.flute.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.drarovik.flute.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.drarovik.flute.extra.TO_PATH");
                        String title;
                        if (toPath != null) {
                            title = AudioCacheService.getFileName(toPath);
                        } else {
                            title = "";
                        }

                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.drarovik.flute.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.drarovik.flute.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache ||
                            AudioCacheService.this.audioCache.isTracked(fromUri)) {
                        // The entry is set CANCELLED, and the count is released only for a
                        // current-file or pending download.
                        AudioCacheService.this.audioCache.setState(fromUri, CacheState.CANCELLED);
                        if (isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                            AudioCacheService.this.removePendingDownload(fromUri);
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                }
            }

            if ("com.drarovik.flute.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.drarovik.flute.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache ||
                            AudioCacheService.this.audioCache.isTracked(fromUri)) {
                        // The entry is set ERROR; a non-empty message goes out with the URL in
                        // FILE, otherwise the generic ERROR broadcast is sent.
                        AudioCacheService.this.audioCache.setState(fromUri, CacheState.ERROR);
                        errorMessage = intent.getStringExtra("com.drarovik.flute.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastEvent = new Intent();
                            broadcastEvent.setAction("com.drarovik.flute.AudioCache.broadcast.ERROR");
                            broadcastEvent.addCategory("android.intent.category.DEFAULT");
                            broadcastEvent.putExtra("com.drarovik.flute.extra.ERROR_MESSAGE", errorMessage);
                            broadcastEvent.putExtra("com.drarovik.flute.extra.FILE", fromUri);
                            AudioCacheService.this.localBroadcast.sendBroadcast(broadcastEvent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        boolean finished = isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri);
                        if (finished) {
                            AudioCacheService.this.removePendingDownload(fromUri);
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                }
            }

        }
    }

    /**
     * Only results for the name in savingFile are handled; others, such as the save started by
     * onDestroy after unregistering, are ignored. Every outcome clears savingFile and then starts
     * a loader for pendingFile when one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Intent broadcastEvent;
            String filename;
            if ("com.drarovik.flute.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(AudioCacheService.this.savingFile)) {
                        // Only SAVED stamps lastSaveTime, so after CANCELLED or ERROR
                        // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                        AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                        broadcastEvent = new Intent();
                        broadcastEvent.setAction("com.drarovik.flute.AudioCache.broadcast.SAVED");
                        broadcastEvent.addCategory("android.intent.category.DEFAULT");
                        broadcastEvent.putExtra("com.drarovik.flute.extra.FILENAME", filename);
                        AudioCacheService.this.localBroadcast.sendBroadcast(broadcastEvent);
                        // Cleared before the pending load starts, so a later save for the same
                        // file is no longer dropped as a duplicate.
                        AudioCacheService.this.savingFile = "";
                        if (AudioCacheService.this.pendingFile != null) {
                            if (AudioCacheService.this.pendingFile.length() > 0) {
                                AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                                AudioCacheService.this.pendingFile = "";
                            }
                        }
                    }
                }
            } else if ("com.drarovik.flute.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        AudioCacheService.this.savingFile = "";
                        if (AudioCacheService.this.pendingFile != null) {
                            if (AudioCacheService.this.pendingFile.length() > 0) {
                                AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                                AudioCacheService.this.pendingFile = "";
                            }
                        }
                    }
                }
            } else if ("com.drarovik.flute.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.savingFile = "";
                        if (AudioCacheService.this.pendingFile != null) {
                            if (AudioCacheService.this.pendingFile.length() > 0) {
                                AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                                AudioCacheService.this.pendingFile = "";
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds that file into the current cache. A plain LOADED is
     * applied only if its file is still current, or no file is current yet; a load for a file
     * already switched away from is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.drarovik.flute.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        boolean mergeAndDelete = intent.getBooleanExtra("com.drarovik.flute.extra.MERGE_AND_DELETE", false);
                        if (mergeAndDelete) {
                            // Change time and LOADED broadcast follow only when mergeAndDelete
                            // took the file in.
                            if (AudioCacheService.this.mergeAndDelete(fileName)) {
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(fileName);
                            }
                        } else if (fileName.equals(AudioCacheService.this.currentFile) || AudioCacheService.this.currentFile.length() == 0) {
                            AudioCacheService.this.switchCache(fileName, true);
                            if (fileName.equals(AudioCacheService.this.pendingFile)) {
                                AudioCacheService.this.pendingFile = "";
                            }

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            // Only this plain-load branch clears loadingFile; merge loads never
                            // set it.
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            } else if ("com.drarovik.flute.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
                // Only the load in flight is reported cancelled.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.drarovik.flute.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.drarovik.flute.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked not found so loadAndMerge stops requesting it;
                // a missing plain load for loadingFile is reported as an error.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.drarovik.flute.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.drarovik.flute.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.drarovik.flute.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped silently.
                if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }

        }
    }

    /**
     * Handles the updater's outcome for downloads recorded in another cache file; the key is the
     * download URL and, where it is still pending, its count is released here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drarovik.flute.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.drarovik.flute.extra.KEY");
                if (key == null) {
                    return;
                }

                if (key.length() > 0) {
                    String path = intent.getStringExtra("com.drarovik.flute.extra.PATH");
                    // AUTOPLAY and its continuation reach this broadcast through the extras
                    // startUpdater copied from the downloader's result.
                    boolean autoplay = intent.getBooleanExtra("com.drarovik.flute.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent continuation = (PendingIntent) intent.getParcelableExtra("com.drarovik.flute.extra.AUTOPLAY_INTENT");
                        if (continuation != null) {
                            try {
                                continuation.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The count is released only while the URL is still pending; when the
                    // downloader receiver already released it, only DOWNLOADED is sent, so each
                    // download lowers the count once.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.onDownloadFinished();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.drarovik.flute.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.drarovik.flute.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // A cancelled or failed update only releases the count of a still-pending URL; no
                // broadcast is sent.
                if (AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            } else if ("com.drarovik.flute.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.drarovik.flute.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }

        }
    }
}
