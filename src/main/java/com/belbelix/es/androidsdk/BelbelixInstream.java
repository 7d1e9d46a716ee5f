package com.belbelix.es.androidsdk;

import android.app.Activity;
import android.database.DataSetObserver;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

/**
 * Wraps the user's adapter and places ads between its rows. Counts, ids and view types are
 * resolved by the controller, and the user adapter only receives normalized positions.
 */
public class BelbelixInstream extends BaseAdapter implements CommonAdapter {

    private BaseAdapter userAdapter = null;

    protected BelbelixInstreamController instreamController = null;

    /**
     * @param userAdapter The user's list adapter
     * @param activity  The application's activity.
     * @param apiKey    String value of the API key.
     * @param placementName The name of the placement.
     */
    public BelbelixInstream(BaseAdapter userAdapter, Activity activity, final String apiKey, final String placementName) {

        this.userAdapter = userAdapter;
        // If the controller fails to build, the failure is only logged and construction goes on
        // with the field unset: the wrapper then shows the user's rows alone.
        try {
            instreamController = new BelbelixInstreamController(activity, apiKey, placementName, this);
        } catch (Exception ex) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Failed to initialize BelbelixInstreamController", ex);
        }

        // The controller must recompute ad positions before this adapter notifies its own
        // observers, so they read the updated count and view types.
        userAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (instreamController != null) {
                    instreamController.notifyUserDataSetChanged();
                }
                BelbelixInstream.this.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                // Invalidation is passed on without informing the controller.
                BelbelixInstream.this.notifyDataSetInvalidated();
            }
        });
    }

    /**
    * Does nothing.
    */
    public void setListView(AbsListView absListView) {
    }

    /**
    * Returns the view type count of the user adapter plus one for the ad item.
    */
    @Override
    public int getViewTypeCount() {
        // Adds one type for ads. For example, a user adapter with types 0 and 1 reports 3 here,
        // and ads use type 2.
        return userAdapter.getViewTypeCount() + 1;
    }

    /**
    * Returns the view type of the item at the given position, as resolved by the instream controller.
    * @param position the index in this adapter
    */
    @Override
    public int getItemViewType(int position) {
        return instreamController == null ? userAdapter.getItemViewType(position) : instreamController.getItemViewType(position);
    }

    @Override
    public int getAdItemViewType() {
        // Equals the user type count, one past the user's highest type, so it never collides with
        // user types 0..count-1.
        return userAdapter.getViewTypeCount();
    }

    @Override
    public int getCommonItemViewType(int position) {
        // The position is passed to the user adapter unchanged, without normalizing.
        return userAdapter.getItemViewType(position);
    }

    /**
    * Returns the item count including ads, as resolved by the instream controller.
    */
    @Override
    public int getCount() {
        return instreamController == null ? userAdapter.getCount() : instreamController.getCount();
    }

    @Override
    public int getCommonCount() {
        // Counts user items only, without ads.
        return userAdapter.getCount();
    }

    /**
    * Normalizes the given position index to the index in the user adapter.
    * @param position the index in this adapter
    */
    public int getPosition(int position) {
        return instreamController == null ? position : instreamController.normalizePos(position);
    }

    /**
    * Returns the user adapter's item at the normalized position {@link #getPosition(int position)}.
    * @param position the index in this adapter
    */
    @Override
    public Object getItem(int position) {
        return userAdapter.getItem(getPosition(position));
    }

    /**
    * Returns the item id at the given position, as resolved by the instream controller.
    * @param position the index in this adapter
    */
    @Override
    public long getItemId(int position) {
        return instreamController == null ? userAdapter.getItemId(position) : instreamController.getItemId(position);
    }

    @Override
    public long getCommonItemId(int position) {
        // The position is passed to the user adapter unchanged, without normalizing.
        return userAdapter.getItemId(position);
    }

    @Override
    public void onCommonAdapterCountNotifyDataSetChanged() {
        // Exceptions while notifying observers are swallowed.
        try {
            notifyDataSetChanged();
        }catch (Exception e) {
            // failures to notify are ignored
        }
    }

    /**
    * Binds the ad data to the ad layout if the position holds an ad.
    * If position is not holding Ad, return child.getView(int position, View convertView, View parent) based on {@link #getPosition(int position)}.
    *
    * @param position    The position of the item within the adapter's data set of the item whose view we want.
    * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view.
    * @param parent      The parent that this view will eventually be attached to
    *
    */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView only hands back a recycled view of the same type, so a non-null convertView
        // here is an ad view made by onCreateView.
        if (instreamController != null && getItemViewType(position) == instreamController.adItemViewType()) {
            if (convertView == null) {
                convertView = instreamController.instreamView.onCreateView(parent);
            }
            instreamController.onBindViewWithModel(convertView, position);
        } else {
            // The user adapter gets the normalized position, so it never sees ad slots.
            convertView = userAdapter.getView(getPosition(position), convertView, parent);
        }

        return convertView;
    }

    public void setSandbox(boolean value) {
        if (instreamController != null) {
            instreamController.setSandbox(value);
        }
    }

    public void setLogger(Boolean enable, String logLevel) {
        if (instreamController != null) {
            instreamController.setLogger(enable, logLevel);
        }
    }

    /**
     * Sets the ad layout and the ids of its views.
     */
    public void setLayout(@LayoutRes int layoutRes, @IdRes int titleTextView, @IdRes int descriptionTextView, @IdRes int ctaTextView, @IdRes int iconImageView, @IdRes int adChoicesView){
        if (instreamController != null) {
            instreamController.setLayout(layoutRes, -1, titleTextView, descriptionTextView, iconImageView, -1, ctaTextView, adChoicesView);
        }
    }

    public void setLayout(@LayoutRes int layoutRes, @IdRes int titleTextView, @IdRes int descriptionTextView, @IdRes int ctaTextView, @IdRes int iconImageView, @IdRes int adChoicesView, @IdRes int adFeedbackView, @IdRes int belbelixContainerView){
        if (instreamController != null) {
            instreamController.setLayout(layoutRes, belbelixContainerView, titleTextView, descriptionTextView, iconImageView, -1, ctaTextView, adChoicesView);
        }
    }

    public void setLayout(@LayoutRes int layoutRes, @IdRes int titleTextView, @IdRes int descriptionTextView, @IdRes int ctaTextView, @IdRes int iconImageView, @IdRes int adChoicesView, @IdRes int adFeedbackView, @IdRes int belbelixContainerView, @IdRes int mediaContentView) {
        if (instreamController != null) {
            instreamController.setLayout(layoutRes, belbelixContainerView, titleTextView, descriptionTextView, iconImageView, mediaContentView, ctaTextView, adChoicesView);
        }
    }

    /**
    * Used to set the number of items needed to be cycled through the child adapter before another Ad item is displayed. The Ad item always takes a blank position.
    *
    * @param frequency     The number of items cycled before a blank position has the Ad item
    * @param firstAdOffset The normalized position of the first Ad to be displayed
    */
    public void setFrequency(int frequency, int firstAdOffset) {
        if (instreamController != null) {
            instreamController.setFrequency(firstAdOffset, frequency);
        }
    }

    public void setListener(BelbelixInstreamListener listener) {
        if (instreamController != null) {
            instreamController.setListener(listener);
        }
    }

    /**
     * Clears ads objects and references.
     */
    public void clear() {
        if (instreamController != null) {
            instreamController.clear();
        }
    }

}
