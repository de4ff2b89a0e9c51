/*
 * Shows the app's dashboard as a RecyclerView list of cards: recent transactions, the current
 * month's income and expense, text cards, budget progress, a seven-day expense chart, and two
 * cards of buttons that open other screens. Each item in the list is a DashboardDataHolder
 * subclass whose getTypeId picks both the card layout and the ViewHolder class. onCreateViewHolder
 * inflates the layout and builds the holder once, and the holder wires its click listeners and
 * static setup in its constructor. onBindViewHolder then casts the item to the matching value
 * class and passes it to that holder's apply, which must fully reset every view it touches,
 * because holders are recycled between items.
 */
package com.dalvenia.money.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.DonateActivity;
import com.dalvenia.money.R;
import com.dalvenia.money.SettingsActivity;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.activity.feedback.EmailFeedbackActivity;
import com.dalvenia.money.activity.feedback.PromoteTranslationActivity;
import com.dalvenia.money.activity.importexport.ImportExportActivity;
import com.dalvenia.money.activity.report.BudgetWatchSummaryActivity;
import com.dalvenia.money.activity.report.MonthlySummaryActivity;
import com.dalvenia.money.activity.report.OverviewReportActivity;
import com.dalvenia.money.activity.report.monthlydots.MonthlyDotsActivity;
import com.dalvenia.money.activity.scheduling.TsrListActivity;
import com.dalvenia.money.activity.videotutorials.VideoListActivity;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.Transaction;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.ui.SimpleProgressBar;
import com.dalvenia.money.ui.TimeScale;
import com.dalvenia.money.utils.WatchSavingCalculator;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.PlotUtils;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one shared Context, used for inflating, for resources, for preferences and as the source
 * of every startActivity call, plus the list of card items it renders.
 */
