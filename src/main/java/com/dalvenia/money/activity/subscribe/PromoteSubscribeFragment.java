/*
 * Shows a dismissible card that invites the user to subscribe and opens SubscribeActivity when its
 * action button is tapped. onCreateView inflates the card and asks a PremiumChecker whether to
 * show it. If so, it wires the close button and calls setupContent, which fills in the texts, logs
 * a "shown" event and wires the action button. onResume checks the subscription again, so the card
 * disappears when the user comes back already subscribed.
 */
package com.dalvenia.money.activity.subscribe;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.dalvenia.money.R;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.payment.PremiumChecker;

public class PromoteSubscribeFragment extends Fragment {

    public TextView messageView;
    public Button actionButton;
    public View rootView;

    public PromoteSubscribeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_promote_subscribe, container, false);

        PremiumChecker adFreeManager = new PremiumChecker(getActivity());
        // This early return skips every lookup and setupContent, so messageView and actionButton
        // stay null and no "shown" event is logged. The view is still returned, because
        // onCreateView must hand back a view.
        if (adFreeManager.isSubscribed() || !adFreeManager.isPromotable()) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        rootView.findViewById(R.id.promote_subscribe_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.track(getActivity(), Tracker.Category.SUBSCRIBE, Tracker.Action.SUBSCRIBE_PROFEATURE_NEGATIVE, "");
                // Hiding only affects this view instance and nothing is stored. A view created
                // later shows the card again if the checks still pass.
                rootView.setVisibility(View.GONE);
            }
        });
        messageView = (TextView) rootView.findViewById(R.id.promote_subscribe_message);

        actionButton = (Button) rootView.findViewById(R.id.promote_subscribe_action);

        // Below API level 16 the action button's text colour is set explicitly to green_darker;
        // from 16 up the layout's own colour is kept.
        if (Build.VERSION.SDK_INT < 16) {
            actionButton.setTextColor(getResources().getColor(R.color.green_darker));
        }

        setupContent();

        return rootView;
    }

    /**
     * Dereferences messageView and actionButton, so it may only run after onCreateView has bound
     * them. Calling it after the early return, when both are null, throws NullPointerException.
     */
    public final void setupContent() {
        messageView.setText(R.string.donation_experiment2_title_1);
        actionButton.setText(R.string.card_subscribe_small_action_1);

        String category = getActivity().getClass().getSimpleName();
        Tracker.Action action = Tracker.Action.SUBSCRIBE_PROFEATURE_SHOWN;
        Tracker.track(getActivity(), Tracker.Category.SUBSCRIBE, action, "");

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.track(getActivity(), Tracker.Category.SUBSCRIBE, Tracker.Action.SUBSCRIBE_PROFEATURE_POSITIVE, "");
                Intent activityIntent = new Intent(getActivity(), SubscribeActivity.class);
                startActivity(activityIntent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        PremiumChecker adFreeManager = new PremiumChecker(getActivity());
        // Only the subscription is checked here, not isPromotable. This path can hide the card but
        // never shows it again.
        if (adFreeManager.isSubscribed())
            rootView.setVisibility(View.GONE);
    }
}
