/*
 * Wraps one carousel page view in a full-size FrameLayout, choosing at construction between a
 * paging RecyclerView version and a single static page. When paging is requested but the
 * RecyclerView class is not on the classpath, it logs a warning and falls back to the static page.
 * Any exception while adding the child is logged rather than thrown, which leaves the frame empty.
 */
package com.belbelix.es.androidsdk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

import java.util.List;

import org.json.JSONObject;

/**
 * Factory class for creating the proper type of Carousel
 */
public class Carousel extends FrameLayout{

    public Carousel(Context context,
                    Class dynamicViewIdClass,
                    JSONObject dynamicLayout,
                    List<BaseModel> models,
                    CarouselListener listener,
                    boolean useRecyclerView) {

        super(context);
        View carouselLayout = null;


        if(useRecyclerView) {

            // The lookup by class name checks whether the support RecyclerView library is present
            // at runtime before CarouselRecyclerView is loaded.
            if(Utils.classExists("com.belbelix.es.androidsdk.CarouselRecyclerView")) {
                carouselLayout = new CarouselRecyclerView(context, dynamicViewIdClass, dynamicLayout, models, listener);
            } else {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Request Carousel but RecyclerView not in classpath. Using Plain Interstitial.");
                carouselLayout = new CarouselPlain(context, dynamicViewIdClass, dynamicLayout, models, listener);
            }
        } else {
            carouselLayout = new CarouselPlain(context, dynamicViewIdClass, dynamicLayout, models, listener);
        }

        try {
            // Both dimensions use MATCH_PARENT, so the chosen carousel fills whatever size this
            // frame is given.
            addView(carouselLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Cannot create carousel view.", e);
        }

    }
}
