/*
 * Checks DynamicView.createView, which builds a view tree from a JSON layout and a holder class.
 * Widgets become views with their properties applied, and an unknown widget is dropped along with
 * its children. Each JSON id becomes the view's tag and a generated view id, and annotated holder
 * fields receive the views with those ids. The holder ends up as the root's tag, with its ids map
 * listing the ids actually built.
 */
package com.belbelix.es.json2view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DynamicViewTest {

    /**
     * ids receives the map from each JSON id to its generated view id.
     */
    public static class Holder {
        @DynamicViewId(id = "title")
        public TextView title;
        @DynamicViewId(id = "dots")
        public TextView wrongType;
        public HashMap<String, Integer> ids;
    }

    /**
     * The JSON uses single quotes, which org.json's parser accepts.
     */
    static final String LAYOUT = "{'widget': 'LinearLayout', 'properties': {'orientation': 'vertical', 'layout_width': 'match_parent', 'padding': '4'},"
            + " 'views': ["
            + "  {'widget': 'TextView', 'id': 'title', 'properties': {'text': 'Hello', 'textSize': '18', 'textColor': '#FF0000', 'layout_weight': '1', 'shadow': 'x'}},"
            + "  {'widget': 'NoSuchWidget', 'id': 'lost', 'views': [{'widget': 'TextView', 'id': 'lost_child'}]},"
            + "  {'widget': 'LinearLayout', 'id': 'dots', 'properties': {'visibility': 'gone', 'layout_height': '10'}}"
            + "]}";

    @Test
    public void buildsTheTreeAndFillsTheHolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = (LinearLayout) DynamicView.createView(context, new JSONObject(LAYOUT), Holder.class);
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().width);
        // Two, not three: NoSuchWidget and its child lost_child are left out.
        assertEquals(2, root.getChildCount());

        Holder holder = (Holder) root.getTag();
        assertEquals("Hello", holder.title.getText().toString());
        // '#FF0000' parses to opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, holder.title.getCurrentTextColor());
        assertEquals(1f, ((LinearLayout.LayoutParams) holder.title.getLayoutParams()).weight, 0);
        // A field of another type than its view stays empty
        assertNull(holder.wrongType);
        // Only title and dots, the ids of the views that were built.
        assertEquals(2, holder.ids.size());
        assertSame(holder.title, root.findViewById(holder.ids.get("title")));

        View dots = root.findViewWithTag("dots");
        assertEquals(View.GONE, dots.getVisibility());
        // layout_height '10' gives a positive height; the exact pixel count is not checked.
        assertTrue(dots.getLayoutParams().height > 0);
        assertSame(dots, root.findViewById(holder.ids.get("dots")));

        // A null layout and an unknown root widget both give null.
        assertNull(DynamicView.createView(context, null, Holder.class));
        assertNull(DynamicView.createView(context, new JSONObject("{'widget': 'NoSuchWidget'}"), Holder.class));
    }
}
