package com.belbelix.es.androidsdk;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.androidsdk.ui.AdChoicesView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class BelbelixCustom extends BaseController<BelbelixCustomListener> {

    /**
     * Keys are held weakly, so an entry can go once the model is no longer referenced elsewhere.
     * Lookups use CustomModel equality.
     */
    WeakHashMap<CustomModel, View> model2view = new WeakHashMap<>();

    public BelbelixCustom(Activity activityContext, String apiKey, String placementName) {
        super(activityContext, apiKey, placementName);
    }

    @Deprecated
    public BelbelixCustom(Activity activityContext, String apiKey, String placementName, String mediationAdapter) {
        super(activityContext, apiKey, placementName, mediationAdapter);
    }

    @Override
    public void loadAd() {
        // Requests a single ad; loadAds requests the given count.
        loadAd(1, true);
    }

    public void loadAds(int count) {
        loadAd(count, true);
    }

    @Override
    void onLoadAdDone(boolean preloading) {
        super.onLoadAdDone(preloading);

        // Each load wraps every pooled ad in a new CustomModel. Models from this callback are
        // found by handleClick only after they are passed to bindView.
        final List<CustomModel> models = new ArrayList<>();
        for (BaseModel model : getPoolAds()) {
            models.add(new CustomModel(model));
        }
        final BelbelixCustomListener listener = getListener();
        if (listener != null) {
            listener.onAdLoaded(models);
        }
    }

    /**
     * The method is called to register the components of a custom ad. It is mandatory to be called to get ads registered.
     *
     * @param customModel  The current custom model
     * @param containerView The root view that holds the component views.
     * @param adChoicesView The AdChoicesView of the ad.
     */
    public void bindView(CustomModel customModel, View containerView, AdChoicesView adChoicesView) {

        // The mapping is stored before registration so handleClick can find the container. Binding
        // the same model again replaces its container.
        model2view.put(customModel, containerView);
        bindAdChoice(adChoicesView, customModel.getAdChoices());

        //Registration
        bindAdModel2AdView(containerView, customModel);
    }

    /**
     * Loads image of the model into an image view.
     *
     */
    public void loadImage(CustomModel customModel, ImageView targetImageView) {

        imageManager.loadImageInto(customModel.getImage().getUrl(), targetImageView);
    }


    /**
     * Loads icon of the model into an image view.
     *
     */
    public void loadIcon(CustomModel customModel, ImageView targetImageView) {

        imageManager.loadImageInto(customModel.getIcon().getUrl(), targetImageView);
    }


    /**
     * Called when the user clicked on Ad.
     *
     * @param customModel    The current CustomModel
     */
    public void handleClick(CustomModel customModel) {
        // Clicks are handled only for models bound through bindView and not yet cleared.
        View containerView = model2view.get(customModel);
        if(containerView != null) {
            handleClickOnAdView(customModel, containerView);
        } else {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Ad could not be clicked. Have you invoked bindView with the container view?");
        }
    }

    @Override
    public void impressionRegistered(View window, BaseModel model) {
        super.impressionRegistered(window, model);
    }


    /**
     * Clears ads objects and references.
     */
    @Override
    public void clear() {
        super.clear();
        // Clearing the mapping means handleClick on earlier models only logs an error afterwards.
        model2view.clear();
    }
}
