/*
 * Tests the Audio457983 screen on its own rather than through the shared job base. Before each
 * test the index map is registered with null, a SampleServer starts, and the screen is opened by
 * clicking its "Sounds and stream" launcher entry; both the server and the Device are closed
 * afterwards. Tests drive rows, long-press context menus, the toolbar and the playback buttons,
 * then read the player service, toasts, dialogs and sent intents. The assertions show that rows 0
 * to 3 hold Tone A, Tone B, Live stream and Remote file.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The Audio457983 screen's jobs, started from the launcher as a user would, and its own rules. */
@RunWith(RobolectricTestRunner.class)
public class Audio457983Test {
	/**
	 * URL of the Remote file row: it is the key for that row's cache entry and appears in its
	 * share text.
	 */
	private static final String REMOTE = "http://localhost:8000/remote.mp3";

	private Device device;
	private Audio457983 screen;
	/**
	 * Started fresh for each test and closed in stopServer.
	 */
	private SampleServer server;

	@Before
	public void openFromLauncher() throws Exception {
		// Registers no map for the index file, so no in-memory cache index is carried over from an
		// earlier test.
		AudioCacheService.registerMap("audio_cache.dat", null);
		server = new SampleServer();
		device = new Device();
		screen = open();
	}

	@After
	public void stopServer() {
		device.close();
		server.close();
	}

	/**
	 * Scans the launcher list from position 0 until an item's text matches; the loop has no bound,
	 * so the entry must exist.
	 */
	private Audio457983 open() {
		ListView list = (ListView) device.launch().findViewById(R.id.list);
		int position = 0;
		while (!"Sounds and stream".equals(list.getItemAtPosition(position).toString())) {
			position++;
		}
		shadowOf(list).performItemClick(position);
		return (Audio457983) device.openStarted();
	}

	/**
	 * findViewHolderForAdapterPosition gives only laid-out holders, so the position must be a row
	 * that is currently bound.
	 */
	private View row(int position) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private ContextMenu menu(int position) {
		return Device.longPress(row(position));
	}

