/*
 * Builds instream ad views from a JSON layout through DynamicView, passing InstreamViewHolder,
 * whose fields carry DynamicViewId ids. It then binds a model's texts, icon, rating, media, ad
 * choices and extra fields into the holder's views, and routes clicks to the controller.
 * onBindView and containsVideoView read the holder from the view's tag, so they expect a view that
 * onCreateView returned.
 */
package com.belbelix.es.androidsdk;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.androidsdk.ui.AdChoicesView;
import com.belbelix.es.json2view.DynamicView;
import com.belbelix.es.json2view.DynamicViewId;

import java.util.HashMap;

import org.json.JSONObject;

class InstreamDynamicView extends InstreamView {

    JSONObject jsonView;

    InstreamDynamicView(BelbelixInstreamController controller, JSONObject jsonView) {
        super(controller);
        this.jsonView = jsonView;
    }

    @Override
    void clear() {
        // Once this runs, onCreateView has no JSON layout left to build from.
        jsonView = null;
    }

    @Override
    View onCreateView(ViewGroup parentView) {
        View view = DynamicView.createView(parentView.getContext(), jsonView, parentView, InstreamViewHolder.class);
        if (view == null) {
            BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.ERROR, "DynamicView | Could not create view", null);
            // The blank fallback has no tag. onBindView then reads a null holder, fails and logs
            // the error, and containsVideoView returns false.
            view = new View(parentView.getContext());
        }
        return view;
    }

    @Override
    View onBindView(View view, final BaseModel model) {
        try {
            // Any failure here, such as a wrong tag type, a null holder, or a throw from a binding
            // step, is caught below. The view is then left partly bound.
            final InstreamViewHolder holder = (InstreamViewHolder) view.getTag();
            if (holder.title != null) {
                holder.title.setText(model.getTitle());
            }
            if (holder.description != null) {
                holder.description.setText(model.getDescription());
            }

            if (holder.ctaBtn != null) {
                holder.ctaBtn.setText(model.getCTAText());
            }

            // The listener is set on each bind and replaces the previous one, so a reused view
            // reports clicks for the model bound most recently.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    belbelixInstreamController.handleClickOnAdView(model, view);
                }
            });
            if (holder.icon != null) {
                belbelixInstreamController.imageManager.loadImageInto(model.getIcon().getUrl(), holder.icon);
            }

            belbelixInstreamController.bindModelToMediaViews(model, holder.imageView, holder.videoView, holder.videoOnly);

            // The rating is loaded only when the model has a URL for it. If loading fails,
            // INVISIBLE hides the rating but keeps its space in the layout.
            if (holder.rating != null && !TextUtils.isEmpty(model.getRatingImageUrl())) {
                belbelixInstreamController.imageManager.loadImageInto(model.getRatingImageUrl(), new ImageLoadListener() {
                    @Override
                    public void imageHasLoaded(String url, Bitmap bitmap) {
                        holder.rating.setImageBitmap(bitmap);
                    }

                    @Override
                    public void imageFailedToLoad(String url) {
                        holder.rating.setVisibility(View.INVISIBLE);
                    }
                });
            }

            belbelixInstreamController.bindAdChoice(holder.adChoicesView, model.getAdChoices());
            // The holder's ids map goes to the controller together with the model's extra fields.
            belbelixInstreamController.connectExtraFieldsToView(view, holder.ids, model.getExtra());
        } catch (Exception e) {
            BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.ERROR, "DynamicView | Could not bind view", e);
        }
        return view;
    }

    @Override
    boolean containsVideoView(View masterView) {
        InstreamViewHolder holder = (InstreamViewHolder) masterView.getTag();
        return holder != null && holder.videoView != null;
    }

    public static class InstreamViewHolder {
        @DynamicViewId(id = "avo_cta_button")
        public TextView ctaBtn;
        @DynamicViewId(id = "avo_title")
        public TextView title;
        @DynamicViewId(id = "avo_description")
        public TextView description;
        @DynamicViewId(id = "avo_adChoices")
        public AdChoicesView adChoicesView;
        @DynamicViewId(id = "avo_rating")
        public ImageView rating;
        @DynamicViewId(id = "avo_icon")
        public ImageView icon;
        @DynamicViewId(id = "avo_image")
        public ImageView imageView;
        @DynamicViewId(id = "avo_video")
        public VideoView videoView;
        @DynamicViewId(id = "avo_video_only")
        public View videoOnly;
        /**
         * Has no DynamicViewId, and is passed to connectExtraFieldsToView when binding.
         */
        public HashMap<String, Integer> ids;
    }

}
