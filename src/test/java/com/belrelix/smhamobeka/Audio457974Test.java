/*
 * Drives the Audio457974 screen under Robolectric from the launcher. Every opened screen's
 * ActivityController is kept so that @After can pause, stop and destroy it. Setup clears the
 * LocalBroadcastManager singleton, registers the cache map, starts the sample server and opens the
 * screen, waiting until its adapter holds six rows. Tests cover the saved playlist file, playback
 * controls, modes kept across reopening, track info built from media tags, ring tones, refresh,
 * the row menu's groups, the cache entries and cancelling a download. Slow or failing answers come
 * from plain ServerSockets whose ports are put in http.proxyPort.
 */
package com.belrelix.smhamobeka;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The Audio457974 screen's jobs, started from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio457974Test {
	/**
	 * URL of the remote row, used as the key for cache lookups.
	 */
	private static final String REMOTE = "http://localhost:8000/remote.mp3";

	/**
	 * Controllers of every screen opened in a test, in opening order; get(0) is the one that setup
	 * opened.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private Device device;
	private Audio457974 screen;
	private SampleServer server;

	@Before
	public void openFromLauncher() throws Exception {
		// LocalBroadcastManager is a static that would keep other test classes' screens listening.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		AudioCacheService.registerMap("audio_cache.dat", null);
		server = new SampleServer();
		device = new Device();
		screen = open();
	}

	@After
	public void stopScreensAndServer() {
		// A stopped screen unregisters its receivers, which would otherwise hear the next test's broadcasts.
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		server.close();
	}

	/** Taps the screen's title in the launcher and waits for its expanded list. */
	private Audio457974 open() {
		ListView list = (ListView) device.launch().findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().equals("Tones, streams and a list")) {
				shadowOf(list).performItemClick(i);
			}
		}
		Audio457974 started = (Audio457974) device.openStarted();
		// Robolectric keeps the activity's controller in a private field of its shadow. Holding it
		// lets @After destroy the screen and lets a test replay its lifecycle.
		opened.add(ReflectionHelpers.getField(shadowOf(started), "controller"));
		// Six rows means the remote list has been expanded into the playlist.
		device.runUntil(() -> recycler(started).getAdapter() != null && recycler(started).getAdapter().getItemCount() == 6);
		return started;
	}

	private static RecyclerView recycler(Audio457974 activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) recycler(screen).getAdapter();
	}

	private View row(int position) {
		return recycler(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	private ContextMenu menu(int position) {
		return Device.longPress(row(position));
	}

	private AudioService player() {
		return device.service(AudioService.class);
	}

	private AudioCacheService cache() {
		return device.service(AudioCacheService.class);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		device.run();
	}

	private Menu options() {
		return ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private boolean checked(int id) {
		// onPrepareOptionsMenu sets the check marks from the current modes before the item is
		// read.
		screen.onPrepareOptionsMenu(options());
		return options().findItem(id).isChecked();
	}

	@Test
	public void listIsExpandedThroughItsManagerSavedAndLoadedOnTheNextStart() throws Exception {
		assertEquals("Listed one", adapter().getItem(4).title);
		// Saving is awaited so that the file exists before it is edited.
		device.runUntil(() -> Audio457974_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

		Path saved = screen.getFileStreamPath("Audio457974_playlist.json").toPath();
		// Renaming an entry inside the saved file tells it apart from a fresh expansion: "Saved
		// two" at row 5 after reopening shows that the list came from the file.
		Files.write(saved, new String(Files.readAllBytes(saved), UTF_8).replace("Listed two", "Saved two").getBytes(UTF_8));
		screen.finish();
		screen = open();
		assertEquals("Saved two", adapter().getItem(5).title);
	}

	@Test
	public void rowTapAndControlsPlayPauseSkipAndSeek() {
		row(1).performClick();
		device.run();
		assertTrue(player().isPlaying());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(row(1).isActivated());

		click(R.id.pause);
		assertTrue(player().isPaused());
		int before = screen.findViewById(R.id.time_current).getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// While paused, the current time flashes, so its visibility has changed after 600 ms.
		assertTrue(before != screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		// From Tone B, next goes to row 2, Live stream; two prev steps then return to row 0, Tone
		// A.
		click(R.id.next);
		assertEquals("Live stream", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));
		assertTrue(row(0).isActivated());

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true; 30000 ms must put the player within
		// 1000 ms of it and show "0:30".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		device.run();
		assertEquals(30000, player().getCurrentPosition(), 1000);
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// The repeat button set single and this item sets all; reopening must show shuffle on and
		// repeat all.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		screen.finish();
		screen = open();
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		// From all, the repeat button turns repeat off, and reopening must keep that together with
		// shuffle off.
		click(R.id.indicator_repeat);
		screen.finish();
		screen = open();
		assertTrue(checked(R.id.shuffle_mode_off) && checked(R.id.repeat_mode_off));
	}

	/** The visible texts of a row's track info, read and closed with OK. */
	private String trackInfo(int position) {
		device.choose(screen, menu(position), 6);
		// Waits until the latest dialog is a showing support AlertDialog, the type that the button
		// lookup below casts to.
		device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Robolectric's showDialog prepares a managed dialog only when it creates it; Android does on every show.
		screen.onPrepareDialog(2, dialog);
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				shown.append(view.getText()).append('|');
			}
		}
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		device.run();
		return shown.toString();
	}

	/**
	 * Registers title, artist, album and year for a data source, so that the dialog's tag sections
	 * have known values.
	 */
	private static void tags(DataSource source, String title) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
	}

	@Test
	public void trackInfoForBundledFileRemoteFileAndLiveStream() {
		// Any source opened from a file descriptor is keyed as "bundled", so the tags below reach
		// the bundled tone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		tags(DataSource.toDataSource("bundled"), "A440");
		// The bundled tone shows its title tag "A440" instead of the row title, followed by
		// artist, album and year.
		assertEquals("A440|Sample Artist|Sample Album|2018|", trackInfo(0));
		// An empty title tag makes the dialog fall back to the row title "Remote file", while the
		// other tags still show.
		tags(DataSource.toDataSource(REMOTE, new HashMap<>()), "");
		assertEquals("Remote file|Sample Artist|Sample Album|2018|", trackInfo(3));

		assertEquals("Live stream\n\nSample Song|Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\n"
				+ "Maximum listeners: 50\nBitrate: 128 kbps|", trackInfo(2));
	}

	@Test
	public void shareSendsTheTracksText() {
		device.choose(screen, menu(3), 4);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Remote file http://localhost:8000/remote.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

		row(1).performClick();
		device.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void soundsAreSetForABundledTrackAndRefusedForTheLiveStream() {
		// Each pair holds a menu group and the ringtone type that the group should set.
		int[][] kinds = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
		for (int[] kind : kinds) {
			assertTrue(device.choose(screen, menu(0), kind[0]));
			device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, kind[1]) != null);
		}
		// The last toast is awaited so that the alarm sound choice has finished before the stream
		// is tried.
		device.runUntil(() -> "Tone A is now your alarm sound".equals(ShadowToast.getTextOfLatestToast()));
		device.choose(screen, menu(2), 3);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReExpandsWithTheSpinnerAndKeepsThePlace() {
		LinearLayoutManager layout = (LinearLayoutManager) recycler(screen).getLayoutManager();
		recycler(screen).scrollToPosition(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int first = layout.findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		// The item at row 4 is kept to check that refresh builds new items, not only redraws the
		// old ones.
		AudioItem listed = adapter().getItem(4);

		// Clicking refresh gives the item an action view as a spinner until the expansion ends.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		MenuItem refresh = options().findItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		device.runUntil(() -> refresh.getActionView() == null);
		assertNotSame(listed, adapter().getItem(4));
		assertEquals("Listed one", adapter().getItem(4).title);
		// The first fully visible row is the same after the new list arrives.
		assertEquals(first, layout.findFirstCompletelyVisibleItemPosition());

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * True if any entry of the menu belongs to the group.
	 */
	private boolean offers(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void rowMenuOffersDownloadsOnlyForTheRemoteFileAndPauseOnlyForTheCurrentRow() {
		// Groups 11, 12, 13 and 19 appear on the remote row, and on neither the stream row nor the
		// bundled row.
		for (int group : new int[] {11, 12, 13, 19}) {
			assertTrue(offers(menu(3), group));
			assertFalse(offers(menu(2), group) || offers(menu(0), group));
		}
		// Groups 16 and 17 need the row to be current: they are absent before group 14 plays row
		// 3, present after it, and absent on row 1.
		assertFalse(offers(menu(3), 16) || offers(menu(3), 17));
		device.choose(screen, menu(3), 14);
		assertTrue(offers(menu(3), 16) && offers(menu(3), 17));
		assertFalse(offers(menu(1), 16));
	}

	private String cachedPath() {
		return cache().getCacheItem(REMOTE).fileName;
	}

	@Test
	public void cacheEntriesOnTheRemoteFile() {
		device.choose(screen, menu(3), 11);
		device.runUntil(() -> player().getCurrentItem() != null && player().isPlaying());
		assertEquals("Remote file", player().getNowPlayingText());
		// Group 11 downloads and plays, and the cache then holds the file on disk.
		assertTrue(cache().isCached(REMOTE) && new java.io.File(cachedPath()).exists());

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Seeking to 30 s first makes the later return to 0 by group 18 observable.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		assertTrue(device.choose(screen, menu(3), 16));
		assertTrue(player().isPaused());
		assertTrue(device.choose(screen, menu(3), 18));
		assertEquals(0, player().getCurrentPosition(), 1000);
		assertTrue(device.choose(screen, menu(3), 17));
		assertTrue(player().isStopped());
		assertTrue(device.choose(screen, menu(3), 15));
		assertTrue(player().isPlaying());

		// Held before group 19 removes the download and clears the file name.
		java.io.File file = new java.io.File(cachedPath());
		device.choose(screen, menu(3), 19);
		device.runUntil(() -> !file.exists());
		assertFalse(cache().isCached(REMOTE));
		device.choose(screen, menu(3), 12);
		device.runUntil(() -> cache().isCached(REMOTE));
		assertTrue(device.choose(screen, menu(1), 14));
		assertEquals("Tone B", player().getNowPlayingText());
	}

	@Test
	public void backOnTheScreenTheCacheSyncDropsADownloadWhoseFileIsGone() {
		device.choose(screen, menu(3), 12);
		device.runUntil(() -> cache().isCached(REMOTE));
		// The file is deleted while the screen is stopped, so it is already gone when restart
		// brings the screen back; the cache must then drop the entry.
		opened.get(0).pause().stop();
		assertTrue(new java.io.File(cachedPath()).delete());
		opened.get(0).restart().start().resume();
		device.runUntil(() -> !cache().isCached(REMOTE));
	}

	@Test
	public void cancelStopsADownloadUnderWay() throws Exception {
		// Port 0 takes a free loopback port and a backlog of 1 serves the single download. The 10
		// s timeout makes accept fail instead of hanging if no request comes.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			slow.setSoTimeout(10000);
			System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
			device.choose(screen, menu(3), 12);
			try (Socket download = slow.accept()) {
				OutputStream out = download.getOutputStream();
				// The header promises two body bytes but only one is sent, so the download is
				// still reading when cancel is chosen.
				out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 2\r\n\r\n-".getBytes(UTF_8));
				out.flush();
				device.choose(screen, menu(3), 13);
				// The last byte lets the pending read return so the download can end; the state
				// must then be CANCELLED.
				out.write('-');
				out.flush();
				device.runUntil(() -> cache().getCacheItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
			}
		}
		// A cancelled download leaves nothing cached.
		assertFalse(cache().isCached(REMOTE));
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		String proxy = System.getProperty("http.proxyPort");
		// The socket is closed before use, so its port has no listener and the status page fetch
		// fails.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
		}
		assertEquals("Live stream|", trackInfo(2));
		System.setProperty("http.proxyPort", proxy);
		// With the proxy restored, the second dialog still lacks the status section, so the stream
		// is not asked again.
		assertEquals("Live stream|", trackInfo(2));
	}
}
