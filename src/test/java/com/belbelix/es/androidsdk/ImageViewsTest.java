/*
 * Measures three custom ImageViews that hold a 200×100 bitmap. It checks that each one sizes
 * itself to the drawable's 2:1 ratio under exact, at-most and unspecified measure specs.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import com.belbelix.es.androidsdk.ui.AdjustableImageView;
import com.belbelix.es.androidsdk.ui.MatchWidthImageView;
import com.belbelix.es.androidsdk.ui.ScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {

    /**
     * A fixed 300-pixel width and a loose 1000-pixel height cap, shared by most of the cases.
     */
    static final int EXACTLY_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
    static final int AT_MOST_1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

    static <V extends ImageView> V withImage(V view) {
        // A 2:1 bitmap, so a width of w should give a height of w/2.
        view.setImageDrawable(new BitmapDrawable(view.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * Runs one measure pass and compares the measured size.
     */
    static void assertMeasures(ImageView view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void imageViewsTakeTheirDrawablesAspectRatio() {
        Context context = RuntimeEnvironment.getApplication();

        AdjustableImageView adjustable = withImage(new AdjustableImageView(context));
        adjustable.setAdjustViewBounds(true);
        // The width is fixed at 300, so the height is 300/2 = 150, well under the cap of 1000.
        assertMeasures(adjustable, EXACTLY_300, AT_MOST_1000, 300, 150);
        // Here the height is fixed at 50, and the width follows at 50×2 = 100, under the cap of
        // 1000.
        assertMeasures(adjustable, AT_MOST_1000, MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY), 100, 50);

        MatchWidthImageView matchWidth = withImage(new MatchWidthImageView(context));
        assertMeasures(matchWidth, EXACTLY_300, AT_MOST_1000, 300, 150);
        // The 2:1 height would be 150, but the at-most cap of 100 holds it to 100, while the width
        // stays at 300 rather than shrinking to 200.
        assertMeasures(matchWidth, EXACTLY_300, MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), 300, 100);

        assertMeasures(withImage(new ScaleImageView(context)), EXACTLY_300, AT_MOST_1000, 300, 150);

        // In a list or scroll view the height is unspecified, and sets no cap
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // With no cap, the full 2:1 height of 150 is kept.
        assertMeasures(matchWidth, EXACTLY_300, unspecified, 300, 150);
        assertMeasures(withImage(new ScaleImageView(context)), EXACTLY_300, unspecified, 300, 150);
    }
}
