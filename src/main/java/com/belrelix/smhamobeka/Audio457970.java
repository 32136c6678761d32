/*
 * Drives a screen that lists a playlist of audio tracks in a RecyclerView under a control bar
 * (play, pause, previous, next, shuffle, repeat, seek bar, times and track title) for a bound
 * AudioService. onStart binds the player and cache services and registers three local broadcast
 * receivers. onStop saves an expandable playlist, cancels the cache sync task, unbinds both
 * services and unregisters the receivers. Player broadcasts change the controls only while the
 * service holds a playlist matching this one. The playlist is built straight from resource arrays,
 * or loaded, expanded and saved by Audio457970_PlaylistManager, which returns results through its
 * static loaded-playlist slot plus a broadcast. Per-track context menus start playback, cache
 * downloads, ringtone setting behind the write-settings and storage permission steps, sharing, and
 * a track info dialog that background loaders fill.
 */
package com.belrelix.smhamobeka;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control-bar buttons and its own item-click and
 * item-menu listener for the PlaylistAdapter, so row taps reach onItemClick and row long-presses
 * reach onCreateItemMenu and onContextItemSelected.
 */
public class Audio457970 extends AndromoActivity implements 
	View.OnClickListener, 
	PlaylistAdapter.OnItemClickListener, 
	PlaylistAdapter.OnItemMenuListener
{
	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
	 * unregistered in onStop; setRingtone starts that service, and its outcome comes back here as
	 * one of the two actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.belrelix.smhamobeka.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Turns AudioService broadcasts into control-bar updates. Every action returns early unless
	 * isPlayingCurrentPlaylist() holds, so a service playing some other playlist never moves this
	 * screen's seek bar or changes its title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (! isPlayingCurrentPlaylist())
				return;
			
			if ("com.belrelix.smhamobeka.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.belrelix.smhamobeka.extra.STATE");
				intent.getIntExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other string, a missing extra included.
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
				// updateControls re-reads duration and position and schedules progressUpdater;
				// stopBlinking then makes the current-time label steadily visible again after a
				// pause.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
					
				// Stopping puts the seek bar and current time back to zero and shows the play
				// button, so the next Play starts from a clean display.
				case Stopped:
					resetProgressView();

					updatePlayPauseButtons(false);
					stopBlinking();

					// Clear the playback status text unless it already shows "no track"
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						setTrackTitle("");
					
					break;
					
				// Pausing keeps the position shown but blinks the current-time label through
				// blinkTimer as the paused cue.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
					
				// While a new track prepares, the title comes from the service, the pause button
				// is shown, and progress is reset to 0:00 before the new track reports positions.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					
					updatePlayPauseButtons(true);
					stopBlinking();
					
					if (seekBar != null)
						seekBar.setProgress(0);
					
					setCurrentTime("0:00");
					break;

				default:
					break;
				}
				
				// Update list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The adapter is redrawn after every state change so rows can show the new
				// playing, paused or stopped state.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra reads as 0; the value goes both to the seek
					// bar and, formatted by TimeFormat, to the current-time label.
					int seekPos = intent.getIntExtra("com.belrelix.smhamobeka.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormat.format(seekPos));
				}
			}
			else if ("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.belrelix.smhamobeka.extra.NOW_PLAYING_TEXT");
				
				// An empty text becomes the no-track string. Otherwise, while the player is
				// stopped and the title does not already show no-track, the title is blanked.
				// Example: stopped, title "Listening to A", broadcast "B" gives ""; stopped, title
				// showing no-track, broadcast "B" gives "B".
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						(statusText != null && statusText.equals(getString(R.string.no_track)) == false))
					nowPlaying = "";
				
				setTrackTitle(nowPlaying);
			}
			else if ("com.belrelix.smhamobeka.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.belrelix.smhamobeka.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title text; a broadcast with no message leaves the
				// title unchanged.
				String errorText = intent.getStringExtra("com.belrelix.smhamobeka.extra.ERROR_MESSAGE");

				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Handles Audio457970_PlaylistManager results. LOADED and EXPANDED both take the playlist from
	 * the manager's static slot, keep the current repeat and shuffle modes, sync it into the
	 * player and rebuild the list; NOT_LOADED falls back to expanding from resources; EXPANDED and
	 * an ERROR_EXPANDING status end the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service
				// against the old list: true when the service holds no list or one matching the
				// old playlist.
				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();		// preserve repeat mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();	// preserve shuffle mode
				
				Playlist loaded = Audio457970_PlaylistManager.getLoadedPlaylist();
				
				if (loaded != null)
				{
					// The loaded list's own modes are overwritten with the values read just
					// before, so reloading never changes shuffle or repeat.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncPlaylist runs before the view is rebuilt so the new list already carries
					// the service's current index and playback state when rows are drawn.
					syncPlaylist(playlist);
					
					// Initialize list view
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Save the updated playlist
					savePlaylist();
					
					// Uses the flag computed against the old list, so the service only takes the
					// new list here if it was on this playlist, or had none, before the load.
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateControls();
					
					// If we were paused, start the blinking view
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy came back, so the playlist is expanded from the resource
				// arrays; the manager then reports PLAYLIST_EXPANDED to the branch below.
				expandPlaylist();
			}
			else if ("com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();		// preserve repeat mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();	// preserve shuffle mode
				
				// Same replacement as the LOADED branch but without savePlaylist, because
				// expandPlaylist already asks the manager to save after expanding.
				Playlist loaded = Audio457970_PlaylistManager.getLoadedPlaylist();
				
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
			
					// Re-initialize list view
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The spinner is stopped even when no playlist was returned, so a failed expansion
				// does not leave it spinning.
				stopRefreshProgress();
			}
			else if ("com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.belrelix.smhamobeka.PlaylistManager.extra.STATUS");
				
				if (statusStr != null)
				{
					// STATUS must name a PlaylistStatus constant; valueOf throws for anything
					// else.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					
					switch (status)
					{
					case ERROR_LOADING:
						break;
						
					case ERROR_SAVING:
						break;
						
					// Only expansion errors end the spinner, since expandPlaylist and the
					// busy-manager branch of onCreate are the places that start it.
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-track records with files on disk and
	 * with the player's state, returning Boolean.TRUE when any record changed so onPostExecute can
	 * redraw the list. activity must be set before execute(), as cacheConnection does; the loops
	 * check isCancelled() on each item so onStop's cancel(true) ends the pass between items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio457970 activity;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist playlist = activity.playlist;
			boolean listChanged = false;
			
			if (playlist != null && activity.cacheService != null)
			{
				// Connectivity and download permission are sampled once and used for every item in
				// this pass.
				boolean connected = NetworkUtils.isConnected();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				
				// With a player bound, the pass also starts queued downloads and corrects play
				// marks; without one it only reconciles the kept and downloaded flags.
				if (activity.audioService != null)
				{
					// When this playlist is not the one the service holds, AudioItem.empty() is
					// used so that no item matches as the current track.
					boolean isCurrentSelection = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = (isCurrentSelection ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentTrack);
						
						if (activity.cacheService.hasEntry(uri))
						{
							CacheItem cachedItem = activity.cacheService.getCacheItem(uri);
							
							// A kept entry stays kept only while the device is connected and the
							// cached file exists; otherwise the flag is cleared and the list
							// marked changed.
							if (cachedItem.kept)
							{
								// Saved file no longer available, so clear the saved flag
								if (!(connected && activity.cachedFileExists(cachedItem.fileName)))
								{
									activity.cacheService.setKept(uri, false);
									listChanged = true;
								}
							}
							else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (connected && activity.cachedFileExists(cachedItem.fileName))
									activity.cacheService.setKept(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								
								listChanged = true;
							}
							
							CacheItem.CacheState state = cachedItem.state;
							
							// Queued entries start downloading only once downloads are allowed,
							// and only for cacheable items that are not live streams.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								// Start queued downloads now that downloading is allowed
								if (item.isCacheable() && !item.type.isLiveStream())
									activity.cacheService.downloadAudio(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentSelection || !isCurrentTrack))
							{
								// Flagged as playing, but it is not the current track
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								// An entry marked PLAYING or STREAMING that is not the service's
								// current track on this playlist is reset to STOPPED.
								listChanged = true;
							}
						}
						
						// The current track's entry always mirrors the player: STREAMING or
						// PLAYING while playing, PAUSED while paused; a stopped player leaves the
						// entry as it is.
						if (isCurrentSelection && isCurrentTrack)
						{
							// Mark the current track with the player's state
							if (activity.audioService.isPlaying())
							{
								activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								listChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								listChanged = true;
							}
						}
					}
				}
				else
				{
					// No player is bound, so only the kept and downloaded rules apply and no play
					// marks are touched.
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						
						if (item == null)
							continue;
						
						String uri = item.uri;
						
						if (activity.cacheService.hasEntry(uri))
						{
							CacheItem cachedItem = activity.cacheService.getCacheItem(uri);
							
							if (cachedItem.kept)
							{
								if (!(connected && activity.cachedFileExists(cachedItem.fileName)))
								{
									activity.cacheService.setKept(uri, false);
									listChanged = true;
								}
							}
							else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (connected && activity.cachedFileExists(cachedItem.fileName))
									activity.cacheService.setKept(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								
								listChanged = true;
							}
						}
					}
				}
			}
			
			// Boxed so AsyncTask can hand it to onPostExecute as an Object.
			return Boolean.valueOf(listChanged);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean listChanged = (Boolean) result; 
			
			// A cancelled task or a pass with no changes leaves the list alone; otherwise the
			// whole adapter is redrawn.
			if (!isCancelled() && listChanged && activity.recyclerView != null)
			{
				// Notify adapter of changes
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * Closes the pending track info dialog (id 3) and shows a long toast saying track info could
	 * not be fetched, acting on the activity held in owner.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio457970 owner;

		TrackInfoErrorRunnable(Audio457970 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	// Private fields
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's ScrollView; saved in onSaveInstanceState, reapplied
	 * in onPrepareDialog, and reset to 0 when new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by applyTrackInfo, read by onPrepareDialog and kept across recreation; applyTrackInfo
	 * sets album, artist and year to empty strings, which hides those dialog rows.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info dialog is being prepared; set by the context menu before showDialog(3),
	 * cleared by showTrackInfo, by cancelling dialog 3 and in onDestroy, and saved across
	 * recreation so the fetch can resume.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info loader, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	LoadTask trackInfoLoader;
	/**
	 * Uri of the last live stream whose status-page fetch failed; isNewHtml returns false for it,
	 * so asking again for that stream shows empty remote info without another fetch.
	 */
	volatile String lastBadHtml;

	private static boolean ready = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Background colour from the toolbar swatch, also painted onto the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. Several paths compare it with the no-track string to
	 * decide whether to overwrite the title, and it is saved across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's result in onStart and cleared in onStop after unbinding, so each bind
	 * is paired with one unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	/**
	 * True when Playlist.isExpandable reports the resource track list as expandable; it chooses
	 * the manager load/expand/save path over the built-in expander and is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh starts track 0 if the player may be
	 * started; it is cleared once acted on.
	 */
	private boolean restorePending;
	/**
	 * Set while the framework retains a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view becomes the progress spinner; null when the menu has no
	 * refresh item or is not built yet.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start it; saved across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Keeps the refresh item in the options menu; it is only set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is meant to be showing; saved so the dialog content
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheController cacheController;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name, resolved once in onCreate while it is still -1; used as the
	 * share-text fallback.
	 */
	int appLabelRes = -1;
	/**
	 * Ringtone action (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
	 * permission result; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	
	/**
	 * -1 has every bit set, so the mask leaves 0xDFFFFFFF; both tints start with it until
	 * applyToolbarTheme replaces them.
	 */
	private int activeTint = (-1 & 0xDFFFFFFF);
	private int inactiveTint = (-1 & 0xDFFFFFFF);
	
	/**
	 * True between onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and cleared in onStop, so onStart does not bind twice while a
	 * connection is in flight and onStop unbinds even if the connection never arrived.
	 */
	private boolean serviceStarting = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on every blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity, so posted runnables run on the thread that created it; used to
	 * defer dialog work.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is consumed once
	 * by the service connection or refreshPlaylistView and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * On connection this shows the player's state, makes the service and the screen share one
	 * playlist, then handles a pending auto-play or restore request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; later steps still check audioService
			// for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Initialize displayed info
			updateControls();

			// If the service is paused on this very playlist, the label starts blinking straight
			// away.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Paused)
					startBlinking();
			}
			
			// Make sure the service is playing the correct playlist.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				// A service with no list, or an empty one, takes this screen's playlist with start
				// position 0 and auto-resume off.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// When the lists match, this screen adopts the service's instance, so index
					// moves made here by next and previous act on the list the player uses.
					if (playlist.matches(serviceList))
					{
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				// As in refreshPlaylistView, playback already running is not interrupted.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

				// If we received an explicit request to play a track.
				if (autoPlayTrack >= 0)
				{
					// Example: autoPlayTrack 3 with the player stopped starts track 3; with the
					// player busy on another playlist the request is dropped. Either way it is
					// reset to -1.
					if (canStart)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					restorePending = false;
				}

				// Otherwise start from the first track if a restore is pending.
				else if (restorePending)
				{
					// A pending restore starts from track 0 under the same canStart rule, and is
					// cleared whether or not playback began.
					if (canStart)
						playTrack(0);
					restorePending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service; each connection starts a fresh sync pass over the
	 * playlist's cache records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// selectFile and mergeAndDelete run before the sync task, so the pass reads the
			// records as those calls leave them.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio457970_cache.dat");
			// A new task per connection, since an AsyncTask can execute only once; onStop cancels
			// it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio457970.this;
			cacheTask.execute();
		}

		// The cacheService reference itself is kept; only the bound flag and cacheController are
		// cleared.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Each tick applies the current blinkVisible value, then flips it. Example: false hides the
	 * label and makes the next tick show it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Keeps the seek bar and current time moving during playback by reposting itself every 1000 ms
	 * while the service reports playing; once it stops playing, the chain ends until
	 * updateControls posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			int currentTime;
			
			if (seekBar != null)
			{
				currentTime = audioService.getCurrentPosition();
				
				// A position of -1 means none is known, so the label shows 0:00.
				if (currentTime != -1)
				{
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormat.format(currentTime));
				}
				else
				{
					seekBar.setProgress(currentTime);
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the "listening to" share text for an item. Example: title "Song", artist "Ann", no
	 * album, year "1999" gives "Song (Ann, 1999)"; a remote item then has " " and its uri
	 * appended. With no title the uri alone is used, or an empty string when there is no uri
	 * either.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String title = item.title;
			
			if (title == null || title.length() == 0)
			{
				String uri = item.uri;
				
				if (uri != null && uri.length() > 0)
					result = item.uri;
			}
			else
			{
				String album, year, artist;
				boolean hasAlbum, hasYear, hasArtist;

				artist = item.artist;
				album = item.album;
				year = item.year;

				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);

				// The brackets appear only if at least one of artist, album or year is non-empty,
				// and present parts are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;

						if (hasAlbum)
							title += ", " + album;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					
					title += item.uri;
				}
				
				result = title;
			}
		}

		// The result is always passed through the listening_to format string, even when the
		// description is empty.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog any other way goes to
	 * cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Rebuilds the playlist from resources through the manager service: an expander result is
	 * placed in the manager's static slot, then the EXPAND action is sent with the four resource
	 * array ids, the file name to save to, and a request to save after expanding. The spinner
	 * starts here and stops when PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		// The application context is used so the expander outlives this activity.
		Intent expander = new Intent("com.belrelix.smhamobeka.Audio457970.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio457970_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		
		playlistExpander.path = "Audio457970/playlist_885155_532887_457970";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		
		// The static slot is filled before startService, so it is set when the manager service
		// receives the EXPAND action.
		Audio457970_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		
		expander.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457970_track_files);
		expander.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457970_track_titles);
		expander.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457970_track_descriptions);
		expander.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457970_track_types);
		
		expander.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457970_playlist.json");
		expander.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expander);

		// If the options menu is not built yet, this only sets progressStartPending.
		startRefreshProgress();
	}

	/**
	 * Writes the current playlist to Audio457970_playlist.json through the manager: the list goes
	 * into the static slot before the SAVE action is sent.
	 */
	private void savePlaylist()
	{
		Intent saver = new Intent("com.belrelix.smhamobeka.Audio457970.PlaylistManager.action.SAVE", null, this, Audio457970_PlaylistManager.class);
		saver.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457970_playlist.json");
		Audio457970_PlaylistManager.setLoadedPlaylist(playlist);

		startService(saver);
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis as the age limit; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loader = new Intent("com.belrelix.smhamobeka.Audio457970.PlaylistManager.action.LOAD", null, this, Audio457970_PlaylistManager.class);
		loader.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.FILENAME", "Audio457970_playlist.json");
		loader.putExtra("com.belrelix.smhamobeka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loader);
	}

	/**
	 * Hands list to the player, first carrying over the service's current track and playback state
	 * when the service holds a different but matching list. A service list that does not match
	 * makes the method return without touching the service.
	 */
	private void syncPlaylist(Playlist list)
	{
		if (audioService != null && list != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.ensureInitialized();
				
				// When the service already holds the playlist field itself, no index lookup is
				// needed and only the playback state is copied.
				if (! serviceList.equals(playlist))
				{
					// Only sync when the service holds an equivalent list
					if (! serviceList.matches(list))
						return;

					// The service list's own index is kept if it still points at the service's
					// current item; otherwise the current item is looked up in the new list by
					// identity, then by uri. Example: index -1, current uri "b.mp3" at position 4
					// of the new list gives 4.
					int currentIndex = serviceList.getCurrentIndex();
					
					if (currentIndex == -1 || AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()) == false)
					{
						// Look up the service's current track in the new list
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							currentIndex = list.indexOf(currentItem);
							
							if (currentIndex == -1)
								currentIndex = list.indexOfUri(currentItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					// An index that is not valid for the new list, -1 included, leaves the new
					// list's index unchanged.
					if (list.isValidIndex(currentIndex))
						list.setCurrentIndex(currentIndex);
				}
				
				// Copy the playback state as well
				list.playbackState = audioService.getState();
			}

			// The service always ends up holding list, starting from position 0.
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False when no cache service is bound or the name is null or empty; otherwise checks the file
	 * at the path the cache service gives for that name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * From API 23 writing system settings needs a user grant checked with
	 * Settings.System.canWrite; below that the method returns true.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			return android.provider.Settings.System.canWrite(this);
		
		return true;
	}

	/**
	 * Starts position in the service. The local index is set first, the item comes from the
	 * adapter, and only when both item and service exist is the list handed over with a play
	 * intent carrying TRACK_INDEX; otherwise only the local index moves.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", position);
			
			startService(service);
			
			// Dropping the cached view makes the next setTrackTitle look the view up again.
			trackTitleView = null;

			// If the service is not bound yet, the same intent also binds it, and the connection
			// callback refreshes the controls.
			if (serviceBound == false)
			{
				serviceStarting = true;
				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Starts the paused-state blink of the current-time label.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Stops the blink and forces the label visible, since the timer may have stopped it mid-blink
	 * while hidden; with no label view yet nothing is done.
	 */
	void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks the view up only on first use, caching it in the field.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Sets the seek bar to 0 and the current time to 0:00, looking up the seek bar if it is not
	 * cached.
	 */
	private void resetProgressView()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}
	
	/**
	 * Brings the whole control bar in line with the player. When the service is on this playlist
	 * the seek bar is enabled, sized to the track duration and positioned, the progress updater
	 * starts if playing, and the seek listener is attached; otherwise every control is reset to
	 * the no-track state.
	 */
	private void updateControls()
	{
		String timeText;
		
		// Looked up on every call rather than cached, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is only replaced when no view is cached, no text was set, or it
					// shows the no-track string, so an error or status message already shown
					// survives.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int currentTime = audioService.getCurrentPosition();
					
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormat.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();

					if (totalTime != -1)
						timeText = TimeFormat.format(totalTime);
					else
						timeText = "0:00";

					setTotalTime(timeText);

					// Starts the one-second position refresh; progressUpdater keeps reposting
					// itself while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new listener is attached on each call; user drags seek the player only while
				// it holds this playlist, but always update the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// The service controls the actual player.
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				// Play or pause is chosen from the player's state only in this branch, where the
				// service is known to be on this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				
				stopBlinking();

				// The list is redrawn so no row keeps a playing mark.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Shows exactly one of play and pause: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// A player busy with another playlist still shows the play button here.
		playing = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Also records the text in statusText, which other paths compare against the no-track string.
	 */
	private void setTrackTitle(String title)
	{
		// Stored even when the view cannot be found, so the text can still be saved and restored.
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Off and unknown modes reset the shuffle drawable and use the inactive tint; SHUFFLE keeps
	 * the current drawable and switches to the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				// Shuffle is off
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				// Shuffle is on
				shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				// Shuffle is off
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the local and the service playlist, updates the icon, persists the
	 * mode as PLAYLIST_MODE and toasts message when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
		Playlist serviceList = null;
		
		if (playlist != null)
		{
			// Turning shuffle on reshuffles the local list at once.
			playlist.shuffleMode = shuffle;
			
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffle;
			
			// The service list is reshuffled only when its order differs from the local playlist,
			// or there is no local playlist.
			if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || serviceList.hasSameOrder(playlist) == false))
			{
				// Rebuild the service list's shuffle order unless it matches the local playlist.
				serviceList.shuffle();
			}
		}
		
		updateShuffleIcon(shuffle);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit() writes synchronously, so getShuffleMode sees the new value immediately.
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
			
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Off and unknown modes use the plain repeat drawable with the inactive tint; ALL_TRACKS uses
	 * the plain drawable and ONE_TRACK the repeat-one drawable, both with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			switch (mode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				// Repeat is off
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies repeat to the service and to the local playlist, updates the icon, stores
	 * REPEAT_MODE and toasts message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		
		if (playlist != null)
			playlist.repeatMode = repeat;

		updateRepeatIcon(repeat);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * With the refresh item available its action view becomes the progress layout; otherwise the
	 * request is deferred through progressStartPending until onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.refresh_progress);
			progressStartPending = false;
		}
		else
		{
			// Start once the refresh menu item exists
			progressStartPending = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any deferred request.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			refreshItem.setActionView(null);
		
		progressStartPending = false;
	}
	
	/**
	 * Shuffle and repeat modes live in this named file, apart from getPreferences, which holds the
	 * list position and track state.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.belrelix.smhamobeka.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored shuffle mode. Because a default name is passed, getString returns
	 * "SEQUENTIAL" when nothing is stored, so the playlist and service fallbacks run only if no
	 * preferences object is returned; a stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		SharedPreferences prefs;
		String mode;
		
		prefs = getPlayerPrefs();
		mode = null;
		
		if (prefs != null)
			mode = prefs.getString("PLAYLIST_MODE", result.name());
		
		if (mode != null)
		{
			result = Playlist.ShuffleMode.valueOf(mode);
		}
		else
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
		}
		
		return result;
	}

	/**
	 * Same scheme as getShuffleMode under REPEAT_MODE, with OFF as the default when nothing is
	 * stored.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = Playlist.RepeatMode.OFF;
		SharedPreferences prefs;
		String mode;
		
		prefs = getPlayerPrefs();
		mode = null;
		
		if (prefs != null)
			mode = prefs.getString("REPEAT_MODE", result.name());
		
		if (mode != null)
		{
			result = Playlist.RepeatMode.valueOf(mode);
		}
		else
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
		}
		
		return result;
	}
	
	/**
	 * Saves the first fully visible row (0 when none is), plus the playlist's playback state name
	 * and current index, into this activity's private preferences; refreshPlaylistView scrolls
	 * back to the row.
	 */
	private void savePlaylistState()
	{
		if (layoutManager == null)
			return;

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		SharedPreferences prefs;
		
		if (position == RecyclerView.NO_POSITION)
			position = 0;
		
		prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putInt("listIndex", position);
				
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds a playlist matching this one, whatever its playback state.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Installs or updates the adapter, scrolls to the saved row, then acts on a pending auto-play
	 * or restore.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		PlaylistAdapter adapter;
		
		// The adapter is created once, with this activity as both click and menu listener; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457970));
		}
		else
		{
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// A requested track, or track 0 for a restore, starts only when the player is stopped or
		// paused on another playlist, matching the rule in onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playing = playlist.matches(audioService.getPlaylist());

				// Start the requested track if the player is stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && playing == false))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (restorePending)
			{
				boolean playing = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && playing == false))
					playTrack(0);
			}
			else
			{
				// With neither request pending this returns before clearing restorePending.
				return;
			}

			restorePending = false;
		}
	}
	
	/**
	 * Shows message in a single reusable short Toast; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		// Reuse a single Toast so messages don't queue up.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * False for null and for the uri whose fetch last failed; true for any other uri.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Fills the track info fields for dialog 2 from the item and optional remote stream info.
	 */
	private void applyTrackInfo(AudioItem track, ShoutcastInfo remoteTrackInfo)
	{
		String trackInfo;
		
		// Compared by reference with ShoutcastInfo.empty(), the value passed when no remote info
		// was fetched.
		if (remoteTrackInfo == null || remoteTrackInfo == ShoutcastInfo.empty())
		{
			trackInfo = "";
			trackInfoTitle = track.title;
		}
		else
		{
			String nl = System.getProperty("line.separator");
			StringBuilder sb;

			// With a song title the two are stacked. Example: track "Radio", song "Tune" gives
			// "Radio", a blank line, then "Tune".
			trackInfoTitle = (remoteTrackInfo.getSongTitle().length() > 0 ? track.title + nl + nl + remoteTrackInfo.getSongTitle() : track.title);

			sb = new StringBuilder();

			// A non-zero status counts as online; listener counts and bitrate follow on separate
			// lines.
			sb.append(getString((remoteTrackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)));
			sb.append(nl);

			sb.append(getString(R.string.metadata_current_listeners, remoteTrackInfo.currentListeners, remoteTrackInfo.uniqueListeners));
			sb.append(nl);

			sb.append(getString(R.string.metadata_peak_listeners, remoteTrackInfo.peakListeners));
			sb.append(nl);

			sb.append(getString(R.string.metadata_max_listeners, remoteTrackInfo.maxListeners));
			sb.append(nl);

			sb.append(getString(R.string.metadata_bitrate, remoteTrackInfo.bitrate));

			trackInfo = sb.toString();
		}

		trackInfoShoutcast = trackInfo;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = track.description;
	}

	/**
	 * Called when a loader finishes or info must be shown without fetching. Clearing the loader
	 * and pending track first marks the fetch as done; the rest is posted so dialog changes happen
	 * on the handler's thread.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo remoteTrackInfo)
	{
		trackInfoLoader = null;
		pendingTrack = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removes the progress dialog before the info dialog is shown.
					removeDialog(3);
					
					applyTrackInfo(track, remoteTrackInfo);
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewHtml(track.uri);
				}
			});
		}
	}

	/* Overrides */
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio457970_activity_title);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Parent screen class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentNames;
	}

	/**
	 * The answer comes from the shared static checker for the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
    /**
     * Paints the controls with the swatch background unless bgColor is -1, then tints them from
     * fgColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
    	// (-1 & 0xFFFFFFFF) is simply -1.
    	if (bgColor != (-1 & 0xFFFFFFFF))
        {
            toolbarColor = bgColor;
            
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarTheme(fgColor);
    }
    
    /**
     * Sets the active tint from fgColor, or from the toolbar_theme attribute when fgColor is -1
     * (the current value stays if that attribute does not resolve), derives the inactive tint from
     * the same theme, and applies them to the control-bar views.
     */
    private void applyToolbarTheme(int fgColor)
	{
		// -1 means: derive the tint from the toolbar theme
		if (fgColor != (-1 & 0xFFFFFFFF))
		{
			activeTint = fgColor;
		}
		else
		{
			int selected = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			activeTint = (selected != 0 ? ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, selected)) : activeTint);
		}
		
		// inactiveTint starts equal to activeTint and is replaced only when the toolbar theme
		// resolves.
		inactiveTint = activeTint;
		
		int selected = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (selected != 0)
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, selected), activeTint);
		
	    ImageView playView = (ImageView) findViewById(R.id.play);
	    if (playView != null)
	    {
	    	playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	    }
		
	    ImageView pauseView = (ImageView) findViewById(R.id.pause);
	    if (pauseView != null)
	    {
	    	pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView trackView = (TextView) findViewById(R.id.track_title);
	    if (trackView != null)
	    {
	    	trackView.setTextColor(activeTint);
	    }

	    TextView currentView = (TextView) findViewById(R.id.time_current);
	    if (currentView != null)
	    {
	    	currentView.setTextColor(activeTint);
	    }
	    
	    ImageView prevView = (ImageView) findViewById(R.id.prev);
	    if (prevView != null)
	    {
	    	prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView nextView = (ImageView) findViewById(R.id.next);
	    if (nextView != null)
	    {
	    	nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	    }

	    // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
	    // switch them to active when a mode is on.
	    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (shuffleView != null)
	    {
	    	shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeatView != null)
	    {
	    	repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView totalView = (TextView) findViewById(R.id.time_total);
	    if (totalView != null)
	    {
	    	totalView.setTextColor(activeTint);
	    }
	}

	/**
	 * Builds the screen, restores saved state, reads the auto-play request and then obtains a
	 * playlist, either from the manager or from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Needed before onStart, which registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio457970_activity_title);
		
		// The stub is replaced by the music_controls layout; with NO_ID as the inflated id the
		// inflated view keeps the id from that layout.
		ViewStub audioHolder = (ViewStub) findViewById(R.id.music_controls);

		if (audioHolder != null)
		{
			audioHolder.setLayoutResource(R.layout.music_controls);
			audioHolder.setInflatedId(View.NO_ID);

			View inflatedView = audioHolder.inflate();
			if (inflatedView == null)
				audioHolder.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);

		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton) findViewById(R.id.next);

		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeat != null)
			repeat.setOnClickListener(this);

		// Later code uses recyclerView without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appLabelRes == -1)
			appLabelRes = AppLabels.getAppNameResId(this);
		
		// True when track info is showing or being fetched
		boolean trackInfoActive;

		// Track info and status text come back from the saved state; a fetch that was in progress
		// also counts as active track info.
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				trackInfoActive = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}
		
		final Intent intent = getIntent();
		
		if (intent != null)
		{
			// -1 when the intent carries no request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		restorePending = false;

		// The playlist is obtained here only when the manager is not already loading or expanding
		// it.
		if (Audio457970_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio457970_track_types, 
					R.array.Audio457970_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Max age is 24 × 60 × 60 × 1000 = 86,400,000 ms (one day) normally, or 0 while
				// track info is shown or being fetched.
				loadPlaylist(showingTrackInfo == false && trackInfoActive == false ? (24 * 60 * 60 * 1000) : 0);
			}
			else
			{
				// Use built-in expander
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				
				playlistExpander.path = "Audio457970/playlist_885155_532887_457970";
				// fromResources returns the expander to use from here on, so the reassignment
				// keeps the configured object.
				playlistExpander = playlistExpander.fromResources(this, 
												R.array.Audio457970_track_files,
												R.array.Audio457970_track_titles,
												R.array.Audio457970_track_descriptions, 
												R.array.Audio457970_track_types);
				
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				
				// The built-in path builds the list synchronously and shows it at once, without a
				// broadcast.
				playlist = playlistExpander.build();
				
				refreshPlaylistView();
			}
		}
		else
		{
			// The playlist manager is busy; keep using it.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio457970_track_types, R.array.Audio457970_track_files);
			
			// The manager is busy, so its broadcast will deliver the playlist; the spinner is
			// shown only while it is expanding.
			if (Audio457970_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// The hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		int rotation = -1;
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		
		displayRotation = rotation;
		applyToolbarTheme(-1);
	}
	
	/**
	 * Routes control-bar clicks. Play, pause and stop go to the service as intents; previous and
	 * next go through the service only when it holds this playlist, otherwise they just move the
	 * local index; shuffle toggles; repeat cycles through three modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		
		switch (v.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index of the local list is played, or 0 when there is no playlist.
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				
				service.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", index);
				service.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
				
				startService(service);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			
		case R.id.pause:
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);
			}
			
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
			
			break;
			
		case R.id.prev:
			if (isPlayingCurrentPlaylist())
			{
				Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(service);
			}
			else if (playlist != null)
			{
				// Update shared playlist independent of the service.
				playlist.previous();
				// The service is not involved, so only the list's highlight changes.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			break;
			
		case R.id.next:
			if (isPlayingCurrentPlaylist())
			{
				Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(service);
			}
			else if (playlist != null)
			{
				// Update shared playlist independent of the service.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			break;
			
		// Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
		case R.id.indicator_shuffle:
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			
			break;
			
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeat = getRepeatMode();
			
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (repeat)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
				
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
				
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
			
			break;
			
		default:
			;
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, position is valid, the
	 * item is not a live stream, and, for TYPE_RINGTONE, that the device has telephony; the first
	 * failed check shows a long toast and returns. Otherwise SetRingtoneService gets the item,
	 * folder and type.
	 */
	private void setRingtone(int position, int type)
	{
		String message;
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
		{
			message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			// No playlist available. Ringtone cannot be set.
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem currentItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
		
		if (currentItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (currentItem.type.isLiveStream())
		{
			message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(Audio457970.this, SetRingtoneService.class);
		intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_ITEM", currentItem);
		intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int strResId;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			strResId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			strResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			strResId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(strResId);
	}

	/**
	 * Assumes telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		boolean telephonyFound = true;
		
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			telephonyFound = false;
		
		return telephonyFound;
	}

	/**
	 * Inflates the options menu, promotes the share action when enabled, and keeps the refresh
	 * item only when a refresh is needed, starting a deferred spinner on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled)
		{
			MenuItem child = menu.findItem(R.id.share);

			if (child != null)
			{
				child.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (child != null)
				{
					child.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					child.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is captured here so the spinner methods can reach it, and dropped when
		// unused.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressStartPending)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem child = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleModeMenu;
		MenuItem checkedItem;
		int itemId;

		shuffleModeMenu = (child != null ? child.getSubMenu() : null);
		
		if (shuffleModeMenu != null)
		{
			itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			checkedItem = shuffleModeMenu.findItem(itemId);
			
			if (checkedItem != null)
				checkedItem.setChecked(true);
		}

		child = menu.findItem(R.id.repeat_mode);

		SubMenu repeatModeMenu = (child != null ? child.getSubMenu() : null);
		if (repeatModeMenu != null)
		{
			Playlist.RepeatMode currentMode = getRepeatMode();
			
			// Starts at off so an unknown mode still checks an entry.
			itemId = R.id.repeat_mode_off;
			
			switch (currentMode)
			{
			case OFF:
				itemId = R.id.repeat_mode_off;
				break;

			case ONE_TRACK:
				itemId = R.id.repeat_mode_single;
				break;

			case ALL_TRACKS:
				itemId = R.id.repeat_mode_all;
				break;

			default:
				break;
			}
			
			checkedItem = repeatModeMenu.findItem(itemId);
			
			if (checkedItem != null)
				checkedItem.setChecked(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed; dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog resultDialog = null;
		
		switch (id)
		{
			case 2:		// Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder darkBuilder = new android.support.v7.app.AlertDialog.Builder(this);

				darkBuilder.setView(trackInfoView);
				darkBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});

				darkBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				resultDialog = darkBuilder.create();

				break;
				
			case 3:		// Track info pending
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts while a loader is running, and then clears the
						// pending track and removes the dialog.
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;

							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				resultDialog = progressDialog;
				
				break;
				
			default:
				resultDialog = super.onCreateDialog(id);
		}
		
		return resultDialog;
	}
	
	/**
	 * For dialog 2, fills each section and hides any section whose text is empty. For dialog 3,
	 * starts the loader that suits the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// The dialog is only filled while track info should be showing and the view exists.
			if (showingTrackInfo == false || trackInfoView == null)
				return;

			TextView text;
			View heading;

			text = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (text != null)
				text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
			
			heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);

				if (text != null)
					text.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);

				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);

				if (text != null)
					text.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);

				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					
					// The saved scroll offset is posted so it applies after the text is laid out.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);

				if (text != null)
					text.setVisibility(View.GONE);
			}
		}
		
		else if (id == 3)
		{
			// Removal is posted so it runs after this prepare call returns.
			if (pendingTrack == null)
			{
				// The request was cleared before the dialog was prepared.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			else if (pendingTrack.type.isLiveStream())
			{
				// Live stream: fetch its status page for track info.
				if (isNewHtml(pendingTrack.uri))
				{
					// Live stream: its status page is fetched unless that uri failed last time, in
					// which case empty remote info is shown at once.
					final AudioItem track = pendingTrack;

					OnCompleteListener listener = new OnCompleteListener()
					{
						@Override
						public void onLoadComplete(boolean success, Object result)
						{
							// A successful fetch shows the remote info; any failure records the
							// uri so the next request skips the fetch, and shows the track's own
							// fields.
							if (success && result instanceof ShoutcastInfo)
							{
								showTrackInfo(track, (ShoutcastInfo) result);
							}
							else
							{
								lastBadHtml = track.uri;
								showTrackInfo(track, ShoutcastInfo.empty());
							}
						}
					};
					
					HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
					
					trackInfoLoader = htmlTask;
					htmlTask.execute(new String[] { pendingTrack.uri });
				} else {
					showTrackInfo(pendingTrack, ShoutcastInfo.empty());
				}
			}
			else
			{
				// Downloaded file or Asset
				final AudioItem track = pendingTrack;
				// For files and assets the listener shows the track's own fields with empty remote
				// info, whatever the loader returns.
				OnCompleteListener listener = new OnCompleteListener()
				{
					@Override
					public void onLoadComplete(boolean success, Object result)
					{
						showTrackInfo(track, ShoutcastInfo.empty());
					}
				};
				
				if (track.isAsset())
				{
					AssetInfoLoader assetTask = new AssetInfoLoader(listener);
					
					trackInfoLoader = assetTask;
					
					try
					{
						String filename = pendingTrack.uri;
						// Assets are opened relative to the playlist folder when it is set and
						// non-empty. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						
						if (folder != null && "".equals(folder) == false)
							filename = folder + "/" + filename;
						
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the pending state is cleared and the
						// track's own fields are still shown.
						e.printStackTrace();
						trackInfoLoader = null;
						pendingTrack = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(track, ShoutcastInfo.empty());
								}
							});
						}
						
						return;
					}
				}
				
				// Everything that is not a live stream or an asset is loaded by uri with
				// FileInfoLoader.
				FileInfoLoader fileTask = new FileInfoLoader(listener);
				
				trackInfoLoader = fileTask;
				fileTask.execute(new String[] { pendingTrack.uri });
			}
		}
	}
	
	/**
	 * Request 50 returns from the system write-settings screen; if the grant now holds, the
	 * pending ringtone action resumes through handleStorageAction, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:	// Write settings permission
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					handleStorageAction(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Handles the options menu. Items that set consumed to false fall through to the superclass,
	 * whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean consumed = true;
		
		switch (id)
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			break;
			
		// Shuffle items return unconsumed so the default handling can update the checked item.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			consumed = false;	// Let the default handling update the checked item
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			consumed = false;	// Let the default handling update the checked item
			break;
			
		// Repeat items are only consumed when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				consumed = false;
			
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				consumed = false;

			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				consumed = false;
			
			break;
			
		case R.id.refresh:
			// The list position is saved first so the rebuilt list can scroll back to it.
			savePlaylistState();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
			
			break;
			
		// Shares the player's now-playing text plus a remote track's uri, or, when the player has
		// no track, a description of the selected item; an empty result falls back to the app
		// name.
		case R.id.share:
			String message = "";
			
			// Share contents of current player or selected item.
			if (audioService == null || audioService.hasTrack() == false)
			{
				// If we have a playlist, try to get description of selected.
				if (playlist != null && playlist.getCurrentIndex() != -1)
					message = describeNowPlaying(playlist.getCurrentItem());
			}
			else
			{
				// Player is running, and we have its current track.
				
				String currentTitle = audioService.getNowPlayingText();
				
				// The no-track placeholder is never shared as a title.
				if (currentTitle != null && currentTitle.length() > 0 && currentTitle.equals(getString(R.string.no_track)) == false)
					message = getString(R.string.listening_to, currentTitle);
				
				AudioItem currentTrack = audioService.getCurrentItem();
				
				// Include the track's link when it has one.
				if (currentTrack != null && currentTrack.isRemote())
				{
					if (message.length() > 0)
						message += " ";
					
					message += currentTrack.uri;
				}
			}
			
			if (message.length() == 0)
			{
				String appLabel = AppLabels.getLabel(this, appLabelRes);
				message = getString(R.string.listening_to, appLabel);
			}
			
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			
			break;
			
		default:
			consumed = false;
		}
		
		// Unconsumed items go to the superclass, and its false result is returned.
		if (consumed == false)
		{
			if (super.onOptionsItemSelected(item) == false)
				return false;
		}
		
		return true;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and track state are saved whenever the activity leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}
	
	/**
	 * For an expandable playlist, ads are reset and the manager's last status decides what to
	 * redo: EXPANDED expands again, SAVED reloads with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();
			
			PlaylistStatus status = Audio457970_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Flags that the framework is retaining an instance; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves track info, the spinner and refresh flags, expandability and the status text; the
	 * scroll offset is read from the live dialog view first.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the player and cache services if not already bound, registers each receiver once, then
	 * shows the controls from whatever state is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The player is bound with a START action; serviceStarting prevents a second bind before
		// the connection arrives.
		if (serviceBound == false && serviceStarting == false)
		{
			serviceStarting = true;
			
			Intent intent = new Intent("com.belrelix.smhamobeka.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// bindService's result is stored, so a failed bind leaves cacheBound false and is tried
		// again on the next onStart.
		if (cacheBound == false)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belrelix.smhamobeka.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belrelix.smhamobeka.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belrelix.smhamobeka.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belrelix.smhamobeka.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belrelix.smhamobeka.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belrelix.smhamobeka.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.belrelix.smhamobeka.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
			
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belrelix.smhamobeka.Audio457970.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
			
		// Until the service connects this shows the disabled, no-track controls.
		updateControls();
	}
	
	/**
	 * Releases everything onStart acquired: saves an expandable playlist unless the manager is
	 * already saving or expanding it, cancels the cache task, unbinds both services, unregisters
	 * the receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			// Save the playlist unless the playlist manager is already saving or expanding it.
			if (Audio457970_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// A bind still in progress is unbound too, since serviceStarting is set as soon as a bind
		// is requested.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so updateControls and setTrackTitle look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}
	
	/**
	 * Cancels a running info loader and clears the service reference and pending track before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		pendingTrack = null;
		audioService = null;
		stopBlinking();
		
		super.onDestroy();
	}
	
	/**
	 * A row tap starts that track; negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		// Start playing selected track
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds a track's context menu. The item id is always the track position and the group id
	 * selects the action, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, int position)
	{
		if (playlist == null || playlist.isValidIndex(position) == false)
			return;
		
		AudioItem item = playlist.getItem(position);
		
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Only a real item gets the track info entry (group 6) and its title as the header.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry needs telephony as well as being enabled.
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		
		if (notificationMenuEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		
		if (alarmMenuEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		
		if (shareMenuEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		
		// Cache entries (groups 11, 12, 13 and 19) are offered only for cacheable items that are
		// not live streams; cancel needs a bound cache service.
		if (item != null && item.isCacheable() && item.type.isLiveStream() == false)
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
			
			if (cacheService != null)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			
			menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
		}
		
		menu.add(14, position, 0, R.string.audio_context_menu_play_now);
		menu.add(15, position, 0, R.string.audio_context_menu_play_from_start);
		
		// Pause and stop appear only for the current track of the playlist the service holds.
		boolean current = (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
		
		if (current)
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		
		if (audioService != null && (current || cacheService != null))
			menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
	}

	/**
	 * Runs the action chosen in a track's context menu: the group id picks the action and the item
	 * id is the track position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AudioItem currentItem;
		boolean parentConsumed;

		parentConsumed = true;
		currentItem = null;

		int id = menuItem.getItemId();

		// -1 is not a track position, so the superclass handles it.
		if (id == -1)
			return super.onContextItemSelected(menuItem);
		
		int group = menuItem.getGroupId();
		Intent intent = null;
		
		switch (group)
		{
			// Both play-now and play-from-start start the track through playTrack.
			case 14:	// Play
			case 15:	// Stream
			{
				playTrack(id);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:	// Pause
			{
				if (audioService != null && playlist != null)
				{
					// Pause acts only when the selection is the service's current track on this
					// playlist.
					boolean selectionMatchesCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
					
					if (selectionMatchesCurrent)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
					}
				}
				
				break;
			}
			
			case 17:	// Stop
			{
				if (audioService != null && playlist != null)
				{
					boolean selectionMatchesCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
					
					if (selectionMatchesCurrent)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
					}
				}
				
				break;
			}
			
			// Resets a track's saved progress. For the service's current track the player also
			// seeks to 0; for another track the reset needs the cache service.
			case 18:	// Reset Progress
			{
				boolean selectionMatchesCurrent;
				
				// Stop audio (if it is playing this item), reset tracked progress
				boolean dataChanged = false;
				
				if (audioService != null && playlist != null)
				{
					selectionMatchesCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
					
					if (selectionMatchesCurrent)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getUri(id), 0);

						dataChanged = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(id), 0);
						dataChanged = true;
					}
					
					if (dataChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}	
				
				break;
			}

			// -- Cache group handlers
			
			case 12:	// Download Audio
			{
				// Download: a bound cache service is called directly, otherwise a DOWNLOAD intent
				// is sent with AUTOPLAY false.
				if (playlist != null)
				{
					currentItem = playlist.getItem(id);

					if (currentItem != null && currentItem.isCacheable() && currentItem.type.isLiveStream() == false)
					{
						if (cacheService != null)
						{
							cacheService.downloadAudio(currentItem.uri);
						}
						else
						{
							Intent service = new Intent("com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

							service.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", currentItem.uri);
							service.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", false);

							startService(service);
						}
					}
				}
				
				break;
			}

			case 11:	// Download and play
			{
				if (playlist != null)
				{
					currentItem = playlist.getItem(id);

					if (currentItem != null && currentItem.isCacheable() && currentItem.type.isLiveStream() == false)
					{
						// Fresh request codes make each PendingIntent distinct, because
						// PendingIntents that differ only in extras are treated as the same one.
						int requestCode = RequestCodes.next();
						Playlist serviceList = playlist;
						String title = currentItem.title;
						
						// Player intent to run once the download completes
						Intent service = new Intent("com.belrelix.smhamobeka.audio.action.PLAY", null, this, AudioService.class);
						// This PLAY intent, with track index, playlist id and manager prefix, is
						// what runs once the download completes.
						service.putExtra("com.belrelix.smhamobeka.extra.TRACK_INDEX", id);
						service.putExtra("com.belrelix.smhamobeka.extra.PLAYER_TYPE", 0);
						
						if (serviceList != null)
							service.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_ID", serviceList.id);
						
						service.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_MANAGER_PREFIX", Audio457970_PlaylistManager.getActionPrefix());
						
						if (title != null && title.isEmpty() == false)
							service.putExtra("com.belrelix.smhamobeka.extra.TITLE", title);
						
						// Intent that reloads the current playlist
						Intent autoload = Audio457970_PlaylistManager.createLoadIntent(this, "Audio457970_playlist.json");
						// Also carries a PendingIntent that reloads the saved playlist file
						// through the manager.
						service.putExtra("com.belrelix.smhamobeka.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, RequestCodes.next(), autoload, 0));
						
						PendingIntent audioIntent = PendingIntent.getService(this, requestCode, service, 0);
						
						if (audioIntent != null)
						{
							// A bound cache service gets the PendingIntent directly; otherwise it
							// travels in a DOWNLOAD intent with AUTOPLAY true.
							if (cacheService != null)
							{
								cacheService.download(currentItem.uri, false, true, audioIntent);
							}
							else
							{
								Intent downloader = new Intent("com.belrelix.smhamobeka.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

								downloader.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", currentItem.uri);
								downloader.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY", true);
								downloader.putExtra("com.belrelix.smhamobeka.extra.AUTOPLAY_INTENT", audioIntent);

								this.startService(downloader);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}

				break;
			}

			case 13:	// Cancel Download
			{
				// Cancelling a download needs a bound cache service.
				if (playlist != null && cacheService != null)
				{
					currentItem = playlist.getItem(id);

					if (currentItem != null)
						cacheService.cancelDownload(currentItem.uri);
				}
				
				break;
			}

			case 19:	// Delete From Cache
			{
				if (playlist != null)
				{
					currentItem = playlist.getItem(id);

					if (currentItem != null)
					{
						// Deleting a cached file goes through the bound service, or else through a
						// DELETE intent to the cache service.
						if (cacheService != null)
						{
							cacheService.deleteCached(currentItem.uri);
						}
						else
						{
							Intent service = new Intent("com.belrelix.smhamobeka.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

							service.putExtra("com.belrelix.smhamobeka.extra.FROM_URI", currentItem.uri);
							this.startService(service);
						}
					}
				}

				break;
			}

			// -- End of cache group
			
			case 1:		// Ringtone
			{
				// Groups 1, 2 and 3 pass their own number as the request code: with write-settings
				// access granted it goes to the storage step, otherwise it first asks for
				// write-settings access.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						handleStorageAction(1, id);
					}
					else
					{
						handleWriteSettingsPermission(1, id);
					}
				}
				
				break;
			}

			case 2:		// Notification sound
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						handleStorageAction(2, id);
					}
					else
					{
						handleWriteSettingsPermission(2, id);
					}
				}
				
				break;
			}

			case 3:		// Alarm sound
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						handleStorageAction(3, id);
					}
					else
					{
						handleWriteSettingsPermission(3, id);
					}
				}
				
				break;
			}

			case 4:		// Share
			{
				if (shareMenuEnabled)
				{
					// Shares a description of the chosen track; the app-name fallback replaces an
					// empty description.
					String message = "";

					if (playlist != null)
					{
						AudioItem currentAudioItem = playlist.getItem(id);

						if (currentAudioItem != null)
						{
							message = describeNowPlaying(currentAudioItem);

							if (message.length() == 0)
							{
								String appLabel = AppLabels.getLabel(this, appLabelRes);
								message = getString(R.string.listening_to, appLabel);
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");

							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				
				break;
			}
			
			case 6:		// Track info
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);

					if (selectedItem != null)
					{
						// The track is stored before showDialog(3), whose onPrepareDialog starts
						// the loader for it.
						pendingTrack = selectedItem;
						
						showDialog(3);
					}
				}
				
				break;
			}

			default:
				parentConsumed = super.onContextItemSelected(menuItem);
		}
		
		return parentConsumed;
	}
	
	/**
	 * Sets the ringtone once storage access is granted. requestCode is both the action (1
	 * ringtone, 2 notification, 3 alarm) and the permission request code. Example: code 2 for
	 * track 5 with permission granted calls setRingtone(5, TYPE_NOTIFICATION) and clears the
	 * pending values.
	 */
	private void handleStorageAction(int requestCode, int trackIndex)
	{
		// Callers check canWriteSettings() first; this checks WRITE_EXTERNAL_STORAGE.
		
		String[] permissions;
		String message;
		
		int storageResult;
		
		permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
		
		// Stored before the check so a permission result can finish the action later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		storageResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (storageResult != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a confirm dialog explains first; OK requests the permission
			// with the pending code, while cancel or back clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener;
				DialogInterface.OnCancelListener cancelListener;
				
				// Explain why the permission is needed before asking for it.

				clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio457970.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message, clickListener, cancelListener);
			}
			else
			{
				// onRequestPermissionsResult finishes the action using the stored track index.
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		else
		{
			int ringtoneType;
			
			switch (requestCode)
			{
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtone(trackIndex, ringtoneType);
					break;
					
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(trackIndex, ringtoneType);
					break;
					
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtone(trackIndex, ringtoneType);
					break;

				default:
					break;
			}

			// The pending values are cleared once the action has been handed to setRingtone.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone actions; a grant calls setRingtone for the stored
	 * track. Example: code 3 granted sets an alarm sound. The pending values are cleared for every
	 * request code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				
				break;
				
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				
				break;
				
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Asks the user, through a confirm dialog, to allow writing system settings. OK opens the
	 * system screen for this package with request 50; cancel or back clears the pending values.
	 */
	private void handleWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// If the user grants the permission, onActivityResult continues with handleStorageAction.

		DialogInterface.OnClickListener clickListener;
		DialogInterface.OnCancelListener cancelListener;
		
		// Stored so onActivityResult can continue with the same action and track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belrelix.smhamobeka"));
							
						// Request 50 is handled in onActivityResult, which rechecks
						// canWriteSettings.
						startActivityForResult(intent, 50);
						break;
							
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		
		String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(message, clickListener, cancelListener);
	}
}
