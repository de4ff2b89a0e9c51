/*
 * Builds the second setup slide, which holds a message and a balloon icon that cycles through a
 * fixed sequence of icons and colours. onCreateView keeps the message view for updateLocale,
 * scales the balloon in, schedules the icon cycle and drops the content container into place as
 * the first slide does. updateLocale lets the host reload the message text after the language
 * changes.
 */
package com.dalvenia.money.activity.install2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.dalvenia.lib.ui.interpolator.JellyScaleBuilder;
import com.dalvenia.money.R;
import com.fontawesome.TextAwesome;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

public class Install2step2 extends SlideFragment {

    private static final String LOGTAG = "I2S2";

    private TextView message1;

    /**
     * Works only after onCreateView has run, since message1 is null until then.
     */
    public void updateLocale(){
        message1.setText(R.string.install2_step2_message1);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        final View rootView = inflater.inflate(R.layout.fragment_install2_step2, container, false);
        message1 = (TextView) rootView.findViewById(R.id.install2_step2_message1);

        final TextAwesome baloon = (TextAwesome) rootView.findViewById(R.id.install2_step2_baloon);
        baloon.setScaleX(0.001f);
        baloon.setScaleY(0.001f);

        JellyScaleBuilder.buildValueAnimator(baloon,
                1200,
                1200);

        // The icon cycle is scheduled only here, so it starts again each time the view is created.
        animateBaloon(baloon);

        rootView.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                       final View container = rootView.findViewById(R.id.install2_step2_container);
                                       container.setVisibility(View.VISIBLE);
                                       container.setAlpha(0);
                                       container.setTranslationY(-container.getHeight());
                                       container.animate()
                                               .translationY(0)
                                               .setStartDelay(1000)
                                               .setInterpolator(new OvershootInterpolator())
                                               .setDuration(500).alpha(1);
                                 }
                             }
                , 0);

return rootView;
    }

    /**
     * Posts one runnable per icon on the balloon, spaced 3600 ms apart. Each one sets the icon and
     * colour and builds a new jelly animation. The 13 icons run from 0 ms to 43200 ms, and because
     * k never reaches the icon count, the icon index is simply k.
     */
    private  void animateBaloon(final TextAwesome baloon){
        final int[] baloonIcons = {R.string.fa_pie_chart, R.string.fa_line_chart,  R.string.fa_money,   R.string.fa_question, R.string.fa_dollar,
                R.string.fa_institution, R.string.fa_gift,  R.string.fa_trophy,   R.string.fa_credit_card, R.string.fa_car, R.string.fa_cutlery, R.string.fa_dashboard, R.string.fa_check};
        final int[] baloonColors = { R.color.green_darker, R.color.cyan_darker,  R.color.magenta_darker,   R.color.red_darker, R.color.orange_darker};

        for (int k=0; k<baloonIcons.length; k++) {
            final int icon = baloonIcons[k % baloonIcons.length];
            // There are 5 colours, which repeat. For example, k = 7 gives the trophy icon in
            // magenta_darker (7 % 5 = 2), and k = 12 gives the check icon, also in magenta_darker.
            final int iconColor = baloonColors[k % baloonColors.length];
            baloon.postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          // The runnables fire long after creation, and a failure
                                          // at that point, such as getResources() throwing once
                                          // the fragment is detached, is caught and ignored so the
                                          // slide does not crash.
                                          try{
                                              baloon.setText(icon);
                                              baloon.setTextColor(getResources().getColor(iconColor));
                                              Log.i(LOGTAG, "icon: "+icon+" iconcolor: "+iconColor);
                                              JellyScaleBuilder.buildValueAnimator(baloon,
                                                                                    0,
                                                                                    1200);
                                          }catch (Throwable e){

                                          }

                                      }
                                  }
                    , k * 3600);
                }

    }
}
