package com.mivorio.dev625086.app610955;

import android.net.Uri;

/** Link tests and display forms for the web page screen. */
public final class UriUtils {
	private UriUtils() {
	}

	public static boolean isAppLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	public static Uri toDialUri(Uri uri) {
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	/** The app's own pages stay in the WebView. */
	public static boolean isInternalUrl(Uri uri) {
		return "file".equals(uri.getScheme());
	}

	public static String formatForDisplay(String text) {
		return text.trim();
	}
}
