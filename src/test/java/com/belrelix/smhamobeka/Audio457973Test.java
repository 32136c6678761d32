/*
 * Drives the Audio457973 screen under Robolectric from the launcher entry whose text is the
 * screen's title string. The sample server runs during each test and is closed with Device
 * afterwards. The list is fixed, so open() returns the started activity without waiting for
 * loading, and reopening is simply another open(). Tests act through row taps, long-press menu
 * groups picked with choose, the toolbar menu and the seek bar. They read the player, cache
 * service, toasts, dialogs and started intents after driving queued work with device.run or
 * runUntil.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

/** The Audio457973 screen's jobs, started from the launcher as a user would, and its own rules. */
@RunWith(RobolectricTestRunner.class)
public class Audio457973Test {
	private static final String REMOTE = "http://localhost:8000/remote.mp3";
	private Device device;
	private Audio457973 screen;
	private SampleServer server;

	@Before
	public void openFromLauncher() throws Exception {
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

	private Audio457973 open() {
		Activity start = device.launch();
		ListView list = (ListView) start.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Matched against the title string resource, so the launcher text and the test follow
			// the same resource.
			if (list.getItemAtPosition(i).toString().equals(start.getString(R.string.Audio457973_activity_title))) {
				shadowOf(list).performItemClick(i);
			}
		}
		return (Audio457973) device.openStarted();
	}

	private View row(int position) {
		// Reads the holder without idling first, so it relies on the rows being laid out already.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private ContextMenu menu(int position) {
		return Device.longPress(row(position));
	}

	/**
	 * Returns Device.choose's result, which the tests take as false when the row's menu lacks that
	 * group.
	 */
	private boolean choose(int position, int group) {
		return device.choose(screen, menu(position), group);
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		device.run();
	}

	private AudioService player() {
		return device.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void playlistShowsItsTracksAsAFixedList() {
		assertTrue(Device.texts(screen).containsAll(Arrays.asList("Clips and radio", "Tone A", "Tone B", "Live stream", "Remote file")));
		// The fixed list offers no refresh entry.
		assertNull(options().findItem(R.id.refresh));

		shadowOf(screen).clickMenuItem(android.R.id.home);
		// Home in the toolbar goes up to Activity000.
		Intent up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
	}

	@Test
	public void rowTapAndControlsPlayPauseSkipAndSeek() {
		row(0).performClick();
		device.run();
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals("Tone A", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(row(0).isActivated());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		device.run();
		assertEquals(30000, player().getCurrentPosition(), 1000);
		assertEquals("0:30", text(R.id.time_current));

		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		int before = screen.findViewById(R.id.time_current).getVisibility();
		// While paused, the current time flashes, so its visibility differs after 600 ms; play
		// makes it visible again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(before != screen.findViewById(R.id.time_current).getVisibility());
		tap(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		tap(R.id.next);
		assertEquals("Tone B", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		tap(R.id.prev);
		assertEquals("Tone A", player().getNowPlayingText());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// Tapping repeat walks off → single → all. The menu then sets single again, and reopening
		// must keep shuffle on and repeat single.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_single));

		screen.finish();
		screen = open();
		assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_single));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertTrue(checked(R.id.shuffle_mode_off));
		// From single, the button moves to all, so the cycle continues from the mode kept across
		// reopening.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
	}

	private Menu options() {
		// Rebuilding the menu and running the queue makes the check marks reflect the current
		// modes.
		screen.supportInvalidateOptionsMenu();
		device.run();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private boolean checked(int id) {
		return options().findItem(id).isChecked();
	}

	/** The track info dialog's visible sections, "|" after each. */
	private String trackInfo(int position) {
		choose(position, 6);
		// Waits until the dialog shows and its content view is inflated; otherwise findViewById
		// below would return null.
		device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder shown = new StringBuilder();
		// No description view is read for this screen, so results carry the title and, for the
		// stream, the status section only.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				shown.append(view.getText()).append('|');
			}
		}
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it, a phone at every show.
		screen.removeDialog(2);
		return shown.toString();
	}

	@Test
	public void trackInfoForBundledFileRemoteFileAndLiveStream() {
		assertEquals("Tone A|", trackInfo(0));
		// This screen blanks artist, album and year for every track (its own rule), so a remote
		// file's tags are not shown.
		DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<>());
		// The artist tag is registered so that its absence from the result comes from the screen,
		// not from missing metadata.
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
		assertEquals("Remote file|", trackInfo(3));

		assertEquals("Live stream\n\nSample Song|Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\n"
				+ "Maximum listeners: 50\nBitrate: 128 kbps|", trackInfo(2));
	}

