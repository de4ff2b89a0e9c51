/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView: plays no video. initialize()
 * reports success with a player that shows a plain grey placeholder; loading a video reports
 * onLoading, onLoaded and onVideoStarted to the state-change listener, as a video that loads and
 * starts would. Only what the app's code calls.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private static final String LOGTAG = YouTubePlayerView.class.getSimpleName();

    private PlaceholderPlayer player;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (player == null) {
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(Color.GRAY);
            addView(placeholder, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            player = new PlaceholderPlayer();
        }
        // Reported later, as the real player answers once its service is bound.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    private class PlaceholderPlayer implements YouTubePlayer {

        private PlayerStateChangeListener listener;
        private boolean loaded;
        private boolean playing;

        @Override
        public void loadVideo(final String videoId) {
            Log.i(LOGTAG, "placeholder for video " + videoId);
            loaded = false;
            playing = false;
            // Posted, so a listener set right after this call hears the whole load.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoading();
                        listener.onLoaded(videoId);
                    }
                    loaded = true;
                    play();
                }
            });
        }

        @Override
        public void play() {
            if (!loaded || playing) {
                return;
            }
            playing = true;
            if (listener != null) {
                listener.onVideoStarted();
            }
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }
    }
}
