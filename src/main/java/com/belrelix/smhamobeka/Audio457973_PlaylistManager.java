/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step's status is written both to a volatile
 * field and to SharedPreferences, so the static is* checks can read it from any Context without a
 * service instance. The current playlist lives in the static loadedPlaylist, which a successful
 * load or expand replaces and which a save writes out. A cancel request is handled in
 * onStartCommand on the main thread: it sets flags on the running loader or expander, which
 * onHandleIntent checks after each long step.
 */
package com.belrelix.smhamobeka;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on the IntentService worker thread
public class Audio457973_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for both the action names this service accepts and the broadcast actions it
	 * sends, so receivers can match on it through getActionPrefix.
	 */
	private static final String ACTION_BASE = "com.belrelix.smhamobeka.Audio457973.PlaylistManager.";

	public static String getActionPrefix(){ return  ACTION_BASE; }
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

	private static final String PREFS_BASE = "com.belrelix.smhamobeka.Audio457973.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * These keys are read from incoming request intents and also written into outgoing broadcasts;
	 * FILENAME, PLAYLIST_ID and STATUS appear in both.
	 */
	private static final String EXTRA_FILENAME = "com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.belrelix.smhamobeka.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives a single service instance and callers can reach it through
	 * these package-level accessors.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	/**
	 * Reads the persisted status, not the field, so the result reflects the last status any
	 * instance committed; UNKNOWN when nothing was stored. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_BASE, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String name = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper currentContext) {
		PlaylistStatus status = readStatus(currentContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper currentContext) {
		return readStatus(currentContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper currentContext) {
		PlaylistStatus status = readStatus(currentContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio457973_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
		// falls back to one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio457973_PlaylistManager() {
		super("Audio457973_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if(intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancellation only sets flags; the worker thread notices them when its current
				// load or expand returns.
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The super call still queues the intent, so a CANCEL also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is reading or writing outside
		// the SAVING state is cancelled.
		if(status != PlaylistStatus.SAVING){
			if(loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			Intent broadcastIntent;

			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				// An empty or missing filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if(playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist playlist  = loadPlaylist(playlistFilename, maxAgeMillis);
					// Any of three signals counts as cancelled: the CANCEL flag, a cancelled
					// loader, or a cancelled expander. In that case the result is dropped even
					// when a playlist was read.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Finished loading playlist.
							// Broadcast that the playlist is loaded
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// Playlist could not be loaded; broadcast the status
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = loadedPlaylist;
				if(sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = sourcePlaylist.id;
					int filesResId =intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not excluded by this test; with the flag set,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = ! "".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if(expander != null) {
								// Each id must name a string-array resource; the default 0 names
								// none and getStringArray throws Resources.NotFoundException.
								String[] resFiles = res.getStringArray(filesResId);
								String[] resTitles = res.getStringArray(titlesResId);
								String[] resDescriptions = res.getStringArray(descriptionsResId);
								String[] resTrackTypes = res.getStringArray(trackTypesResId);

								// The expander keeps the source playlist's id and name from its
								// constructor and copies these remaining fields, so the expanded
								// playlist matches the source apart from its tracks.
								expander.category = sourcePlaylist.category;
								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								expander.ownerClassName = sourcePlaylist.ownerClassName;

								playlist = expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							}
						}
					}

					// Did we end up here because CANCEL was received?
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, not the source one.
						AudioService.onPlaylistExpanded(playlist);
						// Send broadcast message that playlist has been expanded
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is replaced before the broadcast is sent, so a receiver
						// that calls getLoadedPlaylist sees the expanded playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs only after the EXPANDED broadcast, so a failed save shows
						// up as a separate ERROR broadcast with ERROR_SAVING.
						if(savePlaylistAfterExpanding) {
							savePlaylist(playlist, savePlaylistFilename);
						}
					}else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if(ACTION_CANCEL.equals(action)) {
				//This is handled in onStartCommand()
			}
		}
	}

	/**
	 * commit writes synchronously, so the new status is on disk before any broadcast that follows;
	 * a component that reacts to the broadcast by calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_BASE, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status as EXTRA_STATUS and adds filename and playlist id only when they
	 * are non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename skips straight to ERROR_SAVING below,
		// as does an IOException from save.
		if(playlist != null && filename != null && !"".equals(filename)) {
			// Sets SAVING again because the expand path arrives here with status EXPANDED, and
			// onDestroy spares the loader only while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so a cancel or onDestroy from here on acts on this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);

					// Returning early keeps the shared failure code below from overwriting SAVED.
					return; // Success
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null when the header read is cancelled or fails, or when the playlist is stale,
	 * missing or unreadable. A cancelled header leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field before load starts, so a CANCEL arriving during the read can mark
		// this loader cancelled.
		loader = new Playlist.PlaylistLoader();

		if(loader != null) {
			try {
				// Captured before the read, so age is measured from when loading began, not from
				// when it finished.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					// Reject a playlist older than maxAgeMillis (or dated in the future)
					long playlistAge = now - loader.timestamp;

					// With maxAgeMillis 86,400,000 (one day), a file saved 25 hours ago has age
					// 90,000,000 and is STALE. A future timestamp gives a negative age and is also
					// STALE. A max age of 0 or less accepts any age.
					if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The status becomes FRESH and AudioService is told only after toPlaylist
						// succeeds, so an IOException from it leaves ERROR_LOADING.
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
}
