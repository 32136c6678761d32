/*
 * Runs the jobs shared by ExpandableScreenJobs against Audio457978, whose launcher entry reads
 * "Tones and a remote list", and adds checks for rules this screen keeps apart from the others.
 * Every test works on the inherited screen and device and chooses context menu entries of rows by
 * position.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The Audio457978 screen's jobs, started from the launcher as a user would, and its own rules. */
@RunWith(RobolectricTestRunner.class)
public class Audio457978Test extends ExpandableScreenJobs {
	public Audio457978Test() {
		super(Audio457978.class, "Tones and a remote list");
	}

	/** This screen has no message for it: the waiting dialog just closes. */
	@Override
	@Test
	public void theInfoDialogWithoutATrackSaysSo() {
		// This overrides the inherited check: after dialog 3 is shown and pending work runs, no
		// dialog with that id remains and no toast appears.
		screen.showDialog(3);
		device.run();
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void noSoundWithoutStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		device.choose(screen, menu(0), 1);
		assertEquals("No storage to save the ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheEntriesAreOfferedOnlyWhereTheyAct() {
		// choose reports whether the screen acted on the entry, so each false asserts that the
		// entry is refused on that row.
		assertTrue(device.choose(screen, menu(3), 12));
		assertFalse("no download of a live stream", device.choose(screen, menu(2), 11));
		assertFalse("no download of a bundled file", device.choose(screen, menu(0), 12));
		assertFalse("pause only on the playing row", device.choose(screen, menu(0), 16));
		// Entry 14 on row 0 makes it the playing row, and only after that does the same row accept
		// entry 16.
		device.choose(screen, menu(0), 14);
		assertTrue(device.choose(screen, menu(0), 16));
		assertFalse(device.choose(screen, menu(1), 17));
	}

	@Test
	public void backOnTheScreenTheCacheSyncDropsADownloadWhoseFileIsGone() {
		device.choose(screen, menu(3), 12);
		AudioCacheService cache = device.service(AudioCacheService.class);
		String remote = "http://localhost:8000/remote.mp3";
		device.runUntil(() -> cache.isCached(remote));
		// The shadow's own controller is reached by reflection, so the same activity instance goes
		// through stop and restart.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
		controller.pause().stop();
		// The file is deleted while the screen is stopped, so the resume must make the cache drop
		// the entry.
		assertTrue(new File(cache.getCacheItem(remote).fileName).delete());
		controller.restart().start().resume();
		device.runUntil(() -> !cache.isCached(remote));
	}
}
