/*
 * Drives MainActivity's guided tours and NewsActivity's list under Robolectric by advancing the
 * main looper in fixed steps of simulated seconds. find locates a tour overlay in the window's
 * view tree. runNewTour repeatedly finds the current step, waits, taps its dismiss view and
 * counts, until no step remains. Preferences written before the activity is built decide which
 * tour appears.
 */
package com.dalvenia.money;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalvenia.money.activity.NewsActivity;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The getting-started tours on the first launch and from Help, and the what's-new list.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionTourTest {

    /**
     * Depth-first search that tests the root itself before its children and returns the first
     * match in child order, or null when the tree holds none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Moves the main looper's clock forward by the given seconds, running whatever falls due, then
     * calls TransactionPageTest.settle.
     */
    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        TransactionPageTest.settle();
    }

    /** Taps through every step of the new tour; returns the number of steps. */
    private static int runNewTour(MainActivity main) {
        int steps = 0;
        // Waits two seconds first so that a step shown after a delay is found; the loop ends as
        // soon as the search finds no step.
        idle(2);
        MaterialShowcaseView step;
        while ((step = find(main.getWindow().getDecorView(), MaterialShowcaseView.class)) != null) {
            steps++;
            // Waits 13 seconds on each step before tapping dismiss, then 2 more before looking for
            // the next step.
            idle(13);
            step.findViewById(R.id.tv_dismiss).performClick();
            idle(2);
        }
        return steps;
    }

    @Test
    public void newTourRunsOnFirstLaunchAndFromHelp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A first launch plays six steps and ends with the pager on page 1; the launch counter
        // reads 2 afterwards.
        assertEquals(6, runNewTour(main));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("launch_count", 0));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());

        // Help replays the same six-step tour on the activity that is already running.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_help));
        assertEquals(6, runNewTour(main));
    }

    @Test
    public void oldPageTourRunsToItsEnd() {
        // An empty developer-features set, stored before launch, leads this launch to the older
        // ShowcaseView tour, which the test then expects to find.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("key_developer_features", new HashSet<String>()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2);
        ShowcaseView tour = find(main.getWindow().getDecorView(), ShowcaseView.class);
        assertNotNull(tour);
        // Ten taps on the first Button inside the overlay, three seconds apart; afterwards the
        // overlay must be hidden or removed from its parent.
        for (int i = 0; i < 10; i++) {
            find(tour, Button.class).performClick();
            idle(3);
        }
        assertTrue(tour.getVisibility() != View.VISIBLE || tour.getParent() == null);
    }

    @Test
    public void newsListsItsItems() {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView list = find(news.getWindow().getDecorView(), ListView.class);
        String[] versions = news.getResources().getStringArray(R.array.store_features_version);
        // One row for each entry of the version array; row 0 starts with the last entry, so the
        // list runs in reverse array order.
        assertEquals(versions.length, list.getAdapter().getCount());
        // newest first
        assertTrue(list.getAdapter().getItem(0).toString().startsWith(versions[versions.length - 1]));
    }
}
