/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Cancel requests are acted on in onStartCommand on
 * the main thread, which sets volatile flags that the worker checks after each load or expand
 * returns. The loaded or expanded playlist is kept in a static field, so expand and save both work
 * on whatever the last load, expand or setPlaylist left there. Every step writes a PlaylistStatus
 * to SharedPreferences, where the static query helpers read it from any context.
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
 * Handles playlist loading, expanding and saving in a background thread.
 */
public class Audio457979_PlaylistManager extends IntentService {
    /**
     * Each action and broadcast name below begins with the string getActionPrefix returns; the
     * extra keys use a shorter prefix without the Audio457979 part.
     */
    private static final String ACTION_LOAD =
            "com.belrelix.smhamobeka.Audio457979.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.belrelix.smhamobeka.Audio457979.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.belrelix.smhamobeka.Audio457979.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.belrelix.smhamobeka.Audio457979.PlaylistManager.action.CANCEL";
    /**
     * Filename specified for playlist handling
     */
    private static final String EXTRA_FILENAME =
            "com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME";
    /**
     * Ids of string-array resources that feed the expander; each must name an existing array,
     * because getStringArray is called on all four.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name() of the status in effect when a not-loaded or error broadcast
     * is sent.
     */
    private static final String EXTRA_STATUS = "com.belrelix.smhamobeka.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum age of a playlist in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only read by EXPAND; the save then goes to the filename extra of the same intent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Playlist object previously loaded/expanded by this.
     */
    private static Playlist lastPlaylist;
    /**
     * Broadcast sent when an action fails.
     */
    static final String BROADCAST_ERROR =
            "com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcast sent when the playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel, such as a stale, missing or
     * unreadable file.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Sent when the playlist has been saved
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast sent when the playlist has been expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.belrelix.smhamobeka.Audio457979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Name of the SharedPreferences file that holds the persisted status.
     */
    private static final String PREFS =
            "com.belrelix.smhamobeka.Audio457979.PlaylistManager";
    /**
     * Local broadcast variable.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Key under which the current status is saved in SharedPreferences.
     */
    private static final String SETTING_STATUS = "STATUS";
    /**
     * Current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread; nothing in this
     * class resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so that a cancel or onDestroy can mark it CANCELLED while a load or save
     * uses it; savePlaylist replaces it with a saving loader.
     */
    private volatile com.belrelix.smhamobeka.Playlist.PlaylistLoader loader;
    /**
     * Kept so that a cancel can reach an expansion that is still running on the worker thread.
     */
    private volatile com.belrelix.smhamobeka.Playlist.PlaylistExpander expander;
    /**
     * Creates an Intent object for loading {@link Playlist}
     * from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                com.belrelix.smhamobeka.Audio457979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whose test needs a
        // positive value; an intent without this extra instead gets AlarmManager.INTERVAL_DAY in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Loads the playlist from the given file. Returns null if it could not be
     * loaded or, when maxAgeMillisecs is positive, if it is older than that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is read before load, so the age is measured against the moment the load
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader reports cancelled, no status is saved here and null is returned.
                // A failed load saves ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // For example, with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, the age is over the limit, so the status becomes STALE and null
                    // is returned. A timestamp later than now gives a negative age and also counts
                    // as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // Ignore the stuff we just loaded and specify that it was stale.
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        // Status is saved as FRESH only after toPlaylist returns, so an exception
                        // there leaves LOADING in place.
                        playlist = loader.toPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);

                        // The playlist here is not expanded yet.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass; a missing file is reported as NOT_FOUND, not ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; otherwise returns the last value written
     * by saveStatus in any instance of this service.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null && sp.contains(SETTING_STATUS)) {
            String strStatus = sp.getString(SETTING_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text does not match a constant
            // name exactly.
            st = PlaylistStatus.valueOf(strStatus);
        }
        return st;
    }

    /**
     * Lets callers build or match action and broadcast names without access to the private
     * constants.
     */
    public static String getActionPrefix() {
        return "com.belrelix.smhamobeka.Audio457979.PlaylistManager.";
    }

    /**
     * May return null before any load or setPlaylist, and it is replaced by each successful load
     * or expand.
     */
    static Playlist getPlaylist() {
        return lastPlaylist;
    }

    /**
     * Sets the last playlist.
     */
    static void setPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    /**
     * Reads the persisted status, so it reflects the last saved step, not whether the worker
     * thread is busy right now.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    }

    /**
     * Together with isLoadingOrExpanding, this lets callers block both conflicting operations
     * during an expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio457979_PlaylistManager() {
        super("Audio457979_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * already running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first so that the worker's checks still see the cancel after a
                // loader or expander has finished or been replaced.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops unfinished work when the service ends; with status SAVING the loader is left alone, so
     * it is not marked cancelled during a save.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the action: LOAD reads a file into lastPlaylist, EXPAND builds a fuller
     * playlist from lastPlaylist and resource arrays and can then save it, SAVE writes
     * lastPlaylist to a file. Each branch persists LOADING, EXPANDING or SAVING first, and then a
     * final status just before its broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent carry 0 here, so only intents from elsewhere
                // get the one-day default.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A null or empty filename skips loading and goes straight to ERROR_LOADING with
                // an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancelling may happen in onStartCommand while the playlist is loading.
                    boolean wasCancelled = cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled());
                    // A cancel overrides the load result, even if a playlist was returned, and
                    // replaces any status loadPlaylist saved with CANCELLED_LOADING.
                    if (wasCancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so a receiver that calls getPlaylist right
                        // away gets this playlist.
                        lastPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status holds whatever loadPlaylist set, for example STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell the reasons apart.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Expanding works only from a playlist already held in lastPlaylist; without one
                // it ends with ERROR_EXPANDING and an error broadcast with no id.
                Playlist p = lastPlaylist;
                if (p != null) {
                    Playlist expanded = null;
                    String pid = p.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename; a missing one still passes here,
                    // and savePlaylist then reports ERROR_SAVING for it.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came in before this point ends the expansion before any
                    // resources are read.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = p.description;
                                expander.ownerClassName = p.ownerClassName;
                                // Runs on the worker thread; a cancel that arrives meanwhile only
                                // sets the expander's flag, which is checked once this returns.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand or build is detected here, after
                    // expanding returns.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else {
                        if (expanded != null) {
                            // EXPANDED is saved and AudioService notified before the broadcast, so
                            // receivers already see the new state.
                            saveStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expanded);

                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                            // Saving comes after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error for the
                            // same playlist.
                            if (saveAfter) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            saveStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, pid);
                        }
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                // Saves the current lastPlaylist, which may be unexpanded, expanded or set by
                // setPlaylist; a null playlist leads to ERROR_SAVING.
                Playlist p = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED with the
     * filename on success. A null playlist, a null or empty filename, or an IOException all reach
     * the ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        // Reached on every unsuccessful path, because the success path returns early.
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it, so readStatus in other components sees each
     * step.
     */
    private void saveStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(SETTING_STATUS, st.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast.
                e.commit();
            }
        }
    }

    /**
     * Every caller saves its status just before this, so the STATUS extra names the error or
     * cancel that caused it.
     */
    private void broadcastError(String fname, String pid) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fname != null) {
            i.putExtra(EXTRA_FILENAME, fname);
        }
        if (pid != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        broadcastManager.sendBroadcast(i);
    }
}