public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.ViewHolder> {
    /**
     * View type ids. Each value class returns one of these from getTypeId, and onCreateViewHolder
     * and onBindViewHolder switch on them, so a new card type needs a constant, a value class, a
     * layout case and a bind case.
     */
    public static final int TRANSACTIONS = 0;
    public static final int MONTH_STATE = 1;
    public static final int STRINGVALUE = 2;
    public static final int BUDGETS = 3;
    public static final int TOOLBOX = 4;
    public static final int CONTACTSUPPORT = 5;
    public static final int CHART = 6;
    private static final String TAG = "DashboardAdapter";

    private final Context mContext;
    /**
     * Not final, because setData swaps it. The adapter keeps whatever list it is given and does
     * not copy it.
     */
    private List<DashboardDataHolder> mData;


    public DashboardAdapter(Context context, List<DashboardDataHolder> data) {
        mContext = context;
        mData = data;
    }

    /**
     * Maps a view type id to its card layout and holder class. Each holder's constructor finds its
     * views and attaches its listeners at this point, so that work runs once per holder rather
     * than once per bind.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder holder;
        View v;
        switch (viewType) {
            case TRANSACTIONS:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_transactions, viewGroup, false);
                holder = new TransactionsViewHolder(v);
                break;
            case MONTH_STATE:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_monthstate, viewGroup, false);
                holder = new MonthStateViewHolder(v);
                break;
            case STRINGVALUE:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_strings, viewGroup, false);
                holder = new StringsViewHolder(v);
                break;
            case BUDGETS:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_budgets, viewGroup, false);
                holder = new BudgetsViewHolder(v);
                break;
            case TOOLBOX:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_toolbox, viewGroup, false);
                holder = new ToolboxViewHolder(v);
                break;
            case CONTACTSUPPORT:
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_contactsupport, viewGroup, false);
                holder = new ContactSupportViewHolder(v);
                break;
            case CHART:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_chart, viewGroup, false);
                holder = new ChartViewHolder(v);
                break;
            // An item whose getTypeId returns an id with no case here stops the list from
            // building, rather than showing an empty card.
            default:
                throw new IllegalArgumentException("Not implemented view type: " + viewType);
        }

        return holder;
    }

    /**
     * The view type of the holder comes from getItemViewType for the same position, so the cast of
     * mData.get(position) to the value class of that type succeeds as long as each value class
     * returns its own constant.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        switch (viewHolder.getItemViewType()) {
            case TRANSACTIONS:
                TransactionsViewHolder holder = ((TransactionsViewHolder) viewHolder);
                TransactionValues value = (TransactionValues) mData.get(position);

                holder.apply(value);
                break;
            case MONTH_STATE:
                MonthStateViewHolder holder1 = ((MonthStateViewHolder) viewHolder);
                MonthStateValues value1 = (MonthStateValues) mData.get(position);

                holder1.apply(value1);
                break;
            case STRINGVALUE:
                StringsViewHolder holder2 = ((StringsViewHolder) viewHolder);
                StringsValue value2 = (StringsValue) mData.get(position);

                holder2.apply(value2);
                break;
            case BUDGETS:
                BudgetsViewHolder holder3 = ((BudgetsViewHolder) viewHolder);
                BudgetsValue value3 = (BudgetsValue) mData.get(position);

                holder3.apply(value3);
                break;
            case TOOLBOX:
                ToolboxViewHolder holder4 = ((ToolboxViewHolder) viewHolder);
                ToolboxValues values4 = (ToolboxValues) mData.get(position);

                holder4.apply(values4);
                break;
            case CHART:
                ChartViewHolder holder6 = ((ChartViewHolder) viewHolder);
                ChartValues values6 = (ChartValues) mData.get(position);

                holder6.apply(values6);
                break;
            // CONTACTSUPPORT, like any other unlisted type, lands here, so its holder keeps only
            // what its constructor set up.
            default:

        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Delegates to the item itself, so the order and mix of cards is decided entirely by the list
     * contents.
     */
    @Override
    public int getItemViewType(int position) {
        return mData.get(position).getTypeId();
    }

    /**
     * Returns the live list, so changes made through it show in the adapter once RecyclerView is
     * notified.
     */
    public List<DashboardDataHolder> getData() {
        return mData;
    }

    /**
     * Only replaces the reference. RecyclerView is not told of the change, so the caller has to
     * issue a notify call afterwards.
     */
    public void setData(List<DashboardDataHolder> mData) {
        this.mData = mData;
    }

    /**
     * Card with up to three recent transactions. Three row views are built once in the constructor
     * and then shown, filled or hidden by apply.
     */
    public class TransactionsViewHolder extends ViewHolder {
        private List<TransactionViews> transactionViews = new ArrayList<>();
        private LinearLayout transactionsContainer;
        private TextView title;
        private ProgressBar progress;
        private TextView failsafeText;
        private Button readmore;
        private Button calendarButton;

        public TransactionsViewHolder(View v) {
            super(v);

            transactionsContainer = (LinearLayout) v.findViewById(R.id.card_transactions_container);
            title = (TextView) v.findViewById(R.id.card_transactions_title);
            progress = (ProgressBar) v.findViewById(R.id.card_transactions_progress);
            failsafeText = (TextView) v.findViewById(R.id.card_transactions_failsafe);
            readmore = (Button) v.findViewById(R.id.card_transactions_readmore);
            calendarButton = (Button) v.findViewById(R.id.card_transactions_calenadar);

            readmore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, TransactionListViewActivity.class);
                    mContext.startActivity(intent);
                }
            });

            calendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, MonthlyDotsActivity.class);
                    mContext.startActivity(intent);
                }
            });

            // Builds exactly three compact rows, which caps how many transactions this card can
            // show. Each row's child views are cached in a TransactionViews entry, in the same
            // order as the rows, so apply can fill them without lookups.
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < 3; i++) {

                View transactionView = inflater.inflate(
                        R.layout.listitem_transaction_compact, null);

                TransactionViews views = new TransactionViews();
                transactionViews.add(views);

                views.amount = (TextView) transactionView
                        .findViewById(R.id.transaction_listitem_value);
                views.description = (TextView) transactionView
                        .findViewById(R.id.transaction_listitem_description);
                views.time = (TextView) transactionView
                        .findViewById(R.id.transaction_listitem_time);
                views.flagged = transactionView
                        .findViewById(R.id.transaction_listitem_flag_check);
                views.recurring = transactionView
                        .findViewById(R.id.transaction_listitem_flag_repeat);
                views.from = (TextView) transactionView
                        .findViewById(R.id.transaction_listitem_from);
                views.fromIcon = (ImageView) transactionView
                        .findViewById(R.id.transaction_listitem_fromicon);
                views.to = (TextView) transactionView
                        .findViewById(R.id.transaction_listitem_to);
                views.toIcon = (ImageView) transactionView
                        .findViewById(R.id.transaction_listitem_toicon);
                views.container = transactionView;

                // The rows sit in their own container, so the per-row separator is hidden for good
                // at build time.
                transactionView.findViewById(R.id.transaction_listitem_separator).setVisibility(View.GONE);

                transactionsContainer.addView(transactionView);
            }
        }

        /**
         * Has three states. A null list means the data is still loading, so only the spinner
         * shows. An empty list shows the failsafe text. Otherwise the rows are filled. Every
         * branch sets visibility on every view it uses, which clears state left over from an
         * earlier bind.
         */
        public void apply(TransactionValues value) {
            if (value.transactions == null) {
                transactionsContainer.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                failsafeText.setVisibility(View.GONE);
                readmore.setVisibility(View.GONE);
                calendarButton.setVisibility(View.GONE);
            } else {
                progress.setVisibility(View.GONE);
                readmore.setVisibility(View.VISIBLE);
                calendarButton.setVisibility(View.VISIBLE);

                // Loaded but empty: the buttons stay visible while the row container is hidden in
                // favour of the failsafe message.
                if(value.transactions.size() == 0) {
                    failsafeText.setVisibility(View.VISIBLE);
                    transactionsContainer.setVisibility(View.GONE);
                } else {
                    failsafeText.setVisibility(View.GONE);
                    transactionsContainer.setVisibility(View.VISIBLE);

                    // Icon drawables and their round background shapes are looked up by index in
                    // two resource arrays, using the icon and color indices stored on each
                    // transaction.
                    TypedArray icons = mContext.getResources().obtainTypedArray(R.array.icons);
                    TypedArray iconsColors = mContext.getResources().obtainTypedArray(R.array.icon_color_shapes);
                    int i = 0;
                    // Walks the three cached rows with i as the index into the list. With two
                    // transactions, rows 0 and 1 are filled and row 2 is hidden. Hidden rows skip
                    // the increment, so i never passes the list size.
                    for (TransactionViews views : transactionViews) {
                        if (i >= value.transactions.size()) {
                            views.container.setVisibility(View.GONE);
                            continue;
                        }

                        views.container.setVisibility(View.VISIBLE);

                        Transaction transaction = value.transactions.get(i);

                        // The repeat marker shows only for transactions that carry a related
                        // scheduled-entry id.
                        views.recurring.setVisibility(transaction
                                .getRelatedTsrId() == null ? View.GONE
                                : View.VISIBLE);
                        views.to.setText(transaction.getToName());
                        views
                                .time
                                .setText(StringUtils.formatDate(transaction.getTime()));
                        views.from.setText(transaction.getFromName());
                        // Any non-zero check flag shows the marker. INVISIBLE, unlike GONE, keeps
                        // its space so rows stay aligned.
                        views.flagged.setVisibility(transaction.getCheckflag() != 0 ? View.VISIBLE
                                : View.INVISIBLE);
                        views.amount.setText(StringUtils.format(transaction.getAmount()));
                        views.description.setText(transaction.getComment());

                        Drawable fromIconDrawable = icons.getDrawable(transaction.getFromIcon());
                        views.fromIcon.setImageDrawable(fromIconDrawable);

                        // If the color index has no resource in the shapes array, the grey round
                        // shape is used instead.
                        int fromIconResource = iconsColors.getResourceId(transaction.getFromIconColor(), R.drawable.shape_round_grey);
                        views.fromIcon.setBackgroundResource(fromIconResource);

                        Drawable toIconDrawable = icons.getDrawable(transaction.getToIcon());
                        views.toIcon.setImageDrawable(toIconDrawable);

                        int toIconResource = iconsColors.getResourceId(transaction.getToIconColor(), R.drawable.shape_round_grey);
                        views.toIcon.setBackgroundResource(toIconResource);

                        i++;
                    }

                    // Both TypedArrays are recycled only in the branch that obtained them, once
                    // every row is filled.
                    icons.recycle();
                    iconsColors.recycle();
                }
            }
        }
    }

    /**
     * Common base type so that a single adapter can hold every card holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Card for the current month: income, expense and balance figures, a time scale over the
     * month, and a two-bar progress comparing expense with income.
     */
    public class MonthStateViewHolder extends ViewHolder {
        TextView income;
        TextView expense;
        TextView balance;
        TimeScale timeScale;
        SimpleProgressBar progress;

        public MonthStateViewHolder(View v) {
            super(v);

            income = (TextView) v.findViewById(R.id.card_monthstate_income);
            expense = (TextView) v.findViewById(R.id.card_monthstate_expense);
            balance = (TextView) v.findViewById(R.id.card_monthstate_balance);
            timeScale = (TimeScale) v.findViewById(R.id.card_monthstate_timeline);
            progress = (SimpleProgressBar) v.findViewById(R.id.card_monthstate_progress);

            v.findViewById(R.id.card_monthstate_monthlyreport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, MonthlySummaryActivity.class);
                    mContext.startActivity(intent);
                }
            });

            v.findViewById(R.id.card_monthstate_summary).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, OverviewReportActivity.class);
                    mContext.startActivity(intent);
                }
            });


            // The month range is computed once, from the time the holder is built, and is not
            // refreshed in apply.
            Long[] firstLastMs = WatchUtils.calculateFirstLastMs(mContext, WatchBase.MONTH, System.currentTimeMillis(), 1);
            ((TimeScale) timeScale).setFrom(firstLastMs[0]);
            ((TimeScale) timeScale).setTo(firstLastMs[1]);
            ((TimeScale) timeScale).setHead(true);
            // Geometry of the primary bar is set once here. apply only changes maxima, progress
            // and color.
            progress.setPrimaryRelativeHeight(1.0 / 3.0);
            progress.setPrimaryRelativePosition(1.0);
        }

        public void apply(MonthStateValues value) {
            // If either figure is missing, all three texts show a dash and both bars go to zero,
            // so a recycled holder shows no stale numbers.
            if (value.expense == null || value.income == null) {
                expense.setText("-");
                income.setText("-");
                balance.setText("-");

                progress.setPrimaryProgress(0);
                progress.setSecondaryProgress(0);
            } else {
                expense.setText(StringUtils.format(value.expense));
                income.setText(StringUtils.format(value.income));
                // The balance can be negative when expense exceeds income.
                balance.setText(StringUtils.format(value.income - value.expense));

                // Both bars share the larger of the two figures as their maximum, so the larger
                // one fills the bar. For example, income 2000 and expense 1500 give a maximum of
                // 2000, an expense bar at 75% and a full income bar.
                progress.setPrimaryMax(value.income > value.expense ? value.income : value.expense);
                progress.setPrimaryProgress(value.expense);

                progress.setSecondaryMax(progress.getPrimaryMax());
                progress.setSecondaryProgress(value.income);

                progress.invalidate();
                progress.setPrimaryColor(mContext.getResources().getColor(R.color.blue));
            }
        }
    }

    /**
     * Generic card with a title, lines of text, an optional background tint and an optional click
     * action on the text.
     */
    public class StringsViewHolder extends ViewHolder {
        TextView title;
        TextView content;
        CardView card;
        /**
         * Captured before any bind changes it, so a recycled card that was tinted can get its
         * original background back.
         */
        private final ColorStateList defaultCardColor;

        public StringsViewHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.card_strings_title);
            content = (TextView) v.findViewById(R.id.card_strings_string);
            card = (CardView) v.findViewById(R.id.cardview);
            defaultCardColor = card.getCardBackgroundColor();
        }

        public void apply(StringsValue value) {
            title.setText(value.title);

            // A null list leaves the content text untouched. A non-null one is shown with one
            // entry per line.
            if (value.strings != null) {
                content.setText(StringUtils.join(value.strings.toArray(), "\n"));
            }

            // Zero means no tint and restores the default. Because zero is also fully transparent
            // black, a transparent card cannot be requested.
            if (value.cardBackgroundColor != 0) {
                card.setCardBackgroundColor(value.cardBackgroundColor);
            } else {
                card.setCardBackgroundColor(defaultCardColor);
            }

            // Set on every bind so a listener from an earlier item does not carry over. A null
            // listener means no callback runs.
            content.setOnClickListener(value.onClickListener);
        }
    }

    /**
     * Cached child views of one compact transaction row, with container being the row's root view
     * used to show or hide the whole row.
     */
    public class TransactionViews {
        TextView amount;
        TextView description;
        TextView time;
        View container;
        View flagged;
        View recurring;

        TextView from;
        ImageView fromIcon;
        TextView to;
        ImageView toIcon;
    }

    /**
     * Base for every dashboard card item. getTypeId selects the layout and holder used to render
     * it.
     */
    public abstract static class DashboardDataHolder {
        public String title;

        public abstract int getTypeId();
    }

    public static class TransactionValues extends DashboardDataHolder {
        /**
         * Null means still loading, and an empty list means there is nothing to show, as handled
         * in TransactionsViewHolder.apply.
         */
        List<Transaction> transactions;

        public TransactionValues(String title, List<Transaction> transactions) {
            this.title = title;
            this.transactions = transactions;
        }

        @Override
        public int getTypeId() {
            return TRANSACTIONS;
        }
    }

    public static class StringsValue extends DashboardDataHolder {
        /**
         * A color int, where zero means the card keeps its default background.
         */
        @ColorInt
        int cardBackgroundColor;
        List<String> strings;

        View.OnClickListener onClickListener;

        public StringsValue(@ColorInt int color, String title, List<String> strings) {
            this.cardBackgroundColor = color;
            this.title = title;
            this.strings = strings;
        }

        public StringsValue(@ColorInt int color, String title, List<String> strings, View.OnClickListener onClickListener) {
            this.cardBackgroundColor = color;
            this.title = title;
            this.strings = strings;
            this.onClickListener = onClickListener;
        }

        @Override
        public int getTypeId() {
            return STRINGVALUE;
        }
    }

    public static class MonthStateValues extends DashboardDataHolder {
        /**
         * Boxed so that null can mark figures that are not available. If either one is null, the
         * card shows dashes.
         */
        Double income;
        Double expense;

        public MonthStateValues(Double income, Double expense) {
            this.income = income;
            this.expense = expense;
        }

        @Override
        public int getTypeId() {
            return MONTH_STATE;
        }
    }

    public static class ChartValues extends DashboardDataHolder {
        /**
         * Iterated directly by ChartViewHolder.apply, so it must not be null.
         */
        List<Transaction> transactions;
        String text;

        public ChartValues(List<Transaction> transactions, String text) {
            this.transactions = transactions;
            this.text = text;
        }

        @Override
        public int getTypeId() {
            return CHART;
        }
    }

    /**
     * Card for the monthly budget: spent against total, the percent used, and a bar colored by
     * saving state next to a bar showing how much of the period has passed.
     */
    public class BudgetsViewHolder extends ViewHolder {
        TextView left;
        TextView right;
        TextView failsafe;
        Button more;
        SimpleProgressBar progress;
        TimeScale timeScale;

        public BudgetsViewHolder(View v) {
            super(v);

            v.findViewById(R.id.card_budgets_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, BudgetWatchSummaryActivity.class);
                    mContext.startActivity(intent);
                }
            });

            left = (TextView) v.findViewById(R.id.card_budgets_left);
            right = (TextView) v.findViewById(R.id.card_budgets_right);
            failsafe = (TextView) v.findViewById(R.id.card_budgets_failsafe);
            more = (Button) v.findViewById(R.id.card_budgets_more);
            progress = (SimpleProgressBar) v.findViewById(R.id.card_budgets_progress);
            timeScale = (TimeScale) v.findViewById(R.id.card_budgets_timeline);
            ((TimeScale) timeScale).setFirstDayOfMonth(1);
        }

        public void apply(BudgetsValue value) {
            // Exact comparison with zero: only when both figures are zero does the card hide its
            // content and show the failsafe text.
            if (0.0 == value.currentBudgetValue && 0.0 == value.totalAmount) {
                timeScale.setVisibility(View.GONE);
                left.setVisibility(View.GONE);
                right.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                more.setVisibility(View.GONE);

                failsafe.setVisibility(View.VISIBLE);
            } else {
                timeScale.setVisibility(View.VISIBLE);
                left.setVisibility(View.VISIBLE);
                right.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                more.setVisibility(View.VISIBLE);

                failsafe.setVisibility(View.GONE);

                // Unlike the month card, the period here is taken from preferences and recomputed
                // on every bind.
                Long[] firstLastMs = WatchUtils.calculateFirstLastMsFromPrefs(mContext, WatchBase.MONTH, System.currentTimeMillis());
                ((TimeScale) timeScale).setFrom(firstLastMs[0]);
                ((TimeScale) timeScale).setTo(firstLastMs[1]);
                ((TimeScale) timeScale).setHead(true);

                // For example, 150 spent of 600 shows "150 / 600" on the left and 25% on the
                // right.
                left.setText(StringUtils.format(value.currentBudgetValue) + " / " + StringUtils.format(value.totalAmount));
                right.setText(StringUtils.formatPercent(value.currentBudgetValue / value.totalAmount * 100));

                progress.setPrimaryMax(value.totalAmount);
                progress.setPrimaryProgress(value.currentBudgetValue);

                // The saving state's type indexes a color array. If that entry has no color, grey
                // is used.
                WatchSavingState state = WatchSavingCalculator.calculateSaveState(mContext, value.currentBudgetValue, value.totalAmount, WatchBase.MONTH, firstLastMs[0], firstLastMs[1]);
                TypedArray progressColors = mContext.getResources().obtainTypedArray(R.array.watch_savestate_colors);
                int color = progressColors.getColor(state.getType(), mContext.getResources().getColor(R.color.grey));

                // Share of the period already elapsed, as a percent. For a 30-day period with 15
                // days gone, this gives 50, shown against the secondary maximum of 100.
                double timePercent = (System.currentTimeMillis() * 1.0 - firstLastMs[0]) / ((double) (firstLastMs[1] - firstLastMs[0])) * 100.0;
                progress.setSecondaryProgress(timePercent);

                progress.setSecondaryMax(100);

                progress.setPrimaryColor(color);
                progressColors.recycle();
            }
        }
    }

    /**
     * Values are plain doubles, so no null state exists. Zero for both current and total triggers
     * the failsafe view.
     */
    public static class BudgetsValue extends DashboardDataHolder {
        double currentBudgetValue;
        double totalAmount;
        double speindgsOutOfBudget;

        public BudgetsValue(double currentBudgetValue, double totalAmount, double speindgsOutOfBudget) {
            this.currentBudgetValue = currentBudgetValue;
            this.totalAmount = totalAmount;
            this.speindgsOutOfBudget = speindgsOutOfBudget;
        }

        @Override
        public int getTypeId() {
            return BUDGETS;
        }
    }

    /**
     * Card of fixed buttons, each opening another screen. It holds no data.
     */
    public class ToolboxViewHolder extends ViewHolder {
        public ToolboxViewHolder(View v) {
            super(v);

            v.findViewById(R.id.card_toolbox_tsr).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, TsrListActivity.class);
                    mContext.startActivity(intent);
                }
            });

            v.findViewById(R.id.card_toolbox_importexport).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ImportExportActivity.class);
                    mContext.startActivity(intent);
                }
            });

            v.findViewById(R.id.card_toolbox_tube).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, VideoListActivity.class);
                    mContext.startActivity(intent);
                }
            });

            v.findViewById(R.id.card_toolbox_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, SettingsActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }

        /**
         * Nothing to bind, because the card's content never changes.
         */
        public void apply(ToolboxValues values) {

        }
    }

    /**
     * Marker item that carries only its type id.
     */
    public static class ToolboxValues extends DashboardDataHolder {

        @Override
        public int getTypeId() {
            return TOOLBOX;
        }
    }

    /**
     * Card of fixed buttons for feedback, translation and donation. The adapter has no bind case
     * for this type.
     */
    public class ContactSupportViewHolder extends ViewHolder {
        public ContactSupportViewHolder(View v) {
            super(v);

            v.findViewById(R.id.card_contactsupport_feedback).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, EmailFeedbackActivity.class);
                    mContext.startActivity(intent);
                }
            });

            v.findViewById(R.id.card_contactsupport_translate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, PromoteTranslationActivity.class);
                    mContext.startActivity(intent);
                }
            });

            v.findViewById(R.id.card_contactsupport_donation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, DonateActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }

        public void apply(ToolboxValues values) {

        }
    }

    /**
     * Marker item that carries only its type id.
     */
    public static class ContactSupportValues extends DashboardDataHolder {

        @Override
        public int getTypeId() {
            return CONTACTSUPPORT;
        }
    }

    /**
     * Bar chart of the last seven days' expenses in the default currency, with a dashed line at
     * the daily average. The bar at index 1 is six days ago, and the bar at index 7 is today.
     */
    public class ChartViewHolder extends ViewHolder {
        private static final String LOGTAG = "CVH";
        TextView title;
        TextView text;
        XYPlot plot;

        /**
         * Read once per holder. It filters which transactions count and appears in the card title.
         */
        private final String defaultCurrency;
        /**
         * Calendar day of the week (1 is Sunday) at construction. The domain label formatter uses
         * it so that bar 7 is labeled with today.
         */
        int dow;

        public ChartViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.card_chart_title);
            text = (TextView) v.findViewById(R.id.card_chart_string);
            plot = (XYPlot) v.findViewById(R.id.card_chart_chart);
            defaultCurrency = PreferenceManager.getDefaultSharedPreferences(mContext)
            .getString("default_currency", mContext.getResources().getString(R.string.pref_default_currency));
            title.setText(mContext.getResources().getString(R.string.card_avgchart_title, defaultCurrency));

            PlotUtils.setupPlotFormat(plot);

            // The domain and range origin lines, grids and origin labels are all painted
            // transparent, leaving only the bars, the average line and the weekday labels visible.
            Paint transparent = new Paint();
            transparent.setColor(Color.TRANSPARENT);

            plot.getGraphWidget().setDomainOriginLinePaint(transparent);
            plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
            plot.getGraphWidget().getDomainSubGridLinePaint().setColor(Color.TRANSPARENT);
            plot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.TRANSPARENT);

            plot.getGraphWidget().setRangeOriginLabelPaint(transparent);
            plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
            plot.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.TRANSPARENT);
            plot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.TRANSPARENT);

            // A 15 dp left margin, converted to pixels with the display density.
            plot.getGraphWidget().setMarginLeft(Math.round(15 * plot.getContext().getResources().getDisplayMetrics().density));

            // Called with 0 and 9, the same domain bounds that apply sets for its ten points.
            PlotUtils.buildFailsafeZero(mContext, plot, 0, 9);

            plot.getLayoutManager().remove(plot.getLegendWidget());

            // Stored as a string preference holding a Calendar day number. The default "1" is
            // Sunday, and a value that is not a number throws when the holder is built.
            final int firstDayOfWeek = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("first_day_of_week", "1"));

            // The locale's short weekday names are indexed by Calendar day numbers 1 to 7.
            String[] oldWeekDays = DateFormatSymbols.getInstance(mContext.getResources().getConfiguration().locale).getShortWeekdays();
            final String[] weekDays = new String[7];

            // Rotates the names so that labels start at the chosen first day. With firstDayOfWeek
            // 2, i=0 reads index 2 (Monday), and i=6 reads index 1+(7%7)=1 (Sunday).
            for (int i = 0; i < 7; i++) {
                weekDays[i] = oldWeekDays[1 + (i+firstDayOfWeek-1) % 7];
            }

            final List<String> labels = new ArrayList<>();
            labels.addAll(Arrays.asList(weekDays));

            // One domain step per bar, so every index gets its own tick and label.
            plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            dow = cal.get(Calendar.DAY_OF_WEEK);

            // Each tap advances dow by one and redraws, which shifts every weekday label by one.
            // The formatter takes dow modulo the week, so values past 7 still resolve.
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dow++;
                    text.setText("Day of week: " + dow);
                    plot.invalidate();
                }
            });

            // Example with firstDayOfWeek 2 and dow 4: index 7 gives (7+4-2+7)%7 = 2, and
            // labels[2] is oldWeekDays[1+(3%7)] = oldWeekDays[4], the same weekday as dow, so
            // today's bar carries today's name.
            plot.setDomainValueFormat(new Format() {
                @Override
                public StringBuffer format(Object o, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                    int idx = (int) Math.round(Double.parseDouble(o.toString()));

                    // The domain value is a bar index. Index 0 and indexes above labels.size()
                    // (the padding points) get no label. Labels start at the first day of week, so
                    // index 1..7 picks labels[(idx + dow - firstDayOfWeek) mod 7].
                    return idx != 0 && idx <= labels.size() ?
                            stringBuffer.append(labels.get((idx + dow - firstDayOfWeek + labels.size()) % labels.size())) :
                            stringBuffer;
                }

                // Reverse lookup of a label: an empty string maps to 0, and any other string maps
                // to its position in labels, or -1 if it is not there.
                @Override
                public Object parseObject(String s, ParsePosition parsePosition) {
                    return s.isEmpty() ? 0 : labels.indexOf(s);
                }
            });
        }

        /**
         * Rebuilds the whole chart from the given transactions on every bind. It sums expenses per
         * day for the last seven days, pads the values to ten points, fixes the axis bounds, adds
         * one colored bar series per point and then the average line.
         */
        public void apply(ChartValues value) {
            // Removes the series left from an earlier bind, since the plot belongs to a recycled
            // holder.
            Iterator<XYSeries> it = plot.getSeriesSet().iterator();
            while (it.hasNext()) {
                plot.removeSeries(it.next());
            }

            Map<Long, Double> valuesByDay = new HashMap<Long, Double>() {

            };

            double sum = 0;
            double count = 0;
            double max = 0;

            Calendar cal = Calendar.getInstance();

            // Seeds exactly seven keys, today and the six days before it, each at zero and
            // normalized with WatchUtils.resetDay. Transaction times go through the same call
            // below, so a match depends only on that normalization.
            for (int i = 0; i < 7; i++) {
                cal.setTimeInMillis(System.currentTimeMillis());
                WatchUtils.resetDay(cal);
                cal.add(Calendar.DAY_OF_YEAR, -i);
                valuesByDay.put(cal.getTimeInMillis(), 0.0);
            }

            for (Transaction t : value.transactions) {
                // Only counts transactions whose source and target currency are the same and equal
                // to the default currency, so amounts can be added without conversion.
                if (!t.getSrcCurrency().equals(t.getDstCurrency()) || (!defaultCurrency.equals(t.getSrcCurrency()))) {
                    continue;
                }

                // Only transfers into an expense account count as spending.
                if (!t.getToType().equals(AccountType.EXPENSE)) {
                    Log.d(LOGTAG, "skipped NOT EXPENSE: " + t.toString());
                    continue;
                }

                cal.setTime(t.getTime());
                WatchUtils.resetDay(cal);

                if (cal.after(new Date())) {
                    Log.d(LOGTAG, "skipped FUTURE: " + t.toString());
                    continue;
                }

                long dayTime = cal.getTimeInMillis();

                // Any normalized day that is not one of the seven seeded keys is dropped, which
                // removes everything outside the week.
                if (!valuesByDay.containsKey(dayTime)) {
                    Log.d(LOGTAG, "skipped TIME ERROR: " + t.toString());
                    continue;
                }

                // Adds the amount to that day's running total. The sum and count kept here are
                // replaced after the loop.
                valuesByDay.put(dayTime, valuesByDay.get(dayTime) + t.getAmount());

                sum += t.getAmount();
                count++;

                // Tracks the largest single transaction, not the largest day total, and it is used
                // only to pick the range step.
                if (max < t.getAmount()) {
                    max = t.getAmount();
                }
            }

            for (Long day : valuesByDay.keySet()) {
                Log.i(LOGTAG, String.format("%s: %f ", new Date(day).toString(), valuesByDay.get(day)));
            }

            // Sorting the day keys in ascending time order puts the oldest day first and today
            // last.
            List<Long> dates = new ArrayList<>(valuesByDay.keySet());
            Collections.sort(dates);

            // Step is 10 to the power of (rounded log10(max) minus 1). For max 350, log10 is about
            // 2.54, which rounds to 3, giving a step of 100. For max 20 the step is 1. The guard
            // avoids log10 of zero.
            if (max > 0) {
                float rangeStep = (float) Math.pow(10, Math.round(Math.log10(max)) - 1);
                plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, rangeStep);
            }
            Log.i(LOGTAG, "max: " + max);

            // Ten points: a zero at index 0, the seven days at 1 to 7, and two zeros at 8 and 9.
            // The domain bounds and the average line both rely on this layout.
            List<Number> chartValues = new ArrayList<>();

            chartValues.add(0.0);
            for (Long date : dates) {
                chartValues.add(valuesByDay.get(date));
            }
            chartValues.add(0.0);
            chartValues.add(0.0);

            // Pins the domain to exactly 0 to 9 so the padding points frame the seven bars.
            plot.setDomainLeftMin(0);
            plot.setDomainLeftMax(0);
            plot.setDomainRightMin(9);
            plot.setDomainRightMax(9);

            // Largest point value. The zeros in the list keep it at zero or above, and it becomes
            // both the top of the range and the scale for bar colors.
            double dailyMax = 0;
            for (int i = 0; i < chartValues.size(); i++) {
                if (!(dailyMax > chartValues.get(i).doubleValue())) {
                    dailyMax = chartValues.get(i).doubleValue();
                }
            }

            // The range is fixed from 0 to the largest daily total rather than left to auto-scale.
            plot.setRangeTopMin(dailyMax);
            plot.setRangeTopMax(dailyMax);
            plot.setRangeBottomMin(0);
            plot.setRangeBottomMax(0);

            // sum is recomputed over every entry of chartValues, padding included, and count is
            // the seven days, so the average is over them and not the padding.
            count = dates.size();
            sum = 0;
            for (int i = 0; i < chartValues.size(); i++) {
                sum += chartValues.get(i).doubleValue();
            }

            // Each point is its own one-point series, so each bar can get its own color and
            // formatter.
            for (int i = 0; i < chartValues.size(); i++) {
                XYSeries singleExpense = new SimpleXYSeries(Arrays.asList(new Number[] {
                        i
                }), Arrays.asList(new Number[] {
                        chartValues.get(i)
                }), "" + i);

                int barColor = mContext.getResources().getColor(R.color.orange);
                int additionalColor = mContext.getResources().getColor(R.color.red_darker);

                // Blends from orange toward a darker red by the value's share of the largest day.
                // A day at 50 with a maximum of 200 blends 25% of the way. When dailyMax is zero
                // the ratio is 0, which avoids dividing by zero.
                barColor = ColorUtils.blendARGB(barColor, additionalColor, dailyMax > 0 ? (float) chartValues.get(i).floatValue() / (float) dailyMax : 0f);
                BarFormatter barDayFormat = new BarFormatter(barColor, barColor);
                plot.addSeries(singleExpense, barDayFormat);

                plot.getGraphWidget().getDomainLabelPaint().setTextAlign(Paint.Align.CENTER);

                BarRenderer barRenderer = (BarRenderer) plot.getRenderer(BarRenderer.class);
                barRenderer.setBarWidth(40);
            }

            // Horizontal line spanning the whole domain from 0 to 9 at the seven-day average.
            XYSeries weeklyAvg = new SimpleXYSeries(Arrays.asList(new Number[] {
                    0, 9
            }), Arrays.asList(new Number[] {
                    sum / count, sum / count
            }), "Weekly Avg");

            LineAndPointFormatter weeklyAvgFormat = new LineAndPointFormatter();
            weeklyAvgFormat.setPointLabelFormatter(new PointLabelFormatter());
            weeklyAvgFormat.configure(mContext.getApplicationContext(), R.xml.line_formatter_watch);

            Paint textPaint = new Paint();
            textPaint.setColor(mContext.getResources().getColor(R.color.grey_darker));
            textPaint.setTextSize(PixelUtils.dpToPix(10));
            // Right-aligned text ends at the anchor point, so the label at the line's right end
            // draws inside the plot.
            textPaint.setTextAlign(Paint.Align.RIGHT);
            weeklyAvgFormat.getPointLabelFormatter().setTextPaint(textPaint);
            weeklyAvgFormat.getVertexPaint().setStrokeWidth(PixelUtils.dpToPix(0));
            weeklyAvgFormat.getLinePaint().setPathEffect(new DashPathEffect(new float[] {
                    2, 2
            }, 0));

            // Only point 1, the right end at x=9, gets a label: the average formatted as currency,
            // followed by a space as a gap from the end. Point 0 gets an empty string.
            weeklyAvgFormat.setPointLabeler(new PointLabeler() {
                @Override
                public String getLabel(XYSeries xySeries, int i) {
                    String s;

                    switch (i) {
                        case 1:
                            s = StringUtils.formatCurrency(mContext, xySeries.getY(1).doubleValue(), "") + " ";
                            break;
                        default:
                            s = "";
                            break;
                    }

                    return s;
                }
            });

            plot.addSeries(weeklyAvg, weeklyAvgFormat);

            plot.invalidate();

            // The text shows the same average as the line, with 7 as the day count, followed by
            // the item's own text on a new line.
            text.setText(mContext.getString(R.string.card_avg_text, StringUtils.format(sum / count), 7) + "\n" + value.text);
        }
    }
}
