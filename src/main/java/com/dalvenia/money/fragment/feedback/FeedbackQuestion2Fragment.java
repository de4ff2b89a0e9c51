/*
 * Reuses the three-button question layout for the follow-up poll, taking its text and answer
 * states from the ARG_POLL_TYPE argument. POLL_BAD selects the improve question and the POLL_BAD_*
 * states, and any other value selects the good variant. Each button passes its state to
 * MainActivity.handleFeedbackAnswer.
 */
package com.dalvenia.money.fragment.feedback;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalvenia.money.MainActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.activity.feedback.FeedbackStates;

/**
 * Second feedback question: asks for an e-mail about what to improve (POLL_BAD) or what to add (POLL_GOOD).
 */
public class FeedbackQuestion2Fragment extends Fragment {
    /**
     * Key under which the creator puts POLL_BAD or POLL_GOOD into the fragment's arguments before
     * it is shown.
     */
    public static final String ARG_POLL_TYPE = "ARG_POLL_TYPE";
    public static final int POLL_BAD = 1;
    public static final int POLL_GOOD = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback_question, container, false);
        // Bundle.getInt returns 0 for a missing key, so a bundle without ARG_POLL_TYPE gets the
        // good poll, just like one holding POLL_GOOD (2); only 1 gives the bad one.
        boolean bad = getArguments().getInt(ARG_POLL_TYPE) == POLL_BAD;
        ((TextView) rootView.findViewById(R.id.feedback_question)).setText(bad ? R.string.feedback_poll_bad_question : R.string.feedback_poll_good_question);
        // The same flag picks the question and all three states, so the text and the answers
        // always belong to one poll.
        bind(rootView, R.id.feedback_answer1, R.string.feedback_yes, bad ? FeedbackStates.POLL_BAD_YES : FeedbackStates.POLL_GOOD_YES);
        bind(rootView, R.id.feedback_answer2, R.string.feedback_not_now, bad ? FeedbackStates.POLL_BAD_NOT_NOW : FeedbackStates.POLL_GOOD_NOT_NOW);
        bind(rootView, R.id.feedback_answer3, R.string.feedback_never, bad ? FeedbackStates.POLL_BAD_NEVER : FeedbackStates.POLL_GOOD_NEVER);
        return rootView;
    }

    private void bind(View rootView, int buttonId, int label, final FeedbackStates answer) {
        Button button = (Button) rootView.findViewById(buttonId);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).handleFeedbackAnswer(answer);
            }
        });
    }
}
