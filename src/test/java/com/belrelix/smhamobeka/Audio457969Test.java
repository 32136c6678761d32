/*
 * Robolectric tests drive the Audio457969 screen as a user would. The screen is opened by tapping
 * the launcher list's first entry. The tests then use its rows, transport buttons, toolbar menu
 * and row context menus, and check the AudioService, the toasts, the started intents and the
 * track-info dialog. @Before gives each test a new SampleServer and Device and registers the cache
 * map name; @After closes both. The small helpers find a row, long-press it for its context menu,
 * fetch the bound service, read a label and read menu check states.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/** The Audio457969 screen's jobs, started from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio457969Test {
	private Device device;
	private Audio457969 screen;
	private SampleServer server;

	@Before
	public void openFromLauncher() throws Exception {
		// This is the same map name that SetRingtoneService looks up when it looks for a cached
		// copy of a track.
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

	private Audio457969 open() {
		ListView list = (ListView) device.launch().findViewById(R.id.list);
		// Launcher position 0 opens Audio457969; the last test uses position 1 to open
		// Audio457970.
		shadowOf(list).performItemClick(0);
		return (Audio457969) device.openStarted();
	}

	private View row(int position) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out; the tests
		// only use positions 0 to 3.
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

	@Test
	public void playlistShowsItsTracksAsAFixedList() {
		List<String> texts = Device.texts(screen);
		assertEquals("Tones and streams", texts.get(0));
		assertTrue(texts.containsAll(java.util.Arrays.asList("Tone A", "Tone B", "Live stream", "Remote file")));
		// The refresh item is absent, so this playlist is fixed, while going to the current track
		// stays available.
		assertNull(options().findItem(R.id.refresh));
		assertNotNull(options().findItem(R.id.goto_current_track));

		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Up starts Activity000 and finishes this screen.
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void rowTapAndControlsPlayPauseSkipAndSeek() {
		row(0).performClick();
		device.run();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals("Tone A", text(R.id.track_title));
		// "1:00" is what TimeFormat.format gives for 60000 ms.
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(row(0).isActivated());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true. 30000 ms should show as "0:30", and
		// the delta of 1000 allows for playback moving on.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		device.run();
		assertEquals(30000, player().getCurrentPosition(), 1000);
		assertEquals("0:30", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		device.run();
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		int before = screen.findViewById(R.id.time_current).getVisibility();
		// While paused, the current-time label's visibility changes within 600 ms, so the test
		// compares the value before and after idling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(before != screen.findViewById(R.id.time_current).getVisibility());

		screen.findViewById(R.id.next).performClick();
		device.run();
		assertEquals("Tone B", text(R.id.track_title));
		// The adapter activates the row at the playlist's current index, so next moves the
		// highlight to row 1.
		assertTrue(row(1).isActivated());
		screen.findViewById(R.id.prev).performClick();
		device.run();
		assertEquals("Tone A", player().getNowPlayingText());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));

		screen.finish();
		// The screen is reopened to show that the shuffle and repeat choices outlast it.
		screen = open();
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertTrue(checked(R.id.shuffle_mode_off));
	}

	@Test
	public void shufflePlaysTheTappedRowThenEveryTrackOnceAndOffFollowsTheRows() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		row(0).performClick();
		device.run();
		assertEquals("Tone A", player().getNowPlayingText());
		java.util.Set<String> played = new java.util.HashSet<>();
		// The title is recorded before each of four presses; four distinct titles means each of
		// the four tracks played once, and after the fourth press playback is back at the tapped
		// row.
		for (int i = 0; i < 4; i++) {
			played.add(player().getNowPlayingText());
			screen.findViewById(R.id.next).performClick();
			device.run();
		}
		assertEquals(4, played.size());
		assertEquals("Tone A", player().getNowPlayingText());

		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.next).performClick();
		device.run();
		// With shuffle off again, next follows row order, from Tone A to Tone B.
		assertEquals("Tone B", player().getNowPlayingText());
	}

	@Test
	public void aTrackThatCannotBePlayedLeavesItsErrorAsTheTitle() {
		// The shadow player throws for this source, so row 3's error text replaces its title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/remote.mp3"), new IOException("unreadable"));
		row(3).performClick();
		device.run();
		assertEquals("Cannot play Remote file", text(R.id.track_title));
	}

	private android.view.Menu options() {
		return ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private boolean checked(int id) {
		// onPrepareOptionsMenu runs first so the check marks match the current modes before one is
		// read.
		screen.onPrepareOptionsMenu(options());
		return options().findItem(id).isChecked();
	}

	private String trackInfo(int position) {
		// Choice 6 of the row's context menu is picked, and the helper waits until an AlertDialog
		// is showing.
		device.choose(screen, menu(position), 6);
		device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Robolectric's showDialog prepares a managed dialog only when it creates it; Android does on every show.
		screen.onPrepareDialog(2, dialog);
		StringBuilder shown = new StringBuilder();
		// Every visible field is appended with a trailing '|'; for example, a track with only a
		// title gives "Tone A|".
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

	@Test
	public void trackInfoForBundledFileRemoteFileAndLiveStream() {
		assertEquals("Tone A|", trackInfo(0));

		// The tags are keyed by this DataSource with empty headers, and that is the source the
		// retriever has to be given for them to be found.
		DataSource remote = DataSource.toDataSource("http://localhost:8000/remote.mp3", new HashMap<>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Album");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		assertEquals("Remote file|Sample Artist|Sample Album|2018|", trackInfo(3));

		String live = trackInfo(2);
		// The live stream's figures come from the status page that SampleServer serves, as laid
		// out by the dialog.
		assertTrue(live, live.contains("Stream is online") && live.contains("Listeners: 3 (2 unique)")
				&& live.contains("Peak listeners: 7") && live.contains("Maximum listeners: 50") && live.contains("Bitrate: 128 kbps"));
	}

	@Test
	public void shareSendsTheTracksText() {
		device.choose(screen, menu(3), 4);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Remote file http://localhost:8000/remote.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void soundsAreSetForABundledTrackAndRefusedForTheLiveStream() {
		// Each pair is a context-menu choice and the ringtone type it should set; the loop waits
		// until that type has a default URI.
		int[][] kinds = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
		for (int[] kind : kinds) {
			assertTrue(device.choose(screen, menu(0), kind[0]));
			device.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, kind[1]) != null);
		}
		device.choose(screen, menu(2), 3);
		// The same kind of choice on the live stream is refused with a toast instead of being
		// carried out.
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	private File cached() {
		AudioCacheService cache = device.service(AudioCacheService.class);
		String path = cache.getCacheItem("http://localhost:8000/remote.mp3").fileName;
		// An empty fileName means the track is not cached, and null is returned then.
		return path.isEmpty() ? null : new File(path);
	}

	@Test
	public void cacheEntriesOnTheRemoteFile() {
		device.choose(screen, menu(3), 11);
		device.runUntil(() -> player().getCurrentItem() != null && player().isPlaying());
		assertEquals("Remote file", player().getNowPlayingText());
		assertTrue(cached().exists());
		// isStreaming being false shows that the player uses the downloaded file rather than the
		// URL.
		assertFalse("plays the downloaded copy", player().isStreaming());

		// The states asserted after each choice are, in order: paused, at position 0, stopped, and
		// playing again.
		assertTrue(device.choose(screen, menu(3), 16));
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		assertTrue(device.choose(screen, menu(3), 18));
		assertEquals(0, player().getCurrentPosition(), 1000);
		assertTrue(device.choose(screen, menu(3), 17));
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
		assertTrue(device.choose(screen, menu(3), 15));
		assertTrue(player().isPlaying());

		// The File is kept before removal, because cached() returns null once the entry is gone.
		File file = cached();
		device.choose(screen, menu(3), 19);
		device.runUntil(() -> !file.exists());
		device.choose(screen, menu(3), 12);
		device.runUntil(() -> cached() != null && cached().exists());
		device.choose(screen, menu(3), 13);
		assertTrue(device.choose(screen, menu(1), 14));
		assertEquals("Tone B", player().getNowPlayingText());
	}

	@Test
	public void downloadAndPlayWhileThePlayerHoldsAnotherScreensList() {
		ListView list = (ListView) device.launch().findViewById(R.id.list);
		shadowOf(list).performItemClick(1);
		Audio457970 other = (Audio457970) device.openStarted();
		// The other screen fills its list later, so the test waits for all six rows before tapping
		// one.
		device.runUntil(() -> other.recyclerView.getAdapter() != null && other.recyclerView.getAdapter().getItemCount() == 6);
		other.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
		device.run();
		assertTrue(player().isPlaying());
		other.finish();

		screen = open();
		device.choose(screen, menu(3), 11);
		device.runUntil(() -> player().isPlaying() && "Remote file".equals(player().getNowPlayingText()));
		// Even after another screen's list was playing, the download choice plays the local copy
		// of the remote file.
		assertFalse("plays the downloaded copy", player().isStreaming());
	}
}
