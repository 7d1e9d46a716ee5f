package com.belbelix.es.androidsdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.androidsdk.ui.AdChoicesView;
import com.belbelix.es.json2view.DynamicViewId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * BelbelixInterstitial class is used to request and display interstitial ads,
 * using the Dynamic Layout of the placement.
 */
public class BelbelixInterstitial extends BaseController<BelbelixInterstitialListener> implements CarouselListener {
  /**
   * Read by displayAd both to decide whether to warn about unfilled slots and to pick carousel or
   * static mode. setCarouselMode changes it for the next display.
   */
  boolean enableCarousel = true;
  /**
   * Non-null only while an ad is shown. closeAd removes the view and resets this to null.
   */
  Carousel carousel;

  /**
   * The same tag is used to add the fragment in displayAd and to find it again in closeAd, so the
   * two must stay identical.
   */
  final String INTERSTITIAL_FRAGMENT_TAG = "BELBELIX_INTERSTITIAL_FRAGMENT";

  public static class InterstitialViewHolder {
    @DynamicViewId(id = "avo_image") public ImageView imageView;
    @DynamicViewId(id = "avo_video") public VideoView videoView;
    @DynamicViewId(id = "avo_video_only") public View videoOnly;
    @DynamicViewId(id = "avo_icon") public ImageView icon;
    @DynamicViewId(id = "avo_rating") public ImageView rating;
    @DynamicViewId(id = "avo_title") public TextView title;
    @DynamicViewId(id = "avo_description") public TextView description;
    @DynamicViewId(id = "avo_cta_button") public TextView ctaBtn;
    @DynamicViewId(id = "avo_adChoices") public AdChoicesView adChoicesView;
    @DynamicViewId(id = "avo_close") public View closeBtn;
    @DynamicViewId(id = "avo_redirect") public View redirectBtn;

    public HashMap<String, Integer> ids;
  }

