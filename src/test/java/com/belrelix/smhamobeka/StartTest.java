/*
 * Boots the app on a 360 by 640 dp xhdpi screen with native graphics. It prints each text the
 * start screen shows and writes a PNG of the screen. It then checks that the first text is the app
 * name and that the action bar has no up arrow.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start: boots the app as a phone would, prints what the start screen shows and writes a PNG
 * of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
	@Test
	public void launcherShowsAppNameWithoutUp() throws Exception {
		// The test works with whatever activity Device.launch returns and casts it to
		// AppCompatActivity below.
		Activity activity = new Device().launch();
		List<String> texts = Device.texts(activity);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		for (String text : texts) {
			System.out.println("  " + text);
		}
		Device.screenshot(activity, new File("target/start.png"));

		// The app name must be the first text on screen, which is expected to be the title.
		assertEquals(activity.getString(R.string.app_name), texts.get(0));
		AppCompatActivity compat = (AppCompatActivity) activity;
		assertNotNull(compat.getSupportActionBar());
		// DISPLAY_HOME_AS_UP is a bit flag, so a result of 0 after masking means no up arrow.
		assertTrue((compat.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) == 0);
	}
}
