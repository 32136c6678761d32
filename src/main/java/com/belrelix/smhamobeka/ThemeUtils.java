package com.belrelix.smhamobeka;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the screens' themes.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The style that a reference attribute of the theme names, or 0 when it is unset. */
	public static int resolveResourceId(Context context, @AttrRes int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context themed with the given style. */
	public static Context getTheme(Context context, @StyleRes int style) {
		return new ContextThemeWrapper(context, style);
	}

	/** The themed context's active colour: its primary text colour. */
	public static int getForegroundColor(Context themed) {
		return themeColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The themed context's inactive colour: its secondary text colour, else the active one at half alpha. */
	public static int getInactiveColor(Context themed, int active) {
		return themeColor(themed, android.R.attr.textColorSecondary, (active & 0x00FFFFFF) | 0x80000000);
	}

	/** The colour of a theme attribute such as colorPrimary. */
	public static int resolveColor(Context context, @AttrRes int attr) {
		return themeColor(context, attr, 0);
	}

	private static int themeColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
