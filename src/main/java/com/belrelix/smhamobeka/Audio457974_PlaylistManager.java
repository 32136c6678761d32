/*
 * Runs playlist jobs as a queued IntentService: LOAD reads a saved playlist with PlaylistLoader
 * and checks its age, EXPAND builds a full playlist from four string-array resources with
 * PlaylistExpander, and SAVE writes a playlist back to a file. The current playlist lives in a
 * static field, so EXPAND and SAVE work on whatever LOAD, EXPAND or setLoadedPlaylist last stored
 * there. Every step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can query it through the static readers. Results go out as local broadcasts, and
 * CANCEL is handled on the main thread in onStartCommand by flagging the running loader and
 * expander.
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

import com.belrelix.smhamobeka.Playlist.PlaylistExpander;
import com.belrelix.smhamobeka.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457974_PlaylistManager extends IntentService {
  /**
   * These four fields are volatile because onStartCommand and onDestroy run on the main thread
   * while onHandleIntent runs on the IntentService worker thread.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Static, so the playlist outlives a single service instance and is visible to the static getter
   * without a running service.
   */
  private static Playlist loadedPlaylist;

  public static String getActionPrefix() {
    return "com.belrelix.smhamobeka.Audio457974.PlaylistManager.";
  }

  public Audio457974_PlaylistManager() {
    super("Audio457974_PlaylistManager");
  }

  /**
   * Reads the persisted status, not the field, so it answers even when no service instance exists;
   * it reflects whatever setStatus wrote last.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when the preferences hold no STATUS key; a stored value is passed to valueOf,
   * so it must be an enum constant name, which setStatus always writes.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = wrapper.getSharedPreferences("com.belrelix.smhamobeka.Audio457974.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null) {
      if (pref.contains("STATUS")) {
        status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    Audio457974_PlaylistManager.loadedPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is not marked cancelled; in any other state a loader still reading
    // or writing is cancelled before the service goes away.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isReading() || loader.isWriting())) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.belrelix.smhamobeka.Audio457974.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent; createLoadIntent always sends 0, which
        // turns the age check in loadPlaylist off.
        final long maxAgeMilliSecs = intent.getLongExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
        if ((filename != null) && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // Any of three cancel signals wins over a loaded playlist: the CANCEL flag, a cancelled
          // loader, or an expander cancelled earlier in this same instance, so a playlist read
          // just before CANCEL is discarded.
          if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so receivers that call getLoadedPlaylist get
            // the new playlist.
            loadedPlaylist = playlist;
            broadcast.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
          }
          else {
            final Intent broadcast = new Intent();
            broadcast.setAction("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why there is no playlist: STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcast.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(broadcast);
          }
        }
        else {
          // A missing or empty filename is reported as ERROR_LOADING without touching the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.belrelix.smhamobeka.Audio457974.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist already stored by LOAD or setLoadedPlaylist; with none it ends
        // in ERROR_EXPANDING and an error broadcast that carries no id.
        final Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          // The four resource ids select string arrays that are handed to the expander in the
          // order files, titles, descriptions, track types.
          final int filesResId = intent.getIntExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME");
          // Saving needs the flag and a non-empty filename; a missing filename passes this test
          // and is then rejected by savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A CANCEL that arrived before this job started stops the expansion before any resources
          // are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else {
            Resources res = getResources();
            if (res != null) {
              expander = new PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] types = res.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.path = playlist.id;
                expander.author = playlist.author;
                expander.ownerClassName = playlist.ownerClassName;
                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          // Cancellation is checked before the result, so a cancelled expansion is reported as
          // CANCELLED_EXPANDING even if build returned a playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            // Order: set EXPANDED, tell AudioService, replace the stored playlist, broadcast, and
            // only then save, which moves the status on to SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            final Intent broadcast = new Intent();
            broadcast.setAction("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expandedPlaylist;
            broadcast.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcast);
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.belrelix.smhamobeka.Audio457974.PlaylistManager.action.SAVE".equals(action)) {
        // Saves the stored playlist; savePlaylist validates the playlist and filename and sets
        // SAVING again itself.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = loadedPlaylist;
        String filename = intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      else if ("com.belrelix.smhamobeka.Audio457974.PlaylistManager.action.CANCEL".equals(action)) {
        // Do nothing since the stopSelf() call from onStartCommand already did the job
      }
    }
  }

  /**
   * Returns null on cancel, failure, staleness, a missing file or an I/O error, each leaving a
   * matching status; only a fresh file yields a playlist, sets FRESH and is passed to
   * AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before the load, so the age is measured from when the request started
        // rather than from when reading finished.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        // A plain cancel returns without a new status, leaving LOADING; onHandleIntent then sees
        // the cancel and sets CANCELLED_LOADING.
        if ((loader.isCancelled() || loader.isFailed())) {
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        else {
          long age = currentTime - loader.timestamp;
          // For example, with a 24 h limit and a file saved 25 h ago, age is 90000000 >
          // 86400000, so it is STALE. A save time in the future gives a negative age,
          // which is also STALE.
          if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Replaces the shared loader field with one wrapping the playlist, so a CANCEL during the save
   * marks this saving loader; on success it broadcasts the filename, on any failure it sends an
   * ERROR broadcast with ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent broadcast = new Intent();
        broadcast.setAction("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void setStatus(PlaylistStatus value) {
    status = value;
    // commit writes synchronously, so readStatus called elsewhere sees the new value as soon as
    // this method returns.
    SharedPreferences pref = getSharedPreferences("com.belrelix.smhamobeka.Audio457974.PlaylistManager", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("STATUS", value.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status field, so callers set the status first; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.belrelix.smhamobeka.Audio457974.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcast);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.belrelix.smhamobeka.Audio457974.PlaylistManager.action.LOAD", null, context, Audio457974_PlaylistManager.class);
    intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 means a load started through this helper never reports STALE.
    intent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread when the intent arrives, before it waits in the queue, so CANCEL can
    // reach a job that is already running on the worker thread.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.belrelix.smhamobeka.Audio457974.PlaylistManager.action.CANCEL".equals(action)) {
        // The flag is never reset, so any intent still handled by this instance afterwards is
        // treated as cancelled.
        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on to super like any other intent; its branch in
    // onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
