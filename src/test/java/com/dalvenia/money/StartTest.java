/*
 * Drives the launcher activity under Robolectric and checks which screen it starts next, using the
 * intent its shadow records. The first test starts from empty preferences. The second prepares the
 * preferences first, then builds the main activity from the recorded intent and sends a close-all
 * result back to the launcher, in the order the app would run them.
 */
package com.dalvenia.money;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;

import com.dalvenia.money.activity.install2.Install2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen runs the install wizard on a first start, and once installed opens the
 * main screen with its four tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds the intent the home screen would send, aimed explicitly at the login activity so
     * Robolectric can start it with the launcher action and category.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
    }

    @Test
    public void firstStartRunsInstallWizard() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
        // getNextStartedActivity takes the first intent started during setup; with nothing written
        // to preferences, the test expects the install wizard.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Install2Activity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void installedStartOpensMainWithFourTabs() {
        // Both flags are committed, a synchronous write, before the activity is built, because
        // setup runs the launcher's start logic at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_installed", true).putBoolean("eula_accepted", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The store starts from the default 0, so one launch must leave exactly 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(login).getInt("launch_count", 0));

        // Building the main activity from the very intent the launcher sent keeps any extras it
        // carried.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        TabLayout tabs = (TabLayout) main.get().findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());

        // Leaving the main screen with its close-all result closes the launcher screen too.
        shadowOf(login).receiveResult(next, Const.RESULT_CLOSE_ALL, null);
        assertTrue(login.isFinishing());
    }
}