	@Test
	public void liveStreamInfoWithoutStatusPageShowsTheTitleOnly() {
		// With the server down, the status page cannot be fetched and only the title is shown.
		server.close();
		assertEquals("Live stream|", trackInfo(2));
	}

	@Test
	public void shareSendsTheTracksText() {
		choose(3, 4);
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
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] names = {"ringtone", "notification sound", "alarm sound"};
		for (int i = 0; i < 3; i++) {
			assertTrue(choose(0, i + 1));
			String done = "Tone A is now your " + names[i];
			int type = types[i];
			// Both the toast and the stored default URI are awaited, as the sound is set in the
			// background.
			device.runUntil(() -> done.equals(ShadowToast.getTextOfLatestToast())
					&& RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
		}
		choose(2, 3);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// A false result means the ringtone entry is not offered without a phone radio.
		assertFalse("no phone radio, no ringtone entry", choose(0, 1));
		// With external storage removed, the notification sound is refused with its own toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, 2);
		assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		row(0).performClick();
		device.run();
		// Even with Tone A playing after the tap, this screen answers that no track is playing.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	private File cached() {
		String path = device.service(AudioCacheService.class).getCacheItem(REMOTE).fileName;
		return path.isEmpty() ? null : new File(path);
	}

	@Test
	public void cacheEntriesOnTheRemoteFile() {
		choose(3, 11);
		// The current item is checked first, as it is null until the downloaded file starts
		// playing.
		device.runUntil(() -> player().getCurrentItem() != null && player().isPlaying());
		assertEquals("Remote file", player().getNowPlayingText());
		assertTrue(cached().exists());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Seeking to 30 s first makes the later return to 0 observable.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		// Groups 16, 18, 17 and 15 on the playing row pause, go back to 0, stop with an empty
		// title, and play again.
		assertTrue(choose(3, 16));
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		assertTrue(choose(3, 18));
		assertEquals(0, player().getCurrentPosition(), 1000);
		assertTrue(choose(3, 17));
		assertEquals(AudioService.PlaybackState.Stopped, player().getState());
		assertEquals("", text(R.id.track_title));
		assertTrue(choose(3, 15));
		assertTrue(player().isPlaying());

		// Held before group 19 removes the download, since cached() then returns null.
		File file = cached();
		choose(3, 19);
		device.runUntil(() -> !file.exists());
		choose(3, 12);
		// cached() stays null until group 12's download has a file name, hence the null check.
		device.runUntil(() -> cached() != null && cached().exists());
		// Cancel is still offered on the row once its download has finished; group 14 on row 1
		// then plays Tone B.
		assertTrue(choose(3, 13));
		assertTrue(choose(1, 14));
		assertEquals("Tone B", player().getNowPlayingText());
	}

	@Test
	public void cacheEntriesOnlyWhereTheyAct() {
		// With ||, each choice is only tried while the previous ones returned false; all five must
		// be absent on those rows.
		assertFalse(choose(0, 11) || choose(2, 12) || choose(2, 19) || choose(0, 16) || choose(0, 17));
		// Group 18 is offered on a bundled row that is not playing.
		assertTrue(choose(0, 18));
	}

	@Test
	public void autoPlayTrackOfTheLaunchIntentPlaysAtOnce() {
		screen.finish();
		// Checked right after open with no runUntil: the row named by AutoPlayTrack, 1 for Tone B,
		// is already playing.
		device.open(new Intent(screen, Audio457973.class).putExtra("AutoPlayTrack", 1));
		assertEquals("Tone B", player().getNowPlayingText());
		assertTrue(player().isPlaying());
	}
}
