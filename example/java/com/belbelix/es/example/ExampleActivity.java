/*
 * Builds one vertical screen in code: a button, a hand-drawn custom ad, then a ListView and a
 * RecyclerView whose adapters are wrapped by the SDK's instream classes. SDK-wide settings are
 * applied first in onCreate, before any ad object exists, and the custom ad and the interstitial
 * are created after setContentView and wired up through listeners. The custom ad's model travels
 * from onAdLoaded to the click handler through the container's tag. The interstitial is loaded
 * only on a button press and is shown from its own load callback.
 */
package com.belbelix.es.example;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.es.androidsdk.Belbelix;
import com.belbelix.es.androidsdk.BelbelixCustom;
import com.belbelix.es.androidsdk.BelbelixCustomListener;
import com.belbelix.es.androidsdk.BelbelixInstream;
import com.belbelix.es.androidsdk.BelbelixInstreamRecyclerView;
import com.belbelix.es.androidsdk.BelbelixInterstitial;
import com.belbelix.es.androidsdk.BelbelixInterstitialListener;
import com.belbelix.es.androidsdk.CustomModel;
import com.belbelix.es.androidsdk.R;
import com.belbelix.es.androidsdk.ui.AdChoicesView;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's part, and no more: it sets the key, sandbox and logger, shows a custom ad, wraps a
 * ListView adapter and a RecyclerView adapter with instream ads in its own row layout, and shows an
 * interstitial from a button.
 */
public class ExampleActivity extends Activity {

    /**
     * Passed to every ad object here: the custom ad, the interstitial and both instream adapters.
     */
    static final String API_KEY = "example-api-key";

    BelbelixCustom custom;
    BelbelixInterstitial interstitial;
    LinearLayout customAd;
    TextView customTitle;
    ImageView customImage;
    AdChoicesView customAdChoices;
    Button showInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDK-wide settings go first, before any ad object below is built or asks for an ad.
        Belbelix.getInstance(this).setSandbox(true);
        Belbelix.getInstance(this).setLogger(true, "WARN");

        List<String> rows = new ArrayList<>();
        // Twelve plain rows give each list enough content for several ad slots.
        for (int i = 1; i <= 12; i++) {
            rows.add("Row " + i);
        }

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);

        showInterstitial = new Button(this);
        showInterstitial.setText("Show interstitial");
        showInterstitial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing only starts a load; the ad appears later, from onAdLoaded below, once
                // isReady() holds.
                interstitial.loadAd();
            }
        });
        screen.addView(showInterstitial);

        // A custom ad: the app draws it and hands its container to bindView
        customAd = new LinearLayout(this);
        customAd.setOrientation(LinearLayout.VERTICAL);
        customTitle = new TextView(this);
        customImage = new ImageView(this);
        customAdChoices = new AdChoicesView(this);
        customAd.addView(customAdChoices);
        customAd.addView(customTitle);
        // The image gets a fixed 240 by 120 box in pixels, since LayoutParams sizes are pixel
        // values.
        customAd.addView(customImage, new LinearLayout.LayoutParams(240, 120));
        customAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the CustomModel that onAdLoaded stored, so the click reports the
                // ad currently shown.
                custom.handleClick((CustomModel) customAd.getTag());
            }
        });
        screen.addView(customAd);

        // Instream ads in a ListView, in the app's own row layout: an ad first at row 1, then every 4 rows
        ListView list = new ListView(this);
        // The ArrayAdapter holds the app's rows; BelbelixInstream wraps it, and the wrapper is
        // what the ListView gets.
        BelbelixInstream listAds = new BelbelixInstream(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows), this, API_KEY, "instream");
        // Ad rows are inflated from the app's ad_row layout, and the ids name where the title,
        // description, call to action, icon and ad choices go.
        listAds.setLayout(R.layout.ad_row, R.id.ad_title, R.id.ad_description, R.id.ad_cta, R.id.ad_icon, R.id.ad_choices);
        listAds.setFrequency(4, 1);
        list.setAdapter(listAds);
        // Each list gets a fixed 400 pixel height, so both fit on the one vertical screen under
        // the button and the custom ad.
        screen.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));

        // The same in a RecyclerView
        RecyclerView recycler = new RecyclerView(this);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // RowAdapter is wrapped the same way, and the RecyclerView gets the wrapper, not
        // RowAdapter itself.
        BelbelixInstreamRecyclerView recyclerAds = new BelbelixInstreamRecyclerView(new RowAdapter(rows), this, API_KEY, "instream");
        recyclerAds.setLayout(R.layout.ad_row, R.id.ad_container, R.id.ad_title, R.id.ad_description, R.id.ad_icon, -1, R.id.ad_cta, R.id.ad_choices);
        recyclerAds.setFrequency(1, 4);
        recycler.setAdapter(recyclerAds);
        screen.addView(recycler, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));

        setContentView(screen);

        // The custom ad and the interstitial are made after setContentView, so their listeners
        // fill views that are already on screen.
        custom = new BelbelixCustom(this, API_KEY, "custom");
        custom.setListener(new BelbelixCustomListener() {
            @Override
            public void onAdLoaded(List<CustomModel> customModels) {
                // With no models, the custom ad's views stay empty and its tag stays null.
                if (customModels.isEmpty()) {
                    return;
                }
                CustomModel model = customModels.get(0);
                // Stored before binding, so the click listener above can read the model back.
                customAd.setTag(model);
                customTitle.setText(model.getTitle());
                custom.loadImage(model, customImage);
                // Bound last, after the title is set and the image requested, with the container
                // and its AdChoicesView.
                custom.bindView(model, customAd, customAdChoices);
            }
        });
        custom.loadAd();

        interstitial = new BelbelixInterstitial(this, API_KEY, "interstitial");
        interstitial.setListener(new BelbelixInterstitialListener() {
            @Override
            public void onAdLoaded() {
                if (interstitial.isReady()) {
                    interstitial.showAd();
                }
            }
        });
    }

    static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> rows;

        RowAdapter(List<String> rows) {
            this.rows = rows;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setPadding(16, 16, 16, 16);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract; the row's
            // TextView is the whole item view.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(rows.get(position));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
