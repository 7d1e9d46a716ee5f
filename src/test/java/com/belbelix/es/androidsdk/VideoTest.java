/*
 * Drives a VAST video ad end to end under Robolectric. The ad is bound into an ImageView and a
 * VideoView through BelbelixCustom.loadMedia, and the player is then seeked, clicked, switched to
 * fullscreen and completed while the test waits for each tracker URL to be requested. The fields
 * hold the views of the last bind call and are read by every later step. A third test covers a
 * wrapper that cannot be followed: its Error URL gets the wrapper code and the ad shows its image
 * instead.
 */
package com.belbelix.es.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belbelix.es.vastparser.ErrorCodes;
import com.belbelix.es.vastparser.VastParser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Arrays;

public class VideoTest extends StandInTest {

    BelbelixCustom custom;
    ImageView image;
    VideoView video;
    LinearLayout container;

    /**
     * Binds the model into a custom ad's image and video views, as an app's loadMedia call does.
     */
    void bind(Activity activity, BaseModel model) {
        custom = new BelbelixCustom(activity, "key", "video");
        container = new LinearLayout(activity);
        image = new ImageView(activity);
        video = new VideoView(activity);
        container.addView(image);
        container.addView(video);
        show(activity, container);
        // The result of loadMedia shows up later, which is why callers wait on video.model or on
        // the image instead of checking right away.
        custom.loadMedia(model, image, video);
    }

    VideoModel playVideoAd(Activity activity) throws Exception {
        BaseModel ad = loadAds(new BelbelixCustom(activity, "key", "video"), 1).get(0);
        bind(activity, ad);
        // video.model stays null until the media is ready, and by then the mp4 has been saved to
        // the file at getPath.
        await("the video", () -> video.model != null);
        return video.model;
    }

    @Test
    public void aVastVideoPlaysAndItsEventsReachTheTrackers() throws Exception {
        Activity activity = activity();
        VideoModel model = playVideoAd(activity);
        assertTrue(new File(model.getPath()).length() > 0);
        assertEquals("Green Video", model.adTitle);
        assertEquals(2000, model.duration);
        assertEquals(stub.address + "/landing/video", model.clickThrough);
        assertEquals(Arrays.asList(0, 10, 25, 50, 75, 100), model.getProgressToTrack());
        // The streaming file is passed over for the progressive one
        assertEquals(1, stub.hitCount("/files/video.mp4"));
        assertEquals(0, stub.hitCount("/files/missing.mp4"));
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        // The player was given the saved file's path, not a network URL.
        assertEquals(model.getPath(), shadowOf(video.player).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video.player).getCurrentVideoState());

        // Autoplay: the impressions and the start trackers of the wrapper and the ad; then playback
        // reaches the midpoint
        for (String hit : Arrays.asList("wrapper-impression", "video-impression", "video-creativeView", "video-start", "wrapper-start")) {
            awaitHit("/track/" + hit);
        }
        // 1000 of the 2000 ms is 50 %, so after 300 ms of running the 10 %, 25 % and 50 % points
        // have all been passed, while 75 % must not fire yet.
        video.player.seekTo(1000);
        runFor(300);
        for (String hit : Arrays.asList("video-progress-10", "video-firstQuartile", "video-midpoint")) {
            awaitHit("/track/" + hit);
        }
        assertEquals(0, stub.hitCount("/track/video-thirdQuartile"));

        // Muted by default: the control unmutes, then mutes
        assertEquals("Unmute", video.muteControl.getText().toString());
        // The first click unmutes, which isMute confirms; the second mutes again.
        video.muteControl.performClick();
        assertFalse(model.isMute());
        video.muteControl.performClick();
        awaitHit("/track/video-unmute");
        awaitHit("/track/video-mute");

