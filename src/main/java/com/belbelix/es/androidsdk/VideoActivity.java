/*
 * Full-screen activity that plays a VideoModel passed as a Parcelable extra under
 * EXTRA_VIDEO_MODEL. It finishes at once if the intent, the model or the model's path is missing.
 * Otherwise it removes the title bar, goes full screen, centres a VideoView on a black background,
 * starts playback and fires the model's fullscreen trackers.
 */
package com.belbelix.es.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.vastparser.VideoEvents;

public class VideoActivity extends Activity {

    /**
     * Intent extra key under which the caller must put a VideoModel with a non-empty path.
     */
    public static final String EXTRA_VIDEO_MODEL = "VideoModel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VideoModel videoModel = null;
        // Unparcelling errors are swallowed here and then handled as a missing model below.
        try {
            Intent intent = getIntent();
            if (intent == null) {
                finish();
                return;
            } else if (intent.hasExtra(EXTRA_VIDEO_MODEL)) {
                videoModel = intent.getParcelableExtra(EXTRA_VIDEO_MODEL);
            }
        } catch (Exception ex) {
            //do nothing
        }

        if (videoModel == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Start VideoActivity without VideoModel");
            finish();
            return;
        } else if (TextUtils.isEmpty(videoModel.getPath())) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                    "Start VideoActivity without path of the VideoModel");
            finish();
            return;
        }

        // requestWindowFeature must run before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout layout = new RelativeLayout(this);

        VideoView videoView = new VideoView(this);

        videoView.setListener(new BelbelixVideoListener(this, null));
        videoView.playVideo(videoModel);
        videoView.overrideVideoModelAutoplay();

        RelativeLayout.LayoutParams vlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        vlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        layout.setBackgroundColor(Color.BLACK);
        layout.addView(videoView, vlayoutParams);

        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        //trigger trackers
        Utils.triggerTracker(videoModel.getTracker(VideoEvents.fullscreen.name()));
    }

}
