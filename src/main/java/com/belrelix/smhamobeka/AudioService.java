package com.belrelix.smhamobeka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist handed to it by a screen (setPlaylist) and tells the screens about it
 * through local broadcasts. Screens send the play, pause, stop, next and previous intents with
 * startService, so playback outlives their binding; a stopped service stops itself.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/** Sent as the STATE extra by name(); the screens read it back with valueOf. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.belrelix.smhamobeka.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.belrelix.smhamobeka.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.belrelix.smhamobeka.audio.action.STOP";
	private static final String ACTION_NEXT = "com.belrelix.smhamobeka.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.belrelix.smhamobeka.audio.action.PREVIOUS";

	private static final String EXTRA = "com.belrelix.smhamobeka.extra.";
	private static final String BROADCAST = "com.belrelix.smhamobeka.broadcast.";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' worker threads. */
	private static volatile AudioService instance;

	/** Start offset (ms) for the next track that starts playing; used once. */
	public int startPosition;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AudioManager audioManager;
	private NotificationManager notificationManager;
	MediaPlayer player;

	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile String nowPlayingText;
	private boolean autoResume;
	private boolean pausedByFocusLoss;

	// A download-then-play request waiting for its playlist to be loaded
	private String pendingId;
	private int pendingIndex;
	private String pendingTitle;
	private PendingIntent pendingLoad;

	/**
	 * Called on a playlist manager's worker thread after a load. Finishes a PLAY that waits for
	 * this playlist, on the main thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;

		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playLoaded(loaded);
				}
			});
		}
	}

	/**
	 * Called on a playlist manager's worker thread after an expansion, with the expanded list. A
	 * PLAY that waits for this list, whose load found nothing saved, sends its load intent once
	 * more: the manager runs it after saving the expanded list.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = instance;

		if (service != null && expanded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.reloadPending(expanded);
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		notificationManager.cancel(NOTIFICATION_ID);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);

		if (ACTION_PLAY.equals(action))
			onPlayIntent(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			playTrack(playlist.getCurrentIndex());
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			playTrack(playlist.getCurrentIndex());
		}

		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Swaps the list without touching playback; the caller has set the list's index to the
	 * playing item.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether playback resumes by itself when another app gives the audio back. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is prepared, so its duration, position and title hold. */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The current item comes from the network, not from the app's assets or the audio cache. */
	public boolean isStreaming() {
		AudioItem item = currentItem;
		return item != null && !item.isAsset() && cachedFile(item) == null;
	}

	/** The downloaded copy of a remote item that the audio cache keeps, or null. */
	private static String cachedFile(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		return cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()
				? cache.getFilePath(item.uri) : null;
	}

	/** Position in ms, or -1 when no track is prepared. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, or -1 when no track is prepared or it is a live stream. */
	public int getDuration() {
		AudioItem item = currentItem;
		return hasTrack() && item != null && !item.type.isLiveStream() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = playlist;
		if (list != null)
			list.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * PLAY: with a PLAYLIST_ID other than the current list's, the request waits for that list:
	 * its load intent is sent and onPlaylistLoaded finishes the request.
	 */
	private void onPlayIntent(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			pendingId = id;
			pendingIndex = index;
			pendingTitle = intent.getStringExtra(EXTRA + "TITLE");

			pendingLoad = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			sendPendingLoad();
			return;
		}

		play(index);
	}

	private void sendPendingLoad() {
		try {
			if (pendingLoad != null)
				pendingLoad.send();
		} catch (PendingIntent.CanceledException e) {
			pendingId = null;
		}
	}

	private void reloadPending(Playlist expanded) {
		if (pendingId != null && pendingId.equals(expanded.id)) {
			sendPendingLoad();
			pendingLoad = null;
		}
	}

	private void playLoaded(Playlist loaded) {
		if (pendingId == null || !pendingId.equals(loaded.id))
			return;

		int index = pendingIndex;
		AudioItem item = loaded.getItem(index);

		// The title tells which track was meant if the loaded list's order differs.
		if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
			for (int i = 0; i < loaded.size(); i++) {
				if (pendingTitle.equals(loaded.getItem(i).title)) {
					index = i;
					break;
				}
			}
		}

		pendingId = null;
		playlist = loaded;
		play(index);
	}

	/**
	 * Plays the item at index (-1: the list's current item, or the first), resuming it if it
	 * is paused.
	 */
	private void play(int index) {
		if (playlist == null)
			return;

		if (index < 0)
			index = Math.max(playlist.getCurrentIndex(), 0);

		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.areSame(currentItem, playlist.getItem(index)))
			resume();
		else
			playTrack(index);
	}

	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);

		if (item == null)
			return;

		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = (item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		setState(PlaybackState.Preparing);

		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				String cached = cachedFile(item);
				player.setDataSource(cached != null ? cached : item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0)
			mp.seekTo(startPosition);
		startPosition = 0;

		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the list moves on as its repeat mode says (its order is the shuffled
	 * one); past the last track under OFF it has no current track and playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);

		if (playlist.getCurrentIndex() < 0)
			stop();
		else
			playTrack(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && pausedByFocusLoss && state == PlaybackState.Paused)
				resume();
			pausedByFocusLoss = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlaybackState.Playing) {
			pause();
			pausedByFocusLoss = true;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			pause();
		}
	}

	private void fail() {
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.playback_error, nowPlayingText)));
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			pausedByFocusLoss = false;
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		audioManager.abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;

		if (playlist != null)
			playlist.playbackState = newState;

		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", 0));

		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
			notificationManager.cancel(NOTIFICATION_ID);
		} else if (newState == PlaybackState.Paused) {
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, buildNotification());
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	/** Opens the playlist's screen; offers pause or play, next and stop. */
	private Notification buildNotification() {
		boolean paused = (state == PlaybackState.Paused);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(!paused)
				.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
						getString(paused ? R.string.playback_play : R.string.playback_pause),
						serviceIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.playback_next), serviceIntent(ACTION_NEXT))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.playback_stop), serviceIntent(ACTION_STOP));

		Playlist list = playlist;
		if (list != null && list.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, list.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		return builder.build();
	}

	private PendingIntent serviceIntent(String action) {
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
