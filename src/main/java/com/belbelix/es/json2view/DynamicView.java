/*
 * Works in one recursive pass. create makes a node's view through newWidget, gives it layout
 * params from its parent's type, applies each property, records any layout id in a shared map and
 * recurses into the children. createView then uses that map to fill the holder by reflection.
 * Failures are swallowed along the way, from unknown widgets to bad values: the node, property or
 * holder is dropped, so a partial layout still comes back.
 */
package com.belbelix.es.json2view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelix.es.androidsdk.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds a view tree from a layout in JSON. A node is an object:
 * <pre>
 * {
 *   "widget": "LinearLayout",   class name: android.widget / android.view ones by their short
 *                               name, any other View class by its full name
 *   "id": "avo_title",          optional layout id
 *   "properties": {...},        optional, see below
 *   "views": [ node, ... ]      optional children of a ViewGroup
 * }
 * </pre>
 * Properties: layout_width and layout_height ("match_parent", "wrap_content" or dp), layout_margin,
 * layout_marginLeft / Top / Right / Bottom and padding (dp), layout_weight, layout_gravity and
 * gravity ("center", "left|center_vertical"...), orientation ("vertical" or "horizontal"), text,
 * textSize (sp), textColor and background ("#RRGGBB" or "#AARRGGBB"), scaleType (an
 * ImageView.ScaleType name, e.g. "CENTER_CROP") and visibility ("visible", "invisible", "gone").
 * A widget or property this class doesn't know is skipped.
 * <p>
 * Every view created under the root gets its layout id as tag, so findViewWithTag finds it, and a
 * generated int id. The root's tag is a new instance of the holder class, whose
 * {@link DynamicViewId} fields hold the views of those ids and whose {@code HashMap<String,
 * Integer> ids} field, where it has one, maps each layout id to its view's int id.
 */
public class DynamicView {

    /**
     * Tried in order: "TextView" resolves under android.widget, "View" fails there and resolves
     * under android.view, and a full name such as "a.b.MyView" matches only with the empty prefix.
     */
    static final String[] PACKAGES = {"android.widget.", "android.view.", ""};

    public static View createView(Context context, JSONObject layout, Class holderClass) {
        return createView(context, layout, null, holderClass);
    }

    /**
     * @param parent gives the root its layout params; it is not attached to it
     * @return the root, or null for a null layout or one whose root can't be created
     */
    public static View createView(Context context, JSONObject layout, ViewGroup parent, Class holderClass) {
        if (layout == null) {
            return null;
        }
        // Shared by the whole recursion: it maps each layout id to its view, for every node that
        // has an id.
        HashMap<String, View> views = new HashMap<>();
        View root = create(context, layout, parent, views);
        if (root == null) {
            return null;
        }
        // Clears the root's own layout-id tag, so the holder is the root's only tag and a failed
        // holder leaves it untagged; the root stays in the views map.
        root.setTag(null);
        try {
            // Needs a public no-argument constructor; otherwise the catch below leaves the root
            // untagged.
            Object holder = holderClass.newInstance();
            HashMap<String, Integer> ids = new HashMap<>();
            for (Map.Entry<String, View> entry : views.entrySet()) {
                ids.put(entry.getKey(), entry.getValue().getId());
            }
            // getFields lists public fields only, inherited ones included.
            for (Field field : holderClass.getFields()) {
                DynamicViewId viewId = field.getAnnotation(DynamicViewId.class);
                if (viewId != null) {
                    View view = views.get(viewId.id());
                    // isInstance is false for a missing id (null) or for a view of another type,
                    // so such a field keeps its default.
                    if (field.getType().isInstance(view)) {
                        field.set(holder, view);
                    }
                } else if (field.getName().equals("ids") && field.getType().isAssignableFrom(HashMap.class)) {
                    field.set(holder, ids);
                }
            }
            root.setTag(holder);
        } catch (Exception e) {
            // A holder class that can't be made leaves the root untagged
        }
        return root;
    }

    static View create(Context context, JSONObject node, ViewGroup parent, Map<String, View> views) {
        // A missing "widget" gives an empty name, which no prefix resolves, so the node is
        // dropped.
        View view = newWidget(context, node.optString("widget"));
        if (view == null) {
            return null;
        }
        JSONObject properties = node.optJSONObject("properties");
        if (properties == null) {
            properties = new JSONObject();
        }
        // Layout params are set before the properties and come from the parent's type, so a root
        // with a null or other parent gets plain margin params.
        view.setLayoutParams(layoutParams(context, parent, properties));
        // Each property is applied on its own, so one bad value doesn't stop the rest; layout_
        // keys also pass through apply and match nothing there.
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String name = it.next();
            try {
                apply(context, view, name, properties.getString(name));
            } catch (Exception e) {
                // A value that doesn't fit its property is skipped
            }
        }

