/*
 * Shows the rating request on the shared question layout with yes, not now and never answers. Each
 * answer is mapped to a RATING_* FeedbackStates value that a click sends to
 * MainActivity.handleFeedbackAnswer, and the fragment needs a MainActivity host and reads no
 * arguments.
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
 * Asks a satisfied user to rate the app in the store.
 */
public class FeedbackRatingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback_question, container, false);
        ((TextView) rootView.findViewById(R.id.feedback_question)).setText(R.string.feedback_rating_question);
        bind(rootView, R.id.feedback_answer1, R.string.feedback_yes, FeedbackStates.RATING_YES);
        bind(rootView, R.id.feedback_answer2, R.string.feedback_not_now, FeedbackStates.RATING_NOT_NOW);
        bind(rootView, R.id.feedback_answer3, R.string.feedback_never, FeedbackStates.RATING_NEVER);
        return rootView;
    }

    /**
     * Sets the button's label and a listener that forwards the captured answer, the same way the
     * two question fragments do.
     */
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
