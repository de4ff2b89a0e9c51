package com.dalvenia.money.activity.videotutorials;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the screens that show a YouTube player. A failed player initialisation that the user can
 * fix (e.g. a missing YouTube app) opens the player's recovery dialog; when that returns, the
 * player is initialised again. Other failures are shown in a toast.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private static final String LOGTAG = YouTubeFailureRecoveryActivity.class.getSimpleName();
    private static final int RECOVERY_DIALOG_REQUEST = 1;

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        Log.e(LOGTAG, "player initialization failed: " + errorReason);
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            Toast.makeText(this, "YouTube player error: " + errorReason, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry initialization if the user performed a recovery action
            getYouTubePlayerProvider().initialize(DeveloperKey.DEVELOPER_KEY, this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The player view (or fragment) that this screen initialises.
     */
    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
