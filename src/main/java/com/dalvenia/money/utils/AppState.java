/*
 * Reads the app's feature switches and preview flags from the default SharedPreferences, taking
 * the default preview flag set from a string-array resource. Boolean getters read single keys,
 * while the preview getters test membership in the "key_developer_features" string set. The
 * development gate needs both the beta and the developer booleans. setNewDashboardEnabled is the
 * only method here that writes: it updates that set and a separate boolean together, so the
 * dashboard getter sees the change through either key.
 */
package com.dalvenia.money.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvenia.money.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppState {
    private final static String LOGTAG = "AS";

    private final SharedPreferences preferences;
    private final Resources res;

    public AppState(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.res = context.getResources();
    }

    public boolean isBetaEnabled() {
        return preferences.getBoolean("enable_beta_features", false);
    }

    /**
     * True only when both the beta and the developer switches are on; the developer switch alone
     * has no effect here.
     */
    private boolean isDevelopmentEnabled() {
        return preferences.getBoolean("enable_beta_features", false) && preferences.getBoolean("enable_developer_features", false);
    }

    public boolean isNewReportsEnabled() {
        return isDevelopmentEnabled();
    }

    public boolean isWatchHistoryEnabled() {
        return isDevelopmentEnabled();
    }

    /**
     * When no set has ever been stored, membership is checked against the resource defaults, so a
     * flag listed there is on until a set is saved.
     */
    private boolean isPreviewFlagEnabled(String flag) {
        return preferences.getStringSet("key_developer_features", getDefaultDeveloperPreviewFlags()).contains(flag);
    }

    public boolean isFinancialAssetsEnabled() {
        return isPreviewFlagEnabled("key_preview_fa");
    }

    public boolean isNewTransferEnabled() {
        return isPreviewFlagEnabled("key_preview_newtransfer");
    }

    public boolean isDashboardEnabled() {
        return isPreviewFlagEnabled("key_preview_dashboard");
    }

    public boolean isNotificationDebugEnabled() {
        return preferences.getBoolean("logging_enabled", false);
    }

    public boolean isDebugFastAccess() {
        return preferences.getBoolean("debug_fast_access", false);
    }

    /*
     * == transaction scheduling ==
     */

    public boolean isSchedulingBeta() {
        return isBetaEnabled();
    }

    public boolean isSchedulingTransactionsEnabled() {
        return preferences.getBoolean("scheduling_enable_transactions", true);
    }

    /**
     * Either the preview flag or the separate boolean key turns this on; setNewDashboardEnabled
     * writes both so they agree.
     */
    public boolean isNewDashboardEnabled() {
        return preferences.getStringSet("key_developer_features", getDefaultDeveloperPreviewFlags()).contains("key_preview_dashboard")
                || preferences.getBoolean("KEY_SHOW_NEW_DASHNOARD", false);
    }

    public boolean isAccountEditV2Enabled() {
        return preferences.getStringSet("key_developer_features", getDefaultDeveloperPreviewFlags()).contains("key_preview_accounteditv2");
    }

    public void setNewDashboardEnabled(boolean newDashboardEnabled) {
        // copy: the set returned by SharedPreferences must not be modified in place
        final Set<String> flags = new HashSet<>(preferences.getStringSet("key_developer_features", getDefaultDeveloperPreviewFlags()));

        final SharedPreferences.Editor editor = preferences.edit();
        if(newDashboardEnabled) flags.add("key_preview_dashboard");
        else flags.remove("key_preview_dashboard");

        Log.i(LOGTAG, flags.toString());
        editor.putBoolean("KEY_SHOW_NEW_DASHNOARD", newDashboardEnabled);
        editor.putStringSet("key_developer_features", flags);
        // commit writes synchronously, so the read-back logged on the next line already shows the
        // new set.
        editor.commit();
        Log.i(LOGTAG, preferences.getStringSet("key_developer_features", new HashSet<>()).toString());
    }

    @Deprecated
    public boolean isDonationEnabled() {
        return false;
    }

    @Deprecated
    public boolean isAdsEnabled() {
        return false;
    }

    @Deprecated
    public boolean isCurrencyChangeEnabled() {
        return false;
    }

    @Deprecated
    public boolean isGeneratorEnabled() {
        return false;
    }

    @Deprecated
    public boolean isDebugEnabled() {
        return isDevelopmentEnabled();
    }

    /**
     * Builds a new set on each call, so callers may modify the result without affecting the
     * resource array or other callers.
     */
    public Set<String> getDefaultDeveloperPreviewFlags() {
        return new HashSet<>(Arrays.asList(res.getStringArray(R.array.pref_developer_flag_default)));
    }
}
