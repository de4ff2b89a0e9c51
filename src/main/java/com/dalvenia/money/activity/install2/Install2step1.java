/*
 * Builds the first setup slide, with a language spinner, an EULA checkbox and link, and two icons
 * that scale in. The spinner's starting position comes from the current language code, or from
 * "en" when that code is not in the pref_languagecodes array. Picking a language rewrites the
 * locale of the shared Resources, resets the default locale through StringUtils and stores the
 * code in the default SharedPreferences. The EULA dialog and the checkbox both control whether the
 * host Install2Activity shows its Next button. The content container slides down into place once
 * the view has been posted.
 */
package com.dalvenia.money.activity.install2;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvenia.lib.ui.interpolator.JellyScaleBuilder;
import com.dalvenia.lib.utils.EulaDialogProvider;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.activitybase.Localizer;
import com.dalvenia.money.analytics.Tracker;
import com.fontawesome.TextAwesome;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Works only inside Install2Activity, because the checkbox handling casts the host to that class.
 */
public class Install2step1 extends SlideFragment {

    private static final String LOGTAG = "I2S1";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final Resources res = getResources();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The spinner entries line up with pref_languagecodes, so the index of a code is also its
        // spinner position. For example, with codes [en, de, fr] and current code "de" the index
        // is 1, while "pt" gives index 0 and sends an unknown-language event carrying "pt".
        final String currentLanguageCode = Localizer.getLanguageCode(getActivity());
        final List<String> languageCodes = Arrays.asList(res.getStringArray(R.array.pref_languagecodes));
        int index = -1;
        if (languageCodes.indexOf(currentLanguageCode) < 0) {
            index = languageCodes.indexOf("en"); // default language is English
            Log.i(LOGTAG, "Unknown language:" + currentLanguageCode);
            Tracker.track(getActivity(), Tracker.Category.EVENT, Tracker.Action.INSTALL2_UNKNOWN_LANGAGE, currentLanguageCode);
        } else {
            index = languageCodes.indexOf(currentLanguageCode);
        }

        final View rootView = inflater.inflate(R.layout.fragment_install2_step1, container, false);

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.install2_start_language);
        final CheckBox cbAcceptEula = (CheckBox) rootView.findViewById(R.id.install2_start_eula);
        final TextView txEula = (TextView) rootView.findViewById(R.id.install2_start_eulalink);
        final ImageView image = (ImageView) rootView.findViewById(R.id.install2_start_image);
        final TextAwesome baloon = (TextAwesome) rootView.findViewById(R.id.install2_start_baloon);
        // Both views start almost invisibly small so that the animators built by JellyScaleBuilder
        // can grow them into view; the balloon's animator gets a different first argument from the
        // image's.
        image.setScaleX(0.001f);
        image.setScaleY(0.001f);
        baloon.setScaleX(0.001f);
        baloon.setScaleY(0.001f);
        JellyScaleBuilder.buildValueAnimator(image,
                600,
                1200);
        JellyScaleBuilder.buildValueAnimator(baloon,
                1200,
                1200);


        // A long press on the balloon wipes every default preference and writes a fixed
        // finished-setup state: installed, EULA accepted, tips off, launch count 2 and the current
        // time as first start. It then closes the activity.
        baloon.setOnLongClickListener(
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //TESTING MODE
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.clear();
                    editor.putString("first_day_of_week", "0");
                    editor.putString("default_currency", getString(R.string.pref_default_currency));
                    editor.putBoolean("app_installed", true);
                    editor.putLong("first_start", System.currentTimeMillis());
                    editor.putBoolean("eula_accepted", true);
                    editor.putBoolean("show_tips", false);
                    editor.putInt("launch_count", 2);
                    // commit() writes synchronously, so the values are stored before finish()
                    // runs, unlike apply() used elsewhere.
                    editor.commit();
                    getActivity().finish();
                    Toast.makeText(getActivity(), "Testing mode is only for testing purposes. Please reinstall the app.", Toast.LENGTH_SHORT).show();
                    // Returning false reports the long click as not consumed.
                    return false;
                }
            }
        );

        spinner.setSelection(index);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // updateConfiguration changes the locale on this Resources object in place, so
                // strings loaded from it after this point come in the chosen language.
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale(languageCodes.get(position));
                res.updateConfiguration(conf, dm);
                StringUtils.reinitDefaultLocale(conf.locale, sharedPrefs);
                // The choice is saved as the app language, which Localizer applies on the next
                // start, so it survives a restart.
                sharedPrefs.edit().putString("applanguage", languageCodes.get(position)).apply();
                Log.i(LOGTAG, "new language: " + conf.locale);

                // These two texts are loaded again because views keep the text they were given;
                // without this they would stay in the previous language.
                cbAcceptEula.setText(R.string.install2_acceptthe);
                txEula.setText(R.string.install2_eula);

                // getSelectedView() can be null when the spinner has not laid out its selected
                // item yet, so the white colour is applied only when a view exists.
                if (spinner.getSelectedView() != null) {
                    ((TextView) spinner.getSelectedView()).setTextColor(getResources().getColor(R.color.white));
                } else {
                    Log.e(LOGTAG, "Nothing is selected on firstDaySpinner");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Tapping the EULA link opens a dialog keyed by the "eula_accepted" preference. Accepting
        // or declining tracks an install-progress event and sets the checkbox, and that change
        // fires the checkbox listener, which shows or hides Next.
        txEula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EulaDialogProvider.show(getActivity(), "eula_accepted", new EulaDialogProvider.OnDialogButtonClickListerener() {
                    @Override
                    public void onAccept() {
                        Tracker.track(getActivity(), Tracker.Category.INSTALL2, Tracker.Action.INSTALL_PROGRESS, "1/EULA_ACCEPTED");
                        cbAcceptEula.setChecked(true);
                    }

                    @Override
                    public void onDecline() {
                        Tracker.track(getActivity(), Tracker.Category.INSTALL2, Tracker.Action.INSTALL_PROGRESS, "1b/EULA_DECLINED");
                        cbAcceptEula.setChecked(false);
                    }
                });
            }
        });

        // Every change of the checkbox, whether made by the user or by the dialog, is passed on to
        // the host as Next-button visibility.
        cbAcceptEula.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getActivity() instanceof Install2Activity) {
                    Install2Activity a = (Install2Activity) getActivity();
                    a.setButtonNextVisible(isChecked);
                } else {
                    throw new RuntimeException("Install2Step1 can be used only in Install2Activity");
                }
            }
        });
        // Next starts as the box stands: hidden until the EULA is accepted.
        ((Install2Activity) getActivity()).setButtonNextVisible(cbAcceptEula.isChecked());

        // Posting the runnable, even with a zero delay, lets getHeight() be read after the view
        // has had a chance to be laid out. The container then starts transparent and one full
        // height above its place, waits 1000 ms, and drops back to 0 with an overshoot over 500 ms
        // while fading in.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final View container = rootView.findViewById(R.id.install2_start_container);
                container.setVisibility(View.VISIBLE);
                container.setAlpha(0);
                container.setTranslationY(-container.getHeight());
                container.animate()
                        .translationY(0)
                        .setStartDelay(1000)
                        .setInterpolator(new OvershootInterpolator())
                        .setDuration(500).alpha(1);
            }
        }, 0);

        return rootView;
    }
}
