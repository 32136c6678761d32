/*
 * Robolectric tests: the about screen is opened from the launcher's options menu and its texts
 * checked, and AspectRatioImageView's height is shown to follow its drawable's proportions.
 */
package com.belrelix.smhamobeka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {
	@Test
	public void aboutOpensFromTheOptionsMenuWithItsFacts() {
		Device device = new Device();
		Activity launcher = device.launch();
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(launcher).clickMenuItem(R.id.about));
		Activity about = device.openStarted();

		List<String> texts = Device.texts(about);
		assertEquals("About Smhamobeka", texts.get(0));
		assertTrue(texts.contains("Version 1.0"));
		assertTrue(texts.contains("Developed by Example Developer"));
		assertTrue(texts.contains("Build 5.1.2/476"));
		assertTrue(texts.contains("Copyright 2018"));
		// The logo view is present but hidden.
		assertEquals(View.GONE, about.findViewById(R.id.andromo_logo).getVisibility());
	}

	@Test
	public void aspectRatioImageViewTakesItsDrawablesRatio() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		AspectRatioImageView view = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width").build());
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(200, view.getMeasuredWidth());
		// A 400x200 bitmap has a 2:1 ratio, so an exact width of 200 gives a height of 200 × 200 /
		// 400 = 100.
		assertEquals(100, view.getMeasuredHeight());
	}
}
