/*
 * An ImageView that always takes the width offered by the parent and sets its height from the
 * drawable's aspect ratio, capped by the height spec unless that spec is unspecified.
 */
package com.belbelix.es.androidsdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MatchWidthImageView extends ImageView {

	public MatchWidthImageView(Context context) {
		this(context, null);
	}

	public MatchWidthImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MatchWidthImageView(Context context, AttributeSet attrs,
                               int defStyle) {
		super(context, attrs, defStyle);
		// Also turns on the base class's aspect-preserving bounds for the fallback path, used when
		// there is no usable drawable.
		setAdjustViewBounds(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicHeight() > 0
				&& d.getIntrinsicWidth() > 0) {
			final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			// An unspecified height spec (a list or scroll view) sets no cap.
			final int heightSize = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
					? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
			// The ratio is rounded up: a width of 300 with a 400x300 drawable gives ceil(225.0) =
			// 225, and a height spec of 200 would cap it at 200.
			final int height = Math.min(
					(int) Math.ceil((float) widthSize
							* d.getIntrinsicHeight() / d.getIntrinsicWidth()),
					heightSize);
			setMeasuredDimension(widthSize, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
