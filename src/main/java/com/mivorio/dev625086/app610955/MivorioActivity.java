/*
 * Base screen: onCreate gives NetworkStatus the context, has the subclass set its layout, then
 * either enables the action bar's Up arrow when a parent screen exists or hides the bar, and logs
 * an "Open" event to Analytics. Selecting Up opens the first parent class name as a screen and
 * finishes this one.
 */
package com.mivorio.dev625086.app610955;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout through {@link #setContentView()}, shows the theme's
 * action bar with Up when a parent screen is reachable, and reports the screen to Analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** Tells whether Up from a screen has a parent screen of this app to go to. */
	public static class ParentChecker {
		public ParentChecker() {
		}

		public boolean isReachable(MivorioActivity activity, String style) {
			// Returns true at the first parent class name that the package manager finds as an
			// activity of this app; the lookup throws for a name it does not know.
			for (String className : activity.getParentClassNamesArray()) {
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so NetworkStatus works for code the layout setup calls.
		NetworkStatus.init(this);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The Up arrow shows only when isParentReachable says a parent screen exists.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		Analytics.track(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		// The inflater and flag are not used; the result is the default one for the menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Up always goes to the first parent class name.
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// If that screen is already in the task, CLEAR_TOP closes the screens above it rather
			// than stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		// Every other item, and Up with no parent, gets the default handling.
		return super.onOptionsItemSelected(item);
	}
}
