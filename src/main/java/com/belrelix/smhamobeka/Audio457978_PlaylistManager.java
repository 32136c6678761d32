/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread,
 * driven by LOAD, EXPAND and SAVE intents, and reports each outcome as a local broadcast. Every
 * step records a PlaylistStatus both in memory and in shared preferences, so other components can
 * query progress through the static helpers without a service instance. The static current
 * playlist links the steps: a successful load or expansion replaces it, and later EXPAND and SAVE
 * requests read it. CANCEL is caught in onStartCommand before it is queued, so it can stop a load
 * or expansion that is already running.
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
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Audio457978_PlaylistManager extends IntentService {
   /**
    * Static, so the static accessors and every service instance see the same playlist; LOAD and
    * EXPAND replace it on success, and EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
    * it is volatile; the same holds for expander and status.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this service
    * instance's life.
    */
   private volatile boolean cancelled = false;
   private LocalBroadcastManager broadcastManager;

   public Audio457978_PlaylistManager() {
      super("Audio457978_PlaylistManager");
   }

   static Intent createLoadIntent(Context fromContext, String filename) {
      Intent loadIntent = new Intent("com.belrelix.smhamobeka.Audio457978.PlaylistManager.action.LOAD", null,
            fromContext, Audio457978_PlaylistManager.class);
      loadIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 makes loadPlaylist accept a saved playlist of any age. An intent with no
      // max-age extra gets one day instead.
      loadIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return loadIntent;
   }

   /**
    * Returns the loaded playlist, or null when the load is cancelled, fails, finds no file or
    * finds the data too old. Every outcome except cancellation also sets a matching status, which
    * onHandleIntent later puts into its broadcast.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist p = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before reading, so the age is measured from when the request
            // started.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load leaves p null and the status at whatever the caller set. A
            // failed one sets ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isFailed()) {
               // Example with maxAgeMillis 86,400,000 (one day): a timestamp 90,000,000 ms older
               // than currentTime gives an age over the limit, so the result is STALE and p stays
               // null. A timestamp in the future gives a negative age, which is also STALE.
               long ageMillis = currentTime - loader.timestamp;
               if ((maxAgeMillis <= 0) ||
                     ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                  p = loader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about the playlist here, before onHandleIntent checks for
                  // cancellation or sends any broadcast.
                  AudioService.onPlaylistLoaded(p);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (loader.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return p;
   }

   /**
    * Reads the status that setStatus last committed, or UNKNOWN if none was ever stored. It works
    * from any context, not only from inside the service.
    */
   static PlaylistStatus readStatus(ContextWrapper fromContext) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = fromContext.getSharedPreferences("com.belrelix.smhamobeka.Audio457978.PlaylistManager", Context.MODE_PRIVATE);
      if ((prefs != null) && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * All action and broadcast names in this class begin with this string. The extra keys use a
    * different prefix.
    */
   public static String getActionPrefix() {
      return "com.belrelix.smhamobeka.Audio457978.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist p) {
      currentPlaylist = p;
   }

   /**
    * Any path that does not reach SAVED ends in ERROR_SAVING and an ERROR broadcast carrying the
    * filename. This covers a null playlist, a null or empty filename, and an IOException from
    * save.
    */
   private void savePlaylist(Playlist p, String filename) {
      boolean success = false;
      if (p != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the shared loader field, so a CANCEL during the save reaches this loader.
         // onDestroy, however, leaves a loader alone while the status is SAVING.
         loader = new Playlist.PlaylistLoader(p);
         if (loader != null) {
            try {
               loader.save(this, filename);
               success = true;
               setStatus(PlaylistStatus.SAVED);
               Intent savedIntent = new Intent();
               savedIntent.setAction("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_SAVED");
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME",
                     filename);
               broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      if (!success) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Uses commit rather than apply, so the new status is written before this returns and the
    * static readers see it at once.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences("com.belrelix.smhamobeka.Audio457978.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Puts the current status in the broadcast, so callers must set the failure status before
    * calling this. Filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.STATUS",
            status.name());
      if (filename != null) {
         errorIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME",
               filename);
      }
      if (playlistId != null) {
         errorIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID",
               playlistId);
      }
      broadcastManager.sendBroadcast(errorIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Reads the persisted status, so it gives the right answer even while the worker thread is
    * busy.
    */
   static boolean isExpanding(ContextWrapper fromContext) {
      return readStatus(fromContext) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper fromContext) {
      PlaylistStatus status = readStatus(fromContext);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper fromContext) {
      PlaylistStatus status = readStatus(fromContext);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // a loader that is saving is left to finish
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isWriting() || loader.isReading())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.belrelix.smhamobeka.Audio457978.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                  intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  AlarmManager.INTERVAL_DAY);
            Playlist p = null;
            // A missing filename fails at once, without creating a loader.
            if ((filename == null) || ("".equals(filename))) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               p = loadPlaylist(filename, maxAgeMillis);
               // A cancel overrides the load result. Whatever status loadPlaylist set is replaced
               // by CANCELLED_LOADING, and an ERROR broadcast is sent instead of LOADED or
               // NOT_LOADED.
               if (!cancelled && (loader == null || !loader.isCancelled()) &&
                     (expander == null || !expander.isCancelled())){
                  if (p != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = p;
                     loadedIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME",
                           filename);
                     loadedIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID",
                           p.id);
                     broadcastManager.sendBroadcast(loadedIntent);
                  } else { // p == null
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status here is the one loadPlaylist set, such as STALE, NOT_FOUND or
                     // ERROR_LOADING. This lets receivers tell apart why the load gave no
                     // playlist.
                     notLoadedIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.STATUS",
                           status.name());
                     notLoadedIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME",
                           filename);
                     broadcastManager.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
         } else if ("com.belrelix.smhamobeka.Audio457978.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the shared current playlist, so a LOAD must have
            // succeeded first. Otherwise the branch ends in ERROR_EXPANDING with no playlist id.
            final Playlist sourcePlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = "";
            if (sourcePlaylist != null) {
               playlistId = sourcePlaylist.id;
               // Each resource id defaults to 0 when its extra is absent.
               int filesResId = intent.getIntExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId =
                     intent.getIntExtra("com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId =
                     intent.getIntExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME");
               // Saving needs both the flag and a filename that is not the empty string.
               boolean doSave = !"".equals(filename) && intent.getBooleanExtra(
                     "com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               // A cancel that arrived before expansion began ends the request here, without
               // building an expander.
               if (cancelled) {
                  expandedPlaylist = null;
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  return;
               } else {
                  Resources res = getResources();
                  if (res != null) {
                     expander = new Playlist.PlaylistExpander(
                           sourcePlaylist.id, sourcePlaylist.name);
                     if (expander != null) {
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        String[] fileEntries = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        // The expander builds a new playlist, so the source's metadata is copied
                        // onto it by hand before expanding.
                        expander.description = sourcePlaylist.description;
                        expander.category = sourcePlaylist.category;
                        expander.author = sourcePlaylist.author;
                        expander.artwork = sourcePlaylist.artwork;
                        expander.ownerClassName = sourcePlaylist.ownerClassName;
                        expandedPlaylist =
                              expander.expand(fileEntries, titles, descriptions, trackTypes)
                              .build();
                     }
                  }
               }

               // A cancel during expansion takes precedence, and any result built is discarded.
               if ((expander != null) && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else {
                  if (expandedPlaylist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     // Receives the expanded playlist.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.belrelix.smhamobeka.Audio457978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // From here on, later EXPAND and SAVE requests use the expanded playlist.
                     currentPlaylist = expandedPlaylist;
                     expandedIntent.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID",
                           expandedPlaylist.id);
                     broadcastManager.sendBroadcast(expandedIntent);
                     // The save runs after the EXPANDED broadcast, so listeners see EXPANDED first
                     // and then SAVED or ERROR_SAVING.
                     if (doSave) {
                        savePlaylist(expandedPlaylist, filename);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if ("com.belrelix.smhamobeka.Audio457978.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the shared current playlist. If no playlist has been loaded or expanded yet,
            // the result is ERROR_SAVING.
            savePlaylist(currentPlaylist,
                  intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME"));
         } else if ("com.belrelix.smhamobeka.Audio457978.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.belrelix.smhamobeka.Audio457978.PlaylistManager.action.CANCEL".equals(action)) {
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
      return super.onStartCommand(intent, flags, startId);
   }


}
