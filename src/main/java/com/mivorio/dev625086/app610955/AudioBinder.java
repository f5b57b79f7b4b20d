package com.mivorio.dev625086.app610955;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to the screens that bind it. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; callers get() it and cast it.
 */
public class AudioBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public AudioBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
