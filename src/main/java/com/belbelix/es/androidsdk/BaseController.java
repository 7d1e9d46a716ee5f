package com.belbelix.es.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.androidsdk.ui.AdChoicesView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class BaseController<T extends BaseListener> implements AdLoadTask.AdLoadTaskListener {

    public ImageManager imageManager;
    /**
     * Shared by every controller with the same placement name, so ads loaded by one controller can
     * be served by another. Map access is not synchronized.
     */
    static HashMap<String, LinkedList<BaseModel>> placementPool = new HashMap<String, LinkedList<BaseModel>>();
    SoftReference<Activity> weakActivity = null;
    VideoManager videoManager;
    ImpressionManager impressionManager;

    Belbelix belbelix;
    Status status;
    String placementName;
    private T _listener;
    private LinkedList<BaseModel> currentPlacementPool;

    /**
     * Delegates with an empty mediation name.
     */
    BaseController(Activity activity, String apiKey, String placementName) {
        this(activity, apiKey, placementName, "");
    }

    /**
     * The Belbelix instance holds the key, mediation adapter and latest placement. Each new
     * controller overwrites these with its own values.
     */
    BaseController(Activity activity, String apiKey, String placementName, String mediation) {
        /*
         * Initialize application level components
         */
        this.belbelix = Belbelix.getInstance(activity);
        this.belbelix.setKey(apiKey);
        this.belbelix.setMediationAdapter(mediation);
        this.belbelix.setLatestInitPlacement(placementName);

        /*
         * Initialise class components
         */
        impressionManager = new ImpressionManager();
        imageManager = new ImageManager(activity);
        videoManager = new VideoManager(activity);
        // A soft reference lets the Activity be collected, so every use of it checks get() for
        // null or catches the failure.
        weakActivity = new SoftReference<Activity>(activity);
        this.placementName = placementName;
        status = Status.IDLE;

        /*
         * Get pool for this placement OR create if there isn't any
         */
        if (placementPool.containsKey(placementName)) {
            currentPlacementPool = placementPool.get(placementName);
        } else {
            currentPlacementPool = new LinkedList<BaseModel>();
            placementPool.put(placementName, currentPlacementPool);
        }
    }

    /*=================
     * Ad Life Cycle
     =================*/

    /**
     * Called when request ads from backend and load it if exists
     */
    void loadAd() {
        // Requests one ad and preloads it without displaying it.
        loadAd(1, true);
    }

    /**
     * Called when request ads from backend with the given number of ads and preloading flag
     */
    void loadAd(final int numberOfAds, final boolean preloading) {
        // The pool must hold strictly more than bufferMin ads to skip the network. With bufferMin
        // 0, one pooled ad is enough. getPoolAds() also drops expired ads before counting.
        if (getPoolAds().size() > DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.bufferMin)) {
            onLoadAdDone(preloading);
            BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|LoadAds but pool isn't empty", null, "placement", placementName);
        } else {
            try {
                // A request starts only when none is LOADING, so only one can be in flight; a
                // failed one (FAIL) does not stop the next. A count below 1 does nothing.
                if (status != Status.LOADING && numberOfAds >= 1) {
                    AdLoadTask loadTask = new AdLoadTask(this.belbelix.getApiKey(), new BaseAdRequest(placementName, numberOfAds, preloading, this.belbelix.getDeviceInfo()), this, this.weakActivity.get());
                    // Set after the task is built. If the constructor throws, the catch records
                    // FAIL instead.
                    status = Status.LOADING;

                    // executeOnExecutor exists only from API 11, so older devices use plain
                    // execute().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        loadTask.executeOnExecutor(Belbelix.Executor);
                    } else {
                        loadTask.execute();
                    }
                }
            } catch (Exception e) {
                status = Status.FAIL;
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not load Ad for placement", e, "placement", placementName);
            }
        }
    }

    /**
     * Called when loading is done
     *
     * @param preloading whether the ads were only preloaded
     */
    void onLoadAdDone(boolean preloading) {
        BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|onLoadAdDone", null, "placement", placementName);

        if (!preloading) {
            displayAd();
        }
    }

    /**
     * Display ad view or ready-state
     */
    boolean displayAd() {
        BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|displayAd", null, "placement", placementName);
        return true;
    }

    /**
     * Called with when view is registered for an impression
     *
     * @param adView view that registered
     * @param model
     */
    void impressionRegistered(View adView, BaseModel model) {
        // Removes every pooled entry with this id so an ad already shown is not served again from
        // the shared pool.
        ListIterator<BaseModel> it = currentPlacementPool.listIterator();
        while (it.hasNext()) {
            BaseModel pm = it.next();
            if (TextUtils.equals(pm.getId(), model.getId())) {
                it.remove();
            }
        }

        T listener = this.getListener();
        if (listener != null) {
            listener.onAdImpression();
        }
        BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|onImpressionRegistered", null, "id", model.getId(), "placement", placementName);
    }

    /**
     * Called with failure
     *
     * @param baseAdRequest context request
     * @param adError       error type
     * @param exception     construction error
     */
    void onLoadAdFail(BaseAdRequest baseAdRequest, AdError adError, Exception exception) {
        // Only logs when adError is set. The listener is notified even when adError is null.
        if (adError != null) {
            String requestJson = "";
            // If serialising the request fails, the log carries an empty request string.
            try {
                requestJson = baseAdRequest.getJsonObject().toString();
            } catch (Exception e) {}
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "onLoadAdFail " + ((exception != null) ? exception.getMessage() : ""), exception, "request", requestJson, "adError", adError.toString(), "placement", placementName);
        }

        T listener = this.getListener();
        if (listener != null) {
            listener.onAdError(adError);
        }
    }

    /*=================
    * Media
    =================*/

    /**
     * Load image and video content for a provided model
     * @param baseModel , view for image, view for video
     */
    public void loadMedia(BaseModel baseModel, ImageView imageView, VideoView videoView) {
        // bindModelToMediaViews dereferences the model, so a null model must stop here.
        if (baseModel == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Invalid BaseModel", null, "placement", placementName);
            return;
        }
        bindModelToMediaViews(baseModel, imageView, videoView, null);
    }

    /*=================
     * Utils
     =================*/

    /**
     * Return the placement name
     */
    protected String getPlacementName() {
        return placementName;
    }

    /**
     * Returns the feedback
     */
    protected T getListener() {
        return _listener;
    }

    /**
     * Set the feedback
     *
     * @param listener
     */
    public void setListener(T listener) {
        this._listener = listener;
    }

    /**
     * Sets the log level
     *
     * @param enableLogger
     * @param logLevel
     */
    public void setLogger(Boolean enableLogger, String logLevel) {
        this.belbelix.setLogger(enableLogger, logLevel);
    }

    /**
     * Enable or disable sandbox mode.
     *
     * @param sandboxEnabled
     */
    public void setSandbox(boolean sandboxEnabled) {
        this.belbelix.setSandbox(sandboxEnabled);
    }

    /**
     * Bind an ad model to a view and observe it for impressions.
     * The view must contain an {@link AdChoicesView}.
     *
     * @param model  The model created out of an ad
     * @param parent The view created inflated from a layout
     */
    void bindAdModel2AdView(View parent, BaseModel model) {
        // The whole tree is searched, and binding stops with an exception if no AdChoicesView is
        // found.
        if (this.adChoicesExistsInLayout(parent) == false) {
            throw new RuntimeException("Ad layout must contains an AdChoicesView. Please check Belbelix Docs : https://www.belbelix.com/docs");
        }

        try {
            impressionManager.observeView(this, model, parent, createVisibilityConditions());
            BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|bindAdModel2AdView", null, "id", model.getId(), "placement", placementName);
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.ERROR, "Fail to observe View", e, "id", model.getId(), "placement", placementName);
        }
    }

    /**
     * Populate the <code>List</code> of <code>ExtraFieldModel</code> into a provided view
     *
     * @param view
     */
    void connectExtraFieldsToView(View view, HashMap<String, Integer> registeredViews, List<ExtraFieldModel> extraFieldList) {
        if (view == null || extraFieldList == null || registeredViews == null) {
            return;
        }

        // Each field is wrapped separately so one failing field does not stop the rest. An id
        // missing from registeredViews fails on unboxing and is skipped.
        for (final ExtraFieldModel extraFieldModel : extraFieldList) {
            try {
                View ref = view.findViewById(registeredViews.get(extraFieldModel.getId()));

                if (ref != null) {
                    // Types other than TEXT and IMAGE are ignored, as is a view of the wrong
                    // class.
                    switch (extraFieldModel.getType()) {
                        case TEXT:
                            if (ref instanceof TextView) {
                                ((TextView) ref).setText(extraFieldModel.getValue());
                            }
                            break;
                        case IMAGE:
                            if (ref instanceof ImageView) {
                                imageManager.loadImageInto(extraFieldModel.getValue(), (ImageView) ref);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Create the {@link VisibilityConditions} for the placement.
     *
     * @return the VisibilityConditions that will be monitored for that view
     */
    VisibilityConditions createVisibilityConditions() {
        return new VisibilityConditions(DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.visibilityPercentage),
                DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.visibilityMinTime));
    }

    /**
     * Get pool of {@link BaseModel}s, filtered by expired
     *
     * @return The pool of {@link BaseModel}s
     */
    LinkedList<BaseModel> getPoolAds() {
        // Prunes the shared list in place, so the removal is visible to every controller of this
        // placement. The returned list is the live pool.
        ListIterator<BaseModel> it = currentPlacementPool.listIterator();
        BaseModel model;
        while (it.hasNext()) {
            model = it.next();
            if (model.hasExpired(placementName)) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Ad has expired", null, "id", model.getId(), "placement", placementName);
                it.remove();
            }
        }

        return currentPlacementPool;
    }

    /**
     * Clean up the image, impression and video managers and drop the listener.
     */
    public void clear() {
        // The shared placement pool is left untouched.
        imageManager.clear();
        impressionManager.clear();
        videoManager.clear();
        _listener = null;
    }

    enum Status {LOADING, IDLE, FAIL}

    boolean handleClickOnAdView(BaseModel model, View visibilityView) {
        BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Funnel|handleClickOnAdView", null, "placement", placementName);

        // A click goes through only with a model, a visibility view, a model the impression
        // manager considers visible, a non-empty destination and a live Activity.
        if (model == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not click empty model", null, "placement", placementName);
            return false;
        } else if (visibilityView == null || impressionManager.isModelConsideredVisible(model) == false) {
            // The visibility conditions are only built for the log when a view was given.
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Could not perform click on view that doesn't fulfil the visibility conditions", null, "visibilityCondition", (visibilityView == null) ? "null" : createVisibilityConditions().toString(), "model", model.getId(), "placement", placementName);
            return false;
        }

        String redirectionUrl = model.getDestinationUrl();
        if (TextUtils.isEmpty(redirectionUrl)) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not redirect to URL because: URL is empty", null, "placement", placementName);

            return false;
        }

        if (weakActivity == null || weakActivity.get() == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not redirect to URL because Activity is not available", null, "placement", placementName);
            return false;
        }

        return Utils.redirectUser(weakActivity.get(), redirectionUrl, model.getClickUrls(), getListener());
    }

    /**
     * Depth-first search. The view itself counts, and the search returns at the first
     * AdChoicesView found.
     */
    boolean adChoicesExistsInLayout(View parent) {
        boolean result = false;
        if (parent instanceof AdChoicesView) {
            return true;
        } else if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                 result = adChoicesExistsInLayout(group.getChildAt(i));
                if (result) {
                    return result;
                }
            }
        }
        return result;
    }

    void bindModelToMediaViews(@NonNull final BaseModel baseModel, final ImageView imageView, final VideoView videoView, View parent) {
        // Video ads need a VideoView. Without one the image is shown instead, and the method
        // returns before parent visibility is set.
        if (baseModel.hasVastTag()) { //Video Ad
            if (videoView == null) { //Video Ad but no VideoView
                if (imageView != null) {
                    fallbackToImage(imageView, baseModel.getImage().getUrl());
                    BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "VideoModel without VideoView", null, "id", baseModel.getId(), "placement", placementName);
                }
                return;
            } else { //Video Ad and valid Video and Image
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
                if (videoView != null) {
                    videoView.setVisibility(View.VISIBLE);
                }
            }

            // Video loads asynchronously. On failure the video view is hidden and the image is
            // shown.
            videoManager.requestVideo(baseModel, new VastParseAndVideoDownloadTask.Listener() {
                @Override
                public void onFailure(VastParseAndVideoDownloadTask.Exception exception) {
                    if (videoView != null) {
                        videoView.setVisibility(View.GONE);
                    }
                    fallbackToImage(imageView, baseModel.getImage().getUrl());
                    BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to load Video, fallback to Image ", exception, "ad", exception.getModel().getId(), "placement", placementName);

                }

                @Override
                public void onSuccess(BaseModel baseModel) {
                    VideoModel videoModel = baseModel.getVideo();
                    // videoView is non-null here because the null case returned earlier.
                    videoView.setListener(new BelbelixVideoListener(weakActivity.get(), BaseController.this));
                    videoView.playVideo(videoModel);

                }
            }, getListener());
        } else { //Image Ad
            // An image ad without a valid image leaves every view unchanged.
            if (baseModel.getImage().isValid() == false) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "No valid media Asset", null, "id", baseModel.getId(), "placement", placementName);
                return;
            }
            if (videoView != null) {
                videoView.setVisibility(View.GONE);
            }
            fallbackToImage(imageView, baseModel.getImage().getUrl());
        }

        // The parent is shown only for video ads.
        if (parent != null) {
            parent.setVisibility(baseModel.hasVastTag() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null ImageView makes this a no-op.
     */
    void fallbackToImage(ImageView fallbackImage, String imgURL) {
        if (fallbackImage != null) {
            fallbackImage.setVisibility(View.VISIBLE);
            imageManager.loadImageInto(imgURL, fallbackImage);
        }
    }

    void loadFullscreenVideo(final VideoModel videoModel) {
        if (videoModel == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Open fullscreen without model", null, "placement", placementName);
            return;
        }
        // Nothing opens if the Activity has already been collected.
        Activity activity = weakActivity.get();
        if (activity != null) {
            activity.startActivity(new Intent(activity, VideoActivity.class)
                    .putExtra(VideoActivity.EXTRA_VIDEO_MODEL, videoModel));
        }
    }

    /**
     * Binds an {@link AdChoices} to a {@link AdChoicesView}
     *
     * @param adChoicesView the AdChoicesView to bind the the {@link AdChoices}
     * @param adChoices     the {@link AdChoices} to bind to the {@link AdChoicesView}
     */
    public void bindAdChoice(AdChoicesView adChoicesView, AdChoices adChoices) {
        adChoicesView.setAdChoices(adChoices, this);
    }

    public void loadAdChoiceUrl(String adChoicesUrl) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adChoicesUrl));
            // A collected Activity or a bad URL ends in the catch and is only logged.
            weakActivity.get().startActivity(intent);
            BelbelixLogger.BelbelixLog(true, BelbelixLogger.Levels.DEBUG, "Redirect to AdChoice Url", null, adChoicesUrl);
        }catch (Exception e){
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Fail to open AdChoice redirection url");
        }
    }

    /*********************************************************
     *  AdLoadTask.AdLoadTaskListener Implementation
     *********************************************************/

    /**
     * Load Ad Failure implementation
     *
     * @param request   the request context that originated this call
     * @param adError   the generic {@link AdError}
     * @param exception the {@link com.belbelix.es.androidsdk.BaseAdRequest} exception
     */
    @Override
    final public void onLoadAdFailure(final BaseAdRequest request, final AdError adError, final Exception exception) {
        status = Status.FAIL;
        onLoadAdFail(request, adError, exception);
    }

    /**
     * Life cycle of a Success
     *
     * @param request  the request context that originated this call
     * @param response the {@link com.belbelix.es.androidsdk.BaseAdResponse} object
     */
    @Override
    final public void onLoadAdSuccess(final BaseAdRequest request, final BaseAdResponse response) {
        // Reset before the checks so a later loadAd can request again, even after an empty
        // response.
        status = Status.IDLE;

        // A missing or empty slot list is reported to the listener as a GENERIC error.
        if (response == null || response.getJSONSlots() == null || response.getJSONSlots().length() == 0) {
            onLoadAdFail(request, AdError.GENERIC, new Exception("Null Response OR Response without a slot"));
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Load ads list is empty", null, "placement", placementName);
            return;
        }

        BaseModel tmpModel;
        final int adsCounter = response.getJSONSlots().length();
        for (int index = 0; index < adsCounter; index++) {
            // A slot that is not a JSON object yields a model without a title, which fails
            // isValid() and is dropped.
            tmpModel = new BaseModel(response.getJSONSlots().optJSONObject(index), response.getRequestId());
            if (tmpModel.isValid()) {
                currentPlacementPool.add(tmpModel);

                // VAST preloading is read from the "general" scope rather than the placement, with
                // no result listener.
                if (DynamicConfiguration.getBoolean("general", DynamicConfiguration.Settings.preloadVast)) {
                    videoManager.requestVideo(tmpModel, null, getListener());
                }

            } else {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "AdModel is not valid", null, "id", tmpModel.getId(), "placement", placementName);
            }
        }
        // Runs even when every slot was invalid and nothing was added to the pool.
        onLoadAdDone(request.preloading);
    }
}
