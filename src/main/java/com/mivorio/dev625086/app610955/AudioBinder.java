package com.mivorio.dev625086.app610955;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it keeps the service through a weak reference,
 * which may already be cleared when a client reads it.
 */
public class AudioBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public AudioBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
