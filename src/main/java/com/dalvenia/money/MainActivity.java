/*
 * Hosts the app's main screen: a four-page ViewPager with icon-only tabs (accounts, transactions,
 * budget watches, reports), a navigation drawer, an options menu and a floating add button.
 * Selecting a page updates the shared fields position and framePosition, then animates the add
 * button through FabHandler, rebuilds menu visibility in refreshMenu, sets the title and tracks a
 * view event. AppState flags decide which transaction and report fragments are built, which
 * add-button icons apply and which menu items show. On early launches, or from the help menu item,
 * a guided tour runs over the transaction page; a two-press back sequence guards exit.
 */
package com.dalvenia.money;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.lib.utils.ColorUtils;
import com.dalvenia.lib.utils.ShowcaseProvider;
import com.dalvenia.money.activity.account2.AccountCreateActivity;
import com.dalvenia.money.activity.feedback.EmailFeedbackActivity;
import com.dalvenia.money.activity.feedback.FeedbackHandler;
import com.dalvenia.money.activity.feedback.FeedbackStates;
import com.dalvenia.money.activity.feedback.PromoteTranslationActivity;
import com.dalvenia.money.activity.importexport.ImportExportActivity;
import com.dalvenia.money.activity.report.BudgetWatchSummaryActivity;
import com.dalvenia.money.activity.report.MonthlySummaryActivity;
import com.dalvenia.money.activity.report.OverviewReportActivity;
import com.dalvenia.money.activity.scheduling.TsrListActivity;
import com.dalvenia.money.activity.videotutorials.VideoListActivity;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.fragment.main.AccountPageFragment;
import com.dalvenia.money.fragment.main.BudgetWatchPageFragment;
import com.dalvenia.money.fragment.main.DashboardPageFragment;
import com.dalvenia.money.fragment.main.ReportPageFragment;
import com.dalvenia.money.fragment.main.TransactionPage2Fragment;
import com.dalvenia.money.fragment.main.TransactionPageFragment;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Owns the pager, drawer and menu, and receives drawer selections itself; the nested FabHandler
 * reads this activity's position and currentTransferMode fields directly.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Page indexes into the pager; they must match the cases in SectionsPagerAdapter.getItem,
     * which serves exactly four pages (0 to 3).
     */
    public final static int FRAME_POSITION_ACCOUNTS = 0;
    public final static int FRAME_POSITION_TRANSACTION = 1;
    public final static int FRAME_POSITION_WATCHES = 2;
    public final static int FRAME_POSITION_REPORTS = 3;
    /**
     * Transfer mode is a boolean, so expense (true) and income (false) are the only modes; callers
     * turn it into an icon index as expense 0, income 1.
     */
    private static final boolean TRANSFERMODE_EXPENSE = true;
    private static final boolean TRANSFERMODE_INCOME = false;
    /**
     * Current page as seen by refreshMenu; starts at 1, the transaction page, which is where
     * onCreate opens the pager.
     */
    protected int framePosition = 1;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private static final String LOGTAG = "" + MainActivity.class.getSimpleName();
    private Menu menu;
    private FabHandler fabHandler;
    /**
     * Kept in step with the menu title by toTransferExpenseMode and toTransferIncomeMode; read by
     * onPageSelected, onResume and FabHandler to pick the add-button icon.
     */
    private boolean currentTransferMode = TRANSFERMODE_EXPENSE;
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly; a listener
     * held only as a local could be collected and stop refreshing the menu.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPrefChangeListener;
    /**
     * Request codes for startActivityForResult; onActivityResult maps each back to the page that
     * should be shown after the child activity returns.
     */
    private final static int REQUESTCODE_ACCOUNT_NEW = 1;
    private final static int REQUESTCODE_BUDGET_NEW = 2;
    private final static int REQUESTCODE_SETTINGS = 3;
    /**
     * First-press flag of the two-press exit; cleared on every page change and in onResume so a
     * stale first press never finishes the activity.
     */
    private boolean confirmBackPressed = false;
    /**
     * Current page as read by FabHandler's click handler and onResume; updated with framePosition
     * in onPageSelected.
     */
    private int position = FRAME_POSITION_TRANSACTION;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Below Lollipop the toolbar's scroll flags are cleared, so it stays fixed instead of
        // scrolling away with the content.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.main_add_button);
        // FabHandler.setupListener later sets a click listener on this same view id, and a view
        // holds a single click listener, so that later one is the listener in effect.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both description strings use the app name; the override additionally hides the soft
        // keyboard when the drawer opens so it does not cover the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        mViewPager.getWindowToken(),
                        0);
            }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The debug drawer entry is hidden unless AppState enables debug fast access;
        // onNavigationItemSelected checks the same flag again before launching.
        if (!new AppState(this).isDebugFastAccess()) {
            navigationView.getMenu().findItem(R.id.menu_main_drawer_debug).setVisible(false);
        }

        //Initialize the Activity content
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Page 1 is selected before the page-change listener is attached, so this first selection
        // does not run onPageSelected.
        mViewPager.setCurrentItem(FRAME_POSITION_TRANSACTION);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // set the tab icons
        TabLayout.Tab tabAccounts = tabLayout.getTabAt(FRAME_POSITION_ACCOUNTS);
        // getTabAt indexes follow the FRAME_POSITION constants because setupWithViewPager builds
        // one tab per adapter page in order; page titles are empty, so these icons are the only
        // tab labels.
        tabAccounts.setIcon(R.drawable.ic_tab_accounts);

        TabLayout.Tab tabTransfer = tabLayout.getTabAt(FRAME_POSITION_TRANSACTION);
        tabTransfer.setIcon(R.drawable.ic_tab_transfer);

        TabLayout.Tab tabBudgets = tabLayout.getTabAt(FRAME_POSITION_WATCHES);
        tabBudgets.setIcon(R.drawable.ic_tab_budgets);

        // Guarded by tab count so the icon is only set when the adapter exposes a reports page.
        if (tabLayout.getTabCount() > FRAME_POSITION_REPORTS) {
            TabLayout.Tab tabDashboard = tabLayout.getTabAt(FRAME_POSITION_REPORTS);
            tabDashboard.setIcon(R.drawable.ic_tab_dashboard);
        }

        //use fab button
        ImageView fab2 = (ImageView) findViewById(R.id.main_add_button);

        // The add button is wrapped as a plain ImageView; FabHandler owns its icon, visibility and
        // click routing from here on.
        fabHandler = new FabHandler(this, fab2);
        fabHandler.setupListener();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int framePos) {
                // position and framePosition both record the new page; FabHandler reads the first
                // and refreshMenu the second.
                position = framePos;
                // Expense gives icon index 0, income 1. FabHandler reduces the index modulo the
                // page's icon count, so pages with one icon show it in either mode.
                final int action = currentTransferMode ? 0 : 1;
                fabHandler.animateFab(framePos, action);

                // Leaving a page cancels a pending exit confirmation, so a back press after
                // swiping starts the two-press sequence again.
                confirmBackPressed = false;
                framePosition = framePos;
                refreshMenu();

                // Only the four known pages pass; any other index throws before tracking, so the
                // initial "undefined" label is never sent.
                String eventname = "undefined";
                switch (framePos) {
                    case FRAME_POSITION_ACCOUNTS:
                        eventname = ".accounts";
                        getSupportActionBar().setTitle(R.string.main_title_accounts);
                        break;
                    case FRAME_POSITION_TRANSACTION:
                        getSupportActionBar().setTitle(R.string.main_title_transactions);
                        eventname = ".transaction";
                        break;
                    case FRAME_POSITION_WATCHES:
                        getSupportActionBar().setTitle(R.string.main_title_watches);
                        eventname = ".watches";
                        break;
                    case FRAME_POSITION_REPORTS:
                        eventname = ".reports";
                        getSupportActionBar().setTitle(R.string.main_title_reports);
                        break;
                    default:
                        throw new IllegalArgumentException("No page with index: " + framePos);
                }

                // The tracked label joins the class simple name with the page suffix, for example
                // MainActivity.accounts for page 0.
                Tracker.track(MainActivity.this, Tracker.Category.VIEW, Tracker.Action.VIEW_MAIN_PAGE, MainActivity.class.getSimpleName() + eventname);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a swipe settles, the keyboard from a text field on the previous page is
                // dismissed.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            mViewPager.getWindowToken(),
                            0);
                }
            }
        });

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        mViewPager.setCurrentItem(FRAME_POSITION_TRANSACTION);

        // Any preference change rebuilds the menu, which covers the "show transaction details" key
        // that decides the details item's title in refreshMenu.
        sharedPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
                refreshMenu();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(sharedPrefChangeListener);

        // store install date if neccessary
        int launchCount = prefs.getInt("launch_count", 0);

        // Runs before the launch check; it only does work while first_start is still unset.
        storeInstallDate(prefs);

        // The force-open flag is one-shot: when it is set it is cleared here right away.
        final boolean feedbackForceOpen = prefs.getBoolean("feedback.force_open", false);
        if(feedbackForceOpen) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("feedback.force_open", false);
            edit.apply();
        }

        Log.e("MACT", "lanuch count: " + launchCount);
        // A missing launch_count reads as 0, so the tour starts on a fresh install and stops once
        // the posted task stores 2.
        if (launchCount <= 1) {
            // Posting with zero delay defers the tour until the UI thread's queued work has run,
            // giving the pager a chance to create its transaction page and record it in the
            // adapter's map.
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // commit writes synchronously, so the counter is stored before the tour starts
                    // and a crash during the tour does not make it repeat.
                    prefs.edit().putInt("launch_count", 2).commit();

                    // The fragment class chosen here must match the one
                    // SectionsPagerAdapter.getItem built for page 1, which uses the same AppState
                    // flag; otherwise the cast fails.
                    if (new AppState(MainActivity.this).isNewTransferEnabled())
                        showGettingStarted2((TransactionPage2Fragment) ((SectionsPagerAdapter) mViewPager.getAdapter()).getFragment(FRAME_POSITION_TRANSACTION));
                    else
                        // the attached adapter holds the page (a second, unattached one never had it)
                        showGettingStarted((TransactionPageFragment) ((SectionsPagerAdapter) mViewPager.getAdapter()).getFragment(FRAME_POSITION_TRANSACTION));
                }
            }, 0);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each entry starts its screen with a plain startActivity, so no request code comes back
        // to onActivityResult; unknown ids fall through to closing the drawer.
        switch (id) {
            case R.id.menu_main_drawer_transactions:
                Intent transactionViewIntent = new Intent(this, TransactionListViewActivity.class);
                startActivity(transactionViewIntent);
                break;
            case R.id.menu_main_drawer_monthlysummary:
                Intent monthlySummaryIntent = new Intent(this, MonthlySummaryActivity.class);
                startActivity(monthlySummaryIntent);
                break;
            case R.id.menu_main_drawer_overview:
                Intent overviewReportIntent = new Intent(this, OverviewReportActivity.class);
                startActivity(overviewReportIntent);
                break;
            case R.id.menu_main_drawer_budgetsummary:
                Intent budgetWatchSummaryActivity = new Intent(this, BudgetWatchSummaryActivity.class);
                startActivity(budgetWatchSummaryActivity);
                break;
            case R.id.menu_main_drawer_recurrings:
                Intent intentImport = new Intent(this, TsrListActivity.class);
                startActivity(intentImport);
                break;
            case R.id.menu_main_drawer_importexport:
                Intent importExportIntent = new Intent(this, ImportExportActivity.class);
                startActivity(importExportIntent);
                break;
            case R.id.menu_main_drawer_feedback:
                Intent intentFeedback = new Intent(this, EmailFeedbackActivity.class);
                startActivity(intentFeedback);
                break;
            case R.id.menu_main_drawer_translate:
                Intent translateIntent = new Intent(this, PromoteTranslationActivity.class);
                startActivity(translateIntent);
                break;
            case R.id.menu_main_drawer_videotutorials:
                Intent videoTutorialsIntent = new Intent(this, VideoListActivity.class);
                startActivity(videoTutorialsIntent);
                break;
            case R.id.menu_main_drawer_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.menu_main_drawer_debug:
                // Re-checked here so the debug screen only opens when the flag is still on, even
                // if the entry is reached while hidden.
                if (new AppState(this).isDebugFastAccess()) {
                    Intent debugIntent = new Intent(this, DebugActivity.class);
                    startActivity(debugIntent);
                }
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled and selected in the navigation view.
        return true;
    }

    /**
     * Tour for the old transaction page. A NullPointerException from a missing fragment or pager
     * is caught and logged with both references, so the tour is skipped instead of crashing.
     */
    private void showGettingStarted(TransactionPageFragment transactionPageFragment) {
        try {
            ShowcaseProvider provider = new ShowcaseProvider(this, transactionPageFragment, mViewPager);
            provider.show();
            Tracker.track(this, Tracker.Category.UNDEFINED, Tracker.Action.UNDEFINED, "showcase shown.");
        } catch (NullPointerException e) {
            String details = "this: " + this + "\n"
                    + "TransactionPageFragment: " + transactionPageFragment + "\n"
                    + "mViewPager: " + mViewPager;
            Log.e(LOGTAG, details, e);
        }


    }

    /**
     * Tour for the new transaction page: it hides the keyboard, moves to page 1 and plays six
     * showcase steps, driving demo input on the fragment's views as steps appear. When the
     * fragment or its root view is missing, only an error dialog is shown.
     */
    private void showGettingStarted2(final TransactionPage2Fragment transactionPageFragment) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                mViewPager.getWindowToken(),
                0);
        mViewPager.setCurrentItem(FRAME_POSITION_TRANSACTION);

        // reset all previously shown showcases
        PrefsManager.resetAll(this);

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view
        // Each added item copies the config's current values, so the mask color set before each
        // addSequenceItem call is the color of that step only.
        config.setMaskColor(ColorUtils.adjustAlpha(getResources().getColor(R.color.cyan_darker), 0.9f));
        // A sequence with an id is shown once per id through the library's stored state; the reset
        // just before makes sequence "1" replay every time this runs.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "1");
        sequence.setConfig(config);

        // All steps look up views in the fragment's root view, so without it nothing can be
        // anchored.
        if (transactionPageFragment != null && transactionPageFragment.getRootView() != null) {

            sequence.addSequenceItem(
                    transactionPageFragment.getRootView().findViewById(R.id.transfer_mode),
                    getString(R.string.showcase2_step1),
                    getString(R.string.showcase2_next));

            // show the transfer_mode button in all states after a sec.
            transactionPageFragment.getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    transactionPageFragment.getRootView().findViewById(R.id.transfer_mode_income).performClick();
                }
            }, (long) (1200));
            // The three timed clicks fire 1200 ms apart (income at 1200, transfer at 2400, expense
            // at 3600), so the demo ends with the mode back on expense.
            transactionPageFragment.getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    transactionPageFragment.getRootView().findViewById(R.id.transfer_mode_transfer).performClick();
                }
            }, (long) (2400));
            transactionPageFragment.getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    transactionPageFragment.getRootView().findViewById(R.id.transfer_mode_expense).performClick();
                }
            }, (long) (3600));

            config.setMaskColor(ColorUtils.adjustAlpha(getResources().getColor(R.color.blue), 0.9f));
            sequence.addSequenceItem(
                    transactionPageFragment.getRootView().findViewById(R.id.transaction_transfer_from),
                    getString(R.string.showcase2_step2),
                    getString(R.string.showcase2_next));

            config.setMaskColor(ColorUtils.adjustAlpha(getResources().getColor(R.color.orange), 0.9f));
            sequence.addSequenceItem(
                    transactionPageFragment.getRootView().findViewById(R.id.transaction_transfer_to),
                    getString(R.string.showcase2_step3),
                    getString(R.string.showcase2_next));
            config.setMaskColor(ColorUtils.adjustAlpha(getResources().getColor(R.color.magenta), 0.9f));

            sequence.addSequenceItem(
                    transactionPageFragment.getRootView().findViewById(R.id.transaction_transfer_showcase_anchor),
                    getString(R.string.showcase2_step4),
                    getString(R.string.showcase2_next));

            config.setMaskColor(ColorUtils.adjustAlpha(getResources().getColor(R.color.green), 0.9f));
            sequence.addSequenceItem(
                    findViewById(R.id.main_add_button),
                    getString(R.string.showcase2_step5),
                    getString(R.string.showcase2_next));

            // The last step anchors on the tab strip with empty content text; its text is filled
            // in by the shown listener while the pages are walked.
            config.setMaskColor(ColorUtils.adjustAlpha(getResources().getColor(R.color.cyan), 0.9f));
            sequence.addSequenceItem(
                    findViewById(R.id.tabs),
                    "",
                    getString(R.string.showcase2_finish));

            // Step numbers count from 0, so 5 is the tab-strip step; dismissing it returns to the
            // transaction page, wherever the walkthrough left the pager.
            sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
                @Override
                public void onDismiss(MaterialShowcaseView materialShowcaseView, int itemNumber) {
                    switch (itemNumber) {
                        case 5:
                            mViewPager.setCurrentItem(FRAME_POSITION_TRANSACTION);
                            break;
                    }

                }
            });

            // Looks up the showcase's own content and dismiss text views, so the text can be
            // changed while a step stays on screen.
            sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
                @Override
                public void onShow(MaterialShowcaseView materialShowcaseView, int itemNumber) {

                    final TextView content = (TextView) materialShowcaseView.findViewById(R.id.tv_content);
                    final TextView button = (TextView) materialShowcaseView.findViewById(R.id.tv_dismiss);

                    switch (itemNumber) {
                        // Step 3 is the showcase anchor step; the amount field is filled with 100
                        // so that step has a sample value to explain.
                        case 3:
                            ((TextView) transactionPageFragment.getRootView().findViewById(R.id.transaction_transfer_amount)).setText("100");
                            break;
                        // Step 5 clears the sample amount, then walks the pages: accounts at 0 ms,
                        // transaction at 3000, watches at 6000, reports at 9000, and at 12000 the
                        // final text appears.
                        case 5:
                            ((TextView) transactionPageFragment.getRootView().findViewById(R.id.transaction_transfer_amount)).setText("");

                            // walk through all main pages while the last showcase item is shown
                            mViewPager.setCurrentItem(FRAME_POSITION_ACCOUNTS);
                            content.setText(getString(R.string.showcase2_step6));
                            // The dismiss label stays empty during the walkthrough and gets the
                            // finish text only in the last timed step.
                            button.setText("");
                            mViewPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mViewPager.setCurrentItem(FRAME_POSITION_TRANSACTION);
                                    content.setText(getString(R.string.showcase2_step7));
                                }
                            }, (long) (3000));
                            mViewPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mViewPager.setCurrentItem(FRAME_POSITION_WATCHES);
                                    content.setText(getString(R.string.showcase2_step8));
                                }
                            }, (long) (3000 + 3000));
                            mViewPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mViewPager.setCurrentItem(FRAME_POSITION_REPORTS);
                                    content.setText(getString(R.string.showcase2_step9));
                                }
                            }, (long) (3000 + 3000 + 3000));
                            // Last timed step, 12000 ms after step 5 appears: the pager stays on
                            // reports and the finish label appears.
                            mViewPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    content.setText(getString(R.string.showcase2_step10));
                                    button.setText(R.string.showcase2_finish);
                                }
                            }, (long) (3000 + 3000 + 3000 + 3000));
                            break;
                    }
                }
            });

            Log.i(LOGTAG, "starting help sequence");
            sequence.start();
        } else {
            // Reached when the fragment is null, for example before the pager has created page 1,
            // or when its root view is not yet built.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.showcase2_error)
                    .setNegativeButton(R.string.close, null)
                    .show();
        }
    }

    /**
     * Called after a transaction is performed; hands the main-start feedback state to a new
     * FeedbackHandler bound to the main fragment container.
     */
    public void transactionPerformed() {
        FeedbackHandler feedbackHandler = new FeedbackHandler(this, R.id.main_fragmentcontainer);
        feedbackHandler.handleFeedback(FeedbackStates.MAIN_START);
    }

    /**
     * Passes a feedback answer to a fresh FeedbackHandler on the same container; no handler state
     * is kept between calls.
     */
    public void handleFeedbackAnswer(FeedbackStates feedback) {
        FeedbackHandler feedbackHandler = new FeedbackHandler(this, R.id.main_fragmentcontainer);
        feedbackHandler.handleFeedback(feedback);
    }

    /**
     * Records first_start once as the earlier of the package install time and the oldest
     * transaction timestamp, so data older than the install is counted.
     */
    private void storeInstallDate(final SharedPreferences prefs) {
        long storedTime = prefs.getLong("first_start", 0);
        // Zero means never stored; once a value is written, later launches skip the query.
        if (0 == storedTime) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The query and package lookup run on a background thread to keep them off
                        // the UI thread.
                        long firstInstallTime = getPackageManager().getPackageInfo("com.dalvenia.money", 0).firstInstallTime;
                        // Sorted ascending, so after moveToFirst the first row holds the oldest
                        // transaction timestamp.
                        Cursor cursor = getContentResolver().query(MoneyContentProvider.URI_TRANSACTION, new String[]{"timestamp"}, null, null, "timestamp" + " ASC");
                        cursor.moveToFirst();
                        long firstTransaction = 0;
                        // With no transactions the current time stands in, so the install time,
                        // being earlier, wins the min. Example: install 5000, oldest transaction
                        // 3000 stores 3000.
                        if (cursor.getCount() == 0)
                            firstTransaction = System.currentTimeMillis();
                        else
                            firstTransaction = cursor.getLong(0);
                        cursor.close();
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("first_start", Math.min(firstInstallTime, firstTransaction));
                        edit.apply();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the activity cancels any pending exit confirmation.
        confirmBackPressed = false;
        fabHandler.refreshFabBackground();
        // The button is hidden first and the animation shows it again, so the right icon and
        // visibility are applied for the current page.
        fabHandler.hideButton();
        // Unlike onPageSelected, income gives 1 only on the transaction page; elsewhere 0 is
        // passed, which the modulo in animateFab maps to the page's single icon.
        final int action = (position == FRAME_POSITION_TRANSACTION && !currentTransferMode) ? 1 : 0;
        fabHandler.animateFab(position, action);
    }

    /**
     * Sets menu item visibility for the current framePosition; a no-op until onCreateOptionsMenu
     * has stored the menu, so early page events do no harm.
     */
    private void refreshMenu() {
        if (menu != null) {

            MenuItem newAccountMenuItem = menu.findItem(R.id.menu_main_new_account);
            MenuItem newBudgetMenuItem = menu.findItem(R.id.menu_main_new_watch);
            MenuItem transactionMenuItem = menu.findItem(R.id.menu_main_transfer);
            MenuItem detailsMenuItem = menu.findItem(R.id.menu_main_details);


            // Each page shows at most its own creation item: new account on accounts, new watch on
            // watches, transfer and details on the transaction page, none on reports.
            switch (framePosition) {

                case FRAME_POSITION_ACCOUNTS:
                    newAccountMenuItem.setVisible(true);
                    newBudgetMenuItem.setVisible(false);
                    transactionMenuItem.setVisible(false);
                    detailsMenuItem.setVisible(false);
                    break;
                case FRAME_POSITION_TRANSACTION:
                    newAccountMenuItem.setVisible(false);
                    newBudgetMenuItem.setVisible(false);
                    transactionMenuItem.setVisible(true);
                    detailsMenuItem.setVisible(true);

                    // Re-applying the current mode refreshes the transfer item's title to name the
                    // other mode.
                    if (currentTransferMode == TRANSFERMODE_EXPENSE)
                        toTransferExpenseMode();
                    else
                        toTransferIncomeMode();

                    // The details title names the view it switches to: simple when details are
                    // shown, details otherwise.
                    boolean detailState = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show transaction details", false);
                    if (detailState) {
                        detailsMenuItem.setTitle(R.string.menu_transfer_simple);
                    } else {
                        detailsMenuItem.setTitle(R.string.menu_transfer_details);
                    }
                    break;
                case FRAME_POSITION_WATCHES:
                    newAccountMenuItem.setVisible(false);
                    newBudgetMenuItem.setVisible(true);
                    transactionMenuItem.setVisible(false);
                    detailsMenuItem.setVisible(false);
                    break;
                case FRAME_POSITION_REPORTS:
                    newAccountMenuItem.setVisible(false);
                    newBudgetMenuItem.setVisible(false);
                    transactionMenuItem.setVisible(false);
                    detailsMenuItem.setVisible(false);
                    break;
                default:
                    throw new IllegalArgumentException("inivalid frameposition: " + framePosition);
            }

            // These flags override the page switch: the generator item follows its flag, and with
            // the new transfer page the transfer and details items are always hidden.
            AppState appState = new AppState(this);

            menu.findItem(R.id.menu_main_datagenerator).setVisible(appState.isGeneratorEnabled());
            if (appState.isNewTransferEnabled()) {
                transactionMenuItem.setVisible(false);
                detailsMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menuArg) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menuArg);
        // The menu is stored before refreshMenu, which needs it; from here on
        // toTransferExpenseMode and toTransferIncomeMode can find their item.
        menu = menuArg;
        refreshMenu();

        // show the switch back to the old transfer page only to users of the old version
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // When first_start is unset the current time is used, which is later than the cutoff, so
        // the switch-back item is hidden.
        final long firstStart = settings.getLong("first_start", System.currentTimeMillis());
        // A fixed cutoff instant built with the deprecated year/month/day Date constructor, in
        // local time.
        final long OLD_VERSION_RELEASE_TIME = new Date(2016 - 1900, 11, 20).getTime();

        // The switch-back item stays visible only when the developer flags contain the
        // new-transfer preview and the first start is on or before the cutoff; failing either
        // hides it.
        if (
                !new HashSet<String>(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getStringSet(
                        "key_developer_features",
                        new AppState(this).getDefaultDeveloperPreviewFlags())).contains("key_preview_newtransfer") ||
                        (firstStart > OLD_VERSION_RELEASE_TIME)) {
            menu.findItem(R.id.menu_main_switchback).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pages are chosen by request code alone; resultCode is ignored, so a canceled child
        // activity still moves the pager.
        switch (requestCode) {
            case REQUESTCODE_ACCOUNT_NEW:
                mViewPager.setCurrentItem(FRAME_POSITION_ACCOUNTS, true);
                break;
            case REQUESTCODE_BUDGET_NEW:
                mViewPager.setCurrentItem(FRAME_POSITION_WATCHES, true);
                break;
            case REQUESTCODE_SETTINGS:
                FeedbackHandler feedbackHandler = new FeedbackHandler(this, R.id.main_fragmentcontainer);
                feedbackHandler.handleFeedback(FeedbackStates.MAIN_START);
                break;
            // Codes 1001 and 1002 are handled like the new-account and new-budget codes, scrolling
            // to accounts and watches.
            case 1001:
                mViewPager.setCurrentItem(FRAME_POSITION_ACCOUNTS, true);
                break;
            case 1002:
                mViewPager.setCurrentItem(FRAME_POSITION_WATCHES, true);
                break;
        }

    }

    /**
     * Null until onCreateOptionsMenu has run.
     */
    public Menu getMenu() {
        return this.menu;
    }

    /**
     * Creation items are started for a result so the pager can return to their page; every branch
     * falls through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_main_new_account:
                intent = new Intent(this, AccountEditActivity.class);
                startActivityForResult(intent, REQUESTCODE_ACCOUNT_NEW);
                break;
            case R.id.menu_main_new_watch:
                intent = new Intent(this, BudgetWatchEditActivity.class);
                startActivityForResult(intent, REQUESTCODE_BUDGET_NEW);
                break;
            case R.id.menu_main_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, REQUESTCODE_SETTINGS);
                break;
            case R.id.menu_main_debug:
                intent = new Intent(this, DebugActivity.class);
                startActivity(intent);
                break;

            case R.id.menu_main_datagenerator:
                intent = new Intent(this, DataGeneratorActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_main_backup:
                intent = new Intent(this, DatabaseBackupActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_main_help:
                // Replays the tour for whichever transaction fragment the adapter holds, with the
                // same flag and cast rule as the launch-time tour.
                if (new AppState(this).isNewTransferEnabled())
                    showGettingStarted2((TransactionPage2Fragment) ((SectionsPagerAdapter) mViewPager.getAdapter()).getFragment(FRAME_POSITION_TRANSACTION));
                else
                    showGettingStarted((TransactionPageFragment) ((SectionsPagerAdapter) mViewPager.getAdapter()).getFragment(FRAME_POSITION_TRANSACTION));
                break;

            case R.id.menu_main_switchback:
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher)
                        .setMessage(R.string.settings_restart_notification)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The stored set is copied before editing, since a set returned by
                                // getStringSet must not be modified.
                                Set<String> flags = new HashSet<String>(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getStringSet(
                                        "key_developer_features",
                                        new AppState(MainActivity.this).getDefaultDeveloperPreviewFlags()));
                                flags.remove("key_preview_newtransfer");

                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                                // Removing the preview flag and enabling beta features together
                                // switch the app back to the old transfer page after the restart.
                                editor.putBoolean("enable_beta_features", true);
                                editor.putStringSet("key_developer_features", flags);
                                editor.apply();
                                // apply queues the write and commit then writes synchronously, so
                                // the flags are on disk before the delayed restart.
                                editor.commit();
                                Tracker.track(MainActivity.this, Tracker.Category.EXPERIMENT, Tracker.Action.EXPERIMENT_FEATURE_DOWN, "key_preview_newtransfer");
                                SettingsActivity.restartAppDelayed(MainActivity.this);
                            }
                        })
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs the menu from onCreateOptionsMenu; the transfer item's title names the mode the user
     * can switch to, here income.
     */
    public void toTransferExpenseMode() {
        currentTransferMode = TRANSFERMODE_EXPENSE;
        menu.findItem(R.id.menu_main_transfer).setTitle(R.string.menu_transfer_income);
    }

    /**
     * Mirror of toTransferExpenseMode: sets income mode and titles the item with expense.
     */
    public void toTransferIncomeMode() {
        currentTransferMode = TRANSFERMODE_INCOME;
        menu.findItem(R.id.menu_main_transfer).setTitle(R.string.menu_transfer_expense);
    }

    /**
     * First press closes an open drawer; otherwise the first press asks for confirmation and only
     * the next press exits.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (!confirmBackPressed) {
            confirmBackPressed = true;

            // The first back press also gives the feedback flow a chance to show before leaving.
            FeedbackHandler feedbackHandler = new FeedbackHandler(this, R.id.main_fragmentcontainer);
            feedbackHandler.handleFeedback(FeedbackStates.MAIN_START);

            Toast toast = Toast.makeText(this, getString(R.string.confirm_exit), Toast.LENGTH_SHORT);
            View toastView = toast.getView();
            // getView can return null, so the message is only centered when the toast's text view
            // is reachable.
            TextView messageView = toastView == null ? null : (TextView) toastView.findViewById(android.R.id.message);
            if (messageView != null) messageView.setGravity(Gravity.CENTER);
            toast.show();

        } else {
            // The result code is set before finishing so the caller receives it.
            setResult(100000);
            finish();
            super.onBackPressed();
        }
    }

    /**
     * Builds the four main page fragments on demand and keeps a position-to-fragment map so the
     * activity can reach the live page, as the tours do.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Keys are the page positions 0 to 3.
         */
        @SuppressLint("UseSparseArrays")
        private final Map<Integer, Fragment> fragments = new HashMap<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each call creates a new fragment with an empty arguments bundle and records it in the
         * map; an index outside 0 to 3 throws.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;
            Bundle args = new Bundle();

            switch (position) {
                case FRAME_POSITION_ACCOUNTS:
                    fragment = new AccountPageFragment();
                    break;
                case FRAME_POSITION_TRANSACTION:
                    // Same flag as the tours and FabHandler use, so the transaction page type and
                    // the cast in callers stay in step.
                    if (new AppState(MainActivity.this).isNewTransferEnabled()) {
                        fragment = new TransactionPage2Fragment();
                    } else {
                        fragment = new TransactionPageFragment();
                    }
                    break;
                case FRAME_POSITION_WATCHES:
                    fragment = new BudgetWatchPageFragment();
                    break;
                case FRAME_POSITION_REPORTS:
                    // Reads the dashboard flag through the application context and falls back to
                    // the report page when it is off.
                    if (new AppState(MainActivity.this.getApplicationContext()).isNewDashboardEnabled()) {
                        fragment = new DashboardPageFragment();
                    } else {
                        fragment = new ReportPageFragment();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("No such fragment id: " + position);
            }

            fragment.setArguments(args);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored fragments are reused without getItem, so the map is filled here as well.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        /**
         * Delegates only; the map keeps the last fragment for the position after it is destroyed.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * Holds the fragment last created or restored for each position. destroyItem does not
         * remove entries.
         */
        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        /**
         * Fixed page count; FRAME_POSITION values must stay below it.
         */
        @Override
        public int getCount() {
            return 4;
        }

        /**
         * Empty titles leave the tabs to show only the icons set in onCreate.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Drives the add button: per-page icons, which pages hide it, a shrink-then-grow swap
     * animation, and click routing that runs any handler a page registered before the page's own
     * action.
     */
    public static class FabHandler {

        // icons per main page position, selected by icon index
        int icons[][] = new int[][]{
                {R.drawable.ic_add_white_24dp},
                {R.drawable.ic_done_white_24dp},
                {R.drawable.ic_add_white_24dp},
                {}
        };
        /**
         * Pages listed here get the button hidden after each animation; by default only reports.
         */
        List<Integer> hideButtons = new ArrayList<>(Arrays.asList(FRAME_POSITION_REPORTS));

        /**
         * With the old transfer page, page 1 has no icons and is also hidden, so the add button is
         * unavailable there.
         */
        public FabHandler(MainActivity context, ImageView fab) {
            this.context = context;
            this.fab = fab;

            if (!new AppState(context).isNewTransferEnabled()) {
                icons = new int[][]{
                        {R.drawable.ic_add_white_24dp},
                        {},
                        {R.drawable.ic_add_white_24dp},
                        {}
                };
                hideButtons = new ArrayList<>(Arrays.asList(FRAME_POSITION_TRANSACTION, FRAME_POSITION_REPORTS));
            }

        }

        /**
         * One optional handler per page position, registered through setFabFragmentEventHandler; a
         * later registration for the same position replaces the earlier one.
         */
        private HashMap<Integer, FabFragmentEventHandler> fabFragmentEventHandlers = new HashMap<>();
        MainActivity context;
        ImageView fab;

        public void setupListener() {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A registered page handler runs first, then the page's built-in action below
                    // still runs.
                    if (fabFragmentEventHandlers.containsKey(context.position))
                        fabFragmentEventHandlers.get(context.position).onFabClicked(fab);

                    // Accounts and watches open their creation screens with startActivity, so no
                    // request code returns; reports does nothing.
                    switch (context.position) {
                        case FRAME_POSITION_ACCOUNTS:
                            //create account
                            if (new AppState(context).isAccountEditV2Enabled()) {
                                // the fuller version of the create wizard (AccountCreate2Activity stays built)
                                Intent intent = new Intent(context, AccountCreateActivity.class);
                                context.startActivity(intent);
                            } else {
                                final Intent intent = new Intent(context, AccountEditActivity.class);
                                context.startActivity(intent);
                            }
                            break;
                        // On the transaction page a click only replays the swap animation with the
                        // current mode's icon index.
                        case FRAME_POSITION_TRANSACTION:

                            int currentTransferMode = context.currentTransferMode ? 0 : 1;
                            animateFab(context.position, currentTransferMode);

                            break;
                        case FRAME_POSITION_WATCHES:
                            //new budget
                            final Intent intent2 = new Intent(context, BudgetWatchEditActivity.class);
                            context.startActivity(intent2);
                            break;
                        case FRAME_POSITION_REPORTS:

                            break;
                        default:
                            throw new IllegalArgumentException("No such page: " + context.position);

                    }
                }
            });
        }

        private void refreshFabBackground() {
        }

        /**
         * Only the transaction page is supported; any other current page throws.
         */
        public void animateNextFab() {
            if (context.position == FRAME_POSITION_TRANSACTION) {
                final int currentTransferMode = context.currentTransferMode ? 0 : 1;
                animateFab(context.position, currentTransferMode);
            } else {
                throw new IllegalArgumentException("Position id is not implemented on fab handler: " + context.position);
            }
        }

        /**
         * Shrinks the button to 20% around its center over 150 ms, swaps the icon and visibility
         * at the small size, then grows it back over 100 ms.
         */
        private void animateFab(final int position, final int iconIdx) {
            // Cancels any running animation so fast page changes do not stack shrink and grow
            // runs.
            fab.clearAnimation();
            ScaleAnimation animatiionShrink = new ScaleAnimation(1.0f, 0.2f,
                    1.0f, 0.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animatiionShrink.setDuration(150);
            animatiionShrink.setInterpolator(new DecelerateInterpolator());
            animatiionShrink.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    fab.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // An empty icon row leaves the current image; the modulo keeps the index in
                    // range, for example index 1 on a one-icon row picks entry 0.
                    if (icons[position].length > 0) {
                        fab.setImageResource(icons[position][iconIdx % icons[position].length]);
                    }
                    // hide the button on pages without a fab action
                    if (hideButtons.indexOf(position) >= 0) {
                        hideButton();
                    } else {
                        fab.setAlpha(1f);
                        fab.setEnabled(true);
                        fab.setScaleX(1f);
                        fab.setScaleY(1f);
                    }
                    ScaleAnimation animationInflate = new ScaleAnimation(0.2f, 1f,
                            0.2f, 1f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    animationInflate.setDuration(100);
                    animationInflate.setInterpolator(new AccelerateInterpolator());
                    fab.startAnimation(animationInflate);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            fab.startAnimation(animatiionShrink);
        }

        /**
         * Near-zero alpha and scale instead of a visibility change keep the view in layout;
         * disabling it stops clicks while it cannot be seen.
         */
        private void hideButton() {
            fab.setAlpha(0.0001f);
            fab.setEnabled(false);
            fab.setScaleX(0.001f);
            fab.setScaleY(0.001f);
        }
    }

    /**
     * Implemented by page fragments that want to react to add-button clicks on their page.
     */
    public interface FabFragmentEventHandler {
        public void onFabClicked(ImageView fab);
    }

    /**
     * Registers the page's add-button handler; requires onCreate to have created fabHandler.
     */
    public void setFabFragmentEventHandler(int position, FabFragmentEventHandler fabFragmentEventHandler) {
        fabHandler.fabFragmentEventHandlers.put(position, fabFragmentEventHandler);
    }

    /**
     * Gives pages access to the shared add-button handler, for example to call animateNextFab.
     */
    public FabHandler getFabHandler() {
        return fabHandler;
    }

}
