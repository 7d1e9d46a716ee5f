/*
 * Presents the models as horizontally scrolling pages, each built from the same JSON layout and
 * filled by the listener. fling cancels the native momentum and records a target page instead. The
 * scroll listener smooth-scrolls to that page once scrolling goes idle, so the list settles on a
 * single page. Each page carries its own row of dots, with the dot for its own index selected.
 */
package com.belbelix.es.androidsdk;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.json2view.DynamicView;

import java.util.List;

import org.json.JSONObject;

public class CarouselRecyclerView extends RecyclerView {

    /**
     * Page to snap to when scrolling stops. It is set by fling and starts at the first page.
     */
    int nextAd = 0;
    LinearLayoutManager linearLayoutManager;
    JSONObject dynamicLayout;
    List<BaseModel> models;
    CarouselListener listener;
    Class dynamicViewIdClass;

    public CarouselRecyclerView(Context context, Class dynamicViewIdClass, JSONObject dynamicLayout, List<BaseModel> models, CarouselListener listener) {
        super(context);

        // With a null layout or model list, no layout manager or adapter is set and the view shows
        // nothing.
        if(dynamicLayout != null && models != null) {

            linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false);
            linearLayoutManager.setSmoothScrollbarEnabled(true);
            setLayoutManager(linearLayoutManager);
            setClipToPadding(false);
            // Declares that adapter changes do not alter the RecyclerView's own size, which lets
            // it skip a relayout of itself.
            setHasFixedSize(true);
            addOnScrollListener(scrollListener);

            this.dynamicViewIdClass = dynamicViewIdClass;
            this.listener = listener;
            this.models = models;
            this.dynamicLayout = dynamicLayout;
            this.setAdapter(new CarouselAdapter());
        }
    }

    class CarouselItem extends RecyclerView.ViewHolder {

        CarouselDots carouselDots;

        public CarouselItem(View itemView) {
            super(itemView);
            // The tags locate the dot host and the container inside the inflated page.
            ViewGroup carouselDotGroup = (ViewGroup) itemView.findViewWithTag("avo_carousel");
            ViewGroup carouselContainer = (ViewGroup) itemView.findViewWithTag("avo_carousel_container");

            carouselDots = new CarouselDots(getContext());

            // Dots appear only when there are two or more models and the page has a view tagged
            // avo_carousel. With a single model the tagged container is hidden.
            if (models != null && models.size() > 1) {
                if (carouselDotGroup != null) {

                    carouselDots.init(models.size());
                    carouselDotGroup.addView(carouselDots);
                }

            } else {

                if (carouselContainer != null) carouselContainer.setVisibility(View.GONE);

            }
        }
    }

    class CarouselAdapter extends RecyclerView.Adapter<CarouselItem> {

        @Override
        public int getItemCount() {
            return models.size();
        }

        @Override
        public void onBindViewHolder(CarouselItem holder, final int position) {
            // Sizes each page to the RecyclerView's current width and height so that one page
            // fills the viewport.
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(getWidth(), getHeight()));
            // Each holder has its own dot row, so the dot for this page's position is selected
            // again whenever the holder is rebound.
            holder.carouselDots.setPosition(position);

            if (listener != null) {
                listener.onCarouselBindView(holder.itemView, models.get(position), position, models.size());
            } else {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not bind listener to Carousel view");
            }
        }

        @Override
        public CarouselItem onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CarouselItem(DynamicView.createView(parent.getContext(), dynamicLayout, dynamicViewIdClass));
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {

        // A positive horizontal velocity targets the last visible item, otherwise the first. For
        // example, with pages 2 and 3 both partly visible, one fling direction picks 3 and the
        // other picks 2.
        if(velocityX>0) {
            nextAd = linearLayoutManager.findLastVisibleItemPosition();
        } else {
            nextAd = linearLayoutManager.findFirstVisibleItemPosition();
        }

        // Zero velocity cancels the native fling. The actual move happens in scrollListener once
        // the scroll state becomes idle.
        return super.fling(0, 0);
    }

    OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // A slow drag that triggers no fling leaves nextAd at its previous value, so the list
            // returns to the last target page.
            if(newState == SCROLL_STATE_IDLE) {
                smoothScrollToPosition(nextAd);
            }
        }
    };
}
