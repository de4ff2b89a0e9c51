/*
 * Holds the app's shared constants in one class that cannot be instantiated, plus nested holders:
 * key strings for stored settings and feedback flags, request codes and extra names passed between
 * screens, fragment argument and filter names, fixed intervals, and preconfigured Paint objects
 * for plots. Nothing here computes anything. Callers read the static fields directly, so these
 * string values are what any stored or passed data is matched against.
 */
package com.dalvenia.money;

import android.graphics.Color;
import android.graphics.Paint;
import android.widget.Toast;

/**
 * Constant values storage.
 */
public final class Const {

    /**
     * The private constructor prevents instances, so only the static members can be used.
     */
    private Const() {
    }

    /**
     * The three values are the literal key strings for the feedback prompt's flags.
     */
    public static final class Feedback {
        public static final String PREFS_KEY_FORM_FILLED= "feedback.rating_filled";
        public static final String PREFS_KEY_FORCE_SHOW = "feedback.force_open";
        public static final String PREFS_KEY_NEVER_SHOW = "feedback.never_show";
    }

    /**
     * Each constant's value is the literal key text. Changing a value leaves anything already
     * stored under the old text unreachable through that constant, even though the Java name stays
     * the same.
     */
    public static final class SharedPrefs {
        private SharedPrefs() {
        }

        /**
         * These two are typed CharSequence rather than String, so code that needs a String has to
         * call toString() on them.
         */
        public static final CharSequence KEY_REINSTALL = "reinstall";
        public static final CharSequence KEY_ABOUT = "about";
        public static final String KEY_DEFAULT_CURRENCY = "default_currency";
        public static final String KEY_PASSWORD = "password";
        public static final String KEY_LICENSE = "license";
        public static final String KEY_DATE_FORMAT = "date_format";
        public static final String KEY_LONG_DATE_FORMAT = "long_date_format";
        public static final String KEY_TIME_FORMAT = "time_format";
        public static final String KEY_FIRST_DAY_OF_WEEK = "first_day_of_week";
        public static final String KEY_FIRST_DAY_OF_MONTH = "first_day_of_month";
        public static final String KEY_APPLANGUAGE = "applanguage";
        public static final String KEY_FIRST_START = "first_start";
        public static final String KEY_EULA_ACCEPTED = "eula_accepted";
        public static final String KEY_LAUNCH_COUNT = "launch_count";
        public static final String KEY_LAST_FROM_ACCOUNT = "last_from";
        public static final String KEY_LAST_TO_ACCOUNT = "last_to";
        public static final String KEY_SHOW_TIPS = "show_tips";
        public static final String KEY_ENABLE_PASSWORD = "enable_password";
        public static final String KEY_VIDEOTUTORIAL_CAPTIONWARNING = "videotutorial_captionwarning";
        public static final String KEY_DEBUG_LOGGING_ENABLE = "logging_enabled";
        public static final String KEY_BETA_ENABLED = "enable_beta_features";
        public static final String KEY_DEVELOPER_ENABLED = "enable_developer_features";
        public static final String KEY_DEVELOPER_FLAGS = "key_developer_features";
        public static final String KEY_DEVELOPER_DEFAULT = "pref_developer_flag_default";
        public static final String KEY_APP_INSTALLED = "app_installed";
        /**
         * Unlike most keys here, this value contains spaces, and it is matched only when written
         * exactly this way.
         */
        public static final String KEY_MAIN_TRANSACTION_DETAILS = "show transaction details";
        public static final String KEY_DEBUG_FAST_ACCESS = "debug_fast_access";
        public static final String KEY_DEBUG_NOTIFICATION_LOG = "debugNotificationLog";
        public static final String KEY_INSTANT_BUDGET_NOTIFICATION = "show_budget_report_detailed";
        public static final String KEY_BUDGET_REPORT = "show_budget_report";
        public static final String KEY_FEEDBACK = "feedback";
        public static final String KEY_OFFER_CREATE_BUDGET = "offer_create_budget";
        public static final String KEY_PREVIEW_ACCOUNT_EDIT_V2 = "key_preview_accounteditv2";
        public static final String KEY_PREVIEW_NEWTRANFER = "key_preview_newtransfer";
        public static final String KEY_PREVIEW_DASHBOARD = "key_preview_dashboard";
        public static final String KEY_PREVIEW_FA = "key_preview_fa";
        /**
         * The value repeats the constant's name letter for letter, so a stored entry is found only
         * under this exact text.
         */
        public static final String KEY_SHOW_NEW_DASHNOARD = "KEY_SHOW_NEW_DASHNOARD";
        public static final String KEY_TRANSACTION_VIEW_COMPACT = "KEY_TRANSACTION_VIEW_COMPACT";

