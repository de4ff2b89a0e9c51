/*
 * The app's entry screen, which walks through install, optional password check and then
 * MainActivity. On first start the install wizard runs and its result decides between login and
 * closing. login shows a password form when protection is on, or goes straight to startMain.
 * startMain counts the launch, schedules the reminder alarm and opens MainActivity for a result.
 * When MainActivity returns, anything other than the close-all code leads back to login, so the
 * password is asked again or MainActivity is reopened.
 */
package com.dalvenia.money;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvenia.money.activity.install2.Install2Activity;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.notification.ReminderNotificationScheduleHelper;

/**
 * The launcher screen. Runs the install wizard on the first start, asks for the password when one
 * is enabled, counts the launches, schedules the reminder alarm and then opens MainActivity. When
 * MainActivity closes with Const.RESULT_CLOSE_ALL, this screen closes too.
 */
public class LoginActivity extends ActivityBase {
    private static final String LOGTAG = LoginActivity.class.getSimpleName();
    private static final int REQUESTCODE_INSTALL = 1;
    private static final int REQUESTCODE_MAIN = 2;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On a recreated instance login runs only when it will show the password form, so a
        // recreation never starts the wizard or MainActivity again.
        if (savedInstanceState != null) {
            if (prefs.getBoolean(Const.SharedPrefs.KEY_APP_INSTALLED, false)
                    && prefs.getBoolean(Const.SharedPrefs.KEY_ENABLE_PASSWORD, false))
                login();
            return;
        }
        // The wizard's outcome is handled in onActivityResult under REQUESTCODE_INSTALL.
        if (!prefs.getBoolean(Const.SharedPrefs.KEY_APP_INSTALLED, false))
            startActivityForResult(new Intent(this, Install2Activity.class), REQUESTCODE_INSTALL);
        else
            login();
    }

    private void login() {
        // Without protection MainActivity opens at once and no layout is set.
        if (!prefs.getBoolean(Const.SharedPrefs.KEY_ENABLE_PASSWORD, false)) {
            startMain();
            return;
        }
        setContentView(R.layout.activity_login);
        final String password = prefs.getString(Const.SharedPrefs.KEY_PASSWORD, "");
        final TextView message = (TextView) findViewById(R.id.login_message);
        final EditText input = (EditText) findViewById(R.id.login_password);
        Button ok = (Button) findViewById(R.id.login_ok);
        // Settings empties the password when the protection is switched on: the first one typed
        // here becomes the new password.
        message.setText(password.isEmpty() ? R.string.login_password_new : R.string.login_password_ask);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = input.getText().toString();
                // Empty input is ignored, so an empty string can never be saved as the password.
                if (typed.isEmpty()) {
                    return;
                }
                if (password.isEmpty()) {
                    // commit writes synchronously, so the new password is stored before
                    // MainActivity opens.
                    prefs.edit().putString(Const.SharedPrefs.KEY_PASSWORD, typed).commit();
                } else if (!password.equals(typed)) {
                    // A wrong password clears the field and keeps the user on this form.
                    input.setText("");
                    message.setText(R.string.login_password_wrong);
                    return;
                }
                startMain();
            }
        });
    }

    private void startMain() {
        // Runs each time MainActivity is opened from here, including each reopening after it
        // returns, so the count is of MainActivity openings rather than process starts.
        int launchCount = prefs.getInt(Const.SharedPrefs.KEY_LAUNCH_COUNT, 0);
        prefs.edit().putInt(Const.SharedPrefs.KEY_LAUNCH_COUNT, launchCount + 1).commit();
        ReminderNotificationScheduleHelper.startScheduleAlarm(this);
        startActivityForResult(new Intent(this, MainActivity.class), REQUESTCODE_MAIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE_INSTALL) {
            // The wizard is expected to set the installed flag; returning without it closes this
            // screen.
            if (prefs.getBoolean(Const.SharedPrefs.KEY_APP_INSTALLED, false))
                login();
            else
                finish();
        } else if (requestCode == REQUESTCODE_MAIN) {
            // Any other result, such as leaving MainActivity with back, goes through login again.
            if (resultCode == Const.RESULT_CLOSE_ALL)
                finish();
            else
                login();
        }
    }
}
