package com.belbelix.es.androidsdk;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;

/**
 * Inserts loaded ads into a user list. Ads already placed are keyed by list position; loaded ads
 * not yet placed wait in the pool.
 */
public class BelbelixInstreamController extends BaseController<BelbelixInstreamListener> {

    //region Fields
    /**
     * Ads placed in the list, keyed by their position in the list
     */
    TreeMap<Integer, BaseModel> nativeAdMap;
    /**
     * FIFO of loaded ads waiting for a free ad slot; filled in onLoadAdDone and drained in
     * moveAdFromPoolToList.
     */
    Queue<BaseModel> nativeAdPool;
    CommonAdapter commonAdapter;

    /**
     * Stays null until setLayout is called or the first load completes with the dynamic layout.
     */
    InstreamView instreamView;

    /**
     * Ads' config
     */
    //Initialized to null to be able to check if we have configured the values presented below
    Integer adReqSlotsMax = null;
    Integer adReqSlotsMin = null;
    Integer adReqSlotsDecrease = null;
    Integer slotsToRequest = null; //how many ads we request
    /**
     * The stored frequency includes the ad itself, e.g. 5 means one ad then four user items. 0
     * means a single ad at adsStart.
     */
    int adsStart = 1;
    int adsFreq = 5;
    //endregion Fields

    //region Public Methods
    public BelbelixInstreamController(Activity activity, String apiKey, String placementName, CommonAdapter commonAdapter) {
        super(activity, apiKey, placementName);

        // The map must exist before updateConfigValues runs, because that method may clear it.
        nativeAdMap = new TreeMap<>();
        nativeAdPool = new LinkedList<>();
        instreamView = null;
        this.commonAdapter = commonAdapter;

        updateConfigValues();

        slotsToRequest = adReqSlotsMax;
    }

    public int adItemViewType() {
        return this.commonAdapter.getAdItemViewType();
    }

    @Override
    public void clear() {
        super.clear();
        if (nativeAdMap != null) {
            nativeAdMap.clear();
        }

        if (nativeAdPool != null) {
            nativeAdPool.clear();
        }

        if (instreamView != null) {
            instreamView.clear();
        }
    }

