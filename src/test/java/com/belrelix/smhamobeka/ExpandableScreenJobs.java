/*
 * Shared test body for the expandable audio screens; a subclass supplies the screen class and its
 * launcher title. Before each test, it clears the static LocalBroadcastManager, passes the cache
 * file name to AudioCacheService.registerMap, and starts the sample server and a Device. It then
 * opens the screen from the launcher list and waits until the recycler shows the six expanded
 * rows. Tests act the way a user does, through rows, buttons, the toolbar menu, context-menu
 * groups and dialogs, and call device.run or runUntil so that services and background threads
 * finish before an assertion. After each test, the device's receivers are unregistered before the
 * server closes.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The jobs of an audio screen whose list holds a remote list to expand (Audio457982, and Audio457979
 * built from it), started from the launcher as a user would. Rows after expansion: Tone A, Tone B,
 * Live stream, Remote file, Listed one, Listed two.
 */
abstract class ExpandableScreenJobs {
	/**
	 * The activity class the launcher row must open; open asserts it.
	 */
	private final Class<? extends Activity> screenClass;
	/**
	 * Launcher list item text, matched exactly; it is also the first text the screen shows.
	 */
	private final String title;
	Device device;
	Activity screen;
	/**
	 * Replaced by tests that restart the server; stopServer closes whichever instance is current.
	 */
	private SampleServer server;

	ExpandableScreenJobs(Class<? extends Activity> screenClass, String title) {
		this.screenClass = screenClass;
		this.title = title;
	}

	@Before
	public void openFromLauncher() throws Exception {
		// The support library's LocalBroadcastManager is a static that outlives a test's app, with the
		// receivers of earlier tests' screens, which would answer this screen's manager too.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		AudioCacheService.registerMap("audio_cache.dat", null);
		server = new SampleServer();
		// Created after the broadcast manager reset, so the Device's services and receivers belong
		// to the new manager.
		device = new Device();
		screen = open();
	}

	@After
	public void stopServer() {
		// Receivers are unregistered before the server goes away, so background work that still
		// fails or finishes broadcasts to no one.
		device.close();
		server.close();
	}

