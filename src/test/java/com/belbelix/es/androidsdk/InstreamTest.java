/*
 * Checks that the instream wrappers splice ads into an app's own list adapter: BelbelixInstream
 * for ListView and BelbelixInstreamRecyclerView for RecyclerView. Each test wraps twelve app rows,
 * sets the ad layout and frequency, and attaches the wrapper. It then polls until the wrapper's
 * count exceeds twelve, which shows that ads from the stub were inserted. The assertions read the
 * mixed positions back: app rows keep their order, ad rows carry the stub's texts, and without a
 * controller the app's rows pass through unchanged.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.es.androidsdk.ui.AdChoicesView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InstreamTest extends StandInTest {

    /**
     * Twelve app rows, "Row 1" to "Row 12", shared by every test here and never changed; the
     * recycler test copies them before it shrinks its own list.
     */
    static final List<String> ROWS = new ArrayList<>();

    static {
        for (int i = 1; i <= 12; i++) {
            ROWS.add("Row " + i);
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Checks an ad row through the ids given to setLayout. The texts are checked at once, while
     * the icon is polled through await, because its image may be set only after the texts are.
     */
    static void assertAdRow(View row, String title, String description, String cta) throws Exception {
        assertEquals(title, text(row, R.id.ad_title));
        assertEquals(description, text(row, R.id.ad_description));
        assertEquals(cta, text(row, R.id.ad_cta));
        assertTrue(row.findViewById(R.id.ad_choices) instanceof AdChoicesView);
        await("the icon", () -> hasImage((ImageView) row.findViewById(R.id.ad_icon)));
    }

    /**
     * Attaches the wrapper and waits until its count is above the twelve app rows, that is until
     * at least one ad was inserted; the extra 200 ms of looper time let the rows lay out before
     * the caller reads children by index.
     */
    ListView list(Activity activity, BelbelixInstream ads) throws Exception {
        ListView list = new ListView(activity);
        list.setAdapter(ads);
        show(activity, list);
        await("the ads", () -> ads.getCount() > ROWS.size());
        runFor(200);
        return list;
    }

    @Test
    public void aListViewShowsAdRowsInTheAppsLayoutAtItsPositions() throws Exception {
        Activity activity = activity();
        final List<String> events = new ArrayList<>();
        BelbelixInstream ads = new BelbelixInstream(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, ROWS), activity, "key", "instream");
        ads.setListener(new BelbelixInstreamListener() {
            @Override
            public void onAdClicked() {
                events.add("clicked");
            }
        });
        ads.setLayout(R.layout.ad_row, R.id.ad_title, R.id.ad_description, R.id.ad_cta, R.id.ad_icon, R.id.ad_choices);
        // An ad first at position 1, then one after every 4 of the app's rows
        ads.setFrequency(4, 1);
        ListView list = list(activity, ads);

        // With 12 rows and this frequency the positions read Row 1, ad, Row 2 to Row 5, ad, Row 6
        // and so on, so position 2 holds Row 2, position 5 holds Row 5 and position 6 holds the
        // second ad.
        assertEquals("Row 1", ((TextView) list.getChildAt(0)).getText().toString());
        assertAdRow(list.getChildAt(1), "Maple Bakery", "Fresh every morning", "Order");
        assertEquals("Row 2", ((TextView) list.getChildAt(2)).getText().toString());
        assertEquals("Row 5", ((TextView) list.getChildAt(5)).getText().toString());
        assertAdRow(list.getChildAt(6), "Night Owl Books", "Open till late", "Browse");
        // getItem maps past the two ads before it: position 7 minus 2 ads is app index 5, which is
        // Row 6.
        assertEquals("Row 6", ads.getItem(7));

        // The click comes only after awaitImpression, which waits until the controller lists the
        // ad as tracked; the click must then reach the stub's click tracker, start
        // RedirectActivity and call onAdClicked exactly once.
        awaitImpression(ads.instreamController, "row-1");
        list.getChildAt(1).performClick();
        awaitHit("/track/click?ad=row-1");
        assertEquals(RedirectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, events.size());
    }

    @Test
    public void aRecyclerViewShowsAdRowsInTheAppsLayoutAtItsPositions() throws Exception {
        Activity activity = activity();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A copy, so the rows can be cut below without touching the shared ROWS.
        final List<String> rows = new ArrayList<>(ROWS);
        RecyclerView.Adapter<RecyclerView.ViewHolder> appAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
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
        };
        final BelbelixInstreamRecyclerView ads = new BelbelixInstreamRecyclerView(appAdapter, activity, "key", "instream");
        ads.setLayout(R.layout.ad_row, R.id.ad_container, R.id.ad_title, R.id.ad_description, R.id.ad_icon, -1, R.id.ad_cta, R.id.ad_choices);
        // The arguments come in the opposite order from the ListView test's setFrequency(4, 1),
        // and the assertions below still expect ads at positions 1 and 6.
        ads.setFrequency(1, 4);
        recycler.setAdapter(ads);
        show(activity, recycler);
        await("the ads", () -> ads.getItemCount() > ROWS.size());
        runFor(200);

        assertEquals("Row 1", ((TextView) recycler.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertAdRow(recycler.findViewHolderForAdapterPosition(1).itemView, "Maple Bakery", "Fresh every morning", "Order");
        assertEquals("Row 2", ((TextView) recycler.findViewHolderForAdapterPosition(2).itemView).getText().toString());
        assertAdRow(recycler.findViewHolderForAdapterPosition(6).itemView, "Night Owl Books", "Open till late", "Browse");

        // Rows removed and told by range: the ads past the new end go
        rows.subList(3, rows.size()).clear();
        // Three app rows remain, laid out as Row 1, the ad at 1, Row 2, Row 3, so the count is 4
        // and the ad that stood at 6 is gone.
        appAdapter.notifyItemRangeRemoved(3, ROWS.size() - 3);
        assertEquals(4, ads.getItemCount());
    }

    /**
     * With a null activity no controller exists, so no ad is ever inserted: the count stays at
     * twelve and position 1 shows the app's Row 2 instead of an ad.
     */
    @Test
    public void withoutAControllerTheAppsRowsShowAlone() throws Exception {
        Activity activity = activity();
        // No activity for the SDK: its controller can't be built
        BelbelixInstream ads = new BelbelixInstream(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, ROWS), null, "key", "instream");
        ads.setFrequency(4, 1);
        ListView list = new ListView(activity);
        list.setAdapter(ads);
        show(activity, list);
        assertEquals(ROWS.size(), ads.getCount());
        assertEquals("Row 2", ((TextView) list.getChildAt(1)).getText().toString());

        // This adapter's onCreateViewHolder returns null, which is never reached here, because the
        // wrapper is only asked for its count and is never attached to a view.
        BelbelixInstreamRecyclerView recyclerAds = new BelbelixInstreamRecyclerView(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return ROWS.size();
            }
        }, null, "key", "instream");
        recyclerAds.setFrequency(1, 4);
        assertEquals(ROWS.size(), recyclerAds.getItemCount());
    }

    /**
     * No setLayout call, so the ad row's tag is the dynamic layout's InstreamViewHolder, read
     * through its fields instead of through ids.
     */
    @Test
    public void withoutAnXmlLayoutAdRowsTakeTheDynamicLayout() throws Exception {
        Activity activity = activity();
        BelbelixInstream ads = new BelbelixInstream(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, ROWS), activity, "key", "instream");
        ListView list = list(activity, ads);

        // The default positions: the first ad at 1, then every 5
        InstreamDynamicView.InstreamViewHolder row = (InstreamDynamicView.InstreamViewHolder) list.getChildAt(1).getTag();
        assertEquals("Maple Bakery", row.title.getText().toString());
        assertEquals("Fresh every morning", row.description.getText().toString());
        assertEquals("Order", row.ctaBtn.getText().toString());
        assertTrue(row.adChoicesView != null);
        await("the icon", () -> hasImage(row.icon));
        // Row 5 at position 5 shows that only the ad at position 1 comes before it.
        assertEquals("Row 5", ((TextView) list.getChildAt(5)).getText().toString());
    }
}