        public static final String KEY_REMINDER_NOTIFICATION_INTERVAL = "reminder_notification_interval";
        public static final String KEY_REMINDER_NOTIFICATION_CURRENT = "reminder_notification_current";
        public static final String KEY_REMINDER_NOTIFICATION_LAST_TIME = "reminder_notification_last_time";
        public static final String KEY_LAST_TSR_CHECK = "last_tsr_check";
        public static final String KEY_DEBUG_SCHEDULING_ENABLE_TRANSACTIONS = "scheduling_enable_transactions";
        public static final String KEY_TRANSFER_MODE = "KEY_TRANSFER_MODE";
        public static final String KEY_TRANSFER_LAST_FROM_ID = "KEY_TRANSFER_LAST_FROM_ID_";
        public static final String KEY_TRANSFER_LAST_TO_ID = "KEY_TRANSFER_LAST_TO_ID_";
        public static final String KEY_TRANSFER_MORE = "KEY_TRANSFER_MORE_";
        public static final String KEY_TRANSFER_MORE_MODE = "KEY_TRANSFER_MORE_MODE_";
        public static final String KEY_TRANSFER_MORE_DATETIME = "KEY_TRANSFER_MORE_DATETIME_";
        public static final String KEY_TRANSFER_MORE_DESCRIPTION = "KEY_TRANSFER_MORE_DESCRIPTION_";
        public static final String KEY_TRANSFER_MORE_PHOTO = "KEY_TRANSFER_MORE_PHOTO_";
        public static final String KEY_TRANSFER_MORE_LOCATION = "KEY_TRANSFER_MORE_LOCATION_";
        public static final String KEY_TRANSFER_MORE_RATING = "KEY_TRANSFER_MORE_RATING_";
    }

    /**
     * Each Paint is created once, when the class loads, and is shared by every caller. Paint is
     * mutable, so a caller that changes one, for example its color, changes it for all later
     * drawing that uses it.
     */
    public static final class Plot {

        public static final Paint SERIES_PAINT = new Paint();
        public static final Paint TEXT_AND_LINE_PAINT = new Paint();
        public static final Paint BACKGROUND_PAINT = new Paint();
        public static final int BACKGROUND_COLOR = Color.WHITE;

        static {
            // The static block runs once when Plot is first initialized. Static initializers run
            // in textual order, so the Paint fields above already exist here, and the block must
            // stay below their declarations. Colors are ARGB ints, and the leading 0xFF byte gives
            // full opacity.
            SERIES_PAINT.setColor(0xFF444444);
            SERIES_PAINT.setUnderlineText(false);
            SERIES_PAINT.setFakeBoldText(true);
            SERIES_PAINT.setAntiAlias(true);
            // Paint text sizes are in pixels, so 10 here and 15 below are not scaled for screen
            // density.
            SERIES_PAINT.setTextSize(10);

            TEXT_AND_LINE_PAINT.setColor(0xFFCCCCCC);
            // With right alignment, the x coordinate given to drawText marks the text's right
            // edge.
            TEXT_AND_LINE_PAINT.setTextAlign(Paint.Align.RIGHT);
            TEXT_AND_LINE_PAINT.setUnderlineText(false);
            TEXT_AND_LINE_PAINT.setAntiAlias(true);
            TEXT_AND_LINE_PAINT.setTextSize(15);

            // BACKGROUND_COLOR is a compile-time constant, so it already has its value when this
            // line runs.
            BACKGROUND_PAINT.setColor(BACKGROUND_COLOR);
        }

    }

