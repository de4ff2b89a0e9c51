/*
 * Sets up a two-page wizard for creating an account. The first page picks the account type and the
 * second shows the account edit form. Both pages share the same light and dark background colours.
 * The order of the addSlide calls sets the page order.
 */
package com.dalvenia.money.activity.account2;

import android.os.Bundle;

import com.dalvenia.money.R;
import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;

public class AccountCreate2Activity extends IntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SlideFragment fragment1 = new AccountCreate2SelectorFragment();
        SlideFragment fragment2 = new AccountEdit2Fragment();

        FragmentSlide slide1 = new FragmentSlide.Builder()
                .background(R.color.white)
                .backgroundDark(R.color.cyan_darker)
                .fragment(fragment1)
                .build();
        FragmentSlide slide2 = new FragmentSlide.Builder()
                .background(R.color.white)
                .backgroundDark(R.color.cyan_darker)
                .fragment(fragment2)
                .build();

        addSlide(slide1);
        addSlide(slide2);

        // With the back button hidden, the user can only move forward through the wizard.
        setButtonBackVisible(false);
    }

}
