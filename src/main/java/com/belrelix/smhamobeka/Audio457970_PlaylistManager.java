/*
 * Runs playlist work on a background worker thread: IntentService hands each LOAD, EXPAND or SAVE
 * intent to onHandleIntent one at a time, and each outcome goes out as a local broadcast carrying
 * a filename, a playlist id or a status. A loaded or expanded playlist is kept in the static
 * loadedPlaylist, so a later EXPAND or SAVE intent works on whatever the last load or expansion
 * produced. Every step records its PlaylistStatus both in a field and in private shared
 * preferences, which the static helpers read. CANCEL is acted on in onStartCommand by raising a
 * flag and cancelling the current loader or expander.
 */
package com.belrelix.smhamobeka;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457970_PlaylistManager extends IntentService {

	public static final String LOAD_ACTION = "com.belrelix.smhamobeka.Audio457970.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.belrelix.smhamobeka.Audio457970.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.belrelix.smhamobeka.Audio457970.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.belrelix.smhamobeka.Audio457970.PlaylistManager.action.CANCEL";
	
	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. It applies when a LOAD intent has
	 * no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	public static final String FILENAME_EXTRA = "com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA = "com.belrelix.smhamobeka.PlaylistManager.extra.STATUS";
	
	public static final String FILES_RES_ID_EXTRA = "com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_ID_EXTRA = "com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String PLAYLIST_LOADED_BROADCAST = "com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = "com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.belrelix.smhamobeka.Audio457970.PlaylistManager";

	/**
	 * Static, so the playlist outlives this service instance and is read by getLoadedPlaylist and
	 * by later EXPAND and SAVE intents.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio457970_PlaylistManager() {
		super("Audio457970_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a saved playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Audio457970_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither fails nor is cancelled and the data is
	 * fresh; otherwise it returns null with the reason in status. Example: with maxAgeMillis
	 * 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds the limit and status becomes
	 * STALE. A future timestamp gives a negative age, which also counts as stale. A cancelled load
	 * leaves status at LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null) {
			try {
				// Read before load, so the age is measured from when loading started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillis = currentTime - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status stored by setStatus, so callers need no service instance; it returns
	 * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored text
	 * names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.belrelix.smhamobeka.Audio457970.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
	 * Otherwise the loader field is replaced with one wrapping the playlist, so a CANCEL intent
	 * reaches this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(FILENAME_EXTRA, filename);
			broadcaster.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field that broadcasts report, then stores the name with commit(), which writes
	 * synchronously on the worker thread before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status must be set before calling, because its current name goes into STATUS_EXTRA; a
	 * null filename or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the stored status, not the instance field, so they work from code that
	 * holds only a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, because every result path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise an active read or write is
		// marked CANCELLED, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isReading() || loader.isWriting())) {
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
			if (LOAD_ACTION.equals(action)) {
				// Stored before validation, so isLoadingOrExpanding reports true while this
				// request runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(
						MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A CANCEL can arrive on the main thread at any point during the load, so it is
				// checked afterwards and wins over any playlist that was built.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers calling getLoadedPlaylist find the
					// new playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra(FILENAME_EXTRA, filename);
					broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					broadcast.putExtra(STATUS_EXTRA, status.name());
					broadcast.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;

				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;

					int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA,
							0);
					int descriptionsResID = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResID = intent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns off saving after expansion; a null one still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					// Catches a CANCEL that arrived before the expander exists; later ones reach
					// the expander through onStartCommand.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResID);

								String[] titles = resources
										.getStringArray(titlesResID);

								String[] descriptions = resources
										.getStringArray(descriptionsResID);

								String[] trackTypes = resources
										.getStringArray(trackTypesResID);

								// Copies the fields the constructor does not take from the source
								// playlist before expand and build run.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before success, so a result built while a cancel
					// came in is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the loaded playlist before broadcasting, so receivers and a
						// later SAVE intent see the expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(PLAYLIST_ID_EXTRA,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);

						// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again unless its input checks fail, in which case it
				// becomes ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL acts while onHandleIntent
		// is still busy with an earlier intent. It raises the flag checked by the LOAD and EXPAND
		// branches. The CANCEL intent still goes to super and later reaches onHandleIntent, where
		// it does nothing.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
