/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: the action of each
 * Intent picks a branch of onHandleIntent, which runs on one worker thread, one intent at a time.
 * Each step records progress through setStatus, which keeps the status in a field and in a private
 * preferences file, so readStatus and its helpers can report it without a service instance.
 * Results go out as local broadcasts carrying the filename, the playlist id or the status name.
 * The static loadedPlaylist links the steps: load fills it, expand reads and replaces it, and save
 * writes it out. Cancel is handled in onStartCommand on the main thread, by setting flags that the
 * worker checks.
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

public class Audio457969_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a CANCEL request and never cleared in this class, so later requests handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelled = false;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Also names the preferences file: readStatus and setStatus drop the trailing dot, which gives
	 * com.belrelix.smhamobeka.Audio457969.PlaylistManager.
	 */
	public static String getPrefix() {
		return "com.belrelix.smhamobeka.Audio457969.PlaylistManager.";
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(
				Audio457969_PlaylistManager.getPrefix().substring(0, 
						Audio457969_PlaylistManager.getPrefix().length() - 1), Context.MODE_PRIVATE);
		
		// Gives UNKNOWN when nothing has been stored yet. A stored value must be a PlaylistStatus
		// name, or valueOf throws; setStatus only ever writes enum names.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Audio457969_PlaylistManager.readStatus(context) 
				== PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio457969_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio457969_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// ### INSTANCE
	
	public Audio457969_PlaylistManager() {
		super("Audio457969_PlaylistManager");
	}
	
	// ### LOAD
	
	private static final String ACTION_LOAD 
			= getPrefix() + "action.LOAD";
	
	/**
	 * Extra keys use a different prefix from getPrefix, so senders must use these constants rather
	 * than building keys from getPrefix.
	 */
	private static final String EXTRA_FILENAME
			= "com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
			= "com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio457969_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
		// never give STALE. The one-day default in onHandleIntent applies only when this extra is
		// missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Static, so it outlives each service instance and is shared by all of them; the load and
	 * expand branches set it on the worker thread.
	 */
	private static Playlist loadedPlaylist = null;
	
	static Playlist getLoadedPlaylist() {
		return Audio457969_PlaylistManager.loadedPlaylist; 
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio457969_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the playlist was read and is not stale. A cancelled read leaves the
	 * status unchanged, and a failed one that throws nothing sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (this.playlistLoader == null)
			return playlist;
		
		try {
			// Taken before the read, so the time spent loading is not counted in the age.
			long now = System.currentTimeMillis();
			
			this.playlistLoader.load(this, filename);
			
			if (!this.playlistLoader.isCancelled()
					&& !this.playlistLoader.isFailed()) {
				// WE LOADED THE PLAYLIST SUCCESSFULLY
				
				long age = now - this.playlistLoader.timestamp;
				// For example, with a max age of 86400000 and a timestamp 90000000 ms before now,
				// the age is too large and the result is STALE. A timestamp later than now gives a
				// negative age, which is also STALE. A max age of 0 or less always takes the else
				// branch.
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)
						) {
					//              time machine ??
					
					this.setStatus(PlaylistStatus.STALE);
					
				} else {
					playlist = this.playlistLoader.toPlaylist(this);
					
					this.setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told here, before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} else if (this.playlistLoader.isFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass of it, so a missing file gives
			// NOT_FOUND rather than ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch(IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	// ### EXPAND
	
	private static final String ACTION_EXPAND 
			= getPrefix() + "action.EXPAND";
	
	private static final String EXTRA_FILES_RES_ID 
			= "com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 
			= "com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 
			= "com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 
			= "com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 
			= "com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// ### SAVE
	
	private static final String ACTION_SAVE 
			= getPrefix() + "action.SAVE";
	
	private static final String EXTRA_PLAYLIST_ID
			= "com.belrelix.smhamobeka.PlaylistManager.extra.PLAYLIST_ID";
	
	// ### CANCEL
	
	private static final String ACTION_CANCEL 
			= getPrefix() + "action.CANCEL";
	
	// ### BROADCASTS
	
	// sent by load action
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
			= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// sent by load action
	private static final String BROADCAST_PLAYLIST_LOADED
			= getPrefix() + "broadcast.PLAYLIST_LOADED";
	
	// sent by expand action
	private static final String BROADCAST_PLAYLIST_EXPANDED
			= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	// sent by save action
	private static final String BROADCAST_PLAYLIST_SAVED
			= getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// sent by any action on failure or cancellation
	private static final String BROADCAST_ERROR
			= getPrefix() + "broadcast.ERROR";
	
	// ### OTHER EXTRAS
	
	private static final String EXTRA_STATUS
			= "com.belrelix.smhamobeka.PlaylistManager.extra.STATUS";
	
	// ### LIFECYCLE

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is reading or writing is marked CANCELLED unless the status is SAVING; an
		// expander that is pending or running is cancelled.
		if ( this.status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (this.playlistLoader.isReading() 
						|| this.playlistLoader.isWriting())
				) {
			this.playlistLoader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistExpander != null
				&& ( this.playlistExpander.isPending()
						|| this.playlistExpander.isRunning() ) )
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// ### LOAD
			
			if ( ACTION_LOAD.equals( action ) ) {
				
				// Set before the filename is checked, so readStatus reports LOADING for the whole
				// request.
				this.setStatus( PlaylistStatus.LOADING );
				
				final String filename = intent.getStringExtra( 
						EXTRA_FILENAME );
				final long maxAgeMillisecs = intent.getLongExtra( 
						EXTRA_MAX_AGE_MILLISECS, 
								AlarmManager.INTERVAL_DAY );
				
				if ( filename == null || "".equals( filename ) ) {
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					
					this.broadcastError(
							filename, null );
					
					return;
					
				} else {
					Playlist playlist = this.loadPlaylist( filename, 
							maxAgeMillisecs );
					
					// Checked after loadPlaylist returns, so a cancel that arrives during the read
					// overrides any result: no loaded broadcast is sent and loadedPlaylist is left
					// as it was.
					if ( this.cancelled 
							|| ( this.playlistLoader != null
									&& this.playlistLoader.isCancelled() )
							|| ( this.playlistExpander != null
									&& this.playlistExpander.isCancelled() )
							) {
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						
						this.broadcastError( filename, null );
						
						return;
					}
					
					if ( playlist != null ) {
						
						Intent loadedIntent = new Intent();
						loadedIntent.setAction( 
								BROADCAST_PLAYLIST_LOADED );
						loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
						//  WE CALL AudioService.onPlaylistLoaded(playlist) ABOVE
							
						loadedPlaylist = playlist;
							
						loadedIntent.putExtra( EXTRA_FILENAME, 
								filename );
						loadedIntent.putExtra( EXTRA_PLAYLIST_ID, 
								playlist.id );
							
						this.broadcastManager.sendBroadcast( loadedIntent );
					} else {
						// Sent for NOT_FOUND, STALE and ERROR_LOADING alike; receivers tell them
						// apart by the status extra.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction( 
								BROADCAST_PLAYLIST_NOT_LOADED );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						
						notLoadedIntent.putExtra( EXTRA_STATUS, 
								this.status.name() );
						notLoadedIntent.putExtra( EXTRA_FILENAME, 
								filename );
						
						this.broadcastManager.sendBroadcast( notLoadedIntent );
					}
					
					return;
				}
				
			// ### EXPAND
				
			} else if ( ACTION_EXPAND.equals( action ) ) {
				

				this.setStatus( PlaylistStatus.EXPANDING );
				
				// Read once, so the rest of the branch works on a single playlist even if
				// loadedPlaylist is replaced later.
				final Playlist sourcePlaylist = loadedPlaylist;
				
				Playlist playlist = null;
				
				if ( sourcePlaylist != null ) {
					String playlistId = sourcePlaylist.id;
					
					// All four ids must name string-array resources, because getStringArray throws
					// Resources.NotFoundException for the default 0 or any other unknown id.
					final int filesResId = intent.getIntExtra( 
							EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( 
							EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( 
							EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( 
							EXTRA_TRACK_TYPES_RES_ID, 0 );
					
					final String filename = intent.getStringExtra( 
							EXTRA_FILENAME );
					// Only an empty filename turns saving off here. A null filename with the flag
					// set still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpansion = !"".equals( filename )
							&& intent.getBooleanExtra( 
							EXTRA_SAVE_AFTER_EXPANDING, false );
					
					// A cancel received before expansion starts skips all resource reads.
					if ( this.cancelled ) {
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						
						this.broadcastError( null, 
								sourcePlaylist.id );
						
						return;
					} else {
						Resources resources = this.getResources();
						
						if ( resources != null ) {

							this.playlistExpander = new 
									Playlist.PlaylistExpander( 
											sourcePlaylist.id, 
											sourcePlaylist.name
											);
							if ( this.playlistExpander != null ) {
								String[] filenames = resources.getStringArray(
										filesResId ); 
								String[] titles = resources.getStringArray(
										titlesResId );
								String[] descriptions = resources.getStringArray(
										descriptionsResId );
								String[] trackTypeStrings = resources.getStringArray(
										trackTypesResId );
								
								this.playlistExpander.description 
										= sourcePlaylist.description;
								
								this.playlistExpander.category 
										= sourcePlaylist.category;
								
								this.playlistExpander.ownerClassName 
										= sourcePlaylist.ownerClassName;
								
								playlist = this.playlistExpander
										.expand( 
												filenames, 
												titles, 
												descriptions, 
												trackTypeStrings
												)
										.build();
							}
						}
					}
					
					// Catches a cancel that arrives while expand runs. The id was saved earlier so
					// this error still names the playlist.
					if ( this.playlistExpander != null
							&& this.playlistExpander.isCancelled()
					) {
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						
						this.broadcastError( null, 
								playlistId );
						
						return;
					}
					
					if ( playlist != null ) {
						this.setStatus( PlaylistStatus.EXPANDED );
						
						// Notified with the expanded playlist, before loadedPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded( playlist );
						
						Intent expandedIntent = new Intent();
						expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						
						//  WE CALL AudioService.onPlaylistExpanded(playlist) ABOVE

						loadedPlaylist = playlist;
							
						expandedIntent.putExtra( EXTRA_PLAYLIST_ID, 
								playlist.id );
							
						this.broadcastManager.sendBroadcast( expandedIntent );
						
						// Runs within the same request after the expanded broadcast, so the status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if ( saveAfterExpansion ) {
							this.savePlaylist( playlist, 
									filename );
						}
						
					} else {
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );
						
						this.broadcastError( null, 
								playlistId );
					}
					
					return;
				}
				
				// WE FAILED TO HAVE AN OBJECT TO EXPAND
				
				this.setStatus( PlaylistStatus.ERROR_EXPANDING );
				
				// Reached only when no playlist is loaded, so the error carries neither a filename
				// nor an id.
				this.broadcastError( null, 
						null );
				
			// ### SAVE
				
			} else if ( ACTION_SAVE.equals( action ) ) {
				
				this.setStatus( PlaylistStatus.SAVING );
				
				// Saves whatever load or expand stored last. With no playlist, or a null or empty
				// filename, savePlaylist reports ERROR_SAVING.
				this.savePlaylist( loadedPlaylist,
						intent.getStringExtra(
								EXTRA_FILENAME ) );
				
			// ### CANCEL
				
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel can reach a loader or
		// expander while the worker is still using it.
		if (intent != null 
				&& ACTION_CANCEL.equals( intent.getAction() ) ) {
			this.cancelled = true;
			
			if ( playlistLoader != null ) {
				this.playlistLoader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			
			// Asks the service to stop, which leads to onDestroy.
			this.stopSelf();
		}
		
		// The cancel intent still goes to super and is queued, so it later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// ### HELPERS
	
	private void savePlaylist(Playlist playlist, 
			String filename) {
		// A single flag routes both the invalid-input case and the IOException case to the one
		// failure path below.
		boolean saved = false;
		
		if (playlist != null 
				&& filename != null 
				&& !"".equals(filename)) {
			
			this.setStatus(PlaylistStatus.SAVING);
			
			this.playlistLoader = 
					new Playlist.PlaylistLoader(
							playlist
							);
			
			if (this.playlistLoader == null) return;
			
			try {
				this.playlistLoader.save(this, 
						filename);
				
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				
				this.broadcastManager.sendBroadcast(
						savedIntent);
				
				saved = true;
				
			} catch (IOException e) {
				// An IOException leaves saved false, so the shared path below sets ERROR_SAVING
				// and broadcasts the error.
				e.printStackTrace();
			}
		}
		
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			this.broadcastError(filename,
					null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// WRITE STATUS TO SHARED PREFERENCES
		final SharedPreferences prefs = this.getSharedPreferences(
				getPrefix().substring(0, 
						getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// method returns, before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Uses the status the caller already set, so every caller must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Assigned in onCreate, and every broadcast in this class depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

}
