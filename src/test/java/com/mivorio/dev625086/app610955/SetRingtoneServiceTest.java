/*
 * Drives SetRingtoneService through onHandleIntent with the extras the screens pass, then checks
 * four things: the media-store rows it inserts, the file it copies, the system default it sets and
 * the local broadcasts it sends. setSound builds the intent, runs the service synchronously and
 * idles the main looper. That way any broadcast the service posted has reached the receiver before
 * the assertions run. The one test runs ringtone, notification and alarm in that order, so the
 * i-th insert statement belongs to the i-th call, and it ends with a missing track that must be
 * reported as ERROR.
 */
package com.mivorio.dev625086.app610955;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** SetRingtoneService started as the screens start it: the track, the playlist's folder and the type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Shared prefix of the service's extra keys and broadcast actions; the receiver strips it so
	 * received holds only the action suffixes.
	 */
	private static final String P = "com.mivorio.dev625086.app610955.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final StringBuilder received = new StringBuilder();

	private void setSound(String uri, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone A", null, AudioItem.TrackType.FILE));
		intent.putExtra(P + "AUDIO_FOLDER", "Audio177556");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// Calling onHandleIntent directly does the work on the test thread, so the results exist
		// when it returns; create() first gives the service its context.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void setsAnAssetTrackAsRingtoneNotificationAndAlarm() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// An intent filter rejects any intent carrying a category it lacks, so the default
		// category is added to match broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.append(intent.getAction().substring(P.length())).append(' ');
			}
		}, filter);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		for (int i = 0; i < types.length; i++) {
			setSound("tone-a.wav", types[i]);
			// Insert statements accumulate across iterations, so index i picks this call's row:
			// for the alarm pass, i=2 reads the third insert.
			ContentValues row = resolver.getInsertStatements().get(i).getContentValues();
			File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone-a.wav"), file);
			// An exact length check fails on a partial copy.
			assertEquals(4044, file.length());
			// flags[(i + 1) % 3] is another type's flag, which must be false: for i=2 (alarm) it
			// checks that IS_RINGTONE is false.
			assertEquals("Tone A audio/x-wav true false", row.getAsString(MediaStore.MediaColumns.TITLE) + " " + row.getAsString(MediaStore.MediaColumns.MIME_TYPE)
					+ " " + row.getAsBoolean(flags[i]) + " " + row.getAsBoolean(flags[(i + 1) % 3]));
			String set = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString();
			// The default must point at a row under the inserted content URI, that is, the insert
			// URI followed by "/" and the row id.
			assertTrue(set, set.startsWith(resolver.getInsertStatements().get(i).getUri() + "/"));
		}
		// No asset named missing.wav exists, so the last broadcast recorded must be ERROR.
		setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);
		assertEquals("RINGTONE_SET RINGTONE_SET RINGTONE_SET ERROR ", received.toString());
	}
}
