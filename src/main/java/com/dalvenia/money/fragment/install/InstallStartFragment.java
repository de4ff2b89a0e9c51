/*
 * Plays a timed intro sequence when the view is created. Each step is scheduled by an absolute
 * delay counted from creation and accumulated in currentTimeDelay. Images and texts pop in through
 * JellyScaleBuilder, and a red dot grows and later shrinks. At the same moment the dot shrinks,
 * the impressions panel is hidden, the frame turns white and the logo starts fading in, and then
 * the answer and next texts pop in.
 */
package com.dalvenia.money.fragment.install;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.lib.ui.interpolator.JellyBounceInterpolator;
import com.dalvenia.lib.ui.interpolator.JellyScaleBuilder;
import com.dalvenia.money.R;
import com.dalvenia.money.analytics.Tracker;

public class InstallStartFragment extends Fragment {

    private static final int FADE_DURATION = 1200;
    private ImageView logo;
    private TextView answer;
    private TextView nextText;
    private View impressions;
    private View reddot;
    private View frame;

    private View text1;
    private View text2;
    private View text3;
    private View image1;
    private View image2;
    private View image3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_install_start, container, false);

        long currentTimeDelay;

        // load views
        loadViews(rootView);

        // main screen
        currentTimeDelay = 0;

        // images
        currentTimeDelay += 1000;
        // Delays add up from view creation, so image1 appears at 1000 ms, text1 at 1500, image2 at
        // 4000, text2 at 4500, image3 at 7000 and text3 at 7500.
        JellyScaleBuilder.buildValueAnimator(image1, currentTimeDelay);

        currentTimeDelay += 500;
        JellyScaleBuilder.buildValueAnimator(text1, currentTimeDelay);

        currentTimeDelay += 2500;
        JellyScaleBuilder.buildValueAnimator(image2, currentTimeDelay);

        currentTimeDelay += 500;
        JellyScaleBuilder.buildValueAnimator(text2, currentTimeDelay);

        currentTimeDelay += 2500;
        JellyScaleBuilder.buildValueAnimator(image3, currentTimeDelay);

        currentTimeDelay += 500;
        JellyScaleBuilder.buildValueAnimator(text3, currentTimeDelay);

        currentTimeDelay += 3500;
        // The dot starts growing at 11000 ms.
        animateReddot(currentTimeDelay, true);

        currentTimeDelay += 2000;
        // Runs at 13000 ms, two seconds after the dot starts growing.
        impressions.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    impressions.setVisibility(View.GONE);
                    // getResources throws IllegalStateException when the fragment is no longer
                    // attached, which is why the catch below reports a "Fast install" event
                    // instead of crashing.
                    frame.setBackgroundColor(getResources().getColor(android.R.color.white));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Tracker.track(getActivity(), Tracker.Category.EVENT, Tracker.Action.UNDEFINED, "Fast install");
                }
            }
        }, currentTimeDelay);

        // The shrink starts at 13000 ms, the same moment the impressions panel is hidden.
        animateReddot(currentTimeDelay, false);

        // Adds nothing, so the logo fade starts together with the hide at 13000 ms and runs for
        // FADE_DURATION.
        currentTimeDelay += 0;
        logo.startAnimation(buildFadeIn(currentTimeDelay));

        currentTimeDelay += 2000;
        // The answer pops in at 15000 ms and the next text at 17000 ms.
        JellyScaleBuilder.buildValueAnimator(answer, currentTimeDelay);

        currentTimeDelay += 2000;
        JellyScaleBuilder.buildValueAnimator(nextText, currentTimeDelay);

        return rootView;
    }

    /**
     * Fade in animation for specified offset
     *
     * @param offset in ms delay
     * @return fadein animation
     */
    private static Animation buildFadeIn(long offset) {
        Animation fade = new AlphaAnimation(0.0f, 1.0f);
        fade.setInterpolator(new DecelerateInterpolator());
        fade.setDuration(FADE_DURATION);
        // The start offset delays the fade, so the logo stays transparent until the offset has
        // passed.
        fade.setStartOffset(offset);

        return fade;
    }

    /**
     * Resets the dot's scale to 0 at call time, not when the delay elapses, so the second call
     * during onCreateView also resets it at once. Growing runs from 0 to 2.5 with a bounce and
     * shrinking runs from 2.5 to 0 with acceleration, each taking 1000 ms.
     */
    private void animateReddot(final long offsetDelay, final boolean direction) {

        reddot.setScaleX(0f);
        reddot.setScaleY(0f);

        ValueAnimator va;
        if (direction) {
            va = ValueAnimator.ofFloat(0, 2.5f);
            va.setInterpolator(new JellyBounceInterpolator());
        } else {
            va = ValueAnimator.ofFloat(2.5f, 0f);
            va.setInterpolator(new AccelerateInterpolator());
        }
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Applies the same value to both axes so the dot scales evenly.
                float valueScale = (Float) animation.getAnimatedValue();
                reddot.setScaleX(valueScale);
                reddot.setScaleY(valueScale);
            }
        });
        va.setStartDelay(offsetDelay);
        va.start();
    }

    /**
     * Must run before any animation is scheduled in onCreateView, because every animation step
     * reads these fields.
     */
    private void loadViews(View rootView) {
        logo = (ImageView) rootView.findViewById(R.id.install_start_logo);
        answer = (TextView) rootView.findViewById(R.id.install_start_answer);
        nextText = (TextView) rootView.findViewById(R.id.install_start_next);
        frame = rootView.findViewById(R.id.install_start_frame);
        impressions = rootView.findViewById(R.id.install_start_impressions);
        reddot = rootView.findViewById(R.id.install_start_reddot);
        text1 = rootView.findViewById(R.id.install_start_text_1);
        text2 = rootView.findViewById(R.id.install_start_text_2);
        text3 = rootView.findViewById(R.id.install_start_text_3);
        image1 = rootView.findViewById(R.id.install_start_image_1);
        image2 = rootView.findViewById(R.id.install_start_image_2);
        image3 = rootView.findViewById(R.id.install_start_image_3);
    }
}
