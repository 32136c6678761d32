/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome to the app through local broadcasts. A load reads a file through
 * a PlaylistLoader, rejects it when older than the requested age, and publishes it as the static
 * currentPlaylist. An expand builds a new playlist from that current one plus four string-array
 * resources, replaces it, and can chain into a save. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, which readStatus and the static status checks read
 * from other components. Cancel intents skip the queue in onStartCommand and mark the running
 * loader or expander as cancelled.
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

public class Audio457982_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.belrelix.smhamobeka.Audio457982.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.belrelix.smhamobeka.PlaylistManager.";
	public static final String PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Maximum playlist age in milliseconds; zero or less accepts a file of any age, and a load
	 * intent without this extra uses one day.
	 */
	public static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Preferences file and key under which setStatus stores the status name, so readStatus can
	 * report progress without a reference to a running instance.
	 */
	public static final String PREFS_NAME = "com.belrelix.smhamobeka.Audio457982.PlaylistManager";
	
	private static final String STATUS = "STATUS";
	
	/**
	 * Shared by every instance and read through getCurrentPlaylist; it is replaced only after a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent in onStartCommand; a load checks it after loading, an expand
	 * checks it before building.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Audio457982_PlaylistManager() {
		super("Audio457982_PlaylistManager");
	}
	
	/**
	 * A max age of zero makes loadPlaylist skip the age check, so this intent loads the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio457982_PlaylistManager.class);
		loadIntent.putExtra(PARAM_FILENAME, filename);
		loadIntent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
	 * failed after the header; status says which, except cancel leaves whatever status was set
	 * before.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the moment the
				// load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					// Example: with the one-day default of 86400000 ms and a file stamped 7200000
					// ms before now, age is 7200000 and the playlist is FRESH; a timestamp later
					// than now gives a negative age and counts as STALE unless maxAge is zero or
					// less.
					long age = now - loader.timestamp;

					if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// playlist too old
						setStatus(PlaylistStatus.STALE);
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
	 * Returns the status last committed by setStatus in any instance, or UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
	 * error broadcast; an IOException ends the same way, while success returns early after the
	 * SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the loader field so a cancel in onStartCommand can reach the save, while
			// onDestroy leaves it alone as long as status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(PARAM_FILENAME, filename);
					broadcaster.sendBroadcast(playlistSavedIntent);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus callers see the new value as soon as this
	 * returns; callers set the status before broadcastError because it copies the current status
	 * into the intent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// persist the status so readStatus() can see it
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();   
			if (editor != null) {
				editor.putString(STATUS, status.name());
		        editor.commit();
		    }
	    }
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so receivers learn which step failed and why.
		playlistErrorIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(playlistErrorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return Audio457982_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio457982_PlaylistManager.readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING)  || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio457982_PlaylistManager.readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING)  || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Retrieves a LocalBroadcastManager instance
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// if we're not saving, then we can cancel any loader
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				// stop the running loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			// cancel a running expander
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time, so loads, expands and saves in this
	 * service never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(PARAM_FILENAME);
				long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// make sure we're not cancelled
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(PARAM_FILENAME, filename);
							playlistLoadedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
								
							// Broadcasts the Intent to receivers in this app.
							broadcaster.sendBroadcast(playlistLoadedIntent);
						} else {
							// the playlist could not be loaded
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
							playlistNotLoadedIntent.putExtra(PARAM_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(PARAM_FILENAME, filename);
							
							// Broadcasts the Intent to receivers in this app.
							broadcaster.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				} else {
					// A null or empty filename is reported as an error rather than as a not-loaded
					// result.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// get a temporary copy of the loaded playlist
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Taken as a local snapshot so a concurrent setCurrentPlaylist cannot swap the
				// source while expanding.
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					
					// Each of these extras names a string array resource; the four arrays go to
					// the expander in the order files, titles, descriptions, track types.
					int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PARAM_FILENAME);
					// Saving after expansion needs both the flag and a filename other than the
					// empty string.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion starts returns at once with
					// CANCELLED_EXPANDING and the loaded playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the loaded playlist's id and name and
							// copies its description, author, artwork and owner class before
							// expanding.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.artwork = loadedPlaylist.artwork;
								expander.ownerClassName = loadedPlaylist.ownerClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// make sure we're not cancelled
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
					
							// AudioService gets the expanded playlist, which currentPlaylist below
							// becomes too.
							AudioService.onPlaylistExpanded(playlist);

							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
								
							// Broadcasts the Intent to receivers in this app.
							broadcaster.sendBroadcast(playlistExpandedIntent);
							
							// The save runs on this same worker thread after the EXPANDED
							// broadcast, moving status through SAVING to SAVED or ERROR_SAVING
							// with its own broadcast.
							if (saveAfter) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no loaded playlist, playlistId is still null, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this point, which may be the result of
				// an earlier expand.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
	    // reach the job on the worker thread; super still queues the cancel intent, and
	    // onHandleIntent ignores it.
	    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}

			// After stopSelf, onDestroy cancels any expander still pending or running.
			stopSelf();
	    }

	    return super.onStartCommand(intent, flags, startId);
	}
}
