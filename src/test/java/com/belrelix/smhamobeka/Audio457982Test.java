package com.belrelix.smhamobeka;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Audio457982 screen's jobs, started from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio457982Test extends ExpandableScreenJobs {
	public Audio457982Test() {
		super(Audio457982.class, "Tones, streams and a PLS list");
	}
}
