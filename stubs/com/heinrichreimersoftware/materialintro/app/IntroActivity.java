/*
 * Stand-in for material-intro's IntroActivity: a ViewPager of FragmentSlides with Back and
 * Next/Done buttons, all built in code. Next moves to the following slide; on the last slide it
 * reads Done and finishes the activity with RESULT_OK. Each slide's background colour fills the
 * screen and its dark colour tints the status bar. Only what the app's code calls.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {

    private final List<FragmentSlide> slides = new ArrayList<>();
    private LinearLayout rootView;
    private ViewPager pager;
    private SlidePagerAdapter adapter;
    private Button buttonBack;
    private Button buttonNext;
    private boolean buttonBackVisible = true;
    private boolean buttonNextVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pager gets a new generated id on every start, so fragments saved under the old id
        // could not be put back: the subclass always adds its slides anew.
        super.onCreate(null);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        pager = new ViewPager(this) {
            // While Next is hidden the slide cannot be left by swiping either.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return buttonNextVisible && super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return buttonNextVisible && super.onTouchEvent(ev);
            }
        };
        pager.setId(ViewCompat.generateViewId());
        adapter = new SlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNavigation();
            }
        });

        buttonBack = new Button(this, null, android.R.attr.borderlessButtonStyle);
        buttonBack.setText("Back");
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }
        });
        buttonNext = new Button(this, null, android.R.attr.borderlessButtonStyle);
        buttonNext.setText("Next");
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() < slides.size() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setPadding(padding, padding, padding, padding);
        buttonBar.addView(buttonBack, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonBar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1f));
        buttonBar.addView(buttonNext, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        rootView.addView(buttonBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(rootView);
        updateNavigation();
    }

    /**
     * Slides are shown in the order they are added.
     */
    public void addSlide(FragmentSlide slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
        updateNavigation();
    }

    public void setButtonBackVisible(boolean visible) {
        buttonBackVisible = visible;
        updateNavigation();
    }

    public void setButtonNextVisible(boolean visible) {
        buttonNextVisible = visible;
        updateNavigation();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    /**
     * Shows the buttons that apply to the current slide and paints its colours.
     */
    private void updateNavigation() {
        int position = pager.getCurrentItem();
        boolean last = position >= slides.size() - 1;
        buttonBack.setVisibility(buttonBackVisible && position > 0 ? View.VISIBLE : View.GONE);
        buttonNext.setVisibility(buttonNextVisible && !slides.isEmpty() ? View.VISIBLE : View.GONE);
        buttonNext.setText(last ? "Done" : "Next");

        if (position >= slides.size()) {
            return;
        }
        FragmentSlide slide = slides.get(position);
        if (slide.getBackground() != 0) {
            int background = ContextCompat.getColor(this, slide.getBackground());
            rootView.setBackgroundColor(background);
            // Dark text on a light slide, white text on a dark one.
            int textColor = ColorUtils.calculateLuminance(background) > 0.5 ? Color.DKGRAY : Color.WHITE;
            buttonBack.setTextColor(textColor);
            buttonNext.setTextColor(textColor);
        }
        if (slide.getBackgroundDark() != 0 && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, slide.getBackgroundDark()));
        }
    }

    private class SlidePagerAdapter extends FragmentPagerAdapter {

        SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return slides.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return slides.size();
        }
    }
}
