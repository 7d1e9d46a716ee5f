/*
 * Holds one queued impression: the ad model, weak references to its view and controller, and the
 * visibility rules. It reports whether the view has been visible enough for long enough, and
 * whether the entry has outlived its expiry.
 */
package com.belbelix.es.androidsdk;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;

class ImpressionModel {

    /**
     * Milliseconds after construction after which the entry counts as expired, whether it was ever
     * visible or not.
     */
    private static final Integer EXPIRES_AFTER = DynamicConfiguration.getIntFallbackToDefault("general",
            DynamicConfiguration.Settings.impressionModelExpirationTimeout);

    BaseModel model;
    VisibilityConditions visibilityConditions;
    /**
     * Weak references, so the queue keeps no dropped view or controller alive. getView and
     * getController return null once these are collected.
     */
    WeakReference<View> view;
    WeakReference<BaseController> controller;
    long createdOn = 0;
    /**
     * Zero means the on-screen timer is not running.
     */
    long firstTimeVisible = 0;
    long visibilityConditionMetOn = 0;

    ImpressionModel(BaseController controller, BaseModel baseModel, View view, VisibilityConditions visibilityConditions){
        this.controller = new WeakReference<>(controller);
        this.model = baseModel;
        this.view = new WeakReference<>(view);
        this.visibilityConditions = visibilityConditions;
        this.createdOn = SystemClock.uptimeMillis();
    }

    /**
     * Each pass that finds the view not visible enough resets the timer. Example: with a minimum
     * time of 1000 ms, a pass at uptime 5000 starts the timer and returns false, and a pass at
     * 6000 returns true.
     */
    boolean conditionsMet(){
        if(this.isVisibleEnough()){
            if(firstTimeVisible == 0){
                firstTimeVisible = SystemClock.uptimeMillis();
            }
        }else{
            firstTimeVisible = 0;
            return false;
        }
        long now = SystemClock.uptimeMillis();
        if((now - firstTimeVisible) >= visibilityConditions.getMinTimeOnScreen()){
            visibilityConditionMetOn = now;
            return true;
        }
        return false;
    }

    public BaseController getController() {
        return this.controller.get();
    }

    public BaseModel getModel() {
        return model;
    }

    public View getView() {
        return view.get();
    }

    boolean isExpired(){
        // uptimeMillis does not advance during deep sleep, so expiry time is counted only while
        // the device is awake.
        return SystemClock.uptimeMillis() - createdOn > EXPIRES_AFTER;
    }

    boolean isVisibleEnough(){
        if (view == null || view.get() == null || view.get().getVisibility() != View.VISIBLE || view.get().getParent() == null) {
            return false;
        }
        View boundingView = view.get();
        Rect visibilityBoundingRect = new Rect();
        // False when no part of the view is on screen; the rect is then not clipped.
        if (!boundingView.getGlobalVisibleRect(visibilityBoundingRect)) {
            return false;
        }

        int visibleWidth = visibilityBoundingRect.width();
        int visibleHeight = visibilityBoundingRect.height();
        int viewWidth = boundingView.getWidth();
        int viewHeight = boundingView.getHeight();
        int totalViewArea = viewWidth * viewHeight;
        // Example: a 200x100 view has an area of 20000. A visible rect of 200x50 gives
        // 10000*100/20000 = 50 percent. Integer division rounds down, and a view with zero area
        // gives 0.
        long visibleViewAreaPercentage = totalViewArea > 0 ? visibleWidth * visibleHeight * 100 / totalViewArea : 0;
        return visibleViewAreaPercentage >= visibilityConditions.getMinVisibilityPercentage();
    }
}
