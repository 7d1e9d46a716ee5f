/*
 * Checks AdChoicesView's two-tap behaviour through BelbelixCustom.bindAdChoice. Binding shows the
 * view with its label hidden and fetches the icon; the first tap only reveals the label, and the
 * second starts an ACTION_VIEW intent for the ad's link. The label hides again after 2100 ms with
 * no further tap. Binding an AdChoices without a URL leaves the view INVISIBLE.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.es.androidsdk.ui.AdChoicesView;

import org.junit.Test;

import java.util.List;

public class AdChoicesTest extends StandInTest {

    @Test
    public void aFirstTapShowsTheLabelAndASecondOpensTheLink() throws Exception {
        Activity activity = activity();
        BelbelixCustom custom = new BelbelixCustom(activity, "key", "custom");
        List<CustomModel> loaded = loadAds(custom, 1);

        AdChoicesView adChoices = show(activity, new AdChoicesView(activity));
        custom.bindAdChoice(adChoices, loaded.get(0).getAdChoices());
        // The label is the second child of the view's first child group.
        View label = ((ViewGroup) adChoices.getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, adChoices.getVisibility());
        assertEquals(View.GONE, label.getVisibility());
        // Binding also makes the stub serve the AdChoices icon.
        awaitHit("/files/adchoices.png");

        adChoices.performClick();
        assertEquals(View.VISIBLE, label.getVisibility());
        // The first tap only shows the label and starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        adChoices.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The second tap opens the link from the loaded ad's AdChoices.
        assertEquals(stub.address + "/adchoices", link.getDataString());

        // After runFor(2100), the label has hidden itself without another tap.
        runFor(2100);
        assertEquals(View.GONE, label.getVisibility());

        // Without a redirection URL there is no AdChoices to show
        custom.bindAdChoice(adChoices, new AdChoices(null));
        assertEquals(View.INVISIBLE, adChoices.getVisibility());
    }
}
