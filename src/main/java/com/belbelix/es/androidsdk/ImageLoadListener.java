/*
 * Both callbacks carry the url, so one listener can tell several loads apart.
 */
package com.belbelix.es.androidsdk;

import android.graphics.Bitmap;

/**
 * Told by ImageManager once the image of a url has loaded or failed to load.
 */
public interface ImageLoadListener {

    void imageHasLoaded(String url, Bitmap bitmap);

    void imageFailedToLoad(String url);
}
