/*
 * Keeps an index of downloaded audio files, keyed by source URI, in an AudioCacheMap, and drives
 * the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by intent.
 * Four inner receivers listen for those services' local broadcasts, update the map and the queue
 * of running downloads, and re-announce the outcomes as AudioCache broadcasts. Shared state ties
 * the steps together: the current map and its filename, the names of the load and save in flight,
 * the queued keys, and a count that keeps the foreground download notification up until the last
 * download ends. Timestamps of the last change and the last save decide when the index is written
 * again, both when downloads drain and on destroy. A static registry of maps by filename lets the
 * saver and merge steps find the map for a given file.
 */
package com.belrelix.smhamobeka;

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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the cache either through onStartCommand intents or by calling the public methods
 * on the instance handed out by onBind; both paths act on the same cacheMap.
 */
public class AudioCacheService extends Service implements CacheController {

    private NotificationManager notificationManager;

    /**
     * Set in onCreate, before any receiver is registered. Every AudioCache broadcast and every
     * receiver registration goes through this in-process manager, so none of these intents leave
     * the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Created lazily by getNotificationBuilder and then reused, so the foreground notification
     * posted in download and the later PROGRESS updates edit one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads started by download that have not yet reached onDownloadFinished; while
     * it is above zero the service stays in the foreground.
     */
    private int pendingCount;

    /**
     * Each receiver field is non-null only between its registration in onCreate and its
     * unregistration in onDestroy, which nulls it again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the index file the active cacheMap is loaded from and saved to; it starts empty so
     * the first selectFile takes the merge branch.
     */
    private String currentFilename = "";
    /**
     * Name handed to the saver in flight, or empty; startSaver skips a second save of the same
     * name, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name handed to the loader in flight, or empty; it lets loadFile drop duplicate requests and
     * lets the loader receiver match CANCELLED and error broadcasts.
     */
    private String loadingFilename;
    /**
     * A file to load once the save in flight settles; the saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and then clears it.
     */
    private String pendingFilename = "";

    /**
     * hasChanges compares these two times; markSaved copies savingTime into lastSaveTime rather
     * than the time the save finished.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Stamped by startSaver when a save begins, so a change made while the save runs still counts
     * as unsaved once SAVED arrives.
     */
    private long savingTime;

    /**
     * URIs of downloads this service is waiting on; null when empty so isQueued can stop at the
     * null check.
     */
    private Set<String> queuedUrls;

    private CacheController.ItemStatusListener listener;

