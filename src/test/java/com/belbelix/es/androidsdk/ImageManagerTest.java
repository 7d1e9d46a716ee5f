package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

public class ImageManagerTest extends StandInTest {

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
        images.loadImageInto(url, first);
        images.loadImageInto(stub.address + "/files/none.png", broken);
        await("the images", () -> hasImage(first) && hasImage(broken));
        assertEquals(120, first.getDrawable().getIntrinsicWidth());
        assertEquals(0xFFF57C00, pixel(first));
        // The spinner's wrapper is gone again
        assertSame(screen, first.getParent());
        // The bundled placeholder: a grey square
        assertEquals(64, broken.getDrawable().getIntrinsicWidth());
        assertEquals(0xFF9E9E9E, pixel(broken));

        images.loadImageInto(url, second);
        assertEquals(0xFFF57C00, pixel(second));
        assertEquals(1, stub.hitCount("/files/image.png"));
    }
}
