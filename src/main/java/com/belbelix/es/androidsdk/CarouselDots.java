/*
 * Builds a horizontal row of small round page indicators and marks the one for the current page.
 * Each dot gets its own state-list background so that its selected state alone decides its colour.
 * init adds the dots and setPosition moves the highlight.
 */
package com.belbelix.es.androidsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

public class CarouselDots extends LinearLayout {

    public CarouselDots(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Returns a new drawable on each call, dark gray while the view is selected and light gray
     * otherwise. The empty state set goes last because StateListDrawable uses the first entry that
     * matches, and an empty set matches every state.
     */
    Drawable getIndicator() {

        ShapeDrawable normalShape = new ShapeDrawable(new OvalShape());
        normalShape.getPaint().setColor(Color.LTGRAY);

        ShapeDrawable selectedShape = new ShapeDrawable(new OvalShape());
        selectedShape.getPaint().setColor(Color.DKGRAY);

        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[] { android.R.attr.state_selected }, selectedShape);
        listDrawable.addState(new int[] { }, normalShape);

        return listDrawable;
    }

    /**
     * Appends counter dots, each 8dp across with a 1.5dp margin on every side; a counter of zero
     * or less adds nothing, and a second call adds dots after the existing ones.
     */
    void init(int counter) {
        Context context = getContext();

        int dotDiameter = Utils.convertToPixels(8, getContext());
        LayoutParams params = new LayoutParams(dotDiameter, dotDiameter);
        int margin = Utils.convertToPixels(1.5f, getContext());
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;

        for(int i=0; i<counter; i++) {
            View carouselDot = new View(context);
            carouselDot.setLayoutParams(params);

            // setBackground only exists from API 16 on, so older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                carouselDot.setBackgroundDrawable(getIndicator());
            } else {
                carouselDot.setBackground(getIndicator());
            }

            addView(carouselDot);
        }
    }

    /**
     * Selects only the child whose index equals position. A position outside 0 to childCount-1
     * leaves every dot unselected.
     */
    void setPosition(int position) {
        int childrenCount = getChildCount();
        for(int i=0; i<childrenCount; i++) {
            boolean selected = (i == position);
            getChildAt(i).setSelected(selected);
        }
    }

}
