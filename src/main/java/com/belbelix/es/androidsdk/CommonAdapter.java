/*
 * Lets the instream controller ask any wrapping adapter for the wrapped rows' count, ids and view
 * types, and for the one view type used for ads.
 */
package com.belbelix.es.androidsdk;

/**
 * The wrapping adapter as BelbelixInstreamController sees it: the user's rows, asked by their
 * position in the user's list, and the view type the ads take.
 */
public interface CommonAdapter {

    int getAdItemViewType();

    int getCommonItemViewType(int position);

    int getCommonCount();

    long getCommonItemId(int position);

    void onCommonAdapterCountNotifyDataSetChanged();
}
