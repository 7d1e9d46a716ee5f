/*
 * Callback that fills one carousel page view from a model, given that page's index and the total
 * page count.
 */
package com.belbelix.es.androidsdk;

import android.view.View;

public interface CarouselListener {
    void onCarouselBindView(View view, BaseModel model, int index, int count);
}
