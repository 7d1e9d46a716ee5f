/*
 * Keeps playback state in three flags and an index. started marks that the impression check and
 * progress skip have run, playing gates the progress tracker, completed stops taps from
 * restarting, and nextProgress walks the model's progress points. A tap is routed first by which
 * control was hit, then by those flags: pause, first start or resume. Positions live in the model
 * across pauses, so start() always seeks to model.getCurrentPosition(). playVideo must come first,
 * since taps before it are ignored, and the listener must be set before playback because every
 * event goes to it unchecked.
 */
package com.belbelix.es.androidsdk;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Plays a VideoModel's downloaded file with the platform's video player and tells its
 * VideoListener what happens: the impression when playback first starts, each progress point
 * reached, mute and unmute, pause and resume, fullscreen, click-through, the end (for the companion
 * ad) and player errors. Its controls are plain words: mute, fullscreen and the model's cta text.
 */
public class VideoView extends FrameLayout implements View.OnClickListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Milliseconds between tracker runs; at 250 ms a progress point fires at most a quarter of a
     * second late.
     */
    static final int PROGRESS_INTERVAL = 250;

    final android.widget.VideoView player;
    final TextView muteControl;
    final TextView fullscreenControl;
    final TextView ctaControl;
    VideoListener listener;
    VideoModel model;
    /**
     * Set only once the player is prepared; until then, mute changes update only the label.
     */
    MediaPlayer mediaPlayer;
    /**
     * Set by overrideVideoModelAutoplay and kept across later playVideo calls, so every later
     * model also starts by itself.
     */
    boolean autoplay = false;
    boolean started = false;
    boolean playing = false;
    boolean completed = false;
    /**
     * Index of the next value of the model's getProgressToTrack() to fire.
     */
    int nextProgress = 0;

    /**
     * Runs while playing: fires the progress points reached, and pauses when the model was asked
     * to (VideoModel.needToPause).
     */
    final Runnable progressTracker = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            if (model.isPaused()) {
                pause();
                listener.onAdPaused(model);
                return;
            }
            // Converts the player's position to a whole percentage and fires every point reached
            // since the last run.
            trackProgress(percentage(player.getCurrentPosition()));
            // Re-posts itself, so a single post keeps the loop going until playing goes false or
            // the model pauses.
            postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        player = new android.widget.VideoView(context);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        muteControl = addControl(Gravity.TOP | Gravity.LEFT);
        fullscreenControl = addControl(Gravity.TOP | Gravity.RIGHT);
        fullscreenControl.setText("Fullscreen");
        // Already full screen there
        fullscreenControl.setVisibility(context instanceof VideoActivity ? GONE : VISIBLE);
        ctaControl = addControl(Gravity.BOTTOM | Gravity.RIGHT);
        setOnClickListener(this);
    }

    TextView addControl(int gravity) {
        TextView control = new TextView(getContext());
        control.setTextColor(Color.WHITE);
        control.setBackgroundColor(0xAA000000);
        int padding = Utils.convertToPixels(6, getContext());
        control.setPadding(padding, padding, padding, padding);
        control.setOnClickListener(this);
        addView(control, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return control;
    }

    public void setListener(VideoListener listener) {
        this.listener = listener;
    }

    /**
     * Plays the model's file from its current position, muted when the model is; it starts by
     * itself when the model or overrideVideoModelAutoplay() says so, else on a tap.
     */
    public void playVideo(VideoModel videoModel) {
        // Resets the per-video state, so the next start() checks the impression and skips progress
        // points afresh.
        model = videoModel;
        started = false;
        completed = false;
        nextProgress = 0;
        player.setVideoPath(model.getPath());
        ctaControl.setText(model.ctaText);
        ctaControl.setVisibility(TextUtils.isEmpty(model.ctaText) ? GONE : VISIBLE);
        updateMute();
        if (autoplay || model.isAutoplay()) {
            start();
        }
    }

    public void overrideVideoModelAutoplay() {
        autoplay = true;
        if (model != null && !started) {
            start();
        }
    }

    void start() {
        if (!started) {
            started = true;
            // Points up to a later starting position were fired where the model played before
            int from = model.getCurrentPosition() > 0 ? percentage(model.getCurrentPosition()) : -1;
            List<Integer> points = model.getProgressToTrack();
            while (nextProgress < points.size() && points.get(nextProgress) <= from) {
                nextProgress++;
            }
            // Only a start from position 0 counts as an impression; resuming from a stored
            // position doesn't fire it again.
            if (model.getCurrentPosition() == 0) {
                listener.onAdVideoImpression(model);
            }
        }
        // Runs on resume too, returning to the position that pause() stored in the model.
        player.seekTo(model.getCurrentPosition());
        player.start();
        playing = true;
        // Removed first, so a resume never leaves two tracker loops posted.
        removeCallbacks(progressTracker);
        post(progressTracker);
    }

    void pause() {
        // Stores the position in the model first, so start() seeks back to it and any points
        // passed since the last tick still fire.
        model.setCurrentPosition(player.getCurrentPosition());
        trackProgress(percentage(model.getCurrentPosition()));
        player.pause();
        playing = false;
        removeCallbacks(progressTracker);
    }

    int percentage(int position) {
        // Prefers the player's duration and falls back to the model's before the player knows it.
        // For example, position 7500 of 30000 ms gives 25. The 100L keeps the product in long
        // arithmetic, and with no duration at all the result is 0.
        long duration = player.getDuration() > 0 ? player.getDuration() : model.duration;
        return duration > 0 ? (int) (position * 100L / duration) : 0;
    }

    void trackProgress(int percentage) {
        List<Integer> points = model.getProgressToTrack();
        // Fires every point at or below the percentage in list order, so a jump from 10 to 80
        // fires 25, 50 and 75 at once. The loop stops at the first point above the percentage, so
        // the points must be ascending.
        while (nextProgress < points.size() && points.get(nextProgress) <= percentage) {
            listener.onAdVideoProgress(model, points.get(nextProgress++));
        }
    }

    void updateMute() {
        muteControl.setText(model.isMute() ? "Unmute" : "Mute");
        if (mediaPlayer != null) {
            float volume = model.isMute() ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before playVideo has set a model do nothing.
        if (model == null) {
            return;
        }
        if (v == muteControl) {
            model.setMute(!model.isMute());
            updateMute();
            if (model.isMute()) {
                listener.onAdMuted(model);
            } else {
                listener.onAdUnmuted(model);
            }
        } else if (v == fullscreenControl) {
            // Paused first, so the stored position is current when the listener takes over.
            if (playing) {
                pause();
            }
            listener.onAdFullscreen(model);
        } else if (v == ctaControl) {
            listener.onAdClickThru(model);
        } else if (playing) {
            if (model.isPausable()) {
                pause();
                listener.onAdPaused(model);
            }
        } else if (!started) {
            start();
        } else if (!completed) {
            // The tracker pauses on any run while model.isPaused() holds, so the model's pause is
            // reset before starting.
            model.resetPause();
            start();
            listener.onAdResume(model);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        // Applies the mute state the label already shows, now that the volume can be set.
        updateMute();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
        completed = true;
        removeCallbacks(progressTracker);
        // The last tick may come before the end, so all remaining points up to 100 fire here.
        trackProgress(100);
        if (!model.getCompanionAds().isEmpty()) {
            listener.onAdVideoShowCompanionAd(model, this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playing = false;
        removeCallbacks(progressTracker);
        listener.onAdError(model, what, extra);
        // Returning true marks the error as handled, so the platform player doesn't also call
        // onCompletion.
        return true;
    }

    /**
     * Stops playback and frees the player.
     */
    public void release() {
        // Stops only the tracker and the player; the model and the started and completed flags
        // keep their values.
        removeCallbacks(progressTracker);
        playing = false;
        player.stopPlayback();
        mediaPlayer = null;
    }
}
