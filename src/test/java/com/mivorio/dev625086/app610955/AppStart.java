/*
 * Runs the app by hand as a single Robolectric test. It starts the stub server if the port is
 * free, opens the chosen screen, lets ServiceHost run what the launch set going, then prints the
 * visible texts and draws the window to a PNG. The drawing uses a fixed 480 by 800 pixel size, so
 * every run gives an image of the same dimensions.
 */
package com.mivorio.dev625086.app610955;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.BindException;

import stubserver.StubServer;

/**
 * The app's start, with Robolectric as its host: launches the launcher, or the screen named by
 * -Dscreen=ClassName, prints the texts its window shows and writes target/screen.png. The stub
 * server plays the remote host the playlists name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// With no -Dscreen the launcher, Activity000, is shown.
		String screen = System.getProperty("screen", "Activity000");
		Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
		StubServer server = null;
		try {
			// A BindException means a server already holds the port, so that one answers and
			// server stays null.
			server = StubServer.start();
		} catch (BindException alreadyStartedByHand) {
		}
		ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
		// The host runs after setup, so services started by the screen have acted before its texts
		// are read.
		host.run();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + type.getSimpleName() + " (" + activity.getTitle() + ")");
		printTexts(root);
		// Exact specs make the layout fill the 480 by 800 bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png");
		// Only a server this run started is stopped.
		if (server != null) {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// Hidden or gone views are skipped along with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out of the print.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
