/*
 * Hosts a RedirectWebView whose close callback finishes the activity, so closing the page returns
 * to the screen below. The link comes only from the starting intent's "URL" extra, and a missing
 * extra passes null to the view.
 */
package com.belbelix.es.androidsdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the RedirectWebView for the "URL" extra, when the app's manifest declares this activity;
 * Utils.redirectUser falls back to RedirectFragmentCompat or RedirectFragment otherwise.
 */
public class RedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view may call onNeedToClose inside its own constructor, when another app takes the
        // link; the activity then finishes without content.
        setContentView(new RedirectWebView(this, getIntent().getStringExtra("URL")) {
            @Override
            void onNeedToClose() {
                finish();
            }
        });
    }
}
