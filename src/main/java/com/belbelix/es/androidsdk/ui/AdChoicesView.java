/*
 * Shows an ad-choices badge: a light gray strip with an icon and a small label in a horizontal
 * container. It starts collapsed, showing only the icon. The first click reveals the label and
 * hides it again after a delay. A click while the label shows asks the controller to open the
 * redirection URL. setAdChoices must run first, since it supplies both the data and the controller
 * that clicks rely on.
 */
package com.belbelix.es.androidsdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelix.es.androidsdk.AdChoices;
import com.belbelix.es.androidsdk.BaseController;
import com.belbelix.es.androidsdk.ImageManager;
import com.belbelix.es.androidsdk.Utils;
import com.belbelix.es.androidsdk.logging.BelbelixLogger;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class AdChoicesView extends RelativeLayout implements View.OnClickListener {
    static final int DELAY_BEFORE_CLOSE = 2000;
    static final int ANIMATION_DURATION = 500;
    enum Status {collapsed, expanded };
    /**
     * onClick reads this to choose between expanding and opening the link, and expand reads it so
     * a repeated expand schedules no extra collapse.
     */
    Status status = Status.collapsed ;
    protected int backgroundColor = Color.LTGRAY;
    protected int textColor = Color.BLACK;
    protected ImageView imageView;
    protected TextView textView;

    AdChoices adChoices ;
    protected LinearLayout container;
    /**
     * Held softly so the controller can still be reclaimed; once the reference is cleared, clicks
     * in the expanded state do nothing.
     */
    SoftReference<BaseController > controller;

    public AdChoicesView(Context context) {
        this(context, null);
    }

    public AdChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        textView = new TextView(context);
        imageView = new ImageView(context);
        setOnClickListener(this);
        setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        int padding = Utils.convertToPixels(2.5f, context);
        textView.setPadding(padding, 0, padding, 0);
        int iconSize = Utils.convertToPixels(16.f, context);
        RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(iconSize, iconSize);
        container.addView(imageView, imageLayout);
        container.addView(textView);
        addView(container);
        textView.setText("AdChoices");
        try {
            // The bundled icon is read as a classpath resource; on IOException the error is logged
            // and the image stays empty unless setAdChoices later supplies an icon URL.
            Bitmap bitmap = ImageManager.getBitmapUsingSampleTechnique(ImageManager.class.getResourceAsStream("assets/adchoices.png"));
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Fail to load default AdChoice Icon", e);
        }
        collapse();
    }
    
    private void collapse() {
        textView.setVisibility(GONE);
        status = Status.collapsed;
    }

    private void expand() {
        if (status != Status.expanded) {
            status = Status.expanded;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                textView.setVisibility(VISIBLE);
            } else {
                textView.setVisibility(VISIBLE);
                Rect bounds = Utils.getTextBoundsWithoutRender(textView, textView.getText().toString());
                // Shifts the container right by the label's text width, or by its measured width
                // when no bounds come back, then animates it back to 0 over 500 ms so the label
                // slides into view.
                container.setTranslationX(bounds != null ? bounds.width() : textView.getMeasuredWidth());
                container.animate().setDuration(ANIMATION_DURATION).translationX(0).start();
            }
            //collapse after DELAY_BEFORE_CLOSE
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    collapse();
                }
            }, DELAY_BEFORE_CLOSE);
        }
    }

    @Override
    public void onClick(View v) {
        // Before setAdChoices runs there is nothing to show or open, so the click is only logged.
        if (adChoices == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Click on AdChoiceView without an AdChoices object ");
        } else if (status == Status.collapsed) {
            expand();
        } else {
            if (controller!=null && controller.get()!=null) {

                controller.get().loadAdChoiceUrl(adChoices.getRedirectionUrl());
            }
        }
    }

    public void setAdChoices(@NonNull AdChoices adChoices, @NonNull BaseController controller) {
        // INVISIBLE rather than GONE keeps the badge's space in the layout when no choices are
        // available.
        setVisibility(adChoices.isAvailable() ? VISIBLE : INVISIBLE);
        this.controller = new SoftReference<BaseController>(controller) ;
        this.adChoices = adChoices;
        // A non-empty icon URL replaces the bundled icon through the controller's image manager;
        // otherwise the default icon stays.
        if (!TextUtils.isEmpty(adChoices.getIconUrl())) {
            controller.imageManager.loadImageInto(adChoices.getIconUrl(), imageView);
        }
    }
}
