/*
 * Sizes an ImageView to its drawable's intrinsic aspect ratio along one or both axes, and can cap
 * the available space at a fraction of a chosen ancestor's size. The constructor reads the adjust
 * flags, the ancestor id and the ratios once from styled attributes into final fields. onMeasure
 * then works out a content-area limit, replaces one or both measure specs with EXACTLY sizes, and
 * passes them on to ImageView's own measuring.
 */
package com.mivorio.dev625086.app610955;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height that cap the available space. Both default to
	 * 1.0, and when both are 1.0 the ancestor search is skipped even if parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust flags: bit 1 adjusts by width, bit 2 by height.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0)&1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0)&2) == 2;
		// View.NO_ID means no ancestor is named, and onMeasure then skips the ancestor cap.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

		int desiredWidth = measureWidth;
		int desiredHeight = measureHeight;

		int hPadding = getPaddingLeft()+getPaddingRight();		// PENDING: Draw padding?
		int vPadding = getPaddingTop()+getPaddingBottom();		// PENDING: Draw padding?

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec)-hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)-vPadding;
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent;

			// Walks up the parents while they are Views and stops at the first one whose id
			// matches. With no match, the limits stay at the spec sizes less padding.
			for (parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				View p = (View)parent;
				if (p.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = p.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout-param size is a fixed pixel size, while MATCH_PARENT
						// and WRAP_CONTENT are negative, so for those the ancestor's last measured
						// size is used. Example: a width of 1000, widthRatio 0.5 and 20 px of
						// padding give 1000*0.5-20 = 480.
						double parentWidth = (layoutParams.width > 0 ? layoutParams.width : p.getMeasuredWidth());
						double parentHeight = (layoutParams.height > 0 ? layoutParams.height : p.getMeasuredHeight());
						double parentWidthAdjusted = (parentWidth*widthRatio-hPadding);
						double parentHeightAdjusted = (parentHeight*heightRatio-vPadding);
						// The cap can only tighten a limit, and a zero or negative result is
						// ignored.
						if (parentWidthAdjusted > 0d && maxWidth > parentWidthAdjusted) {
							maxWidth = parentWidthAdjusted;
						}
						if (parentHeightAdjusted > 0d && maxHeight > parentHeightAdjusted) {
							maxHeight = parentHeightAdjusted;
						}
					}
					break;
				}
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				final double iw = d.getIntrinsicWidth();
				final double ih = d.getIntrinsicHeight();
				if (iw > 0d && ih > 0d) {
					// The smaller scale fits the drawable inside both limits. Example: limits of
					// 400x300 and a 200x100 drawable give scales 2 and 3, so the scale is 2 and
					// the content is 400x200. Math.abs keeps the scale positive when padding
					// exceeds the spec size.
					double scale = Math.min(Math.abs(maxWidth/iw), Math.abs(maxHeight/ih));
					double adjX = iw*scale;
					double adjY = ih*scale;

					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back because the specs cover the whole view.
					desiredWidth = (int)(adjX+0.5)+hPadding;
					desiredHeight = (int)(adjY+0.5)+vPadding;

					widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
				}
				else {
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, measureWidthMode);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, measureHeightMode);
				}
			}
			else if (adjustWidth) {
				final double iw = d.getIntrinsicWidth();
				if (iw > 0d) {
					double ih = d.getIntrinsicHeight();
					// Only the height spec changes. Example: a 1600x900 drawable with maxWidth 480
					// gives a height of 270 plus vertical padding, and the width spec passes
					// through unchanged.
					double adjY = maxWidth*ih/iw;

					desiredHeight = (int)(adjY+0.5)+vPadding;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
				}
				else {
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, measureWidthMode);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, measureHeightMode);
				}
			}
			else if (adjustHeight) {
				final double ih = d.getIntrinsicHeight();
				if (ih > 0d) {
					double iw = d.getIntrinsicWidth();
					// Mirror of the width case: only the width spec becomes EXACTLY, worked out
					// from maxHeight and the drawable's ratio.
					double adjX = maxHeight*iw/ih;

					desiredWidth = (int)(adjX+0.5)+hPadding;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
				}
				else {
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, measureWidthMode);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, measureHeightMode);
				}
			}
			else {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, measureWidthMode);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, measureHeightMode);
			}
		}
		else {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, measureWidthMode);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, measureHeightMode);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
