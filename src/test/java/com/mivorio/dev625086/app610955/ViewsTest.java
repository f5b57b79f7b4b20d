/*
 * Checks two custom views. The first is DetachingRecyclerView, which must drop its adapter once it
 * is taken out of the window. The second is AspectRatioImageView, which must size itself from a
 * 200×100 drawable according to its adjust attribute. measured builds that view from an attribute
 * set and measures it against AT_MOST bounds, so each case differs only in the attribute value and
 * the bounds. The last test adds a width cap that names an ancestor id the view's parents don't
 * carry, and expects the size to be left as it is.
 */
package com.mivorio.dev625086.app610955;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * Has no items, so only the adapter's identity is under test.
	 */
	static class EmptyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(new View(parent.getContext())) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		}

		@Override
		public int getItemCount() {
			return 0;
		}
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout root = new FrameLayout(activity);
		// The root must be in the activity's window so adding and removing the recycler triggers
		// attach and detach.
		activity.setContentView(root);
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		EmptyAdapter adapter = new EmptyAdapter();
		recycler.setAdapter(adapter);
		root.addView(recycler);
		assertSame(adapter, recycler.getAdapter());
		root.removeView(recycler);
		// Removal detaches the view from the window, which clears the adapter.
		assertNull(recycler.getAdapter());
	}

	private static AspectRatioImageView measured(Activity activity, String adjust, int width, int height) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// A 2:1 drawable, so every expected size below follows from halving or doubling one side.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void aspectRatioImageViewSizesFromItsAttributes() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// With adjust "3" in a 300×300 bound, width stays 300 and height becomes 300 / 2 = 150.
		AspectRatioImageView both = measured(activity, "3", 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
		// With adjust "1", the 300 width drives the height to 150, well inside the 400 bound.
		AspectRatioImageView byWidth = measured(activity, "1", 300, 400);
		assertEquals(150, byWidth.getMeasuredHeight());
		// With adjust "2", the 100 height drives the width to 200, inside the 400 bound.
		AspectRatioImageView byHeight = measured(activity, "2", 400, 100);
		assertEquals(200, byHeight.getMeasuredWidth());
	}

	@Test
	public void aRatioCapWithoutTheNamedAncestorLeavesTheSizeAsItIs() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		// No ancestor of the view carries the id named by parentId, so the 0.5 width ratio is not
		// applied and the width stays 300 rather than 150.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "3")
				.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		root.addView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
	}
}
