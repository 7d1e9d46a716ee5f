/*
 * Base for the ways an instream ad view is made. A subclass creates the view with onCreateView,
 * fills it for a model with onBindView, and reaches the shared controller through this field.
 */
package com.belbelix.es.androidsdk;

import android.view.View;
import android.view.ViewGroup;

abstract class InstreamView {

    BelbelixInstreamController belbelixInstreamController;

    InstreamView(BelbelixInstreamController belbelixInstreamController) {
        this.belbelixInstreamController = belbelixInstreamController;
    }

    abstract View onCreateView(ViewGroup parentView);

    abstract View onBindView(View view, BaseModel model);

    abstract void clear();

    abstract boolean containsVideoView(View masterView);

}