	private AudioService player() {
		return device.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private android.view.Menu options() {
		return ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/**
	 * Preparing the menu first makes the check state follow the current modes rather than the
	 * state left by the last inflate.
	 */
	private boolean checked(int id) {
		screen.onPrepareOptionsMenu(options());
		return options().findItem(id).isChecked();
	}

	/**
	 * A fixed list has no refresh item but still offers the jump to the current track.
	 */
	@Test
	public void playlistShowsItsTracksAsAFixedList() {
		List<String> texts = Device.texts(screen);
		assertEquals("Sounds and stream", texts.get(0));
		assertTrue(texts.containsAll(Arrays.asList("Tone A", "Tone B", "Live stream", "Remote file")));
		assertNull(options().findItem(R.id.refresh));
		assertNotNull(options().findItem(R.id.goto_current_track));
	}

	@Test
	public void rowTapAndControlsPlayPauseSkipAndSeek() {
		// Tapping row 1 starts Tone B; its 60000 ms length shows as "1:00", and the row becomes
		// activated.
		row(1).performClick();
		device.run();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(row(1).isActivated());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true: progress 45000 ms becomes a player
		// position within 1000 ms of that value, shown as "0:45".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
		device.run();
		assertEquals(45000, player().getCurrentPosition(), 1000);
		assertEquals("0:45", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		device.run();
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		// While paused, the current time label's visibility must change within 600 ms of
		// main-looper time; pressing play restores it to VISIBLE.
		int before = screen.findViewById(R.id.time_current).getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(before != screen.findViewById(R.id.time_current).getVisibility());

		screen.findViewById(R.id.play).performClick();
		device.run();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		// prev steps from Tone B back to Tone A, and next returns to Tone B.
		screen.findViewById(R.id.prev).performClick();
		device.run();
		assertEquals("Tone A", text(R.id.track_title));
		assertTrue(row(0).isActivated());
		screen.findViewById(R.id.next).performClick();
		device.run();
		assertEquals("Tone B", player().getNowPlayingText());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Each press of the repeat button moves one step through the three modes, and each step is
		// announced by its own toast.
		for (String toast : new String[] {"Repeating the current song", "Repeating all songs", "Repeat is off"}) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_single));

		// Finishing and reopening the screen shows that both modes outlive the activity.
		screen.finish();
		screen = open();
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_single));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertTrue(checked(R.id.shuffle_mode_off));
	}

	/** Opens a row's track info and returns the dialog's visible texts. */
	private String trackInfo(int position) {
		// Context entry 6 opens the info dialog, which may appear only after background work,
		// hence the wait for a showing AlertDialog.
		device.choose(screen, menu(position), 6);
		device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Robolectric's showDialog prepares a managed dialog only when it creates it; Android does on every show.
		screen.onPrepareDialog(2, dialog);
		StringBuilder shown = new StringBuilder();
		// Only visible views are collected, each followed by '|'; for Tone A that gives "Tone A|A
		// short 440 Hz tone bundled with the app.|".
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				shown.append(view.getText()).append('|');
			}
		}
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Lets the work from the positive button finish before the next dialog is opened.
		device.run();
		return shown.toString();
	}

	@Test
	public void trackInfoForBundledFileRemoteFileAndLiveStream() {
		// This screen's file loaders report no tags: its dialog shows the title and description.
		assertEquals("Tone A|A short 440 Hz tone bundled with the app.|", trackInfo(0));
		assertEquals("Remote file|A file to stream or download.|", trackInfo(3));

		String live = trackInfo(2);
		// For the live stream, the title view holds the stream name, a blank line and the song,
		// and further views show listener and bitrate figures.
		assertTrue(live, live.startsWith("Live stream\n\nSample Song|Stream is online") && live.contains("Listeners: 3 (2 unique)")
				&& live.contains("Peak listeners: 7") && live.contains("Maximum listeners: 50") && live.contains("Bitrate: 128 kbps"));
	}

	@Test
	public void liveStreamInfoWithoutItsStatusPageShowsTitleAndDescription() throws Exception {
		// An HTTP server with no handlers on a free port; http.proxyPort is pointed at it, and the
		// test expects only the title and description.
		HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		empty.start();
		System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
		try {
			assertEquals("Live stream|A Shoutcast stream served on this machine.|", trackInfo(2));
		} finally {
			empty.stop(0);
		}
	}

	@Test
	public void shareSendsTheTracksText() {
		// Entry 4 on row 3 sends ACTION_SEND with the title and the URL; the toolbar share for
		// playing Tone A sends the title alone.
		device.choose(screen, menu(3), 4);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Remote file " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

		row(0).performClick();
		device.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void soundsAreSetForABundledTrackAndRefusedForTheLiveStream() {
		// Each pair holds a context menu entry and the RingtoneManager type whose default it
		// should set; the wait ends once that default is non-null.
		int[][] kinds = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
		for (int[] kind : kinds) {
			assertTrue(device.choose(screen, menu(1), kind[0]));
			device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, kind[1]) != null);
		}
		// The same first entry on the live-stream row is refused with a toast.
		device.choose(screen, menu(2), 1);
		assertTrue(ShadowToast.showedToast("A live stream cannot be set as ringtone"));
	}

	@Test
	public void aSoundWaitsForTheSettingsPermissionAndNeedsStorage() {
		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// With WRITE_SETTINGS denied, choosing a sound first shows an explanation whose positive
		// button starts the settings screen for a result.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		device.choose(screen, menu(0), 2);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Permission to modify system settings is needed to set the sound",
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
		device.run();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// Allowing the op before the result is delivered lets the pending notification sound be
		// set without choosing it again.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);

		// With storage unmounted, the alarm choice ends in a toast and leaves no alarm default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		device.choose(screen, menu(0), 3);
		assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		row(0).performClick();
		device.run();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * An empty fileName means the entry has no file yet, so null is returned instead of a File for
	 * the empty path.
	 */
	private File cached() {
		String path = device.service(AudioCacheService.class).getCacheItem(REMOTE).fileName;
		return path.isEmpty() ? null : new File(path);
	}

	@Test
	public void cacheEntriesOnTheRemoteFile() {
		// On the live-stream row the entry is refused; on the Remote file row the same entry plays
		// the track and leaves a cached file.
		assertFalse(device.choose(screen, menu(2), 11));
		device.choose(screen, menu(3), 11);
		device.runUntil(() -> player().getCurrentItem() != null && player().isPlaying());
		assertEquals("Remote file", player().getNowPlayingText());
		assertTrue(cached().exists());

		// Entries 16, 18, 17 and 15 are chosen in order: the player is then paused, back near
		// position 0 after a seek to 20000, stopped, and playing again.
		assertTrue(device.choose(screen, menu(3), 16));
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		player().seekTo(20000);
		assertTrue(device.choose(screen, menu(3), 18));
		assertEquals(0, player().getCurrentPosition(), 1000);
		assertTrue(device.choose(screen, menu(3), 17));
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
		assertTrue(device.choose(screen, menu(3), 15));
		assertTrue(player().isPlaying());

		// The File is captured before entry 19, because cached() may return null once the entry
		// loses its path.
		File file = cached();
		device.choose(screen, menu(3), 19);
		device.runUntil(() -> !file.exists());
		device.choose(screen, menu(3), 12);
		device.runUntil(() -> cached() != null && cached().exists());
		device.choose(screen, menu(3), 13);
		assertTrue(device.choose(screen, menu(0), 14));
		assertEquals("Tone A", player().getNowPlayingText());
	}

	@Test
	public void autoPlayTrackOfTheLaunchIntentLeavesRunningPlaybackAlone() {
		row(0).performClick();
		device.run();
		screen.finish();
		device.open(new Intent(screen, Audio457983.class).putExtra("AutoPlayTrack", 1));
		assertEquals("Tone A", player().getNowPlayingText());
		assertTrue(player().isPlaying());
	}
}
