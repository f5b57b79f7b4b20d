package com.mivorio.dev625086.app610955;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents for links the web page screen hands to other apps or to its own screens. */
public final class IntentHelper {
	private IntentHelper() {
	}

	/** The intent that opens an sms: or smsto: link, under the scheme written on the page. */
	public static Intent createIntent(Uri uri, String originalScheme) {
		return new Intent(Intent.ACTION_SENDTO, uri.buildUpon().scheme(originalScheme).build());
	}

	/**
	 * Opens an app link, mivorio://Screen/page: the host names a screen of this app and the path,
	 * if any, is the page it navigates to. Returns false when there is no such screen.
	 */
	public static boolean handleAppLink(Activity activity, Uri uri) {
		try {
			ComponentName screen = new ComponentName(activity, activity.getPackageName() + "." + uri.getHost());
			activity.getPackageManager().getActivityInfo(screen, 0);
			Intent intent = new Intent().setComponent(screen);
			String page = uri.getPath();
			if (page != null && page.length() > 0) {
				intent.putExtra("com.mivorio.dev625086.app610955.NAVIGATION_PAGE", page);
			}
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
