/*
 * Drives AudioService directly under Robolectric, with no screen in between. setUp makes every
 * media source last 60000 ms, registers a local receiver that records each service broadcast as
 * text, and only then creates the service. Tests pass intents to onStartCommand through send and
 * fake a track's end through endTrack, and both idle the main looper before any assertion. The
 * recorded list lets a test check the exact order of track, text, state and position broadcasts.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PLAY = "com.belrelix.smhamobeka.audio.action.PLAY";
	private static final String EXTRA = "com.belrelix.smhamobeka.extra.";

	/**
	 * Filled in delivery order by the receiver from setUp. Each entry is the action without its
	 * 34-character broadcast prefix, followed by the value of each of the four extras that is
	 * present, separated by spaces.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// Every data source reports a 60000 ms duration, which the getDuration assertion relies
		// on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction("com.belrelix.smhamobeka.broadcast." + action);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example, "com.belrelix.smhamobeka.broadcast.STATE_CHANGED" carrying state
				// Playing is recorded as "STATE_CHANGED Playing".
				String text = intent.getAction().substring(34);
				// The extras are checked in a fixed order, so an entry's text does not depend on
				// the order of the bundle.
				for (String extra : new String[] { "STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE" })
					if (intent.hasExtra(EXTRA + extra))
						text += " " + intent.getExtras().get(EXTRA + extra);
				broadcasts.add(text);
			}
		}, filter);
		// The receiver is registered before the service is created, so the list also holds
		// whatever the service sends from creation on.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * Builds three remote tracks titled A, B and C, with the four arrays of equal length; the id
	 * is what lets a test tell loaded lists apart.
	 */
	private static Playlist playlist(String id) {
		return new Playlist.PlaylistExpander(id, null).expand(
				new String[] { "http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3" },
				new String[] { "A", "B", "C" }, new String[] { "", "", "" },
				new String[] { "REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE" }).build();
	}

	private void send(String action, int index) {
		// The start id is always 1; -1 is passed where no track index applies, as for pause,
		// resume and stop.
		service.onStartCommand(new Intent(action, null, service, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
		// The service's work and its broadcasts are posted to the main looper, so nothing is
		// visible until it idles.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void endTrack() {
		// service.player is read again on each call because the service may set a different player
		// for each track.
		shadowOf(service.player).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesAdvancesAndStops() {
		Playlist list = playlist("Audio01/playlist_1");
		service.setPlaylist(list);

		send(PLAY, 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
		assertEquals(1, list.getCurrentIndex());
		// TRACK_INDEX 1 selects the second URL, so the player's data source must be b.mp3.
		assertEquals(DataSource.toDataSource("http://localhost/b.mp3"), shadowOf(service.player).getDataSource());
		service.seekTo(5000);
		send(service.getPauseAction(), -1);
		send(PLAY, -1);		// resumes the paused track
		assertEquals(5000, service.getCurrentPosition(), 1000);	// the clock may move while the player runs
		assertEquals(60000, service.getDuration());

		endTrack();			// next track
		assertEquals("C", service.getCurrentItem().title);
		endTrack();			// past the last one under RepeatMode.OFF
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(shadowOf(service).isStoppedBySelf());

		// With ONE_TRACK, the end of A plays A again, which is why A's track, text and state
		// broadcasts appear twice in the expected list.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(PLAY, 0);
		endTrack();
		assertEquals("A", service.getCurrentItem().title);
		send(service.getStopAction(), -1);
		// Stopping leaves the service with no player.
		assertNull(service.player);

		// Pause and resume produce only state changes, and the seek produces one POSITION_CHANGED
		// carrying 5000; every new track sends TRACK_CHANGED, then its text, then Preparing and
		// Playing.
		assertEquals(Arrays.asList(
				"TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing", "STATE_CHANGED Playing",
				"POSITION_CHANGED 5000", "STATE_CHANGED Paused", "STATE_CHANGED Playing",
				"TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED C", "STATE_CHANGED Preparing", "STATE_CHANGED Playing",
				"STATE_CHANGED Stopped",
				"TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED A", "STATE_CHANGED Preparing", "STATE_CHANGED Playing",
				"TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED A", "STATE_CHANGED Preparing", "STATE_CHANGED Playing",
				"STATE_CHANGED Stopped"), broadcasts);
	}

	@Test
	public void downloadThenPlayWaitsForItsPlaylist() {
		service.setPlaylist(playlist("Audio01/playlist_1"));
		// The PendingIntent wrapping this intent is how the service asks for the missing playlist;
		// the test only checks that a LOAD service start results.
		Intent load = new Intent("LOAD").setClassName(service, "com.belrelix.smhamobeka.Audio457970_PlaylistManager");
		Intent play = new Intent(PLAY, null, service, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "Audio02/playlist_2")
				.putExtra(EXTRA + "TITLE", "C")	// the track moved in the loaded list
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, load, 0));
		// The requested PLAYLIST_ID differs from the current list's id, so the service starts the
		// load instead of playing, and stays Stopped.
		service.onStartCommand(play, 0, 1);
		assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		// A loaded list with a different id does not satisfy the pending play, so the state is
		// still Stopped.
		AudioService.onPlaylistLoaded(playlist("Audio03/playlist_3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		Playlist loaded = playlist("Audio02/playlist_2");
		AudioService.onPlaylistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(loaded, service.getPlaylist());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// The TITLE extra wins over TRACK_INDEX: C sits at index 2 in the loaded list, so playback
		// starts there and not at 1.
		assertEquals(2, loaded.getCurrentIndex());
	}
}
