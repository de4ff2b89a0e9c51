/*
 * Drives Install2Activity, first as LoginActivity starts it on a fresh install and then again from
 * the reinstall preference in Settings. The first run accepts the EULA, picks Italian, USD, a week
 * start and no credit card. It then checks the stored preferences and the starter accounts, and
 * that Done leads the login screen on to MainActivity. next(View) searches the window for the
 * wizard's Next/Done button, and next(Activity) presses it and drains the main looper. The second
 * run reaches the page that warns that existing accounts will be deleted. After each test the
 * default locale goes back to US English, because the wizard changes it.
 */
package com.dalvenia.money;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.activity.install2.Install2Activity;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.provider.MoneyContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static com.dalvenia.money.SettingsTest.app;
import static com.dalvenia.money.SettingsTest.button;
import static com.dalvenia.money.SettingsTest.idle;
import static com.dalvenia.money.SettingsTest.pick;
import static com.dalvenia.money.SettingsTest.prefs;
import static com.dalvenia.money.SettingsTest.settings;
import static com.dalvenia.money.SettingsTest.tap;
import static com.dalvenia.money.SettingsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The install wizard, on a first start and again from Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsInstallTest {

    @After
    public void englishAgain() {
        // The wizard switches the language to Italian, so the locale is reset for the tests that
        // follow and expect English text and number formats.
        StringUtils.reinitDefaultLocale(Locale.US, null);
    }

    /** The wizard's Next/Done button. */
    static Button next(View view) {
        // Only the English labels Next and Done are matched.
        if (view instanceof Button) {
            String text = ((Button) view).getText().toString();
            return "Next".equals(text) || "Done".equals(text) ? (Button) view : null;
        }
        // The search is depth-first in child order and returns the first match; it gives null when
        // the tree has none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = next(((ViewGroup) view).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    static void next(Activity wizard) {
        // The looper is idled so the work posted by the click runs before the caller asserts.
        next(wizard.getWindow().getDecorView()).performClick();
        idle();
    }

    @Test
    public void installWizardOnFirstStartCreatesStarterAccounts() throws Exception {
        // On a fresh install, LoginActivity starts the wizard for a result.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        // The wizard is built from that same intent, so its result can be handed back to the login
        // screen at the end.
        final Install2Activity wizard = Robolectric.buildActivity(Install2Activity.class, intent).setup().get();
        idle();

        // Next stays unavailable until the EULA is accepted.
        assertEquals(View.GONE, next(wizard.getWindow().getDecorView()).getVisibility());
        ((CheckBox) wizard.findViewById(R.id.install2_start_eula)).setChecked(true);
        assertEquals(View.VISIBLE, next(wizard.getWindow().getDecorView()).getVisibility());
        ((CheckBox) wizard.findViewById(R.id.install2_start_eula)).setChecked(false);
        assertEquals(View.GONE, next(wizard.getWindow().getDecorView()).getVisibility());

        // EULA read and accepted, language chosen.
        wizard.findViewById(R.id.install2_start_eulalink).performClick();
        idle();
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(((CheckBox) wizard.findViewById(R.id.install2_start_eula)).isChecked());
        assertTrue(prefs().getBoolean("eula_accepted", false));
        ((Spinner) wizard.findViewById(R.id.install2_start_language)).setSelection(5);
        idle();
        assertEquals("it", prefs().getString("applanguage", null));
        // Two steps lead from the start page to the currency page.
        next(wizard);
        next(wizard);

        // Currency, first day of the week, and no credit card.
        wizard.findViewById(R.id.install2_currency).performClick();
        idle();
        // The currency dialog lists the currency_codes array, so the position of USD in that array
        // is picked.
        pick(java.util.Arrays.asList(wizard.getResources().getStringArray(R.array.currency_codes)).indexOf("USD"));
        ((Spinner) wizard.findViewById(R.id.install2_firstdayofweek)).setSelection(2);
        ((CheckBox) wizard.findViewById(R.id.install2_step3_credit)).setChecked(false);
        idle();
        next(wizard);
        // The Done label appears once the setup work has finished, and only then are the
        // preferences and accounts checked.
        waitUntil(() -> "Done".equals(next(wizard.getWindow().getDecorView()).getText().toString())
                && next(wizard.getWindow().getDecorView()).getVisibility() == View.VISIBLE);

        assertTrue(prefs().getBoolean("app_installed", false));
        assertEquals("USD", prefs().getString("default_currency", null));
        assertEquals("2", prefs().getString("first_day_of_week", null));
        Map<String, Account> accounts = new HashMap<>();
        Cursor c = app().getContentResolver().query(MoneyContentProvider.URI_ACCOUNT, null, null, null, null);
        while (c.moveToNext()) {
            Account a = MoneyContentProvider.AccountBuilder.build(c);
            accounts.put(a.getName(), a);
        }
        c.close();
        // The starter Wallet takes the chosen currency, and unticking the credit option leaves out
        // the Credit card account.
        assertEquals("USD", accounts.get("Wallet").getCurrency());
        assertTrue(accounts.containsKey("Debit card"));
        assertFalse(accounts.containsKey("Credit card"));
        assertTrue(accounts.containsKey("Food"));

        // Done closes the wizard and the launcher screen goes on to the main screen.
        next(wizard);
        assertTrue(wizard.isFinishing());
        // The wizard's result code is handed back to the login screen, which then starts
        // MainActivity.
        shadowOf(login).receiveResult(intent, shadowOf(wizard).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // From Settings, "reinstall" runs the wizard again.
        SettingsActivity settings = settings(null);
        tap(settings, "reinstall");
        Intent again = shadowOf(settings).getNextStartedActivity();
        assertEquals(Install2Activity.class.getName(), again.getComponent().getClassName());
        // on data already there it asks, saying that Yes deletes it
        final Install2Activity second = Robolectric.buildActivity(Install2Activity.class, again).setup().get();
        idle();
        ((CheckBox) second.findViewById(R.id.install2_start_eula)).setChecked(true);
        next(second);
        next(second);
        next(second);
        assertTrue(shadowOf(SettingsTest.dialog()).getMessage().toString().contains("deletes all existing accounts"));
    }
}