        video.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video.player).getCurrentVideoState());
        awaitHit("/track/video-pause");
        video.performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video.player).getCurrentVideoState());
        awaitHit("/track/video-resume");

        // The cta control clicks through
        assertEquals("Watch more", video.ctaControl.getText().toString());
        video.ctaControl.performClick();
        awaitHit("/track/video-click");
        awaitHit("/track/wrapper-click");
        awaitHit("/track/click?ad=video-1");
        // The click-through opens a new activity carrying the landing URL in the extra "URL".
        assertEquals(stub.address + "/landing/video", shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));

        // A player error is reported as VIDEO_PLAYER_CANNOT_PLAY, whose code fills the ad's Error
        // URL.
        shadowOf(video.player).getOnErrorListener().onError(null, 1, 0);
        awaitHit("/track/video-error?code=" + ErrorCodes.VIDEO_PLAYER_CANNOT_PLAY.getCode());
    }

    @Test
    public void fullscreenKeepsThePositionAndTheEndShowsTheCompanion() throws Exception {
        Activity activity = activity();
        VideoModel model = playVideoAd(activity);
        // Inline past the midpoint, then fullscreen at 75 % before the next progress tick
        video.player.seekTo(1000);
        runFor(300);
        awaitHit("/track/video-midpoint");
        // 1500 ms is 75 % of the 2000 ms duration.
        video.player.seekTo(1500);
        video.fullscreenControl.performClick();
        awaitHit("/track/video-thirdQuartile");
        // Fullscreen starts VideoActivity with the VideoModel as a Parcelable extra named
        // "VideoModel".
        Intent fullscreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), fullscreen.getComponent().getClassName());

        // The model crosses to the activity in a Parcel
        Parcel parcel = Parcel.obtain();
        ((VideoModel) fullscreen.getParcelableExtra("VideoModel")).writeToParcel(parcel, 0);
        // The position must go back to 0 before createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        VideoModel copy = VideoModel.CREATOR.createFromParcel(parcel);
        assertEquals(stub.address + "/files/companion.png", copy.getCompanionAds().get(0).getStaticResource());
        // Started with the parceled copy, so the activity sees only what survives writeToParcel
        // and CREATOR.
        VideoActivity videoActivity = Robolectric.buildActivity(VideoActivity.class,
                new Intent(activity, VideoActivity.class).putExtra("VideoModel", copy)).setup().get();
        VideoView fullscreenVideo = (VideoView) ((ViewGroup) ((ViewGroup) videoActivity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The copy keeps 1500, the position at the moment of the click.
        assertEquals(1500, fullscreenVideo.model.getCurrentPosition());
        assertEquals(model.getPath(), shadowOf(fullscreenVideo.player).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(fullscreenVideo.player).getCurrentVideoState());
        awaitHit("/track/video-fullscreen");
        runFor(300);

        // At the end of the inline video: complete, and the companion in its place; each point fired once
        shadowOf(video.player).getOnCompletionListener().onCompletion(null);
        awaitHit("/track/video-complete");
        // The fullscreen player resumed at 75 % and the inline one completed, yet midpoint and
        // thirdQuartile each have a single hit.
        assertEquals(1, stub.hitCount("/track/video-midpoint"));
        assertEquals(1, stub.hitCount("/track/video-thirdQuartile"));
        // The companion view takes index 1, where the video sat in the container.
        assertTrue(container.getChildAt(1) instanceof CompanionAdView);
        awaitHit("/track/companion-creativeView");
        awaitHit("/files/companion.png");
    }

    @Test
    public void aVastThatFailsFiresItsErrorUrlsAndTheAdFallsBackToItsImage() throws Exception {
        Activity activity = activity();
        // The wrapper points at missing.xml, so following it fails.
        String wrapper = "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI>" + stub.address + "/files/missing.xml</VASTAdTagURI>"
                + "<Error>" + stub.address + "/track/bad-error?code=[ERRORCODE]</Error></Wrapper></Ad></VAST>";
        // The ad is built straight from JSON rather than requested, and it has both an image and
        // the failing tag.
        BaseModel model = new BaseModel(new JSONObject().put("id", "bad").put("headline", "Bad video")
                .put("image", new JSONObject().put("url", stub.address + "/files/image.png"))
                .put("video", new JSONObject().put("vasttag", wrapper)), "r1");
        bind(activity, model);
        awaitHit("/track/bad-error?code=" + ErrorCodes.WRAPPER.getCode());
        await("the image", () -> hasImage(image));
        assertEquals(View.GONE, video.getVisibility());
        // After the failure hasVastTag is false, although the JSON carried a vasttag.
        assertFalse(model.hasVastTag());
    }
}
