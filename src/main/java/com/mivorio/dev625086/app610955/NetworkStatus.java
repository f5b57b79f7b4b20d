package com.mivorio.dev625086.app610955;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the device's network connection. init() hands it the application context. */
public final class NetworkStatus {
	private static Context context;

	private NetworkStatus() {
	}

	static void init(Context c) {
		context = c.getApplicationContext();
	}

	/** True when any network connection is up. */
	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/** True when the active connection is up and is Wi-Fi. */
	public static boolean isWifi() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
