/*
 * An ImageView whose measured size follows the drawable's aspect ratio when adjustViewBounds is on
 * and the parent fixes exactly one dimension. setAdjustViewBounds records the flag so onMeasure
 * can read it, and every other case falls through to the standard measurement.
 */
package com.belbelix.es.androidsdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {
    /**
     * Mirror of the flag passed to setAdjustViewBounds; it stays false until that setter runs.
     */
    boolean mAdjustViewBounds;

    public AdjustableImageView(Context context) {
        super(context);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // A missing drawable, or one with a zero intrinsic side, gives no ratio and would cause a
        // division by zero below.
        if (d == null || d.getIntrinsicHeight() * d.getIntrinsicWidth() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (mAdjustViewBounds) {
            int dWidth = d.getIntrinsicWidth();
            int dHeight = d.getIntrinsicHeight();

            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            // Only the one non-exact side is scaled. For example, a height of exactly 100 with a
            // 200x50 drawable gives a width of 100*200/50 = 400, and the integer division
            // truncates.
            if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
                // Width should follow Height
                int width = heightSize * dWidth / dHeight;
                setMeasuredDimension(width, heightSize);
            } else if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                // Height should follow width
                int height = widthSize * dHeight / dWidth;
                setMeasuredDimension(widthSize, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        mAdjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }
}
