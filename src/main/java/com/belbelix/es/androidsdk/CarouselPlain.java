/*
 * Shows only the first model of the list as a single static page built from the JSON layout, with
 * no paging. It hides the element tagged as the carousel container and hands the view to the
 * listener with index 0 and count 1, whatever the list size.
 */
package com.belbelix.es.androidsdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.json2view.DynamicView;

import java.util.List;

import org.json.JSONObject;

public class CarouselPlain extends RelativeLayout {

    public CarouselPlain(Context context, Class dynamicViewIdClass, JSONObject dynamicLayout, List<BaseModel> models, CarouselListener listener) {
        super(context);

        // A null layout, a null model list or an empty list leaves this layout with no child.
        if(dynamicLayout != null && models != null && models.size()>=1) {

            View carouselView = DynamicView.createView(context, dynamicLayout, dynamicViewIdClass);
            ViewGroup carouselContainer = (ViewGroup) carouselView.findViewWithTag("avo_carousel_container");

            if (carouselContainer != null) {
                carouselContainer.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            addView(carouselView, params);

            // Without a listener the page stays unbound and only an error is logged.
            if(listener!=null) listener.onCarouselBindView(carouselView, models.get(0), 0, 1);
            else {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not bind listener to Carousel view");
            }
        }


    }


}
