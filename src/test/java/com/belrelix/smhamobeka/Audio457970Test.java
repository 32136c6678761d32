/*
 * Drives the Audio457970 screen end to end under Robolectric. Before each test the cache map is
 * registered, the sample server is started and the screen is opened from its launcher entry, and
 * setup waits for the remote list's entries. @After closes Device, any substitute server and the
 * sample server. Tests act through row taps, long-press menu groups picked with Device.choose, the
 * toolbar menu and the seek bar. They then read the player and cache services, toasts, dialogs and
 * started intents, after driving queued work with run or runUntil. Network answers are changed by
 * pointing http.proxyPort at a substitute HttpServer from serveInstead.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The Audio457970 screen's jobs, started from the launcher as a user would, then its own rules. */
@RunWith(RobolectricTestRunner.class)
public class Audio457970Test {
	/**
	 * URL of the remote file row; the cache service is queried by it and the shared text for that
	 * row ends with it.
	 */
	private static final String REMOTE = "http://localhost:8000/remote.mp3";
	private Device device;
	private Audio457970 screen;
	private SampleServer server;
	/**
	 * Substitute server started by serveInstead; it stays null in tests that keep the sample
	 * server's answers.
	 */
	private HttpServer other;

	@Before
	public void openFromLauncher() throws Exception {
		AudioCacheService.registerMap("audio_cache.dat", null);
		server = new SampleServer();
		device = new Device();
		open();
	}

	@After
	public void stopServers() {
		device.close();
		if (other != null)
			other.stop(0);
		server.close();
	}

