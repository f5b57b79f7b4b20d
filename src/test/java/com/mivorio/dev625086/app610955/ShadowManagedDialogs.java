package com.mivorio.dev625086.app610955;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: Android prepares a managed dialog each time showDialog shows it again, where
 * Robolectric's ShadowActivity prepares it only when it is created.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog existing = getDialogById(id);
		if (existing != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, existing));
		}
		return super.showDialog(id, args);
	}
}
