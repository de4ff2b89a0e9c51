/*
 * Runs a two-page account creation wizard in a ViewPager: page 0 picks an account type, page 1
 * edits the account, and the floating button either advances or saves. The pager adapter creates
 * or restores both page fragments and stores them in the activity's fields. The button handler and
 * the page listener read those fields to copy the chosen type onto the edit page. Both paths block
 * financial-asset accounts unless the premium check passes. Saving inserts the account through the
 * content resolver and returns it as the activity result.
 */
package com.dalvenia.money.activity.account2;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.payment.Feature;
import com.dalvenia.payment.PremiumChecker;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import java.util.HashMap;
import java.util.Map;

public class AccountCreateActivity extends ActivityBase {

    /**
     * Page 0 is the type selector and page 1 is the edit form; the button and back handling branch
     * on this index.
     */
    public ViewPager pager;
    public PagerAdapter pagerAdapter;
    public FloatingActionButton addButton;

    /**
     * The last type read from the selector; null means nothing is chosen, which keeps the user on
     * page 0.
     */
    public AccountType selectedAccountType;
    /**
     * Both fragment fields are assigned by the pager adapter and stay null until it creates or
     * restores the page.
     */
    public AccountCreate2SelectorFragment accountTypeFragment;
    public AccountEdit2Fragment accountEditFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        super.applyPreferences(pref);

        setContentView(R.layout.activity_account_create);

        this.addButton = findViewById(R.id.main_add_button);
        // On page 0 the button checks the type choice and moves forward; on page 1 it saves.
        addButton.setOnClickListener(v -> {
            final int pageId = pager.getCurrentItem();
            switch (pageId) {
                case 0:
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pager.getWindowToken(), 0);
                    selectedAccountType = accountTypeFragment.getSelectedAccountType();
                    if (selectedAccountType == null) {
                        pager.setCurrentItem(0);
                    } else {
                        // The edit page receives the type even when the premium check then keeps
                        // the user on page 0.
                        accountEditFragment.setAccountType(selectedAccountType);
                        // Financial assets are only available with premium
                        if (selectedAccountType.equals(AccountType.FINANCIAL_ASSET) &&
                                !new PremiumChecker(this).isPremium()) {
                            Feature.showPremiumRequired(this);
                        } else {
                            pager.setCurrentItem(1);
                        }
                    }
                    break;
                case 1:
                    saveAccount();
            }
        });
        // The button stays hidden until updateAddButton is called.
        this.addButton.hide();
        // Posted so that it runs after onCreate returns, by which time pager has been assigned
        // below; run directly here, pager would still be null.
        this.addButton.post(() ->
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(this.pager.getWindowToken(), 0));


        this.pagerAdapter = new AccountPagerAdapter(this.getSupportFragmentManager());
        this.pager = findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        // A swipe reaches page 1 without the button, so this listener repeats the type and premium
        // checks and returns to page 0 if either fails.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        addButton.setImageResource(R.drawable.ic_arrow_right_white_48dp);
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(pager.getWindowToken(), 0);
                        break;
                    case 1:
                        selectedAccountType = accountTypeFragment.getSelectedAccountType();
                        accountEditFragment.setAccountType(selectedAccountType);
                        if (selectedAccountType == null) {
                            pager.setCurrentItem(0);
                        } else {
                            if (selectedAccountType.equals(AccountType.FINANCIAL_ASSET) &&
                                    !new PremiumChecker(AccountCreateActivity.this).isPremium()) {
                                pager.setCurrentItem(0);
                                Feature.showPremiumRequired(AccountCreateActivity.this);
                            } else {
                                // The icon changes to a done mark only when page 1 is allowed to
                                // stay selected.
                                addButton.setImageResource(R.drawable.ic_done_white_24dp);
                            }
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void updateAddButton() {
        addButton.show();
    }

    /**
     * The listener rereads the selector and runs its checks only if the page actually changes.
     */
    public void goToEditPage() {
        pager.setCurrentItem(1);
        accountEditFragment.setAccountType(selectedAccountType);
    }

    @Override
    public void onBackPressed() {
        // Back on the edit page returns to the type page instead of closing the activity.
        switch (pager.getCurrentItem()) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                pager.setCurrentItem(0);
                break;
        }
    }

    public final void saveAccount() {
        // updateValues fills a fresh Account from the form. When it returns null, nothing is
        // inserted and the activity stays open.
        Account account = accountEditFragment.updateValues(new Account());
        if (account == null) {
            return;
        }

        final Uri insert = getContentResolver().insert(Db.URI_ACCOUNT, MoneyContentProvider.AccountBuilder.build(account));

        // The new row id is parsed from the last segment of the returned URI and narrowed to int.
        final int id = (int) ContentUris.parseId(insert);
        account.setId(id);

        Toast.makeText(getApplicationContext(), R.string.account_edit_saved, Toast.LENGTH_SHORT).show();
        Tracker.track(this, Tracker.Category.ACTION, Tracker.Action.ACTION_INSERT, "ACCOUNT2");

        // setResult keeps a reference to this Intent, so the account extra added after it still
        // reaches the caller.
        final Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        resultIntent.putExtra("SELECTED_ACCOUNT", account);
        finish();
    }

    /**
     * A fixed two-page adapter that also publishes its fragments to the activity's fields and
     * records them by position.
     */
    public class AccountPagerAdapter extends FragmentPagerAdapter {

        @SuppressLint("UseSparseArrays")
        public final Map<Integer, Fragment> fragments = new HashMap<>();

        public AccountPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem, where any other position throws.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            SlideFragment fragment;
            // Every page gets an empty arguments bundle.
            Bundle bundle = new Bundle();
            switch (position) {
                case 0:
                    // The activity's fragment fields are assigned here, when the adapter creates
                    // each page, and in instantiateItem. The button and page listener read them.
                    accountTypeFragment = new AccountCreate2SelectorFragment();
                    fragment = accountTypeFragment;
                    break;
                case 1:
                    accountEditFragment = new AccountEdit2Fragment();
                    fragment = accountEditFragment;
                    break;
                default:
                    throw new IllegalArgumentException("No such fragment id: " + position);
            }
            fragment.setArguments(bundle);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored fragments are reused without getItem, so the fields are set from them here.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                accountTypeFragment = (AccountCreate2SelectorFragment) item;
            } else if (position == 1) {
                accountEditFragment = (AccountEdit2Fragment) item;
            }
            fragments.put(position, (Fragment) item);
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only delegates, so the default FragmentPagerAdapter behaviour applies, which
            // detaches the fragment instead of removing it.
            super.destroyItem(container, position, object);
        }
    }
}