  /**
   * Only the back key is handled. Returning true consumes it, so the activity does not also
   * process it while the ad is open.
   */
  View.OnKeyListener pressBack = new View.OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        closeAd();
        return true;
      }
      return false;
    }
  };

  View.OnClickListener closeListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      closeAd();
    }
  };

  /**
   * BelbelixInterstitial constructor
   * @param activity the Activity that this BelbelixInterstitial instance's view
   * will be added to.
   * @param apiKey Belbelix's api key.
   * @param placementName The name of the specific placement.
   */
  public BelbelixInterstitial(Activity activity, String apiKey, String placementName) {
    super(activity, apiKey, placementName);
  }

  /**
   * BelbelixInterstitial constructor
   * @param activity the Activity that this BelbelixInterstitial instance's view
   * will be added to.
   * @param apiKey Belbelix's api key.
   * @param placementName The name of the specific placement.
   * @param mediationAdapter The name of the mediation adapter.
   * @deprecated
   * @see #BelbelixInterstitial(Activity, String, String)
   */
  @Deprecated
  public BelbelixInterstitial(Activity activity, String apiKey, String placementName, String mediationAdapter) {
    super(activity, apiKey, placementName, mediationAdapter);
  }

  /**
   * Tears down whatever displayAd attached, ignoring any failure. onAdDismissed fires on every
   * call, even when no ad is currently shown.
   */
  void closeAd() {
    if (carousel != null) {
      try {
        ((ViewGroup) carousel.getParent()).removeView(carousel);
      } catch (Exception e) {
      }

      // From API 11 the carousel was shown through a fragment, so that fragment must be removed as
      // well. Below 11 it was added straight to the content view, and the removal above is enough.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        try {
          FragmentManager manager = weakActivity.get().getFragmentManager();
          Fragment fr = manager.findFragmentByTag(INTERSTITIAL_FRAGMENT_TAG);
          if (fr != null) manager.beginTransaction().remove(fr).commit();
        } catch (Exception e) {
        }
      }

      // Cleared so that a later close does not try to remove the same view again.
      carousel = null;
    }

    BelbelixInterstitialListener listener = getListener();
    if (listener != null) {
      listener.onAdDismissed();
    }
  }

  /**
   * Create the {@link VisibilityConditions} using the current placement name.
   *
   * @return the created visibility conditions.
   */
  @Override
  public VisibilityConditions createVisibilityConditions(){
    // The visibility percentage defaults to 100 when the placement's configuration does not set
    // it.
    return new VisibilityConditions(
            DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.visibilityPercentage, 100),
            DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.visibilityMinTime));
  }

  @Override
  boolean displayAd() {
    super.displayAd();
    boolean result = false;

    LinkedList<BaseModel> models = getPoolAds();

    // With an empty pool nothing is shown and false is returned. isReady checks for this case
    // first.
    if (models.size() == 0) {
      BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to call displayAd() without an ad");
    } else {
      int slots = DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.carouselLength);

      // A short pool only logs a warning. The carousel is still built from the ads that are
      // available.
      if (enableCarousel && models.size() < slots) {
        BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.WARN, "Failed to fill all ad slots for Carousel");
      }

      JSONObject dynamicLayout = DynamicLayoutManager.getLayoutForPlacement(placementName, belbelix.deviceInfo.orientation);

      // An added failsafe. If we have failed and have no layout cancel the interstitial
      if (dynamicLayout == null) {
        BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Cannot Create Interstitial without Dynamic Layout");
      } else {

        List<BaseModel> list = new ArrayList<BaseModel>();

        // Takes the first min(slots, pool size) ads. For example, 5 slots and 3 pooled ads give 3
        // models, and 2 slots with 3 ads give 2.
        for (int i = 0, len = Math.min(slots, models.size()); i < len; ++i) {
          list.add(models.get(i));
        }

        carousel = new Carousel(weakActivity.get(),
                InterstitialViewHolder.class, dynamicLayout, list, this, enableCarousel);
        carousel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The carousel needs focus in touch mode so that pressBack receives the back key.
        carousel.setFocusableInTouchMode(true);
        carousel.requestFocus();
        carousel.setOnKeyListener(pressBack);

        // Below API 11 there is no Activity fragment manager, so the view is added straight into
        // android.R.id.content.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
          ViewGroup content = (ViewGroup) weakActivity.get().findViewById(android.R.id.content);
          content.addView(carousel);
        } else {
          InterstitialFragment f = InterstitialFragment.newInstance(carousel);
          // commit() only schedules the transaction, so onAdDisplayed below may run before the
          // fragment is attached.
          weakActivity.get().getFragmentManager().beginTransaction().add(android.R.id.content, f, INTERSTITIAL_FRAGMENT_TAG).commit();
        }

        // trigger on displayed
        BelbelixInterstitialListener listener = getListener();
        if (listener != null) {
          listener.onAdDisplayed();
        }

        result = true;
      }

    }

    return result;
  }

  /**
   * Returns true if the interstitial is ready to be shown, otherwise false.
   *
   * @return True when the interstitial can be shown.
   */
  public boolean isReady() {
    // Mirrors the two conditions displayAd needs: at least one pooled ad and a layout for the
    // current orientation.
    return getPoolAds().size() > 0 && DynamicLayoutManager.getLayoutForPlacement(placementName, belbelix.getDeviceInfo().getOrientation()) != null;
  }

  /**
   * Initiates an ad request that could return ad/ads. If the response is ad/ads,
   * then the icon and image of the first ad will be predownloaded.
   */
  @Override
  public void loadAd() {
    // Both load methods request carouselLength slots. They differ only in the boolean passed to
    // BaseController.loadAd.
    super.loadAd(DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.carouselLength), true);
  }

  public void loadAndShowAd() {
    super.loadAd(DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.carouselLength), false);
  }

  /**
   * This will (if possible) fill the Interstitial Format view with the content of the model's ad
   *
   * @param view  View where the ad will be applied to
   * @param model the ad object
   */
  @Override
  public void onCarouselBindView(View view, BaseModel model, int index, int count) {
    // When the tag is not an InterstitialViewHolder, only bindAdModel2AdView at the end runs.
    Object tag = view.getTag();
    if (tag instanceof InterstitialViewHolder) {
      final InterstitialViewHolder viewHolder = (InterstitialViewHolder) tag;

      if (viewHolder.title != null)
        viewHolder.title.setText(model.getTitle());

      if (viewHolder.description != null)
        viewHolder.description.setText(model.getDescription());

      if (viewHolder.ctaBtn != null)
        viewHolder.ctaBtn.setText(model.getCTAText());

      if (viewHolder.closeBtn != null)
        viewHolder.closeBtn.setOnClickListener(closeListener);

      if (viewHolder.redirectBtn != null)
        viewHolder.redirectBtn.setOnClickListener(new InterstitialClickListener(view, model));

      //Image will be set either as a full image or as a video thumbnail image
      bindModelToMediaViews(model, viewHolder.imageView, viewHolder.videoView, viewHolder.videoOnly);

      // Unlike the rating image, the icon URL is loaded without an empty check.
      if (viewHolder.icon != null)
        imageManager.loadImageInto(model.getIcon().getUrl(), viewHolder.icon);

      if (viewHolder.rating != null) {
        // With no rating URL the view is left untouched. A failed load hides it with INVISIBLE,
        // which keeps its layout space.
        if (!TextUtils.isEmpty(model.getRatingImageUrl())) {
          imageManager.loadImageInto(model.getRatingImageUrl(), new ImageLoadListener() {
            @Override
            public void imageFailedToLoad(String url) {
              viewHolder.rating.setVisibility(View.INVISIBLE);
            }

            @Override
            public void imageHasLoaded(String url, Bitmap bitmap) {
              viewHolder.rating.setImageBitmap(bitmap);
            }
          });
        }
      }

      if (viewHolder.adChoicesView != null) {
        bindAdChoice(viewHolder.adChoicesView, model.getAdChoices());
      }

      connectExtraFieldsToView(view, viewHolder.ids, model.getExtra());
    }

    // Runs for every bound view, whether or not it carries a holder tag.
    bindAdModel2AdView(view, model);
  }

  /**
   * Called when the ad request succeeds or the pool already holds enough ads; failures go to
   * onLoadAdFail instead.
   *
   * @param preloading whether the ads were only preloaded (loadAd) rather than shown (loadAndShowAd)
   */
  @Override
  void onLoadAdDone(boolean preloading) {
    super.onLoadAdDone(preloading);

    if (preloading) {
      // LinkedList.getFirst throws on an empty list, so a preloading load must leave at least one
      // ad in the pool.
      BaseModel firstAd = getPoolAds().getFirst();

      if (firstAd != null) {
        if (!TextUtils.isEmpty(firstAd.getIcon().getUrl())) {
          imageManager.loadImageInto(firstAd.getIcon().getUrl());
        }

        if (!TextUtils.isEmpty(firstAd.getImage().getUrl())) {
          imageManager.loadImageInto(firstAd.getImage().getUrl());
        }
      }
    }

    BelbelixInterstitialListener listener = getListener();
    if (listener != null) {
      // onAdLoaded fires after preloading and after showing; a failed load calls onAdError instead.
      listener.onAdLoaded();
    }
  }

  /**
   * An implementation of View.OnClickListener used by the interstitial's redirect button
   */
  class InterstitialClickListener implements View.OnClickListener {
    View view;
    BaseModel model;

    InterstitialClickListener(View v, BaseModel m) {
      view = v;
      model = m;
    }

    @Override
    public void onClick(View v) {
      // The interstitial is closed only when handleClickOnAdView reports true.
      if (handleClickOnAdView(model, view)) closeAd();
    }
  }

  /**
   * Sets the layout to be carousel or static.
   *
   * @param value Pass false to disable carousel mode.
   */
  public void setCarouselMode(boolean value) {
    // Takes effect on the next displayAd. A carousel already on screen keeps its mode.
    enableCarousel = value;
  }

  /**
   * Calls {@link #displayAd()}
   *
   * @return true if the ad was displayed, otherwise false
   *
   * @see #displayAd()
   */
  public boolean showAd() {
    return displayAd();
  }
}
