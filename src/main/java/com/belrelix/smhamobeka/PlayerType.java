package com.belrelix.smhamobeka;

/**
 * How AudioService plays tracks. Sent to it by ordinal, so STREAM stays first.
 */
public enum PlayerType {
	STREAM
}
