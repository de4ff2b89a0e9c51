/*
 * Plays one YouTube video whose id arrives as an intent extra, finishing with RESULT_CANCELED and
 * a toast when the id is missing or empty. With an id, it shows a caption warning unless the
 * "videotutorial_captionwarning" preference is true, and initializes the player view one second
 * later with DeveloperKey.DEVELOPER_KEY. Once initialization succeeds the player is stored and
 * loads the video; when the video ends the activity finishes with RESULT_OK. The warning's
 * checkbox stores the preference, and the menu key resets it to false so the warning appears
 * again.
 */
package com.dalvenia.money.activity.videotutorials;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dalvenia.lib.ui.interpolator.JellyScaleBuilder;
import com.dalvenia.money.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * A screen that provides a YouTube player for the selected video
 */

public class VideoPlayerActivity extends YouTubeFailureRecoveryActivity {

    public static final String ARG_VIDEOID = "videoid";

    /**
     * Set only when the intent carries a non-empty id; onInitializationSuccess reads it.
     */
    public String videoId;
    /**
     * Stays null until initialization succeeds, at least a second after onCreate.
     */
    private YouTubePlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);

        // Each step is checked because the intent, its extras and the string can each be null; an
        // empty string counts as missing too.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString(ARG_VIDEOID) != null
                && !getIntent().getExtras().getString(ARG_VIDEOID).isEmpty()) {
            videoId = getIntent().getExtras().getString(ARG_VIDEOID);

            final View captionTextHolder = findViewById(R.id.videoplayer_captiontext_holder);

            // Defaults to false, so the warning is shown until the user ticks the checkbox.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("videotutorial_captionwarning", false)) {
                JellyScaleBuilder.buildValueAnimator(captionTextHolder, 300);
            } else {
                captionTextHolder.setVisibility(View.GONE);
            }

            // Initialize the YouTube player view after a short delay
            final YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.videoplayer_video);
            // initialize reports back through onInitializationSuccess on this activity once the
            // 1000 ms delay has passed.
            youTubeView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    youTubeView.initialize(DeveloperKey.DEVELOPER_KEY, VideoPlayerActivity.this);
                }
            }, 1000);

            // Remember whether the caption warning should be hidden next time
            CheckBox confirmBox = (CheckBox) findViewById(R.id.videoplayer_confirmbox);
            confirmBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(VideoPlayerActivity.this).edit();
                    editor.putBoolean("videotutorial_captionwarning", isChecked);
                    // Ticking and then unticking stores false again, so the warning returns on the
                    // next start.
                    editor.commit();
                }
            });

            View gotitButton = findViewById(R.id.videoplayer_gotit);
            gotitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the warning for this run only; just the checkbox and the menu key
                    // write the preference.
                    captionTextHolder.setVisibility(View.GONE);

                    // Before the player is ready, tapping only hides the warning.
                    if (player != null) player.play();
                }
            });
        } else {
            Toast.makeText(VideoPlayerActivity.this, R.string.videotutorial_noparam, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        this.player = player;
        if (!wasRestored) {
            // A restored player keeps its earlier video state, so the video is loaded only on a
            // fresh start.
            player.loadVideo(videoId);
        }

        player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {

            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(String arg0) {
            }

            @Override
            public void onAdStarted() {
            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoEnded() {
                // The result is set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                Toast.makeText(VideoPlayerActivity.this, R.string.videotutorial_end, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason arg0) {
            }
        });
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Returns the same view that onCreate initializes.
        return (YouTubePlayerView) findViewById(R.id.videoplayer_video);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("videotutorial_captionwarning", false);
            editor.commit();
            // Returning true consumes the menu key so the superclass does not handle it.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