	/** Opens the screen from the launcher and waits for its list, with the remote list's entries. */
	private void open() {
		// The launcher activity lists each screen by name, and the loop clicks the entry whose
		// text matches.
		ListView list = (ListView) device.launch().findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().equals("Tones, streams and lists"))
				shadowOf(list).performItemClick(i);
		// openStarted picks up the activity that the click started, so the click has to happen
		// first.
		screen = (Audio457970) device.openStarted();
		// "Listed two" is the last entry the remote list adds, so waiting for it means all six
		// rows are loaded before a test begins.
		device.runUntil(() -> titles().contains("Listed two"));
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		PlaylistAdapter adapter = (PlaylistAdapter) screen.recyclerView.getAdapter();
		// The adapter can be missing while the list loads; the result is then empty, and the
		// caller's wait condition stays false instead of throwing.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
			titles.add(adapter.getItem(i).title);
		return titles;
	}

	/** A row as shown once the screen has drawn its next frame. */
	private View row(int position) {
		// Idling 20 ms lets a pending layout pass run. findViewHolderForAdapterPosition gives null
		// for a row that is not laid out, so rows past the screen need a scroll first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
	}

	private ContextMenu menu(int position) {
		return Device.longPress(row(position));
	}

	/**
	 * Lists the group id of every entry in the row's long-press menu, so a test can check whether
	 * a group is offered at all.
	 */
	private List<Integer> groups(int position) {
		List<Integer> groups = new ArrayList<>();
		ContextMenu menu = menu(position);
		for (int i = 0; i < menu.size(); i++)
			groups.add(menu.getItem(i).getGroupId());
		return groups;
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

	/** A server on a free port that answers in place of the sample server (the HTTP proxy). */
	private void serveInstead(HttpHandler handler) throws Exception {
		if (other != null)
			other.stop(0);
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		other.createContext("/", handler);
		other.start();
		// From here on, the app's proxied HTTP requests reach this server instead of the sample
		// one, until another call or a test resets the property.
		System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
	}

	private void refuse() throws Exception {
		serveInstead(exchange -> {
			// Length -1 sends the 404 with no body, so any fetch through the proxy fails.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
	}

	@Test
	public void playlistIsExpandedSavedAndLoadedFromItsFileNextTime() throws Exception {
		assertEquals("Tones, streams and lists", Device.texts(screen).get(0));
		assertEquals(Arrays.asList("Tone A", "Tone B", "Live stream", "Remote file", "Listed one", "Listed two"), titles());
		// The list is saved in the background, so the file is only checked once the manager
		// reports SAVED.
		device.runUntil(() -> Audio457970_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertTrue(screen.getFileStreamPath("Audio457970_playlist.json").exists());

		// With the remote list now refused, six titles after reopening can only come from the
		// saved playlist file.
		refuse();
		screen.finish();
		open();
		assertEquals(6, titles().size());
	}

	@Test
	public void rowTapAndControlsPlayPauseSkipAndSeek() {
		row(0).performClick();
		device.run();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals("Tone A", text(R.id.track_title));
		// Total time is formatted as m:ss, so the bundled tone's length reads "1:00".
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(row(0).isActivated());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would. 30000 ms must show as
		// "0:30" and put the player within 1000 ms of that point.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		device.run();
		assertEquals(30000, player().getCurrentPosition(), 1000);
		assertEquals("0:30", text(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// A string compare is enough because both values are m:ss with one minute digit: after 2 s
		// of play, "0:32" sorts at or after "0:31".
		assertTrue(text(R.id.time_current).compareTo("0:31") >= 0);

		screen.findViewById(R.id.pause).performClick();
		device.run();
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		View time = screen.findViewById(R.id.time_current);
		// While paused, the current time flashes, so its visibility read before and after 500 ms
		// differs; pressing play must leave it visible.
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(before != time.getVisibility());
		screen.findViewById(R.id.play).performClick();
		device.run();
		assertEquals(View.VISIBLE, time.getVisibility());
		assertTrue(player().isPlaying());

		screen.findViewById(R.id.next).performClick();
		device.run();
		assertEquals("Tone B", text(R.id.track_title));
		// The activated row follows the current track, moving from row 0 to row 1 on next.
		assertTrue(row(1).isActivated() && !row(0).isActivated());
		screen.findViewById(R.id.prev).performClick();
		device.run();
		assertEquals("Tone A", text(R.id.track_title));
	}

	@Test
	public void notificationOfAnExpandedEntryOpensTheScreen() {
		// Row 4 is only laid out after scrolling toward the end; row() then idles so that its
		// holder exists.
		screen.recyclerView.scrollToPosition(5);
		row(4).performClick();
		device.run();
		assertEquals("Listed one", player().getNowPlayingText());
		// The foreground notification's content PendingIntent must start this screen, even when
		// the track came from the expanded list.
		Intent open = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio457970.class.getName(), open.getComponent().getClassName());
	}

	private Menu options() {
		// The options live on the toolbar's menu, which both clickMenuItem and checked read.
		return ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private boolean checked(int id) {
		Menu menu = options();
		// onPrepareOptionsMenu sets the check marks from the current modes, so it runs before each
		// read.
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// The repeat button moved the mode to single, and this item sets it to all. Both marks are
		// still checked after reopening, so the modes outlast the screen.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));

		screen.finish();
		open();
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertTrue(checked(R.id.shuffle_mode_off));
	}

	/** The track info dialog's visible texts, '|' after each; the dialog is then closed. */
	private String trackInfo(int position) {
		// Group 6 opens the track info dialog, and showingTrackInfo turns true once it is shown.
		device.choose(screen, menu(position), 6);
		device.runUntil(() -> screen.showingTrackInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Robolectric's showDialog prepares a managed dialog only when it creates it; Android does on every show.
		screen.onPrepareDialog(2, dialog);
		StringBuilder shown = new StringBuilder();
		// Only visible sections are appended. For example, "Tone A|A short 440 Hz tone bundled
		// with the app.|" means title and description were shown, while artist, album, year and
		// stream status were hidden.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE)
				shown.append(view.getText()).append('|');
		}
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		device.run();
		// The flag must drop on OK; otherwise the next call's runUntil would pass at once on the
		// closed dialog.
		assertFalse(screen.showingTrackInfo);
		return shown.toString();
	}

	@Test
	public void trackInfoForBundledFileRemoteFileAndLiveStream() {
		// This screen shows a file's title and description only: it drops the file's tags.
		assertEquals("Tone A|A short 440 Hz tone bundled with the app.|", trackInfo(0));
		assertEquals("Remote file|A file to stream or download.|", trackInfo(3));
		// For the stream, the title is followed by a blank line and the current song. The status
		// section shows the listener counts and bitrate from the server's status page.
		assertEquals("Live stream\n\nSample Song|Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\n"
				+ "Maximum listeners: 50\nBitrate: 128 kbps|A Shoutcast stream served on this machine.|", trackInfo(2));
	}

	@Test
	public void liveStreamWhoseStatusPageFailedIsNotFetchedAgain() throws Exception {
		// Kept so that the sample server can be put back as the proxy after the refused fetch.
		String sample = System.getProperty("http.proxyPort");
		refuse();
		assertEquals("Live stream|A Shoutcast stream served on this machine.|", trackInfo(2));
		// The stream URL whose status page failed is remembered in lastBadHtml.
		assertEquals("http://localhost:8000/stream", screen.lastBadHtml);
		System.setProperty("http.proxyPort", sample);
		// With the proxy working again, the dialog still has no status section, so the remembered
		// URL is not fetched a second time.
		assertEquals("Live stream|A Shoutcast stream served on this machine.|", trackInfo(2));
	}

	@Test
	public void shareSendsTheTracksText() {
		// Group 4 on the remote row sends a share intent whose text adds the URL; the bundled
		// track below is shared by title only.
		device.choose(screen, menu(3), 4);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Remote file " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

		row(1).performClick();
		device.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void soundsAreSetForABundledTrackAndRefusedForTheLiveStream() {
		String[] names = {"ringtone", "notification sound", "alarm sound"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			// Groups 1 to 3 match the names and types at the same index; each choice must be
			// offered, hence the true result.
			assertTrue(device.choose(screen, menu(0), i + 1));
			String done = "Tone A is now your " + names[i];
			// The sound is set in the background, so the toast is awaited before the default
			// ringtone URI is read.
			device.runUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
		}
		// A live stream is refused at once with a toast, with no waiting.
		device.choose(screen, menu(2), 3);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone radio, group 1 drops out of the row menu.
		assertFalse("no phone radio, no ringtone entry", groups(0).contains(1));
	}

	@Test
	public void refreshReExpandsWithTheSpinnerAndKeepsThePlace() {
		screen.recyclerView.scrollToPosition(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int first = screen.layoutManager.findFirstCompletelyVisibleItemPosition();
		// A first fully visible row past 0 proves the list really scrolled, so keeping the place
		// means something.
		assertTrue(first > 0);
		MenuItem refresh = options().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the refresh runs, the item carries an action view as its spinner; the view is
		// removed when the list has been expanded again.
		assertNotNull(refresh.getActionView());
		device.runUntil(() -> refresh.getActionView() == null);
		assertEquals(6, titles().size());
		assertEquals(first, screen.layoutManager.findFirstCompletelyVisibleItemPosition());

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	private File cached() {
		String path = cache().getCacheItem(REMOTE).fileName;
		// An empty file name means nothing is downloaded, so null is returned.
		return path.isEmpty() ? null : new File(path);
	}

	@Test
	public void cacheEntriesOnTheRemoteFile() {
		// Group 11 is absent on a bundled row, group 12 on the stream row, and group 16 on the
		// remote row while it is not playing.
		assertFalse(groups(0).contains(11) || groups(2).contains(12) || groups(3).contains(16));
		// Group 11 downloads the remote file and plays it; once it plays, the copy exists and the
		// player is not streaming.
		device.choose(screen, menu(3), 11);
		device.runUntil(() -> player().isPlaying());
		assertEquals("Remote file", player().getNowPlayingText());
		assertTrue(cached().exists());
		assertFalse("plays the downloaded copy", player().isStreaming());

		// Groups 16, 18, 17 and 15 on the current row are checked in turn: pause, go back to 0,
		// stop with an empty title, and play again. Group 14 on row 1 then switches to Tone B.
		assertTrue(device.choose(screen, menu(3), 16));
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		assertTrue(device.choose(screen, menu(3), 18));
		assertEquals(0, player().getCurrentPosition(), 1000);
		assertTrue(device.choose(screen, menu(3), 17));
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
		assertEquals("", text(R.id.track_title));
		assertTrue(device.choose(screen, menu(3), 15));
		assertTrue(player().isPlaying());
		assertTrue(device.choose(screen, menu(1), 14));
		assertEquals("Tone B", player().getNowPlayingText());

		// Kept before the removal because cached() returns null once the file name is cleared.
		File file = cached();
		device.choose(screen, menu(3), 19);
		device.runUntil(() -> !file.exists());
		// Group 12 downloads again without playing, which is awaited through isCached.
		device.choose(screen, menu(3), 12);
		device.runUntil(() -> cache().isCached(REMOTE));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// asked tells the test that the request reached the server; answer holds the reply back
		// until cancel has been chosen.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		serveInstead(exchange -> {
			asked.countDown();
			try {
				answer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Once released, the handler answers 200 with one byte and closes; the cache state
			// must still end as CANCELLED.
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write(0);
			exchange.close();
		});
		device.choose(screen, menu(3), 12);
		device.runUntil(() -> asked.getCount() == 0);
		// Group 13 cancels the download while the server is still holding its answer.
		assertTrue(device.choose(screen, menu(3), 13));
		answer.countDown();
		device.runUntil(() -> cache().getCacheItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache().isCached(REMOTE));
	}

	@Test
	public void autoPlayTrackOfTheLaunchIntentIsPlayed() {
		screen.finish();
		// AutoPlayTrack 1 names the second row, Tone B, and the test waits for it to play.
		device.open(new Intent(screen, Audio457970.class).putExtra("AutoPlayTrack", 1));
		device.runUntil(() -> player().isPlaying());
		assertEquals("Tone B", player().getNowPlayingText());
	}

	private void writeSettings(int mode) {
		AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
		// Sets the app-op for writing system settings, for this app's uid and package.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void soundWaitsForTheWriteSettingsScreen() {
		// With the op denied, the notification sound choice (group 2) first shows a dialog whose
		// OK button opens the system write settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		device.choose(screen, menu(0), 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		device.run();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Granting the op before the result comes back lets the pending sound be set, as the toast
		// shows.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		device.runUntil(() -> "Tone A is now your notification sound".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void reopenedScreenFollowsThePausedTrack() {
		// Pausing Tone B and then reopening checks that the new screen reads the player's state:
		// the title, the activated row and the flashing paused time.
		row(1).performClick();
		device.run();
		screen.findViewById(R.id.pause).performClick();
		device.run();
		screen.finish();
		open();
		assertEquals("Tone B", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(before != time.getVisibility());
	}

	@Test
	public void returningToTheScreenDropsACachedFileThatIsGone() {
		device.choose(screen, menu(3), 12);
		device.runUntil(() -> cache().isCached(REMOTE));
		// The downloaded file is removed without the cache knowing; returning to the screen must
		// clear the cache entry.
		assertTrue(cached().delete());
		// Robolectric keeps the activity's ActivityController in a private field of its shadow.
		// Replaying pause through resume brings the screen back as a returning user would.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
		controller.pause().stop().restart().start().resume();
		device.runUntil(() -> !cache().isCached(REMOTE));
	}
}
