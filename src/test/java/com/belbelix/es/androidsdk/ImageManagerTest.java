/*
 * Drives ImageManager.loadImageInto against the stub. A loaded image replaces the view's content,
 * and the view ends up back in its own parent. A missing file gives the bundled placeholder. A
 * view that is re-pointed to a cached URL keeps that image even when its earlier load finishes
 * later. The cache saves a second download, and a manager made without a context still loads
 * images.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

public class ImageManagerTest extends StandInTest {

    /**
     * Reads the top-left pixel, whose colour tells the loaded image from the placeholder in the
     * asserts below.
     */
    static int pixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void showsImagesServesRepeatsFromTheCacheAndThePlaceholderOnFailure() throws Exception {
        Activity activity = activity();
        ImageManager images = new ImageManager(activity);
        LinearLayout screen = new LinearLayout(activity);
        ImageView first = new ImageView(activity);
        ImageView second = new ImageView(activity);
        ImageView broken = new ImageView(activity);
        screen.addView(first);
        screen.addView(second);
        screen.addView(broken);
        show(activity, screen);

        String url = stub.address + "/files/image.png";
        // The id is set before loading and checked while the load is under way.
        first.setId(7);
        images.loadImageInto(url, first);
        // While it loads, the image's id still finds the image
        assertSame(first, screen.findViewById(7));
        images.loadImageInto(stub.address + "/files/none.png", broken);
        await("the images", () -> hasImage(first) && hasImage(broken));
        // The stub's image.png is 120 pixels wide.
        assertEquals(120, first.getDrawable().getIntrinsicWidth());
        assertEquals(0xFFF57C00, pixel(first));
        // The spinner's wrapper is gone again
        assertSame(screen, first.getParent());
        // The bundled placeholder: a grey square
        assertEquals(64, broken.getDrawable().getIntrinsicWidth());
        assertEquals(0xFF9E9E9E, pixel(broken));

        // A view asked for another url still loading, then for a cached one, keeps the cached one
        String icon = stub.address + "/files/icon.png";
        images.loadImageInto(icon, second);
        images.loadImageInto(url, second);
        assertEquals(0xFFF57C00, pixel(second));
        // Waits until the icon's load has finished, which the manager shows by removing the URL
        // from mCurrentImageViews.
        await("the icon", () -> !images.mCurrentImageViews.containsKey(icon));
        // Still the 120-pixel image.png, so the late icon did not overwrite the view.
        assertEquals(120, second.getDrawable().getIntrinsicWidth());
        // Two views got image.png but it was downloaded only once, so the second view was served
        // from the cache.
        assertEquals(1, stub.hitCount("/files/image.png"));

        // Without a context there is no cache, and images still load
        ImageView uncached = new ImageView(activity);
        screen.addView(uncached);
        new ImageManager(null).loadImageInto(url, uncached);
        await("the uncached image", () -> hasImage(uncached));
        // Even without a cache, the view is back in its own parent once the image has loaded.
        assertSame(screen, uncached.getParent());
    }
}
