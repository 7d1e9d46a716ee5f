/*
 * Shows the first companion ad that has an image resource as a centered image matching the view's
 * width, and opens its click-through when the image is tapped. Construction throws a validation
 * exception with the unsupported-resource error code when no companion has an image resource.
 * Creative-view tracking fires as soon as the view is constructed.
 */
package com.belbelix.es.androidsdk;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelix.es.androidsdk.ui.MatchWidthImageView;
import com.belbelix.es.vastparser.ErrorCodes;
import com.belbelix.es.vastparser.BelbelixVastValidationException;
import com.belbelix.es.vastparser.VideoEvents;
import com.belbelix.es.vastparser.model.CompanionAd;

import java.util.List;

public class CompanionAdView extends RelativeLayout implements View.OnClickListener {

    final CompanionAd companionAd;
    ImageManager imageManager;
    ImageView imageView;
    public CompanionAdView(Activity context, List<CompanionAd> companionAdList) throws BelbelixVastValidationException {
        super(context);

        CompanionAd companionAd = null;
        // The first image companion in list order wins; any later ones are ignored.
        for(CompanionAd companion : companionAdList) {
            if(companion.isImageResource()) {
                companionAd = companion;
                break;
            }
        }

        if(companionAd==null) {
            throw new BelbelixVastValidationException("Could not create CompanionAdView", ErrorCodes.UNABLE_TO_FIND_COMPANION_AD_SUPPORTED_RESOURCE);
        }

        this.companionAd = companionAd;

        imageView = new MatchWidthImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT, TRUE);
        addView(imageView, params);
        imageView.setOnClickListener(this);
        imageManager = new ImageManager(context);
        // ImageManager loads the static resource into the image view.
        imageManager.loadImageInto(companionAd.getStaticResource(), imageView);

        // track creative view
        Utils.triggerTracker(companionAd.getTrackingEvents().get(VideoEvents.creativeView.name()));

    }

    @Override
    public void onClick(View v) {
        // The cast relies on the constructor's Activity parameter, which is the view's context.
        // Click-through and click-tracking values go to Utils.redirectUser.
        Utils.redirectUser((Activity) getContext(), companionAd.getClickThrough(), companionAd.getClickTracking(), null);
    }
}
