/*
 * Wraps a user's RecyclerView adapter and shows ads between its rows, acting as the CommonAdapter
 * from which a BelbelixInstreamController reads counts, ids and view types. Item count, view types
 * and bound positions go through the controller, which maps list positions to user positions. Ad
 * rows get an AdViewHolder whose view the controller's instreamView builds, and every other row
 * goes to the user's adapter. Any change in the user's adapter trims the controller's placed ads
 * and refreshes the whole list. If the controller could not be built, calls go to the user's
 * adapter alone or do nothing.
 */
package com.belbelix.es.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

/**
 * RecyclerView adapter that wraps the user's adapter and inserts ads into its list.
 */
public class BelbelixInstreamRecyclerView extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements CommonAdapter {

    //region Fields

    /**
     * Adapter used to initialize the RecyclerView
     */
    RecyclerView.Adapter userAdapter;

    /**
     * The controller that is being used
     */
    BelbelixInstreamController instreamController;

    /**
     * Bound to the looper of the thread that first loads this class;
     * onCommonAdapterCountNotifyDataSetChanged posts its refreshes through it.
     */
    private static final Handler _handler = new Handler();

    //endregion Fields

    //region Constructor
    public BelbelixInstreamRecyclerView(
            RecyclerView.Adapter baseAdapter,
            Activity activity,
            String apiKey,
            String placementName) {
        instreamController = null;
        // Set before the controller is built, because the controller's constructor may already
        // post a refresh, and that refresh reads userAdapter.
        userAdapter = baseAdapter;

        // A failure is logged, not thrown, which leaves instreamController null: the wrapper then
        // shows the user's rows alone.
        try {
            instreamController = new BelbelixInstreamController(activity, apiKey, placementName, this);
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(
                BelbelixLogger.Levels.ERROR,
                "Failed to initialize BelbelixInstreamRecyclerView",
                e
            );
        }

        // Item-range notifications from the user's adapter are forwarded as a full change, since
        // ads shift the positions.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Drops ads placed past the user's count + 1 before the full refresh. Example: 10
                // user items with ads at 1, 6 and 11 keeps only 1 and 6, because the upper key of
                // subMap is exclusive.
                if (instreamController != null) {
                    instreamController.notifyUserDataSetChanged();
                }
                notifyDataSetChanged();
            }

            // Range details are ignored and every kind of change goes through onChanged, because
            // the ads shift all positions.
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });
    }
    //endregion Constructor

    //region Public Methods

    public void clear() {
        if (instreamController != null) {
            instreamController.clear();
        }
    }

    @Override
    public int getAdItemViewType() {
        // The ad view type, which stays distinct from the user's types only while the user's
        // adapter never returns this value.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getCommonCount() {
        return userAdapter.getItemCount();
    }

    @Override
    public long getCommonItemId(int position) {
        return userAdapter.getItemId(position);
    }

    @Override
    public int getCommonItemViewType(int position) {
        return userAdapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // User items plus the ads placed so far. Example: 20 user items with 5 ads placed gives 25
        // rows.
        return instreamController == null ? userAdapter.getItemCount() : instreamController.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Asking the controller for a type can move an ad from its pool to this position and start
        // a new ad request, so ads get placed as the rows are laid out.
        return instreamController == null ? userAdapter.getItemViewType(position) : instreamController.getItemViewType(position);
    }

    public int getPosition(int indexPath) {
        // Subtracts the ads placed before the position. Example: with ads at 1 and 6, list
        // position 8 maps to user position 6.
        return instreamController == null ? indexPath : instreamController.normalizePos(indexPath);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class decides the branch. An AdViewHolder exists only when the view type
        // matched the controller's ad type, so the controller is non-null here.
        if (holder instanceof AdViewHolder) {
            //Binding the ad placed at the given position
            instreamController.onBindViewWithModel(holder.itemView, position);
        } else {
            //Binding the user's item at its position in the user's list
            userAdapter.onBindViewHolder(holder, getPosition(position));
        }
    }

    @Override
    public void onCommonAdapterCountNotifyDataSetChanged() {
        // Posted rather than run directly, because the controller calls this from getItemViewType
        // while RecyclerView may be computing a layout, and RecyclerView throws if
        // notifyDataSetChanged is called then.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BelbelixInstreamRecyclerView.this.notifyDataSetChanged();
                } catch (Exception ignored) {}
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // instreamView is set by setLayout or by the first completed ad load. Ads reach the list
        // only from a pool that such a load fills, so it is set before an ad type can appear.
        if (instreamController != null && instreamController.adItemViewType() == viewType) {
            viewHolder = new AdViewHolder(instreamController.instreamView.onCreateView(parent));
        } else {
            viewHolder = userAdapter.onCreateViewHolder(parent, viewType);
        }
        return viewHolder;
    }

    /**
     * freq counts user items between ads, and the controller stores freq + 1. Example: (2, 3)
     * gives ads at 2, 6 and 10 unless the placement's configuration overrides these values.
     */
    public void setFrequency(int startPosition, int freq) {
        if (instreamController != null) {
            instreamController.setFrequency(startPosition, freq);
        }
    }

    public void setLayout(@LayoutRes int layoutId,
                          @IdRes int containerId,
                          @IdRes int titleId,
                          @IdRes int descriptionId,
                          @IdRes int iconId,
                          @IdRes int imageId,
                          @IdRes int ctaId,
                          @IdRes int adChoicesId) {
        if (instreamController != null) {
            instreamController.setLayout(layoutId,
                                        containerId,
                                        titleId,
                                        descriptionId,
                                        iconId,
                                        imageId,
                                        ctaId,
                                        adChoicesId);
        }
    }

    /**
     * Same as the overload above, with an extra view id for the ad's video.
     */
    public void setLayout(@LayoutRes int layoutId,
                          @IdRes int containerId,
                          @IdRes int titleId,
                          @IdRes int descriptionId,
                          @IdRes int iconId,
                          @IdRes int imageId,
                          @IdRes int ctaId,
                          @IdRes int videoId,
                          @IdRes int adChoicesId) {
        if (instreamController != null) {
            instreamController.setLayout(layoutId,
                                        containerId,
                                        titleId,
                                        descriptionId,
                                        iconId,
                                        imageId,
                                        ctaId,
                                        videoId,
                                        adChoicesId);
        }
    }

    /**
     * The listener gets onAdLoaded after each completed load.
     */
    public void setListener(BelbelixInstreamListener listener) {
        if (instreamController != null) {
            instreamController.setListener(listener);
        }
    }
    /**
     * Like the other setters, this does nothing when the controller failed to build.
     */
    public void setLogger(Boolean enabled, String logLevel) {
        if (instreamController != null) {
            instreamController.setLogger(enabled, logLevel);
        }
    }
    public void setSandbox(boolean sandbox) {
        if (instreamController != null) {
            instreamController.setSandbox(sandbox);
        }
    }

    //endregion Public Methods

    //region AdViewHolder
    class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * Marks rows that hold ads so onBindViewHolder sends them to the controller instead of the
         * user's adapter.
         */
        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }
    //endregion AdViewHolder
}
