package com.mivorio.dev625086.app610955;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/**
 * Plays Android's part for the screens under Robolectric: a bind reaches a real AudioService or
 * AudioCacheService, and run() hands each service the app started its intent, as Android would.
 */
final class ServiceHost {
	private static final String P = "com.mivorio.dev625086.app610955.";
	final Application app;
	final AudioService audioService;
	final AudioCacheService cacheService;

	ServiceHost(Application app) {
		this.app = app;
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent(P + "audio.action.START", null, app, AudioService.class), audioService);
		bind(new Intent(audioService.getPlayAction(), null, app, AudioService.class), audioService);
		bind(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), cacheService);
	}

	/** Ends the services, so nothing of theirs outlives the test. */
	void destroy() {
		audioService.onDestroy();
		cacheService.onDestroy();
	}

	private void bind(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** Runs the services started so far, and those they start, delivering their broadcasts. */
	void run() {
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				handle(intent, name);
			}
		}
	}

	private void handle(Intent intent, String name) {
		try {
			Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
			IntentService service = Robolectric.buildIntentService(type, intent).create().get();
			Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