	private Activity open() {
		ListView list = (ListView) device.launch().findViewById(R.id.list);
		int position = 0;
		// Scans the launcher adapter row by row until its item equals the title; the title must be
		// present.
		while (!title.equals(list.getAdapter().getItem(position))) {
			position++;
		}
		shadowOf(list).performItemClick(position);
		// Starts the activity that the item click asked for, as the system would.
		Activity opened = device.openStarted();
		assertSame(screenClass, opened.getClass());
		RecyclerView recycler = (RecyclerView) opened.findViewById(R.id.recycler);
		// Expansion runs off the main thread; six rows means the remote list entry has been
		// replaced by its two listed entries.
		device.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 6);
		return opened;
	}

	private List<String> titles() {
		// Titles are read from the adapter's items rather than from views, so rows that are not
		// laid out also count.
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	private View row(int position) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only rows that RecyclerView has laid out have a holder; tests use positions 0 to 3.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	ContextMenu menu(int position) {
		return Device.longPress(row(position));
	}

	private AudioService player() {
		return device.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private Menu options() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private boolean checked(int id) {
		// The menu's checked states are set in onPrepareOptionsMenu, so it runs before each read.
		screen.onPrepareOptionsMenu(options());
		return options().findItem(id).isChecked();
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedOnTheNextStart() {
		assertEquals(title, Device.texts(screen).get(0));
		assertEquals(Arrays.asList("Tone A", "Tone B", "Live stream", "Remote file", "Listed one", "Listed two"), titles());
		// The manager's preferences are named after the screen's simple class name; STATUS becomes
		// SAVED once the expanded list is written.
		android.content.SharedPreferences manager = screen.getSharedPreferences(
				"com.belrelix.smhamobeka." + screenClass.getSimpleName() + ".PlaylistManager", 0);
		device.runUntil(() -> "SAVED".equals(manager.getString("STATUS", null)));
		assertTrue(new File(screen.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").exists());
		// Up navigation must start Activity000 and finish this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());

		// With the server gone, the listed entries can only come from the saved file.
		server.close();
		// The six rows must still appear, because the only source left for them is the saved JSON
		// file.
		screen = open();
		assertEquals("Listed two", titles().get(5));
	}

	@Test
	public void rowTapAndControlsPlayPauseSkipAndSeek() {
		// The row tap starts AudioService, and run delivers that start.
		row(0).performClick();
		device.run();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals("Tone A", text(R.id.track_title));
		// 60000 ms, the length Device gives every source, is shown as 1:00.
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(row(0).isActivated());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// fromUser is true, as for a drag; 30000 ms moves the player and shows as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		device.run();
		assertEquals(30000, player().getCurrentPosition(), 1000);
		assertEquals("0:30", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		device.run();
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		// While paused, the current-time view's visibility must change within 600 ms of looper
		// time.
		int before = screen.findViewById(R.id.time_current).getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(before != screen.findViewById(R.id.time_current).getVisibility());

		screen.findViewById(R.id.next).performClick();
		device.run();
		assertEquals("Tone B", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		screen.findViewById(R.id.prev).performClick();
		device.run();
		assertEquals("Tone A", player().getNowPlayingText());
		// Pause and play are both clicked before a single run, so their intents are delivered in
		// that order.
		screen.findViewById(R.id.pause).performClick();
		screen.findViewById(R.id.play).performClick();
		device.run();
		assertTrue(player().isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		// Toggles both modes from the indicators; the repeat click's toast names the mode it
		// reached, and the menu then sets repeat-all.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));

		// Finishing and reopening the screen must keep both modes.
		screen.finish();
		screen = open();
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertTrue(checked(R.id.shuffle_mode_off));
	}

	/** Asks for a row's track info; the texts the dialog shows, '|' after each. */
	private String trackInfo(int position) {
		// Context-menu group 6 asks for track info; the answer may come from a background thread,
		// so the test waits for a showing AlertDialog.
		device.choose(screen, menu(position), 6);
		device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Robolectric's showDialog prepares a managed dialog only when it creates it; Android does on every show.
		ReflectionHelpers.callInstanceMethod(screen, "onPrepareDialog", ClassParameter.from(int.class, 2),
				ClassParameter.from(Dialog.class, dialog));
		// Only visible fields are collected, each followed by '|', so a missing field leaves no
		// empty slot.
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				shown.append(view.getText()).append('|');
			}
		}
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Closing the dialog may post work, which runs before the next request.
		device.run();
		return shown.toString();
	}

	@Test
	public void trackInfoForBundledFileRemoteFileAndLiveStream() {
		// A bundled tone shows its title and nothing else.
		assertEquals("Tone A|", trackInfo(0));

		// The shadow retriever answers only for a data source equal to this URL with an empty
		// header map.
		DataSource remote = DataSource.toDataSource("http://localhost:8000/remote.mp3", new HashMap<>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		assertEquals("Remote file|Sample Artist|Sample Album|2018|", trackInfo(3));

		// The live stream's info adds the status page's song and listener figures, which
		// SampleServer serves.
		String live = trackInfo(2);
		assertTrue(live, live.startsWith("Live stream\n\nSample Song|") && live.contains("Stream is online")
				&& live.contains("Listeners: 3 (2 unique)") && live.contains("Peak listeners: 7")
				&& live.contains("Maximum listeners: 50") && live.contains("Bitrate: 128 kbps"));
	}

	@Test
	public void aScreenRecreatedWhileAskingABundledTracksInfoShowsItBeforeItsListIsBack() {
		// Track info is requested without running the looper, so the request is still pending when
		// the activity is recreated.
		ContextMenu menu = menu(0);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		// The recreate goes through the shadow's own controller, so the new activity replaces the
		// old one the way a configuration change would.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
		screen = controller.recreate().get();
		// Android restores the progress dialog, and prepares it, before the list is loaded again;
		// Robolectric's managed dialogs are not saved, so the restore is done here.
		screen.showDialog(3);
		device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Tone A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		// This server has no context, so every request sent to it gets a 404, and the stream's
		// status page fails.
		HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		empty.start();
		// Only the proxy port is changed, so the status request reaches the empty server.
		System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
		try {
			assertEquals("Live stream|", trackInfo(2));
		} finally {
			empty.stop(0);
		}
		server.close();
		// A working server again; the info still shows only the title because the screen does not
		// ask again for a status page that failed.
		server = new SampleServer();
		assertEquals("Live stream|", trackInfo(2));
	}

	@Test
	public void theInfoDialogWithoutATrackSaysSo() {
		// Dialog 3 with no track selected must give a toast instead of the info.
		screen.showDialog(3);
		device.run();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTracksText() {
		// Group 4 on the remote row shares "Listening to" followed by the title and the URL.
		device.choose(screen, menu(3), 4);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Remote file http://localhost:8000/remote.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void soundsAreSetForABundledTrackAndRefusedForTheLiveStream() {
		// Each pair is a context-menu group and the RingtoneManager type it must set.
		int[][] kinds = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
		for (int[] kind : kinds) {
			assertTrue(device.choose(screen, menu(0), kind[0]));
			// Setting a sound finishes off the main thread, so the test waits for the default URI
			// of that type.
			device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, kind[1]) != null);
		}
		device.runUntil(() -> "Tone A is now your alarm sound".equals(ShadowToast.getTextOfLatestToast()));
		// Group 3 on the live stream row is refused at once with a toast.
		device.choose(screen, menu(2), 3);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReExpandsWithTheSpinnerAndGoToCurrentTrackSaysThereIsNone() {
		RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// While the refresh runs, its menu item shows an action view as a spinner, and it must
		// lose that view when expansion ends.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(options().findItem(R.id.refresh).getActionView());
		device.runUntil(() -> options().findItem(R.id.refresh).getActionView() == null);
		// Refreshing updates the same adapter instead of installing a new one.
		assertSame(adapter, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
		assertEquals(6, adapter.getItemCount());

		// With nothing playing, going to the current track only shows a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * An empty file name means the cache holds no copy, which this reports as null.
	 */
	private File cached() {
		AudioCacheService cache = device.service(AudioCacheService.class);
		String path = cache.getCacheItem("http://localhost:8000/remote.mp3").fileName;
		return path.isEmpty() ? null : new File(path);
	}

	@Test
	public void cacheEntriesOnTheRemoteFile() {
		// Group 11 on the remote row plays it after caching; isStreaming false shows that the
		// local copy is playing.
		device.choose(screen, menu(3), 11);
		device.runUntil(() -> player().getCurrentItem() != null && player().isPlaying());
		assertEquals("Remote file", player().getNowPlayingText());
		assertTrue(cached().exists());
		assertFalse("plays the downloaded copy", player().isStreaming());

		// Groups 16, 18, 17 and 15 on the same row act as pause, seek to start, stop and play,
		// each checked right after.
		assertTrue(device.choose(screen, menu(3), 16));
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		assertTrue(device.choose(screen, menu(3), 18));
		assertEquals(0, player().getCurrentPosition(), 1000);
		assertTrue(device.choose(screen, menu(3), 17));
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
		assertTrue(device.choose(screen, menu(3), 15));
		assertTrue(player().isPlaying());

		File file = cached();
		// Group 19 deletes the cached file and group 12 downloads it again, both off the main
		// thread.
		device.choose(screen, menu(3), 19);
		device.runUntil(() -> !file.exists());
		device.choose(screen, menu(3), 12);
		device.runUntil(() -> cached() != null && cached().exists());
		device.choose(screen, menu(3), 13);
		// Group 14 on row 1 makes Tone B the track now playing.
		assertTrue(device.choose(screen, menu(1), 14));
		assertEquals("Tone B", player().getNowPlayingText());
	}
}
