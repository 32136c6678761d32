package com.belrelix.smhamobeka;

/**
 * Told when a track-info lookup ends: success with its result (ShoutcastInfo or TrackDetails), or
 * false with null.
 */
interface OnCompleteListener {
	void onLoadComplete(boolean success, Object result);
}
