/*
 * Reads colours and resource ids from a context's theme. The colour getters all go through
 * getThemeColor and differ only in the attribute and the fallback; createThemedContext yields a
 * context whose theme those getters then read.
 */
package com.mivorio.dev625086.app610955;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes resolved from the current theme's attributes. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource a theme attribute refers to, or 0 when it is unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, an attribute that points to another attribute is followed to the
		// final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryTextColor(Context themedContext) {
		return getThemeColor(themedContext, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryColor(Context themedContext, int defaultColor) {
		return getThemeColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
	}

	public static int getColor(Context context, int attr) {
		return getThemeColor(context, attr, 0);
	}

	/**
	 * The attribute array has a single entry, so index 0 is that attribute. The TypedArray is
	 * recycled in finally and must not be read afterwards.
	 */
	private static int getThemeColor(Context context, int attr, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}
}
