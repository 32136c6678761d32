package com.belrelix.smhamobeka;

/**
 * The attribute arrays that custom views read.
 */
public final class AttrResources {
	private AttrResources() {
	}

	public static final class styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private styleable() {
		}
	}
}
