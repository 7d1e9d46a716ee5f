/*
 * An ImageView that measures to the full width offered and derives its height from the drawable's
 * aspect ratio, limited by the height spec when that spec sets a size.
 */
package com.belbelix.es.androidsdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

  public ScaleImageView(Context context) {
    super(context);
  }

  public ScaleImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Drawable d = getDrawable();
    // Without a drawable whose intrinsic sides are positive there is no ratio, so the standard
    // measurement applies.
    if (d == null || d.getIntrinsicHeight() * d.getIntrinsicWidth() <= 0) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    // An unspecified height spec (a list or scroll view) sets no cap.
    final int heightSize = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
        ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
    // For example, a width of 320 and a 100x75 drawable give a height of 240, which drops to 200
    // under a height spec of 200.
    final int height = Math.min(
        (int) Math.ceil((float) widthSize
                        * d.getIntrinsicHeight() / d.getIntrinsicWidth()),
        heightSize);
    setMeasuredDimension(widthSize, height);
  }

}
