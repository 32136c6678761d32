package com.belrelix.smhamobeka;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Audio457979 screen's jobs, started from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio457979Test extends ExpandableScreenJobs {
	public Audio457979Test() {
		super(Audio457979.class, "Tones, streams and an M3U list");
	}
}