    /**
     * Static, so it outlives a single service instance: maps registered under a filename are still
     * found by getCacheMap after the service is recreated.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handed to every AudioCacheMap the service creates or adopts; a map reports file deletions
     * through it, and each result becomes a DELETED broadcast or an ERROR broadcast carrying the
     * key and a message naming the file.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {

        @Override
        public void onDeleteResult(String key, String filePath, boolean deleted) {

            if (deleted) {
                broadcastDeleted(key, filePath);
            }
            else {
                String errorMsg = getString(R.string.unable_to_delete_file, filePath);

                broadcastErrorMessage(key, errorMsg);
            }
        }
    };

    /* package */ AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached as statusListener to the current map; each state change is recorded as an unsaved
     * change, broadcast as STATUS_CHANGE with the state's enum name and the key, and passed on to
     * listener when one is set.
     */
    private CacheController.ItemStatusListener statusCallback = new CacheController.ItemStatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {

            // Moves lastChangeTime past lastSaveTime, so the next saveIfChanged writes the index.
            markChanged();

            Intent localIntent = new Intent();
            localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.belrelix.smhamobeka.extra.STATUS", state.name());
            localIntent.putExtra("com.belrelix.smhamobeka.extra.FILE", key);

            broadcastManager.sendBroadcast(localIntent);

            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    public AudioCacheService() {
    }

    /**
     * Turns downloader broadcasts into map states, queue updates, notifications and AudioCache
     * broadcasts. A broadcast is handled when it names the current index file or its key already
     * has an entry in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.belrelix.smhamobeka.extra.AUDIO_CACHE_FILENAME");
            // The downloader's broadcast names the index file the download was made for; a null
            // name never matches, so such broadcasts depend only on hasEntry.
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.belrelix.smhamobeka.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra("com.belrelix.smhamobeka.extra.FROM_URI");

                // Unlike the branches below, an empty key does not return early here; it only
                // skips this branch.
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.hasEntry(key))) {

                    String fileLocation = intent.getStringExtra("com.belrelix.smhamobeka.extra.TO_PATH");

                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);

                    // Only the queued set is updated here, not pendingCount; onDownloadFinished
                    // clamps the count at zero if such a key later finishes.
                    addQueued(key);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", key);
                    localIntent.putExtra("com.belrelix.smhamobeka.extra.TO_PATH", fileLocation);

                    broadcastManager.sendBroadcast(localIntent);
                }
            }

            if ("com.belrelix.smhamobeka.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.belrelix.smhamobeka.extra.FROM_URI");

                if (key == null || key.length() == 0)
                    return;

                if (isCurrentFile || cacheMap.hasEntry(key)) {

                    String fileLocation = intent.getStringExtra("com.belrelix.smhamobeka.extra.TO_PATH");

                    // A finished download is marked kept before its state becomes DOWNLOADED, so
                    // the status listeners already see it kept.
                    cacheMap.setKept(key, true);
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                    // The caller's PendingIntent is fired only when AUTOPLAY is set; a cancelled
                    // PendingIntent is ignored and the rest of the branch still runs.
                    if (intent.getBooleanExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", false)) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {

                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before removeQueued, because the key is no longer queued afterwards and
                    // the count would not be released.
                    boolean isCurrentlyQueued = isCurrentFile || isQueued(key);

                    removeQueued(key);

                    broadcastDownloaded(key, fileLocation);

                    if (isCurrentlyQueued) {
                        onDownloadFinished();
                    }
                }

                // A download made for another index file is written into that file by
                // AudioCacheUpdater; startUpdater returns without starting anything when the
                // filename, key or path is empty.
                if (!isCurrentFile) {

                    String fileLocation = intent.getStringExtra("com.belrelix.smhamobeka.extra.TO_PATH");

                    startUpdater(cacheFilename, key, fileLocation, intent);
                }
            }

            if ("com.belrelix.smhamobeka.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String key = intent.getStringExtra("com.belrelix.smhamobeka.extra.FROM_URI");

                if (key == null || key.length() == 0)
                    return;

                if (isCurrentFile || cacheMap.hasEntry(key)) {

                    // Missing byte counts read as 0.
                    long progress = intent.getLongExtra("com.belrelix.smhamobeka.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.belrelix.smhamobeka.extra.TOTAL_BYTES", 0);

                    String fileLocation = intent.getStringExtra("com.belrelix.smhamobeka.extra.TO_PATH");

                    String fileName = fileLocation != null ? fileName(fileLocation) : "";

                    // setProgress takes ints, so the byte counts are narrowed; for example 524288
                    // of 1048576 bytes shows a half-full bar with the file's last path segment as
                    // text.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Posted under the same id that download passes to startForeground, so each
                    // update replaces the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.belrelix.smhamobeka.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.belrelix.smhamobeka.extra.FROM_URI");

                if (key == null || key.length() == 0)
                    return;

                if (isCurrentFile || cacheMap.hasEntry(key)) {

                    // A cancelled key counts as finished only if this service was waiting on it,
                    // either because it was queued or because the download was made for the
                    // current file.
                    cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                    if (isCurrentFile || isQueued(key)) {

                        removeQueued(key);

                        onDownloadFinished();
                    }

                }
            }

            if ("com.belrelix.smhamobeka.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.belrelix.smhamobeka.extra.FROM_URI");

                if (key == null || key.length() == 0)
                    return;

                if (isCurrentFile || cacheMap.hasEntry(key)) {

                    cacheMap.setState(key, CacheItem.CacheState.ERROR);

                    // A downloader message is forwarded with the key; without one, the generic
                    // broadcastError is sent, which carries an empty FILE extra.
                    String error = intent.getStringExtra("com.belrelix.smhamobeka.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0) {

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.belrelix.smhamobeka.extra.ERROR_MESSAGE", error);
                        localIntent.putExtra("com.belrelix.smhamobeka.extra.FILE", key);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // As with CANCELLED, only a download this service was waiting on releases a
                    // slot in pendingCount.
                    if (isCurrentFile || isQueued(key)) {

                        removeQueued(key);

                        onDownloadFinished();
                    }

                }
            }
        }
    }

    /**
     * Handles the outcome of the save started by startSaver; broadcasts for a filename other than
     * savingFilename are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belrelix.smhamobeka.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
                    // hasChanges stays true and the next saveIfChanged tries again.
                    markSaved();

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.belrelix.smhamobeka.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(localIntent);

                    // Clearing the name lets startSaver accept the same filename again.
                    savingFilename = "";

                    // A load held back during the save starts now that the save has ended; the
                    // same step follows CANCELLED and ERROR below.
                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.belrelix.smhamobeka.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.belrelix.smhamobeka.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE the loaded file is folded into the current map
     * by mergeCached; otherwise only a load of the current file is accepted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belrelix.smhamobeka.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");

                if (filename == null || filename.length() == 0)
                    return;

                // Set by mergeAndDelete when it starts the loader, and read back here from the
                // loader's broadcast.
                boolean mergeThenDelete = intent.getBooleanExtra("com.belrelix.smhamobeka.extra.MERGE_AND_DELETE", false);

                if (mergeThenDelete) {

                    // mergeCached returns false for the current file or when no map is registered
                    // under the name, and then nothing is announced.
                    if (mergeCached(filename)) {

                        markChanged();

                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFilename)) {

                    // Adopts the map registered for this file, merging in whatever the previous
                    // current map held.
                    setCurrent(filename, true);

                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    // Marked as changed so the merged result is written on the next saveIfChanged.
                    markChanged();

                    broadcastLoaded(filename);

                    // The merge branch above leaves loadingFilename as it is; only this branch and
                    // the CANCELLED and error branches clear it.
                    loadingFilename = "";
                }
            }

            if ("com.belrelix.smhamobeka.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            if ("com.belrelix.smhamobeka.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");

                // A merge source that does not exist is recorded in preferences, so mergeAndDelete
                // does not ask for it again.
                if (intent.getBooleanExtra("com.belrelix.smhamobeka.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, filename);

                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
            }

            if ("com.belrelix.smhamobeka.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");

                // Errors while loading a merge source are dropped silently; the file is not marked
                // not-found and a later mergeAndDelete retries it.
                if (intent.getBooleanExtra("com.belrelix.smhamobeka.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were saved into an index file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belrelix.smhamobeka.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.belrelix.smhamobeka.extra.KEY");

                if (key == null || key.length() == 0)
                    return;

                String path = intent.getStringExtra("com.belrelix.smhamobeka.extra.PATH");

                // Mirrors the autoplay step of the downloader receiver; the flag and PendingIntent
                // are read from the updater's broadcast.
                if (intent.getBooleanExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", false)) {

                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {

                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // DOWNLOADED is broadcast in both branches; only a key this service was waiting on
                // also releases a slot in pendingCount.
                if(isQueued(key)) {

                    removeQueued(key);

                    broadcastDownloaded(key, path);

                    onDownloadFinished();
                }
                else {

                    broadcastDownloaded(key, path);
                }
            }

            if ("com.belrelix.smhamobeka.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.belrelix.smhamobeka.extra.KEY");

                if(key == null || key.length() == 0)
                    return;

                // Cancellation and error only matter for the download count; nothing is broadcast
                // for them.
                if (isQueued(key)) {

                    removeQueued(key);

                    onDownloadFinished();
                }
            }

            if ("com.belrelix.smhamobeka.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.belrelix.smhamobeka.extra.KEY");

                if(key == null || key.length() == 0)
                    return;

                if (isQueued(key)) {

                    removeQueued(key);

                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26; the id "audio_cache" must match the channel
        // id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = "audio_cache";
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map left null by an earlier onDestroy, or the shared EMPTY instance, is replaced so
        // the service has its own map to attach callbacks to.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        // Status changes start reaching statusCallback only from here on.
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered only while its field is null, so every receiver is
        // registered once per instance and onDestroy can unregister it exactly once.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.belrelix.smhamobeka.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belrelix.smhamobeka.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belrelix.smhamobeka.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belrelix.smhamobeka.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.belrelix.smhamobeka.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belrelix.smhamobeka.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                broadcastManager.registerReceiver(saverReceiver, filter);

                // Resets savingFilename so a leftover name cannot block the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.belrelix.smhamobeka.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belrelix.smhamobeka.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belrelix.smhamobeka.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.belrelix.smhamobeka.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.belrelix.smhamobeka.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belrelix.smhamobeka.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

        // The shared index is current from the start, so intents also load and save it.
        selectFile("audio_cache.dat");
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no broadcast can change state while the final save
        // is started.
        if (downloaderReceiver != null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {

            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {

            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // Starts a save of the current file when changes are pending; the saver finds the map
        // through the static registry, because startSaver registers it there.
        saveIfChanged();

        // The map may stay in the static registry after the service is gone, so its callbacks are
        // detached to stop it reaching into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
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
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM are accepted and do nothing; any other action falls through to the
        // return.
        String action = intent.getAction();

        if (action.equals("com.belrelix.smhamobeka.AudioCache.action.START")) {
        }
        else if (action.equals("com.belrelix.smhamobeka.AudioCache.action.SAVE_CACHE")) {

            String saveTo = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");

            // A missing or empty FILENAME falls back to the current index file; if both are empty,
            // saveCache passes the empty name on and startSaver ignores it.
            if ((saveTo == null || saveTo.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                saveTo = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.belrelix.smhamobeka.extra.ONLY_IF_CHANGED", false);

            // ONLY_IF_CHANGED skips the save when nothing has changed since the last successful
            // save started.
            if (!onlyIfChanged || hasChanges()) {
                saveCache(saveTo);
            }
        }
        else if (action.equals("com.belrelix.smhamobeka.AudioCache.action.LOAD_CACHE")) {

            String loadFrom = intent.getStringExtra("com.belrelix.smhamobeka.extra.FILENAME");

            if ((loadFrom == null || loadFrom.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                loadFrom = currentFilename;
            }

            loadFile(loadFrom);
        }
        else if (action.equals("com.belrelix.smhamobeka.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.belrelix.smhamobeka.extra.FROM_URI");

            boolean force = intent.getBooleanExtra("com.belrelix.smhamobeka.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT");

            download(fromUri, force, autoplay, autoplayIntent);
        }
        else if (action.equals("com.belrelix.smhamobeka.AudioCache.action.DELETE")) {

            String key = intent.getStringExtra("com.belrelix.smhamobeka.extra.FROM_URI");

            deleteCached(key);
        }

        // With START_NOT_STICKY the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Compared with lastSaveTime in hasChanges. For example, a change at 1000 ms and a save started
     * at 1500 ms mean there is nothing to save.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Example: a save starts at 2000 ms, a change lands at 2100 ms, and SAVED arrives at 2300 ms;
     * lastSaveTime becomes 2000, which is below 2100, so the change still counts as unsaved.
     */
    private void markSaved() {
        lastSaveTime = savingTime;
    }

    /**
     * Generic failure with an empty FILE extra and no message, for paths that have no key or text
     * to report.
     */
    void broadcastError() {

        Intent localIntent = new Intent();

        localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.ERROR");

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("com.belrelix.smhamobeka.extra.FILE", "");

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used by both delete paths, with a message built from R.string.unable_to_delete_file and the
     * file path.
     */
    void broadcastErrorMessage(String key, String errorMessage) {

        Intent localIntent = new Intent();

        localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.ERROR");

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("com.belrelix.smhamobeka.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.belrelix.smhamobeka.extra.FILE", key);

        broadcastManager.sendBroadcast(localIntent);
    }

    void broadcastDownloaded(String key, String path) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", key);
        localIntent.putExtra("com.belrelix.smhamobeka.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(localIntent);
    }

        void broadcastDeleted(String key, String path) {

        Intent localIntent = new Intent();
        localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", key);
        localIntent.putExtra("com.belrelix.smhamobeka.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(localIntent);
    }

        void broadcastLoaded(String filename) {

        Intent localIntent = new Intent();

        localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.LOADED");

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("com.belrelix.smhamobeka.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.belrelix.smhamobeka.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Saves the current map under the given name through startSaver, which also registers the map
     * under that name.
     */
    private void saveCache(String filename) {

        startSaver(filename, cacheMap);
    }

    /* package */ void loadFile(String filename) {

        // Empty names are ignored, and a second request for the file already loading is dropped
        // until the loader reports back.
        if (filename == null || filename.length() == 0)
            return;

        if (filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.belrelix.smhamobeka.extra.FILENAME", filename);

        // Recorded before the service starts so that the loader receiver can match its CANCELLED
        // and error broadcasts.
        loadingFilename = filename;

        startService(intent);

        if(filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Runs the updater in the foreground so that it can write a finished download into the index
     * file named by targetFile.
     */
    private void startUpdater(String targetFile, String key, String path, Intent sourceIntent) {

        if (targetFile == null || targetFile.isEmpty())
            return;

        if (key == null || key.isEmpty())
            return;

        if (path == null || path.isEmpty())
            return;

        Intent intent = new Intent("com.belrelix.smhamobeka.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);

        if (sourceIntent!= null) {

            // Every extra of the downloader broadcast is copied, so AUTOPLAY and AUTOPLAY_INTENT
            // travel with it; the three puts below then override their keys.
            Bundle copy = sourceIntent.getExtras();

            intent.putExtras(copy);
        }

        intent.putExtra("com.belrelix.smhamobeka.extra.AUDIO_CACHE_FILENAME", targetFile);
        intent.putExtra("com.belrelix.smhamobeka.extra.KEY", key);
        intent.putExtra("com.belrelix.smhamobeka.extra.PATH", path);

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The saver intent carries only the filename, so the map is published in the static registry
     * under that name before the service starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        if (filename == null || filename.length() == 0)
            return;

        if (map == null)
            return;

        // A save of the same name already in flight is not started twice; a save of a different
        // name replaces savingFilename, and the earlier save's broadcasts are then ignored.
        if(filename.equals(savingFilename))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerMap(filename, map);

        intent.putExtra("com.belrelix.smhamobeka.extra.FILENAME", filename);

        savingFilename = filename;
        // savingTime is the start of the save; markSaved later copies it into lastSaveTime.
        savingTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Example: two downloads raise pendingCount to 2; the first finish leaves 1, the second
     * reaches 0, saves any changes and removes the notification. An extra call would reach -1 and
     * is clamped back to 0.
     */
    private void onDownloadFinished() {

        pendingCount--;

        if (pendingCount <= 0) {

            pendingCount = 0;

            saveIfChanged();

            // Passing true removes the download notification along with the foreground state.
            stopForeground(true);
        }
    }

    /**
     * True while the newest change is later than the start of the last successful save; both
     * fields start at 0, so a fresh instance has nothing to save until markChanged runs.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {

        if (!hasChanges())
            return;

        startSaver(currentFilename, cacheMap);
    }

    /**
     * Backed by a ConcurrentHashMap, which takes no null keys or values; empty names are rejected,
     * and a null map removes the entry instead of being stored.
     */
    public static void registerMap(String filename,  AudioCacheMap map) {

        if(filename == null || filename.length() == 0)
            return;

        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if(cacheMaps == null)
            return;

        if(map != null) {
            cacheMaps.put(filename, map);
        }
        else  {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        if(filename == null || filename.length() == 0)
            return null;

        if(cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * If a map is registered under the filename, it becomes current with this service's callbacks
     * attached. When mergeCurrent is true, the old current map is merged into it first. Otherwise
     * a fresh map, holding the old current entries when mergeCurrent is true, is registered and
     * the file is loaded into it.
     */
    private void setCurrent(String filename, boolean mergeCurrent) {

        AudioCacheMap existing = getCacheMap(filename);

       if(existing == null) {

            // The previous map is kept only so its entries can be merged into the fresh one.
            AudioCacheMap current = cacheMap;
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;

            if(mergeCurrent && current != null) {
                cacheMap.mergeFrom(current);
            }

            registerMap(filename,  cacheMap);

            // The fresh map is registered before the load, so when the loader reports LOADED,
            // setCurrent runs again and takes the else branch with this same map.
            loadFile(filename);
        }
        else {

            existing.deleteCallback = deleteCallback;
            existing.statusListener = statusCallback;

            // Guards against merging a map into itself, which happens when LOADED re-enters for a
            // map that is already current.
            if(mergeCurrent && cacheMap != null && existing != cacheMap) {
                existing.mergeFrom(cacheMap);
            }

            cacheMap = existing;
        }

        currentFilename = filename;
    }

    /**
     * Static so that callers pass the context explicitly; mergeAndDelete reads the same
     * "notfound_" key from the same preferences file.
     */
    private static void markNotFound(Context context, String filename) {

        if(filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if(prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        if(editor == null)
            return;

        String key = "notfound_" + filename;

        editor.putBoolean(key, true);

        // apply writes the preference in the background without reporting failure.
        editor.apply();
    }

    /**
     * Folds the map registered for another index file into the current one, then removes that file
     * and its registry entry. Example: with current "audio_cache.dat" and source "old.dat", the
     * current entries are merged into old.dat's map, that map becomes current and is registered as
     * "audio_cache.dat", old.dat is deleted and "notfound_old.dat" is set.
     */
    private boolean mergeCached(String filename) {

        if(filename == null || filename.length() <= 0)
            return false;

        if(filename.equals(currentFilename))
            return false;

        AudioCacheMap existing = getCacheMap(filename);

        if(existing == null)
            return false;

        if(existing != null) {

            existing.deleteCallback = deleteCallback;
            existing.statusListener = statusCallback;

            // The current entries are merged into the loaded map, not the other way round, and the
            // loaded map then replaces cacheMap.
            if(existing != cacheMap && cacheMap != null) {
                existing.mergeFrom(cacheMap);
            }

            cacheMap = existing;

            // Registered under the current name, so later saves of currentFilename write the
            // merged map.
            registerMap(currentFilename,  cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs asynchronously and its result is ignored.
        File file = getFileStreamPath(filename);

        String filePath = file.getAbsolutePath();

        if(file.exists()) {

            FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onDeleted(boolean deleted) {
                }
            });

            delete.execute(filePath);
        }

        // Marked not-found even though the file was read, so mergeAndDelete never loads it again.
        markNotFound(this, filename);

        if(filename != null && filename.length() > 0) {
            if(cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }

        return true;
    }

    /**
     * Flags such as setOnlyAlertOnce and setOngoing are set once; callers change only the content
     * text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            String text = getString(R.string.status_downloading);

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(text)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Keeps the part after the last '/', or after the last '\\' when there is no '/'; for example
     * "/data/a/clip.mp3" gives "clip.mp3", and a name with neither separator is returned
     * unchanged.
     */
    private static String fileName(String path) {

        if(path == null)
            return "";

        int slashIndex = path.lastIndexOf('/');

        if(slashIndex < 0) {
            slashIndex = path.lastIndexOf('\\');
        }

        if(slashIndex >= 0) {
            path = path.substring(slashIndex + 1);
        }

        return path;
    }

    private void addQueued(String key) {

        if(queuedUrls ==  null) {
            queuedUrls = new ArraySet<>();
        }

        queuedUrls.add(key);
    }

    /* package */ boolean isQueued(String key) {
        return queuedUrls != null && key != null && queuedUrls.contains(key);
    }

    /**
     * The set is dropped once empty, matching the lazy creation in addQueued.
     */
    private void removeQueued(String key) {

        if (queuedUrls != null) {

            queuedUrls.remove(key);

            if (queuedUrls.isEmpty()) {
                queuedUrls = null;
            }
        }
    }

    /**
     * Switches the active index file. With a current file, its map is registered and saved under
     * the old name, and then the new file is taken without merging. With no current file, as on
     * the first call from onCreate, the new file takes over the current entries. Selecting the
     * file already current does nothing.
     */
    public void selectFile(String filename) {

        if (filename.length() == 0)
            return;

        if(cacheMap != null) {

            if (filename != null && filename.equals(currentFilename)) {
                return;
            }

            if (currentFilename != null && currentFilename.length() > 0) {

                // Registering first lets the saver look the old map up by the old name.
                registerMap(currentFilename, cacheMap);

                saveCache(currentFilename);
            }
            else {

                setCurrent(filename, true);

                return;
            }
        }

        setCurrent(filename, false);
    }

    /**
     * Asks the loader to read another index file so that its entries can be merged into the
     * current map and the file then deleted; the result arrives in the loader receiver. Files
     * recorded as not found and the current file are skipped.
     */
    public void mergeAndDelete(String filename) {

        if(filename.length() <= 0)
            return;

        if(filename.length() > 0) {

            boolean markedAsNotfound = false;

            if(filename.length() > 0) {

                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if (prefs != null) {

                    String key = "notfound_" + filename;

                    markedAsNotfound = prefs.getBoolean(key, false);
                }
            }

            if(markedAsNotfound)
                return;

            if(!filename.equals(currentFilename)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.belrelix.smhamobeka.extra.FILENAME", filename);
                intent.putExtra("com.belrelix.smhamobeka.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Shorthand for a non-forced download without autoplay or a follow-up intent.
     */
    public boolean downloadAudio(String key) {
        return download(key, false,  false, null);
    }

    /**
     * A key already queued returns true without being counted again. pendingCount and the
     * foreground notification are set only when the downloader starts. Each later DOWNLOADED,
     * CANCELLED or ERROR for a queued key calls onDownloadFinished.
     */
    public boolean download(String key, boolean force, boolean autoplay, PendingIntent postIntent) {

        if(isQueued(key))
            return true;

        if(cacheMap == null || key == null || key.length() <= 0)
            return false;

        // An entry marked cached counts only while its file exists; when the file is missing, the
        // key is downloaded again.
        if(!force && cacheMap.isCached(key)) {

            String path = cacheMap.getFilePath(key);

            File file = new File(path);

            if(file.exists()) {
                cacheMap.setState(key, CacheItem.CacheState.READY);

                Intent localIntent = new Intent();
                localIntent.setAction("com.belrelix.smhamobeka.AudioCache.broadcast.ALREADY_IN_CACHE");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", key);
                localIntent.putExtra("com.belrelix.smhamobeka.extra.TO_PATH", path);

                broadcastManager.sendBroadcast(localIntent);
                return true;
            }
        }

        // Without a connection nothing is queued and false is returned.
        if(!NetworkUtils.isConnected())
            return false;

        cacheMap.setState(key, CacheItem.CacheState.QUEUED);

        File folder = new File(cacheMap.getDirectory());

        folder.mkdirs();

        // A new path from the map is stored for the key before the downloader starts, and that
        // stored path is what the downloader is told to write to.
        String filePath = cacheMap.newFilePath(key);

        cacheMap.setFilePath(key, filePath);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", key);
        intent.putExtra("com.belrelix.smhamobeka.extra.TO_PATH", cacheMap.getFilePath(key));
        intent.putExtra("com.belrelix.smhamobeka.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver treats broadcasts naming this file as belonging to the current
        // map.
        intent.putExtra("com.belrelix.smhamobeka.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.belrelix.smhamobeka.extra.TIMESTAMP", System.currentTimeMillis());

        if(postIntent != null) {
            intent.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT", postIntent);
        }

        intent.putExtra("com.belrelix.smhamobeka.extra.OVERWRITE", false);

        ArrayList<String> mimetypes = new ArrayList<>();

        mimetypes.add("text/html");

        intent.putStringArrayListExtra("com.belrelix.smhamobeka.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);

        Notification notification = getNotificationBuilder().setContentText("").build();

        // The count goes up before startForeground, so each started download releases one slot in
        // onDownloadFinished.
        pendingCount++;

        startForeground(R.id.audio_download_notification, notification);

        startService(intent);

        addQueued(key);

        return true;
    }

    public void setKept(String uri, boolean kept) {

        if(cacheMap != null) {
            cacheMap.setKept(uri, kept);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING keys are sent a cancel request; the state is left for the
     * downloader's broadcasts to change.
     */
    public void cancelDownload(String key) {

        if(cacheMap == null || key == null || key.length() <= 0)
            return;

        CacheItem.CacheState state = cacheMap.getState(key);

        if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

            Intent intent = new Intent("com.belrelix.smhamobeka.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", key);
            intent.putExtra("com.belrelix.smhamobeka.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.belrelix.smhamobeka.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(intent);
        }
    }

    /**
     * Returns false with no map, an empty key, no connection, or a key that is not cached. True
     * means the entry was reset or a delete was started, not that the file is gone.
     */
    public boolean deleteCached(String key) {

        if(cacheMap == null || key == null || key.length() <= 0)
            return false;

        if(!NetworkUtils.isConnected())
            return false;

        if(!cacheMap.isCached(key))
            return false;

        String filePath = cacheMap.getFilePath(key);

        // A cached entry with no path is reported as handled without touching the map.
        if(filePath == null || filePath.length() <= 0) {

            return true;
        }

        File file = new File(filePath);

        // A file already missing resets the entry to not kept and READY at once, without a DELETED
        // broadcast.
        if(!file.exists()) {

            cacheMap.setKept(key, false);
            cacheMap.setState(key, CacheItem.CacheState.READY);

            return true;
        }

        // The entry is reset and DELETED broadcast only after the asynchronous delete succeeds; a
        // failure leaves the entry as it was and sends an error message.
        FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

            @Override
            public void onDeleted(boolean deleted) {

                if (deleted) {

                    cacheMap.setKept(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);

                    broadcastDeleted(key, filePath);
                }
                else {
                    String errorMsg = getString(R.string.unable_to_delete_file, filePath);

                    broadcastErrorMessage(key, errorMsg);
                }
            }
        });

        delete.execute(filePath);

        return true;
    }

    /**
     * The CacheController methods delegate to the current map and fall back to false, an empty
     * path or CacheItem.empty() after onDestroy has cleared cacheMap.
     */
    @Override
    public boolean hasEntry(String key) {

        if(cacheMap != null) {
            return cacheMap.hasEntry(key);
        }

        return false;
    }

    @Override
    public boolean isCached(String key) {

        if(cacheMap != null) {
            return cacheMap.isCached(key);
        }

        return false;
    }

    @Override
    public String getFilePath(String key) {

        if(cacheMap != null) {
            return cacheMap.getFilePath(key);
        }

        return "";
    }

    @Override
    public CacheItem getCacheItem(String key) {

        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Goes through the map's setState, so statusCallback records the change and broadcasts
     * STATUS_CHANGE.
     */
    @Override
    public void setItemStatus(String key, CacheItem.CacheState state) {

        if(cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public void setItemProgress(String key, int percent) {

        if(cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }
}
