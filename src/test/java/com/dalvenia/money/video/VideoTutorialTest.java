/*
 * Exercises the video tutorial list and player. The first test goes from a list row, through the
 * data warning, to the started player intent, then feeds that intent into VideoPlayerActivity and
 * dismisses its caption warning. The second removes the active network before the list opens and
 * expects a warning whose negative button closes the list.
 */
package com.dalvenia.money.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenia.money.R;
import com.dalvenia.money.activity.videotutorials.VideoListActivity;
import com.dalvenia.money.activity.videotutorials.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorial list opens the player, whose caption warning can be dismissed for good.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTutorialTest {

    @Test
    public void videoTutorialListOpensPlayerWithCaptionWarning() {
        VideoListActivity list = Robolectric.setupActivity(VideoListActivity.class);
        ListView videos = (ListView) list.findViewById(R.id.videolist_list);
        assertEquals(3, videos.getAdapter().getCount());
        // getView inflates a fresh row for position 1; performItemClick then passes that row, with
        // position and id 1, to the list's click listener.
        View row = videos.getAdapter().getView(1, null, videos);
        assertEquals("Budgets", ((TextView) row.findViewById(R.id.listitem_videotutorial_title)).getText().toString());
        videos.performItemClick(row, 1, 1);
        // Robolectric's network is mobile: confirm the data warning
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The player intent carries the chosen video's id, tutorial_budgets for the second row.
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals("tutorial_budgets", play.getStringExtra(VideoPlayerActivity.ARG_VIDEOID));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        View caption = player.findViewById(R.id.videoplayer_captiontext_holder);
        assertEquals(View.VISIBLE, caption.getVisibility());
        // The confirm box is tapped before Got it; the caption holder then goes from visible to
        // gone, and the caption-warning preference is stored as true.
        player.findViewById(R.id.videoplayer_confirmbox).performClick();
        player.findViewById(R.id.videoplayer_gotit).performClick();
        assertEquals(View.GONE, caption.getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(player).getBoolean("videotutorial_captionwarning", false));
    }

    @Test
    public void videoTutorialListWarnsOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the list opens offline, and its warning already shows after
        // setup, with no tap needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        VideoListActivity list = Robolectric.setupActivity(VideoListActivity.class);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.videotutorial_message_nonetwork), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
    }
}
