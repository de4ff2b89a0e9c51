/*
 * Formats and parses money amounts, percentages, dates and times as text, and joins arrays into
 * strings. All methods share static formatters that reinitDefaultLocale builds for one locale:
 * first from the static initializer with the system default locale and no preferences, and again
 * whenever a caller passes a new locale and preferences. Number parsing tries the locale format
 * first, then a US format, then a normalized string. The underscore-prefixed date methods ignore
 * the shared formatters and build a format on each call from the locale or from the device's time
 * setting.
 */
package com.dalvenia.lib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalvenia.money.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StringUtils {

  /**
   * Log tag for the parse failures that parse() reports before it falls back or rethrows.
   */
  private static final String LOGTAG = StringUtils.class.getSimpleName();

  /**
   * Locale that every locale-dependent formatter below is built with; reinitDefaultLocale replaces
   * it.
   */
  private static Locale locale = Locale.getDefault();
  @SuppressWarnings("FieldCanBeLocal")
  private static DecimalFormat decimalFormat;
  @SuppressWarnings("FieldCanBeLocal")
  private static DecimalFormat simplestDecimalFormat;
  private static DecimalFormat enUsDecimalFormat;
  private static DecimalFormat decimalLongFormat;
  private static DateFormat dateFormat;
  private static DateFormat longDateFormat;
  private static DateFormat timeFormat;

  static {
    reinitDefaultLocale(locale, null);
  }

  /**
   * Rebuilds every shared formatter, so it must run before formatting if the locale or the date
   * preferences change. Number formats always follow the locale. Date and time formats come from
   * the preferences only when "date_format" is set and non-empty; otherwise the locale's SHORT
   * date, LONG date and SHORT time styles are used.
   */
  public static void reinitDefaultLocale(Locale locale, SharedPreferences prefs) {
    StringUtils.locale = locale;
    decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(StringUtils.locale);
    decimalFormat.applyPattern("###,##0.00");
    simplestDecimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(StringUtils.locale);
    simplestDecimalFormat.applyPattern("###0.00");
    // Fixed US format with comma grouping and a dot decimal, used by the parsers as a fallback
    // when the locale's format can't read the input.
    enUsDecimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
    enUsDecimalFormat.applyPattern("###,##0.00");
    decimalLongFormat = (DecimalFormat) NumberFormat.getNumberInstance(StringUtils.locale);
    decimalLongFormat.applyPattern("###,##0.00000");

    //can be null sometimes
    if (prefs != null && !prefs.getString("date_format", "").isEmpty()) {
      // The fallbacks here apply only to keys other than "date_format". With preferences present,
      // an unset long date falls back to the locale MEDIUM pattern and an unset time to
      // "HH:mm:ss". Without preferences the else branch uses LONG and the locale's SHORT time
      // instead.
      String dateF = prefs.getString("date_format", ((SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, StringUtils.locale)).toLocalizedPattern());
      String longDate = prefs.getString("long_date_format", ((SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, StringUtils.locale)).toLocalizedPattern());
      String tFormat = prefs.getString("time_format", "HH:mm:ss");
      dateFormat = new SimpleDateFormat(dateF, StringUtils.locale);
      longDateFormat = new SimpleDateFormat(longDate, StringUtils.locale);
      timeFormat = new SimpleDateFormat(tFormat, StringUtils.locale);
    } else {
      dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, StringUtils.locale);
      longDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, StringUtils.locale);
      timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, StringUtils.locale);
    }
  }

  private StringUtils() {
  }

  /**
   * joins array elements
   *
   * @param source source array <T> or any type
   * @param delim  delimiter (usually comma)
   * @return imploded list
   */
  public static <T> String join(T[] source, String delim) {
    return join(source, delim, null);
  }


  /**
   * Appends a delimiter after every element but the last and wraps each element in parenthesis
   * when it is non-null, e.g. {"a","b"} with "," and "'" gives "'a','b'". An empty array gives "".
   */
  public static <T> String join(T[] source, String delim, String parenthesis) {
    String res;
    if (source.length == 0) {
      res = "";
    } else {
      StringBuilder sb = new StringBuilder();
      int i = 0;
      for (; i < source.length - 1; i++) {
        if (parenthesis != null) {
          sb.append(parenthesis);
        }
        sb.append(source[i]);
        if (parenthesis != null) {
          sb.append(parenthesis);
        }
        sb.append(delim);
      }
      // When the loop ends, i indexes the last element, which is appended with no trailing
      // delimiter.
      if (parenthesis != null) {
        sb.append(parenthesis).append(source[i]).append(parenthesis);
      } else {
        sb.append(source[i]);
      }
      res = sb.toString();
    }
    return res;
  }

  public static String format(double value) {
    return decimalFormat.format(value);
  }

  public static String formatSimplest(double value) {
    return simplestDecimalFormat.format(value);
  }

  /**
   * Rounds to three decimals first and then formats with two, e.g. 2.4999 becomes 2.5 and then
   * "2.50" in a locale with a dot decimal.
   */
  public static String formatDecimal2(double value) {
    return formatSimplest(Math.round(value * 1000) / 1000.0);
  }

  public static String formatLong(double value) {
    return decimalLongFormat.format(value);
  }

  /**
   * Tries up to three parses in turn and returns the first that succeeds.
   * DecimalFormat.parse(String) throws only when no leading number can be read, so input that
   * starts with a number never reaches the fallbacks, even if text follows it.
   */
  public static float parse(String string) throws ParseException {
    if (string == null || "".equals(string)) {
      throw new ParseException("Value is empty or null", 0);
    }
    float num;
    try {
      num = decimalFormat.parse(string).floatValue();
    } catch (ParseException ignored) {
      Log.e(LOGTAG, "Failed to parse " + string + " with locale " + locale.getLanguage());
      try {
        num = enUsDecimalFormat.parse(string).floatValue();
      } catch (ParseException ignored1) {
        Log.e(LOGTAG, "Failed to parse " + string + " with locale " + Locale.US.getLanguage());
        try {
          // Last attempt: spaces and apostrophes (common group separators) are removed and commas
          // become dots before the US format reads the string.
          string = string.replaceAll(" ", "").replaceAll("'", "").replaceAll(",", ".");
          num = enUsDecimalFormat.parse(string).floatValue();
        } catch (ParseException e) {
          Log.e(LOGTAG, "Failed to parse " + string + " with locale " + Locale.US.getLanguage());
          throw e;
        }
      }

    }
    return num;
  }

  /**
   * Like parse, but without the empty-check and string normalization, and it keeps double
   * precision. If both formats fail, the locale format's exception is rethrown, not the US one.
   */
  public static double parseDoubleOrThrow(String string) throws ParseException {
    double d;
    try {
      d = decimalFormat.parse(string).doubleValue();
    } catch (ParseException pe) {
      try {
        d = enUsDecimalFormat.parse(string).doubleValue();
      } catch (ParseException ignore) {
        throw pe;
      }
    }
    return d;
  }

  @SuppressLint("DefaultLocale")
  public static String formatPercent(double value) {
    // Uses the JVM default locale, not the locale field. Two decimals always make the output at
    // least four characters wide, so the width of 2 never pads, e.g. 5.5 gives "5.50%".
    return String.format("%2.2f%%", value);
  }

  public static String formatDate(Date date) {
    return dateFormat.format(date);
  }

  public static String formatLongDate(Date date) {
    return longDateFormat.format(date);
  }

  public static String formatTime(Date date) {
    return timeFormat.format(date);
  }


  public static Date parseDateOrThrow(String date) throws ParseException {
    return dateFormat.parse(date);
  }

  /**
   * Returns null when the text does not match the shared date format; parseDateOrNow returns the
   * current time instead.
   */
  public static Date parseDate(String string) {
    Date d;
    try {
      d = parseDateOrThrow(string);
    } catch (ParseException e) {
      e.printStackTrace();
      d = null;
    }
    return d;
  }

  public static Date parseDateOrNow(String string) {
    Date d;
    try {
      d = parseDateOrThrow(string);
    } catch (ParseException e) {
      e.printStackTrace();
      d = new Date();
    }
    return d;
  }

  public static Date parseTimeOrThrow(String date) throws ParseException {
    return timeFormat.parse(date);
  }

  public static Date parseTime(String string) {
    Date d;
    try {
      d = parseTimeOrThrow(string);
    } catch (ParseException e) {
      e.printStackTrace();
      d = null;
    }
    return d;
  }

  public static Date parseTimeOrNow(String string) {
    Date d;
    try {
      d = parseTimeOrThrow(string);
    } catch (ParseException e) {
      e.printStackTrace();
      d = new Date();
    }
    return d;
  }

  public static String _formatDate(Context context, Date date) {
    // Builds the locale's SHORT date format on each call, so the date-format preferences applied
    // by reinitDefaultLocale have no effect here.
    DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);
    return dateFormat.format(date);
  }

  public static String _formatTime(Context context, Date date) {
    DateFormat dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale);
    // The result follows the device's 12/24-hour setting taken from the context.
    dateFormat = android.text.format.DateFormat.getTimeFormat(context);
    return dateFormat.format(date);
  }

  public static Date _parseDateOrThrow(Context context, String date) throws ParseException {
    DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);
    return dateFormat.parse(date);
  }

  public static Date _parseDate(Context context, String string) {
    Date d;
    try {
      d = _parseDateOrThrow(context, string);
    } catch (ParseException e) {
      e.printStackTrace();
      d = null;
    }
    return d;
  }

  public static Date _parseDateOrNow(Context context, String string) {
    Date d;
    try {
      d = _parseDateOrThrow(context, string);
    } catch (ParseException e) {
      e.printStackTrace();
      d = new Date();
    }
    return d;
  }

  /**
   * Parses with the device's system time format, so the text must match what _formatTime produces
   * on the same device.
   */
  public static Date _parseTimeOrThrow(Context context, String date) throws ParseException {
    DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
    return dateFormat.parse(date);
  }

  public static Date _parseTime(Context context, String string) {
    Date d;
    try {
      d = _parseTimeOrThrow(context, string);
    } catch (ParseException e) {
      e.printStackTrace();
      d = null;
    }
    return d;
  }

  public static Date _parseTimeOrNow(Context context, String string) {
    Date d;
    try {
      d = _parseTimeOrThrow(context, string);
    } catch (ParseException e) {
      e.printStackTrace();
      d = new Date();
    }
    return d;
  }

  public static String formatCurrency(Context context, double value, String currency) {
    // The currency_format resource receives the currency first and the locale-formatted amount
    // second.
    return context.getString(R.string.currency_format, currency, StringUtils.format(value));
  }

  /**
   * The default currency of the settings.
   */
  public static String getCurrencySymbol(Context context) {
    // Falls back to the pref_default_currency resource string when the "default_currency"
    // preference is unset.
    return android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        .getString("default_currency", context.getString(R.string.pref_default_currency));
  }

  /**
   * returns string in shortened form of value
   * usually shifted by 3 digit marker
   *
   * @param postfixes   where to shorten in numbers, must not be null, first postfix - to shorten
   *                    to 1e3 value, second for 1e6, third for 1e9
   * @param value       value to shorten
   * @param zeroIsEmpty to return empty string instead of "0" for values below 1e-5
   * @return shortened value, in most cases rounded by digits count
   */
  public static String formatShort(String[] postfixes, double value, boolean zeroIsEmpty) {
    // Scales the value to at most a few significant characters. Below 1 it keeps two decimals
    // (0.456 gives "0.46"), below 10 it keeps one (5.67 gives "5.7"), and below 1000 it shows a
    // whole number. From 1000 up it divides by 1e3, 1e6 or 1e9 and appends the matching postfix,
    // e.g. 1234 gives "1" plus postfixes[0]. The sign is kept because value, not val, is rounded.
    String ret;
    // With zeroIsEmpty anything under 1e-5 in magnitude becomes "", otherwise anything under 1e-4
    // in magnitude becomes "0".
    if (zeroIsEmpty && Math.abs(value) < 1e-5) {
      ret = "";
    } else if (Math.abs(value) < 1e-4) {
      ret = "0";
    } else {
      double val = Math.abs(value);
      if (val < 1) {
        ret = "" + Math.round(100 * value) / 100.0;
      } else if (val < 10) {
        ret = "" + Math.round(10 * value) / 10.0;
      } else if (val < 1e3) {
        ret = "" + Math.round(value);
      } else if (1e3 <= val && val < 1e6) {
        ret = Math.round(value / 1e3) + postfixes[0];
      } else if (1e6 <= val && val < 1e9) {
        ret = Math.round(value / 1e6) + postfixes[1];
      } else if (1e9 <= val) {
        ret = Math.round(value / 1e9) + postfixes[2];
      } else {
        // Reached only by NaN, which fails every comparison above.
        ret = "NAN";
      }
    }
    return ret;
  }

}
