/*
 * Builds the tutorial list from string-array resources, showing each title with its length, and
 * starts VideoPlayerActivity with the video id at the tapped position. Titles and lengths go into
 * an in-memory MatrixCursor that a SimpleCursorAdapter binds to the row layout. Without any
 * network a dialog that can only be closed appears, and closing it finishes the activity. On a
 * mobile connection each tap first asks for confirmation; on other connections playback starts at
 * once.
 */
package com.dalvenia.money.activity.videotutorials;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dalvenia.lib.network.ConnectionStateProvider;
import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;

/**
 * Lists the available video tutorials by title
 * <p>
 * When clicking on one of the listed items, {@link VideoPlayerActivity} is opened.
 */

public class VideoListActivity extends ActivityBase {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videolist);

        ListView list = (ListView) findViewById(R.id.videolist_list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(VideoListActivity.this, android.R.layout.simple_list_item_1);

        // The "_id" column is included because a cursor adapter needs it; its value is just the
        // row index.
        String headerCols[] = {"title", "time", "_id"};
        MatrixCursor cursor = new MatrixCursor(headerCols);

        String titles[] = getResources().getStringArray(R.array.videotutorial_titles);
        String times[] = getResources().getStringArray(R.array.videotutorial_lengths);
        // The lengths array must have at least as many entries as the titles array, or this loop
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++) {
            // For example the third title gets "2" as its id, matching the list position later
            // used to index the video ids.
            cursor.addRow(new String[]{titles[i], times[i], "" + i});
        }
        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.listitem_videotutorial, cursor, headerCols,
                new int[]{R.id.listitem_videotutorial_title, R.id.listitem_videotutorial_time}, 0);

        // Indexed by list position in startVideo, so this array needs an entry for every title, in
        // the same order.
        final String videoids[] = getResources().getStringArray(R.array.videotutorial_elems);
        for (int i = 0; i < titles.length; i++) {
            if (!times[i].isEmpty()) titles[i] = titles[i] + " (" + times[i] + ")";
        }
        adapter.addAll(titles);

        list.setAdapter(cursorAdapter);

        // Checked once, at creation; later taps check only whether the connection is mobile.
        if (!ConnectionStateProvider.isConnected(VideoListActivity.this)) {
            // There is no network connection, the playback would fail
            new AlertDialog.Builder(VideoListActivity.this).setIcon(R.drawable.ic_launcher).setTitle(R.string.videotutorial_title_nonetwork)
                    .setMessage(R.string.videotutorial_message_nonetwork).setCancelable(false)
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Closing the dialog also finishes the list screen, and
                            // setCancelable(false) leaves no other way out of it.
                            finish();
                        }
                    }).show();
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A mobile connection needs the user's OK before playback; any other connection
                // starts the video directly.
                if (ConnectionStateProvider.isConnectedMobile(VideoListActivity.this)) {
                    // The user is connected through mobile network, ask if they want to continue
                    new AlertDialog.Builder(VideoListActivity.this).setIcon(R.drawable.ic_launcher).setTitle(R.string.videotutorial_title_mobilenetwork)
                            .setMessage(R.string.videotutorial_message_mobilenetwork).setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // position is declared final so this dialog callback can
                                    // capture the tapped row.
                                    startVideo(videoids, position);
                                }
                            }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining only dismisses the dialog; the list stays open.
                            dialog.cancel();
                        }
                    }).show();
                } else {
                    startVideo(videoids, position);
                }
            }

            /**
             * Start playback for the specified video
             * @param videoids List of video IDs
             * @param position Position of the video to start
             */
            private void startVideo(String[] videoids, int position) {
                Intent intent = new Intent(VideoListActivity.this, VideoPlayerActivity.class);
                // The id is passed under VideoPlayerActivity.ARG_VIDEOID, and the player finishes
                // at once if it is missing or empty.
                intent.putExtra(VideoPlayerActivity.ARG_VIDEOID, videoids[position]);
                startActivity(intent);
            }
        });
    }
}