        String id = node.optString("id", null);
        if (id != null) {
            // generateViewId gives an id unique in the process, and the string id goes into the
            // tag so findViewWithTag works.
            view.setId(View.generateViewId());
            view.setTag(id);
            // A repeated id overwrites the earlier entry, so the holder and the ids map get the
            // last view with that id.
            views.put(id, view);
        }

        JSONArray children = node.optJSONArray("views");
        // Children of a view that isn't a ViewGroup are ignored.
        if (children != null && view instanceof ViewGroup) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject childNode = children.optJSONObject(i);
                // Non-object entries and children that can't be created are skipped; each child
                // gets its layout params from this view as parent.
                View child = childNode == null ? null : create(context, childNode, (ViewGroup) view, views);
                if (child != null) {
                    ((ViewGroup) view).addView(child);
                }
            }
        }
        return view;
    }

    static View newWidget(Context context, String widget) {
        for (String prefix : PACKAGES) {
            try {
                Class<?> type = Class.forName(prefix + widget);
                if (View.class.isAssignableFrom(type)) {
                    // Needs a public constructor taking only a Context; a class without one falls
                    // through to the next prefix.
                    return (View) type.getConstructor(Context.class).newInstance(context);
                }
            } catch (Exception ignored) {
                // Tried under the next package
            }
        }
        return null;
    }

    static ViewGroup.LayoutParams layoutParams(Context context, ViewGroup parent, JSONObject p) {
        int width = size(context, p.optString("layout_width", "wrap_content"));
        int height = size(context, p.optString("layout_height", "wrap_content"));
        ViewGroup.MarginLayoutParams params;
        if (parent instanceof LinearLayout) {
            // layout_weight defaults to 0, and gravity -1 stands for unset, which is also
            // LinearLayout.LayoutParams' own default.
            LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams(width, height, (float) p.optDouble("layout_weight", 0));
            linear.gravity = gravity(p.optString("layout_gravity", ""), -1);
            params = linear;
        } else if (parent instanceof FrameLayout) {
            params = new FrameLayout.LayoutParams(width, height, gravity(p.optString("layout_gravity", ""), -1));
        } else {
            params = new ViewGroup.MarginLayoutParams(width, height);
        }
        int margin = dp(context, p.optDouble("layout_margin", 0));
        params.setMargins(dp(context, p.optDouble("layout_marginLeft", margin)), dp(context, p.optDouble("layout_marginTop", margin)),
                dp(context, p.optDouble("layout_marginRight", margin)), dp(context, p.optDouble("layout_marginBottom", margin)));
        return params;
    }

    /**
     * Called once per property; a number or color that doesn't parse throws, and create's catch
     * skips that property.
     */
    static void apply(Context context, View view, String name, String value) {
        if (name.equals("padding")) {
            int padding = dp(context, Double.parseDouble(value));
            view.setPadding(padding, padding, padding, padding);
        } else if (name.equals("background")) {
            view.setBackgroundColor(Color.parseColor(value));
        } else if (name.equals("visibility")) {
            // Any value other than "gone" or "invisible" means visible.
            view.setVisibility(value.equals("gone") ? View.GONE : value.equals("invisible") ? View.INVISIBLE : View.VISIBLE);
        } else if (name.equals("orientation") && view instanceof LinearLayout) {
            ((LinearLayout) view).setOrientation(value.equals("vertical") ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        } else if (name.equals("gravity") && view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(gravity(value, Gravity.NO_GRAVITY));
        } else if (name.equals("gravity") && view instanceof TextView) {
            ((TextView) view).setGravity(gravity(value, Gravity.NO_GRAVITY));
        } else if (name.equals("text") && view instanceof TextView) {
            ((TextView) view).setText(value);
        } else if (name.equals("textSize") && view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(value));
        } else if (name.equals("textColor") && view instanceof TextView) {
            ((TextView) view).setTextColor(Color.parseColor(value));
        } else if (name.equals("scaleType") && view instanceof ImageView) {
            ((ImageView) view).setScaleType(ImageView.ScaleType.valueOf(value));
        }
    }

    /**
     * For example, "48" becomes 48 dp converted to pixels, and a string that is neither a keyword
     * nor a number falls back to wrap_content.
     */
    static int size(Context context, String value) {
        if (value.equals("match_parent")) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (value.equals("wrap_content")) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        try {
            return dp(context, Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    static int dp(Context context, double value) {
        return Utils.convertToPixels((float) value, context);
    }

    /**
     * "center", "left|center_vertical"...; unknown names are left out.
     */
    static int gravity(String value, int none) {
        int gravity = 0;
        boolean found = false;
        for (String name : value.split("\\|")) {
            try {
                // Names match Gravity's constants once upper-cased: "left|center_vertical" gives
                // LEFT | CENTER_VERTICAL.
                gravity |= Gravity.class.getField(name.trim().toUpperCase()).getInt(null);
                found = true;
            } catch (Exception ignored) {
                // Not a Gravity constant
            }
        }
        // found tells "no known name" apart from a result of 0, so "no_gravity" gives 0 while ""
        // or "bogus" gives the caller's none.
        return found ? gravity : none;
    }
}
