/*
 * Builds instream ad views by inflating an app layout resource and finding its child views by the
 * ids given to the constructor. It stores these in a holder set as the view's tag. onBindView
 * reads that holder to fill the title, description, media, icon, CTA and ad choices from a model,
 * and sends clicks to the controller. An id of -1 means the layout has no such child, and the
 * eight-id constructor sets no video view.
 */
package com.belbelix.es.androidsdk;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.androidsdk.ui.AdChoicesView;

import java.util.WeakHashMap;

class InstreamXMLView extends InstreamView {

    /**
     * With -1, onCreateView skips the lookup and leaves the holder field null. onBindView then
     * skips that field, except for the media views, which are passed on as null.
     */
    int resourceLayout = -1;
    int iconId = -1;
    int imageId = -1;
    int containerId = -1;
    int ctaId = -1;
    int titleId = -1;
    int descriptionId = -1;
    int videoId = -1;
    int adChoicesId = -1;

    WeakHashMap<BaseModel, View> cachedView = new WeakHashMap<>();

    InstreamXMLView(BelbelixInstreamController controller, @LayoutRes int resourceLayout, @IdRes int containerId, @IdRes int titleId, @IdRes int descriptionId,
                    @IdRes int iconId, @IdRes int imageId, @IdRes int ctaId, @IdRes int adChoicesId) {
        // Passes -1 as videoId, so views built this way never hold a video view.
        this(controller, resourceLayout, containerId, titleId, descriptionId, iconId, imageId, ctaId, -1, adChoicesId);
    }

    InstreamXMLView(BelbelixInstreamController controller, @LayoutRes int resourceLayout, @IdRes int containerId, @IdRes int titleId, @IdRes int descriptionId,
                    @IdRes int iconId, @IdRes int imageId, @IdRes int ctaId, @IdRes int videoId, @IdRes int adChoicesId) {
        super(controller);
        this.resourceLayout = resourceLayout;
        this.iconId = iconId;
        this.imageId = imageId;
        this.containerId = containerId;
        this.ctaId = ctaId;
        this.titleId = titleId;
        this.descriptionId = descriptionId;
        this.videoId = videoId;
        this.adChoicesId = adChoicesId;
    }

    @Override
    View onCreateView(ViewGroup parentView) {
        LayoutInflater inflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, the view gets the parent's layout params but is not added to
        // the parent.
        View view = inflater.inflate(resourceLayout, parentView, false);
        if (view == null) {
            BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.ERROR, "InstreamXMLView | Could not inflate view", null);
            view = new View(parentView.getContext());
        } else {
            InstreamViewHolder holder = new InstreamViewHolder();

            if (titleId != -1) {
                // findViewById returns null when the layout lacks the id, and binding then skips
                // that field. A child of another type throws ClassCastException, which leaves
                // onCreateView.
                holder.title = (TextView) view.findViewById(titleId);
            }
            if (descriptionId != -1) {
                holder.description = (TextView) view.findViewById(descriptionId);
            }
            if (imageId != -1) {
                holder.imageView = (ImageView) view.findViewById(imageId);
            }
            if (videoId != -1) {
                holder.videoView = (VideoView) view.findViewById(videoId);
            }
            if (iconId != -1) {
                holder.icon = (ImageView) view.findViewById(iconId);
            }
            if (ctaId != -1) {
                holder.ctaBtn = (TextView) view.findViewById(ctaId);
            }

            if (adChoicesId != -1) {
                holder.adChoicesView = (AdChoicesView) view.findViewById(adChoicesId);
            }

            // onBindView and containsVideoView read this tag.
            view.setTag(holder);
        }
        return view;
    }

    @Override
    View onBindView(View v, final BaseModel model) {

        Object tag = v.getTag();
        // A view without this holder, such as the blank fallback, is swapped for a new empty view.
        // Callers must use the returned view, not the one passed in.
        if (!(tag instanceof InstreamViewHolder)) {
            v = new View(v.getContext());
        } else {
            InstreamViewHolder holder = (InstreamViewHolder) tag;
            try {
                if (holder.title != null) {
                    holder.title.setText(model.getTitle());
                }
                if (holder.description != null) {
                    holder.description.setText(model.getDescription());
                }

                // rating and videoOnly are never set in this class, so videoOnly always reaches
                // bindModelToMediaViews as null.
                belbelixInstreamController.bindModelToMediaViews(model, holder.imageView, holder.videoView, holder.videoOnly);
                if (holder.icon != null) {
                    belbelixInstreamController.imageManager.loadImageInto(model.getIcon().getUrl(), holder.icon);
                }
                if (holder.ctaBtn != null) {
                    holder.ctaBtn.setText(model.getCTAText());
                }

                belbelixInstreamController.bindAdChoice(holder.adChoicesView, model.getAdChoices());

                // onClick's parameter shadows v, so clickView names the bound root view for the
                // controller.
                final View clickView = v;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        belbelixInstreamController.handleClickOnAdView(model,clickView);
                    }
                });

            } catch (Exception e) {
                BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.ERROR, "InstreamXMLView | Could not bind view", e);
            }
        }
        return v;
    }


    @Override
    void clear() {

    }

    @Override
    boolean containsVideoView(View masterView) {
        InstreamViewHolder holder = (InstreamViewHolder) masterView.getTag();
        return holder != null && holder.videoView != null;
    }

    /**
     * Has the same fields as InstreamDynamicView's holder but without ids. rating and videoOnly
     * are never filled here.
     */
    public static class InstreamViewHolder {
        public TextView ctaBtn;
        public TextView title;
        public TextView description;
        public ImageView rating;
        public ImageView icon;
        public ImageView imageView;
        public View videoOnly;
        public VideoView videoView;
        public AdChoicesView adChoicesView;
    }

}
