package com.dalvenia.money.activity.videotutorials;

/**
 * Static container class for holding a reference to
 * your YouTube Developer Key.
 */
public class DeveloperKey {

    /**
     * Passed as the developer key to YouTubePlayerView.initialize by VideoPlayerActivity.
     */
    public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";
}
