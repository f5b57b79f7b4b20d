package com.mivorio.dev625086.app610955;

import android.net.Uri;

/** Normalises the links handed to other apps. */
public final class UriSanitizer {
	private UriSanitizer() {
	}

	/** The mode names the family of link; every family is normalised the same way. */
	public static Uri sanitize(Uri uri, int mode) {
		return uri.normalizeScheme();
	}

	public static Uri toExternalUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
