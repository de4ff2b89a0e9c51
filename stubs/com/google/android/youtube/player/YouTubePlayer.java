/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer: the player interface with its
 * nested Provider, OnInitializedListener, PlayerStateChangeListener and ErrorReason. Only what the
 * app's code calls.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /**
     * Loads the video and starts playing it.
     */
    void loadVideo(String videoId);

    void play();

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum ErrorReason {
        UNKNOWN
    }
}
