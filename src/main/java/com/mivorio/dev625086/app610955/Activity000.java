/*
 * Shows a list of screen titles and starts the matching activity when a row is tapped. Titles are
 * resolved from string resources in onCreate, and the tapped position indexes the parallel SCREENS
 * array. The remaining overrides configure the base activity: toolbar on, no reachable parent, and
 * analytics naming as the launcher.
 */
package com.mivorio.dev625086.app610955;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by their titles and opens the one tapped. */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
	/**
	 * SCREENS and TITLES are parallel: entry i of TITLES labels the activity at entry i of
	 * SCREENS, so both must keep the same length and order.
	 */
	static final Class<?>[] SCREENS = { Website688283.class, Audio177556.class, Audio177558.class, Audio177566.class,
			Audio177572.class };
	static final int[] TITLES = { R.string.Website688283_activity_title, R.string.Audio177556_activity_title,
			R.string.Audio177558_activity_title, R.string.Audio177566_activity_title, R.string.Audio177572_activity_title };

	ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is the row index; tapping the third row, for example, opens SCREENS[2].
		startActivity(new Intent(this, SCREENS[position]));
	}

	@Override
	protected void setContentView() {
		// onCreate uses list right after super.onCreate returns, so list must already be assigned
		// by then.
		list = new ListView(this);
		setContentView(list);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Launcher";
	}
}