    @Override
    public VisibilityConditions createVisibilityConditions() {
        return new VisibilityConditions(
                DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.visibilityPercentage, 50),
                DynamicConfiguration.getIntFallbackToDefault(placementName, DynamicConfiguration.Settings.visibilityMinTime));
    }

    /**
     * Each block of adsFreq positions holds one ad and adsFreq - 1 user items. Example: 20 user
     * items, start 1, freq 5 gives 19 / 4 + 1 = 5 ads. With freq 0, one ad once the list reaches
     * adsStart.
     */
    int getAdsCountToFillList() {
        if (adsFreq == 0) {
            return commonAdapter.getCommonCount() >= adsStart ? 1 : 0;
        }
        return (commonAdapter.getCommonCount() - adsStart) / (adsFreq - 1) + 1;
    }

    public int getCount() {
        return commonAdapter.getCommonCount() + nativeAdMap.size();
    }

    public long getItemId(int position) {
        if (isAdSlot(position)) {
            // Every ad position reports the same id.
            return -1; //ads
        }
        return commonAdapter.getCommonItemId(normalizePos(position));
    }

    public int getItemViewType(int position) {
        // Not a pure query: it may move an ad from the pool into this position, so ads are placed
        // lazily as the list asks for view types.
        if (isValidAdSlot(position)) {
            return this.adItemViewType();
        }
        return commonAdapter.getCommonItemViewType(normalizePos(position));
    }

    @Override
    boolean handleClickOnAdView(final BaseModel baseModel, final View v) {
        boolean handledAdClickEvent;
        if (!baseModel.hasVastTag()) {
            handledAdClickEvent = super.handleClickOnAdView(baseModel, v);
        } else {
            //if the View that we clicked does not contain our video view
            if (!instreamView.containsVideoView(v)) {
                //then we know that there is no video in said View
                videoManager.requestVideo(
                        baseModel,
                        new VastParseAndVideoDownloadTask.Listener() {
                            @Override
                            public void onFailure(VastParseAndVideoDownloadTask.Exception e) {
                                BelbelixInstreamController.super.handleClickOnAdView(baseModel, v);
                                BelbelixLogger.BelbelixLog(
                                        BelbelixLogger.Levels.ERROR,
                                        "Fail to load Video for List",
                                        e);
                            }

                            @Override
                            public void onSuccess(BaseModel updatedModel) {
                                loadFullscreenVideo(updatedModel.getVideo());
                            }
                        },
                        getListener());
                handledAdClickEvent = true;
            } else {
                //when clicking in a different point in our parent View
                //we may pause the playing video
                VideoModel video = baseModel.getVideo();
                if (video != null) {
                    video.needToPause();
                }

                handledAdClickEvent = super.handleClickOnAdView(baseModel, v);
            }
        }
        return handledAdClickEvent;
    }

    boolean isAdSlot(int position) {
        return nativeAdMap.containsKey(position);
    }

    /**
     * Ad positions are adsStart, adsStart + adsFreq, and so on. Example: start 1, freq 5 gives 1,
     * 6, 11; none below adsStart. The position just past the last one a full list can hold is
     * excluded. It returns true only if an ad is actually placed there.
     */
    boolean isValidAdSlot(int position) {
        boolean isAdPosition = (adsFreq == 0) ?
                ((position - adsStart) == 0) :
                (position >= adsStart && (position - adsStart) % adsFreq == 0);
        if (position == getAdsCountToFillList() + commonAdapter.getCommonCount()) {
            isAdPosition = false;
        }

        //If there is a slot or if list still didn't fill by ads.
        if (isAdPosition && !nativeAdMap.containsKey(position)) {
            moveAdFromPoolToList(position);
        }

        return isAdPosition && nativeAdMap.containsKey(position);
    }

    /**
     * Placing an ad changes the item count, so the adapter is notified. A refill is requested
     * whenever the pool is at or below adReqSlotsMin, even when nothing was moved.
     */
    void moveAdFromPoolToList(int position) {
        //Moving a native ad from the pool to the List.
        if (!nativeAdPool.isEmpty()) {
            BaseModel model = nativeAdPool.poll();
            nativeAdMap.put(position, model);
            updateVisibleAds();

            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.DEBUG,
                                         "Funnel|moveAdFromPoolToList",
                                         null,
                                         "position", Integer.toString(position),
                                         "model", model.getId());
        }

        //Request ads if pool is not full enough
        if (nativeAdPool.size() <= adReqSlotsMin) {
            requestAds();
        }
    }

    /**
     * Example: ads at 1 and 6, position 8. subMap(0, 8) holds 2 ads, so the user index is 6. The
     * upper bound is exclusive, so an ad at the position itself is not counted.
     */
    int normalizePos(int position) {
        /**
         * Normalizing position over the User List, this needs to be sent to the user List.
         * How to calculate this?
         * Position - Number of Insertions BEFORE the position.
         */
        if (nativeAdMap.size() == 0 || position < adsStart) {
            return position;
        }

        return position - nativeAdMap.subMap(0, position).size();
    }

    /**
     * Keeps only ads keyed 0..getCommonCount() inclusive, copying them because subMap is a live
     * view. If that throws, all placed ads are dropped. Dropped ads are not returned to the pool.
     */
    public void notifyUserDataSetChanged() {
        try {
            nativeAdMap = new TreeMap<>(nativeAdMap.subMap(0, commonAdapter.getCommonCount() + 1));
        } catch (Exception ignored) {
            nativeAdMap.clear();
        }
    }

    /**
     * Only positions that already hold a placed ad are bound. Other positions are ignored.
     */
    public void onBindViewWithModel(final View view, final int position) {
        if (isAdSlot(position)) {
            final BaseModel model = nativeAdMap.get(position);

            //DynamicView Functionality - Gives data from Model to XML
            instreamView.onBindView(view, model);

            //Providing the data from the model required to calculate visibility
            bindAdModel2AdView(view, model);
        }
    }

    @Override
    void onLoadAdDone(boolean preloading) {
        super.onLoadAdDone(preloading);
        // A layout set through setLayout before the first load takes precedence over the
        // configured one.
        if (instreamView == null) {
            //Use the layout that we have got from the configuration for this placement
            instreamView = new InstreamDynamicView(
                    this,
                    DynamicLayoutManager.getLayoutForPlacement(placementName, belbelix.deviceInfo.orientation)
            );
        }

        //Transfer the loaded ads to the pool
        for (BaseModel ad : getPoolAds()) {
            nativeAdPool.add(ad);
        }

        // Config is applied before notifying, since a changed start or frequency clears placed
        // ads. It also resets slotsToRequest to adReqSlotsMax, so the decrease below always starts
        // from the max. Example: max 5, decrease 2 gives 3, and never less than 1.
        updateConfigValues();
        updateVisibleAds();

        //Decrease the number of ads to request next time.
        slotsToRequest = Math.max(slotsToRequest - adReqSlotsDecrease, 1);

        BelbelixInstreamListener listener = getListener();
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    void onLoadAdFail(BaseAdRequest request, AdError error, Exception exception) {
        super.onLoadAdFail(request, error, exception);
        // Stays -1 until updateConfigValues runs again, so requestAds then passes min(needed, -1)
        // to loadAd.
        slotsToRequest = -1;
    }

    void requestAds() {
        if (TextUtils.isEmpty(placementName)) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                                         "The placement key is missing.");
            return;
        }

        /**
         * Checking that there is a real need to get more ads
         */
        int numAdsInList = getAdsCountToFillList();
        // Requests only the slots still empty, capped by slotsToRequest. Example: 5 to fill, 2
        // placed, cap 5 gives 3. The result is stored, so it also lowers later caps.
        slotsToRequest = Math.min(numAdsInList - nativeAdMap.size(), slotsToRequest);

        loadAd(slotsToRequest, true);
    }

    /**
     * A negative start returns before the frequency is read. A negative frequency returns after
     * the start is already stored, and updateConfigValues is not called.
     */
    public void setFrequency(int startPosition, int freq) {
        int oldAdsStart = adsStart;
        int oldAdsFreq = adsFreq;
        if (startPosition < 0) {
            BelbelixLogger.BelbelixLog(
                    BelbelixLogger.Levels.WARN,
                    "Failed to set starting position: value was negative. The default value " + adsStart + " was used instead"
            );
            return;
        }
        adsStart = startPosition;

        if (freq < 0) {
            BelbelixLogger.BelbelixLog(
                    BelbelixLogger.Levels.WARN,
                    "Failed to set frequency: value was negative. The default value " + adsFreq + " was used instead"
            );
            return;
        }
        //If we have just one Ad, frequency is 0
        if (freq == 0) {
            adsFreq = 0;
        } else {//Frequency for Belbelix is freq + 1 (every Xth position + 1). Otherwise interval between ads is 0 and this does not make sense.
            // The caller gives the gap of user items; the stored value adds the ad itself.
            // Example: freq 4 gives adsFreq 5.
            adsFreq = freq + 1;
        }

        // The values set here only serve as defaults; values configured for the placement override
        // them. Compared with the values before this call, so ads placed at the old positions go.
        updateConfigValues(oldAdsStart, oldAdsFreq);
    }

    /**
     * Replaces any current ad view, including a dynamic one already created.
     */
    public void setLayout(@LayoutRes int layoutId,
                          @IdRes int containerId,
                          @IdRes int titleId,
                          @IdRes int descriptionId,
                          @IdRes int iconId,
                          @IdRes int imageId,
                          @IdRes int ctaId,
                          @IdRes int adChoicesId) {
        instreamView = new InstreamXMLView(this,
                                           layoutId,
                                           containerId,
                                           titleId,
                                           descriptionId,
                                           iconId,
                                           imageId,
                                           ctaId,
                                           adChoicesId);
    }

    public void setLayout(@LayoutRes int layoutId,
                          @IdRes int containerId,
                          @IdRes int titleId,
                          @IdRes int descriptionId,
                          @IdRes int iconId,
                          @IdRes int imageId,
                          @IdRes int ctaId,
                          @IdRes int videoId,
                          @IdRes int adChoicesId) {
        instreamView = new InstreamXMLView(this,
                                           layoutId,
                                           containerId,
                                           titleId,
                                           descriptionId,
                                           iconId,
                                           imageId,
                                           ctaId,
                                           videoId,
                                           adChoicesId);
    }

    /**
     * Re-reads the placement config, using the current values as defaults. Changing the start or
     * frequency invalidates every map key, so placed ads are dropped, not returned to the pool.
     */
    void updateConfigValues() {
        updateConfigValues(adsStart, adsFreq);
    }

    void updateConfigValues(int oldAdsStart, int oldAdsFreq) {
        adReqSlotsMax = DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.slotsMax, adReqSlotsMax);
        adReqSlotsMin = DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.slotsMin, adReqSlotsMin);
        adReqSlotsDecrease = DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.slotsDecrease, adReqSlotsDecrease);
        adsStart = DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.positionStart, adsStart);

        // The configured frequency excludes the ad itself, the stored one includes it; as in
        // setFrequency, 0 means a single ad and is stored as 0
        int freq = DynamicConfiguration.getInt(placementName, DynamicConfiguration.Settings.positionFreq, adsFreq - 1);
        adsFreq = (freq == 0) ? 0 : freq + 1;

        slotsToRequest = adReqSlotsMax;

        if ((oldAdsStart != adsStart) || (oldAdsFreq != adsFreq)) {
            nativeAdMap.clear();
            updateVisibleAds();
        }
    }

    void updateVisibleAds() {
        commonAdapter.onCommonAdapterCountNotifyDataSetChanged();
    }
    //endregion Public Methods

}
