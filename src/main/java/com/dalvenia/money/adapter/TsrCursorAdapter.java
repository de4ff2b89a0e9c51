/*
 * Binds each row of a scheduling-rule cursor into a list item that shows the rule's frequency and
 * day, amount, accounts, trigger history and date range. newView inflates the item and setupHolder
 * attaches a holder with its own TsrWithDetails; bindView refills that object from each row, first
 * through MoneyContentProvider's builder and then from the joined account columns. The schedule
 * day is described one of three ways: a localized weekday, an ordinal day of the month, or a month
 * and day derived from a day-of-year in a shared Calendar pinned to
 * TransactionSchedulingRule.COMMON_YEAR.
 */
package com.dalvenia.money.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.activity.scheduling.TsrEditActivity;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.TransactionSchedulingRule;
import com.dalvenia.money.entity.TsrWithDetails;
import com.dalvenia.money.provider.MoneyContentProvider;

import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class TsrCursorAdapter extends CursorAdapter {

    /**
     * A MessageFormat pattern loaded once from resources; it turns a day number into ordinal text.
     */
    private String ordinalFormatPattern;

    public Calendar cal;

    public TsrCursorAdapter(Context context, Cursor c) {
        // Registers a content observer on the cursor, so data changes reach onContentChanged.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        cal = Calendar.getInstance(context.getResources().getConfiguration().locale);
        // Only DAY_OF_YEAR is changed later, in the common year that YEAR rules count their day
        // in. For example, day 60 is March 1.
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.YEAR, TransactionSchedulingRule.COMMON_YEAR);

        ordinalFormatPattern = context.getString(R.string.tsr_listitem_ordinalformat);
    }


    /**
     * Only delegates to CursorAdapter; this adapter keeps no per-position state to rebuild.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        TsrItemViewHolder holder = (TsrItemViewHolder) v.getTag();

        // Fills the rule fields of the reused TsrWithDetails first; the account name, icon and
        // type setters below then add the joined account columns.
        MoneyContentProvider.TransactionSchedulingRuleBuilder.build(c, holder.tsr);

        holder.tsr.setFromAccountName(c.getString(c.getColumnIndex("fromname")));
        holder.tsr.setFromIcon(c.getInt(c.getColumnIndex("fic")));
        holder.tsr.setFromIconColor(c.getInt(c.getColumnIndex("ficc")));
        holder.tsr.setFromType(AccountType.valueOf(c.getInt(c.getColumnIndex("fromtype"))));

        holder.tsr.setToAccountName(c.getString(c.getColumnIndex("toname")));
        holder.tsr.setToIcon(c.getInt(c.getColumnIndex("tic")));
        holder.tsr.setToIconColor(c.getInt(c.getColumnIndex("ticc")));
        holder.tsr.setToType(AccountType.valueOf(c.getInt(c.getColumnIndex("totype"))));

        Resources res = context.getResources();
        String strDay = "";

        switch (holder.tsr.getFrequencyMode()) {
            // idx is where the rule's day code sits in WEEK_DAY_CODES. A code not in that array
            // gives -1, and weekDays[-1] throws ArrayIndexOutOfBoundsException.
            case WEEK: {
                int idx = new ArrayList<>(Arrays.asList(TsrEditActivity.WEEK_DAY_CODES))
                        .indexOf(holder.tsr.getDayOfInterval());

                DateFormatSymbols symbols = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale);
                String[] oldWeekDays = symbols.getWeekdays();
                String[] weekDays = new String[7];

                // week starts on Monday
                int firstDayOfWeek = 2;

                for (int i = 0; i < 7; i++) {
                    // getWeekdays() holds Sunday to Saturday at indexes 1 to 7, with index 0
                    // unused. With firstDayOfWeek 2: i=0 maps to 2 (Monday), i=5 maps to 7
                    // (Saturday), i=6 maps to 1 (Sunday). idx is therefore read as a Monday-based
                    // index.
                    weekDays[i] = oldWeekDays[(i + firstDayOfWeek - 1) % 7 + 1];
                }

                strDay += weekDays[idx];
                break;
            }
            case MONTH:
                // For example, a day of 15 is formatted through the ordinal pattern.
                strDay += MessageFormat.format(ordinalFormatPattern, holder.tsr.getDayOfInterval());
                break;
            case YEAR:
                cal.set(Calendar.DAY_OF_YEAR, holder.tsr.getDayOfInterval());

                DateFormatSymbols symbols = DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale);
                String[] months = symbols.getMonths();
                // getMonths() is zero-based like Calendar.MONTH, so the value can index it
                // directly.
                String monthName = months[cal.get(Calendar.MONTH)];

                String in = MessageFormat.format(ordinalFormatPattern, cal.get(Calendar.DAY_OF_MONTH));
                // This replaces strDay instead of appending, unlike the other two cases.
                strDay = context.getResources().getString(R.string.tsr_listitem_yearmonth, monthName, in);
                break;
        }

        holder.idView.setText(Long.toString(holder.tsr.getId()));
        // Frequency starts at 1, so frequency 2 selects element 1 of tsr_edit_frequency. The
        // mode's type indexes tsr_edit_mode directly.
        holder.separator.setText(
                res.getStringArray(R.array.tsr_edit_frequency)[holder.tsr.getFrequency() - 1]
                        + " " + res.getStringArray(R.array.tsr_edit_mode)[holder.tsr.getFrequencyMode().getType()]
                        + " " + strDay);
        holder.value.setText(StringUtils.format(holder.tsr.getAmount()));

        // Inactive rules are dimmed to half opacity.
        if (holder.tsr.isActive()) {
            holder.listitemRoot.setAlpha(1.0f);
        } else {
            holder.listitemRoot.setAlpha(0.5f);
        }
        holder.fromText.setText(holder.tsr.getFromAccountName());
        holder.toText.setText(holder.tsr.getToAccountName());

        String last = "";

        String triggerCount;

        String start = "";

        String max = "";

        // A last-trigger time of 0 means the rule has never fired, so the line is left out.
        if (holder.tsr.getLastTrigger().getTime() != 0) {
            last = res.getString(R.string.tsr_listitem_last, StringUtils.formatDate(holder.tsr.getLastTrigger())) + "<br>";
        }

        // Integer.MAX_VALUE stands for no limit, so the line is left out.
        if (holder.tsr.getMaxTriggerCount() != Integer.MAX_VALUE) {
            max = res.getString(R.string.tsr_listitem_maxcount, holder.tsr.getMaxTriggerCount()) + "<br>";
        }

        // Picks a range, end-only or start-only line; with neither date set, start stays empty.
        if (holder.tsr.getStart() != null && holder.tsr.getEnd() != null) {
            start = res.getString(R.string.tsr_listitem_between, StringUtils.formatDate(holder.tsr.getStart()), StringUtils.formatDate(holder.tsr.getEnd())) + "<br>";
        } else if (holder.tsr.getStart() == null && holder.tsr.getEnd() != null) {
            start = res.getString(R.string.tsr_listitem_end, StringUtils.formatDate(holder.tsr.getEnd())) + "<br>";
        } else if (holder.tsr.getStart() != null && holder.tsr.getEnd() == null) {
            start = res.getString(R.string.tsr_listitem_start, StringUtils.formatDate(holder.tsr.getStart())) + "<br>";
        }

        String fmt = res.getString(R.string.tsr_listitem_triggercount);
        // The counter is shown on its own, in italics, in the time view.
        triggerCount = MessageFormat.format(fmt, holder.tsr.getTriggerCounter());

        holder.time.setText(Html.fromHtml("<i>" + triggerCount + "</i>"));

        String mode = "";
        // Each non-empty piece ends in "<br>", so when desc is non-empty its last four characters
        // are that tag. For example, "A<br>B<br>" becomes "A<br>B", while an empty desc is left as
        // it is.
        String desc = mode + last + max + start;
        // strip the trailing "<br>"
        desc = desc.substring(0, desc.length() > 4 ? desc.length() - 4 : desc.length());

        // The rule's own description follows on a new line, but only when it is non-empty.
        holder.description.setText(Html.fromHtml("<i>" + desc + "</i>" + (holder.tsr.getDescription().isEmpty() ? "" :  ("<br>" + holder.tsr.getDescription()))));

        // The view is hidden only when both the generated lines and the rule's description are
        // empty.
        if (desc.isEmpty() && holder.tsr.getDescription().isEmpty()) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
        }

        // load icon and icon color arrays
        TypedArray icons = res.obtainTypedArray(R.array.icons);
        TypedArray iconsColors = res.obtainTypedArray(R.array.icon_color_shapes);

        // The icon and colour numbers index the shared resource arrays; a missing colour falls
        // back to the grey round shape.
        Drawable fromIcon = icons.getDrawable(holder.tsr.getFromIcon());
        holder.fromIcon.setImageDrawable(fromIcon);
        int fromColor = iconsColors.getResourceId(holder.tsr.getFromIconColor(), R.drawable.shape_round_grey);
        holder.fromIcon.setBackgroundResource(fromColor);

        Drawable toIcon = icons.getDrawable(holder.tsr.getToIcon());
        holder.toIcon.setImageDrawable(toIcon);
        int toColor = iconsColors.getResourceId(holder.tsr.getToIconColor(), R.drawable.shape_round_grey);
        holder.toIcon.setBackgroundResource(toColor);

        // recycle typed arrays
        icons.recycle();
        // Recycled after all lookups; a TypedArray must not be read after recycle().
        iconsColors.recycle();

    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.listitem_tsr, parent, false);

        setupHolder(v);

        return v;
    }

    /**
     * Each holder gets its own TsrWithDetails, which bindView overwrites for every row. The holder
     * is returned, as well as tagged, so callers can use it directly.
     */
    protected TsrItemViewHolder setupHolder(View v) {

        TsrItemViewHolder holder = new TsrItemViewHolder();
        holder.tsr = new TsrWithDetails();

        holder.idView = (TextView) v.findViewById(R.id.tsr_listitem_id);
        holder.description = (TextView) v.findViewById(R.id.tsr_listitem_description);
        holder.separator = (TextView) v.findViewById(R.id.tsr_listitem_separator);
        holder.fromIcon = (ImageView) v.findViewById(R.id.tsr_listitem_fromicon);
        holder.toIcon = (ImageView) v.findViewById(R.id.tsr_listitem_toicon);
        holder.fromText = (TextView) v.findViewById(R.id.tsr_listitem_from);
        holder.toText = (TextView) v.findViewById(R.id.tsr_listitem_to);
        holder.value = (TextView) v.findViewById(R.id.tsr_listitem_value);
        holder.time = (TextView) v.findViewById(R.id.tsr_listitem_time);
        holder.listitemRoot = v.findViewById(R.id.tsr_listitem);

        v.setTag(holder);

        return holder;
    }

    public static class TsrItemViewHolder {

        /**
         * Reused across binds, so it holds only the most recently bound row.
         */
        public TsrWithDetails tsr;

        protected TextView idView;
        protected TextView description;
        protected TextView separator;
        protected ImageView fromIcon;
        protected ImageView toIcon;
        protected TextView fromText;
        protected TextView toText;
        protected TextView value;
        protected TextView time;

        protected View listitemRoot;

    }
}