    // for Toast
    public static final int TOAST_DURATION = Toast.LENGTH_SHORT;
    /**
     * The request codes below are distinct, so comparing a returned code tells them apart, and a
     * new code must not reuse any of them.
     */
    public static final String REQUESTCODE = "REQUESTCODE";
    public static final int REQUESTCODE_ACCOUNTVIEW = 1001;
    public static final int REQUESTCODE_WATCHVIEW = 1002;
    public static final int REQUESTCODE_WATCHEDIT = 1003;
    public static final int REQUESTCODE_REPORTVIEW = 1004;
    public static final int RESULT_CLOSE_ALL = 100000;
    // for intent data transfer
    public static final String SELECTED_ACCOUNT = "SELECTED_ACCOUNT";
    public static final String SELECTED_ACCOUNT_ID_LIST = "SELECTED_ACCOUNT_ID_LIST";
    public static final String SELECTED_TRANSACTION = "SELECTED_TRANSACTION";
    public static final String SELECTED_START_TIME = "SELECTED_START_TIME";
    public static final String SELECTED_TSR = "SELECTED_TSR";
    public static final String SELECTED_WATCHLOG = "SELECTED_WATCHLOG";
    public static final String SELECTED_WATCH_BASE = "SELECTED_WATCH_BASE";
    public static final String SELECTED_WATCH = "SELECTED_BUDGETWATCH";
    public static final String WATCH_SELECTED_ACCOUNTS_TEXT = "WATCH_SELECTED_ACCOUNTS_TEXT";
    public static final int WATCH_CREATE_MINIMAL_COUNT = 1;
    public static final String DISABLE_SAVE_AND_RETURN = "DISABLE_SAVE_AND_RETURN";
    /**
     * This is a fixed 30 whatever the actual month, so any figure scaled by it treats February and
     * 31-day months the same.
     */
    public static final int DAYS_IN_MONTH = 30;
    /**
     * The product is computed in int milliseconds: 1000 * 60 * 60 * 6 = 21,600,000, which fits in
     * an int. A product above 2,147,483,647 would wrap around silently, since the multiplication
     * happens in int before any widening.
     */
    public static final int DEFAULT_REMINDER_NOTIFICATION_INTERVAL = 1000 * 60 * 60 * 6; // 6h
    /**
     * The L suffix makes this a long. 3,600,000 milliseconds is one hour, a sixth of the default
     * interval above.
     */
    public static final long NOTIFICATION_REMINDER_SERVICE_CHECK_INTERVAL = 3600000L;

    // for Fragment arguments
    public static final String ARG_SECTION_NUMBER = "section_number";
    public static final String ARG_REPORT_MONTH = "ARG_REPORT_MONTH";
    /**
     * FILTER_TIME_FROM and FILTER_TIME_TO form a pair of argument names, and the code that puts
     * and reads them must use the same strings.
     */
    public static final String FILTER_TIME_FROM = "FILTER_TIME_FROM";
    public static final String FILTER_TIME_TO = "FILTER_TIME_TO";
    public static final String FILTER_ACCOUNT_TO_ONLY = "FILTER_ACCOUNT_TO_ONLY";

    public static final String RETURN_POSITION = "RETURN_POSITION";

    public static final String TRANSACTION_INTEREST_MODE = "TRANSACTION_INTEREST_MODE";
    public static final String TRANSACTION_CREDIT_INTEREST_MODE = "TRANSACTION_CREDIT_INTEREST_MODE";


    public static final String TRANSACTION_GROUPING = "TRANSACTION_GROUPING";
}
