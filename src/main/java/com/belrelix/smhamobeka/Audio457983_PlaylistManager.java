/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while onStartCommand catches cancel requests on the main thread. Each request records its
 * progress through setStatus, which writes both the status field and a shared-preferences entry,
 * so other contexts can poll it with readStatus and the is... helpers. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. A successful load or
 * expand replaces the static currentPlaylist, which later expand and save requests work from, so a
 * load or a setCurrentPlaylist call must come first.
 */
package com.belrelix.smhamobeka;

import android.app.AlarmManager;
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
 * <p>
 * Other {@link Context}s share the current playlist with this service through its static
 * accessors and are informed about results by local broadcasts.
 */
public class Audio457983_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below starts with this prefix, and getActionPrefix exposes
     * it to other classes.
     */
    private static final String ACTION_PREFIX = "com.belrelix.smhamobeka.Audio457983.PlaylistManager.";

    // Actions the IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Defines extended data in Intents from which the service gets parameters.
    private static final String EXTRA_PARAM_FILENAME = "com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long. createLoadIntent stores 0, which turns off the age check in loadPlaylist,
     * while an intent without this extra gets a limit of one day.
     */
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast events
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * The success broadcasts carry the filename and/or the playlist id. NOT_LOADED and ERROR also
     * carry the status name, read from the status field at the moment of sending.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Incoming data and return values
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_PLAYLIST_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_STATUS = "com.belrelix.smhamobeka.PlaylistManager.extra.STATUS";

    // Persistent
    /** Name of the shared preferences that store the playlist status. */
    private static final String SHARED_PREFS_NAME = "com.belrelix.smhamobeka.Audio457983.PlaylistManager";
    /**
     * Holds the name of a PlaylistStatus constant; setStatus writes it and readStatus parses it.
     */
    private static final String SHARED_PREFS_STATUS = "STATUS";

    // Internal
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set by this instance. broadcastError and the NOT_LOADED
     * broadcast send its name, so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance, and other classes read or replace it
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an {@code IntentService}; Invoked by your subclass's constructor.
     */
    public Audio457983_PlaylistManager() {
        super("Audio457983_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the playlist from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service rather than relying on the
        // action being resolved.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio457983_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // A value of 0 disables the age check, so a saved playlist is accepted whatever its
        // timestamp.
        loadIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * @param filename
     * @param maxAgeMilliSecs the maximum age of the playlist to load
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Replaces any previous loader, so onStartCommand and onDestroy reach this load and not an
        // older one.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return null;
        }

        //try to read the playlist from storage
        PlaylistStatus status;
        try {
            // Taken before load runs, so the time spent reading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            // Only a load that was neither cancelled nor failed yields a playlist; both outcomes
            // are read from the loader's state after load returns.
            if (!storage.isCancelled() && !storage.isFailed()) {
                long playlistAge = now - storage.timestamp;
                // A negative age means a future timestamp, and that is treated as stale
                // too. For example, with maxAge 86,400,000 ms, a playlist saved 90,000,000 ms ago
                // is STALE.
                if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                    status = PlaylistStatus.STALE;
                    setStatus(status);
                    return null;
                }
                Playlist playlist = storage.toPlaylist(this);
                status = PlaylistStatus.FRESH;
                setStatus(status);
                // AudioService is told about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }

            // On cancel the status is left as set by the caller (LOADING).
            if (storage.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            return null;

        } catch (FileNotFoundException e) {
            // Caught before IOException, which it extends, so a missing file yields NOT_FOUND
            // instead of ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return null;

    }

    /**
     * Works from any context and needs no running service, because it reads the value that
     * setStatus persisted. It returns UNKNOWN when nothing has been stored yet. A stored string
     * that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                sharedPreferences.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Installs a playlist that a later EXPAND or SAVE intent will work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename and an empty filename all end as ERROR_SAVING with an
        // error broadcast. When the filename is null, the filename extra is left out.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing, so isSavingOrExpanding reports true during the write and onDestroy
        // leaves the loader running.
        setStatus(PlaylistStatus.SAVING);

        // The loader is built from the playlist and kept in storage, so a cancel that arrives
        // during the save can mark it.
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage == null) {
            return;
        }
        try {

            storage.save(this, filename);

            // SAVED is persisted before the broadcast goes out, so a receiver that calls
            // readStatus already sees it.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the status field, so every caller sets its error status first. The filename and
        // playlist id extras are added only when they are non-null.
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any context even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio457983_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio457983_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here. Every broadcast in this class goes through it and stays within this
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so a write can finish. Otherwise, a
        // loader that is reading or writing is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isReading() || storage.isWriting())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled both while it is running and while it is pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before the filename check, so polling callers see activity at
            // once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // Without this extra, the limit is one day (86,400,000 ms). createLoadIntent always
            // sends 0, so its loads skip the limit.
            long maxAgeMilliSecs = intent
                .getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // A cancel wins over any result. Even a loaded playlist is dropped and not stored in
            // currentPlaylist, and an error broadcast with CANCELLED_LOADING goes out instead.
            if (cancelled || (storage != null && storage.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                // The action was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // broadcast the loaded usable response
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // currentPlaylist changes only on success, so a failed or stale load leaves the
                // previous playlist in place.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is the status left by loadPlaylist, e.g. STALE, NOT_FOUND, ERROR_LOADING,
                // or still LOADING after a cancel.
                broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the current playlist. Without one there is nothing to expand,
            // so an error without a filename or id is broadcast.
            final Playlist original = currentPlaylist;
            final String playlistId;
            String filename;

            Playlist playlist = null;
            if (original != null) {
                playlistId = original.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The four ids name string-array resources for files, titles, descriptions and track
            // types, which are passed together to expand.
            final int filesResId =
                intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
            final int titlesResId =
                intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
            final int descriptionsResId =
                intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

            boolean save = false;

            Resources res = null;
            if (cancelled) {
                // The action was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else if (original != null) {
                res = getResources();

                // Saving after expansion needs the flag and a filename that is not empty. A null
                // filename still passes this test, and savePlaylist then turns it into
                // ERROR_SAVING.
                save = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_PARAM_SAVE_AFTER_EXPANDING, false
                );

                if (res != null) {
                    expander = new Playlist.PlaylistExpander(original.id, original.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The original's owner class name is copied onto the expander before
                        // expand and build run.
                        expander.ownerClassName = original.ownerClassName;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

            }

            // A cancel that arrives during expansion is checked before the result, so a playlist
            // that was already built is discarded.
            if (expander != null && expander.isCancelled()) {
                // The action was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                // The order is: status EXPANDED, then AudioService is notified, then
                // currentPlaylist is replaced, then the broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                // broadcast the loaded usable response
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Saving runs only after EXPANDED was broadcast, so receivers get the expanded
            // playlist first and then a SAVED or ERROR broadcast.
            if (save) {
                savePlaylist(playlist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

            // Saves whatever currentPlaylist holds at this moment; if it is null, the result is
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while an
        // earlier request is still running on the worker thread. The intent is still passed to
        // super, which queues it for onHandleIntent, where CANCEL does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which ends in onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
