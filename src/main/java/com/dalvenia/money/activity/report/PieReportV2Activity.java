/*
 * Shows income or expense totals for a period as a pie chart or a list, grouped by account, payer
 * or rating. onCreate fixes the period, either from a month or year string or from the selected
 * account's month, then binds views and starts loading. loadData queries accounts and transactions
 * on a background thread. processTransactions sums the amounts into per-group PieItem lists.
 * updateChart, run on the UI thread, then picks one list and hands it to sortAndShow, which fills
 * both the list adapter and the chart. Tapping a slice or a row opens the filtered transaction
 * list, and returning from it reloads.
 */
package com.dalvenia.money.activity.report;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.dalvenia.lib.ui.DatePickerFragment;
import com.dalvenia.lib.utils.StringUtils;
import com.dalvenia.money.R;
import com.dalvenia.money.TransactionListViewActivity;
import com.dalvenia.money.activitybase.ActivityBase;
import com.dalvenia.money.adapter.report.ReportListAdapter;
import com.dalvenia.money.analytics.Tracker;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.AccountType;
import com.dalvenia.money.entity.WatchBase;
import com.dalvenia.money.provider.Db;
import com.dalvenia.money.provider.MoneyContentProvider;
import com.dalvenia.money.utils.AppState;
import com.dalvenia.money.utils.WatchUtils;
import com.dalvenia.money.utils.ui.MultiLineSegmentFormatter;
import com.dalvenia.money.utils.ui.PlotUtils;
import com.fontawesome.TextAwesome;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds shared state written by the background load and read on the UI thread. The rebuild in
 * loadData, updateChart and drawPie all lock on the activity instance.
 */
public class PieReportV2Activity extends ActivityBase {
    private static final String TAG = PieReportV2Activity.class.getSimpleName();
    /**
     * When set, processTransactions keeps only transactions whose from or to side is this
     * account's id.
     */
    private Account selectedAccount;

    /**
     * Inclusive bounds of the report period in milliseconds. They must be non-null before loadData
     * runs, because it calls toString on both.
     */
    Long fromTime;
    Long toTime;

    /**
     * Item lists rebuilt from scratch by each processTransactions call. Ratings are collected only
     * for expense transactions.
     */
    final List<PieItem> incomeAccounts = new ArrayList<>();
    final List<PieItem> expenseAccounts= new ArrayList<>();
    final List<PieItem> incomePayers= new ArrayList<>();
    final List<PieItem> expensePayers= new ArrayList<>();
    final List<PieItem> ratings = new ArrayList<>();
    /**
     * Filled by loadAccounts. It is used to label and colour account slices and to map tapped
     * slices and rows back to an Account.
     */
    final Map<Long, Account> accountsById = new HashMap<>();

    // set while expenses are shown, cleared when the income view is selected
    boolean incomeMode = true;
    /**
     * True while the list is visible instead of the pie. Toggled only by toggleButton.
     */
    boolean listMode = false;

    View failsafeView;

    TextView incomeText;
    TextView expenseText;
    TextView balanceText;

    RadioGroup incomeExpenseGroup;
    RadioButton incomeSwitch;
    RadioButton expenseSwitch;

    RadioGroup groupingGroup;
    RadioButton categoryRadio;
    RadioButton payerRadio;
    RadioButton ratingRadio;

    View backButton;
    View forwardButton;

    TextAwesome toggleButton;
    ListView listView;

    TextView fromDateText;
    TextView toDateText;

    /**
     * Sums computed in processTransactions. Transfers that are neither income nor expense are left
     * out.
     */
    double incomeTotal;
    double expenseTotal;

    PieChart pieChart;

    ReportListAdapter adapter;

    /**
     * Rating slice colours, indexed by star count with slot 0 for unrated. Being static, they are
     * filled in onCreate before any rating slices are built.
     */
    private static final int[] groupColors = new int[6];
    /**
     * Icon colour indexes matched to groupColors slot by slot. buildRatingSlices copies them into
     * PieItem.colorIndex, which showSlices uses as the icon colour of rows without a stored
     * account.
     */
    private static final int[] colorIndexes = {0, 102, 103, 154, 142, 141};

    /**
     * Grouping in use: 0 groups by account or category, 1 by rating and 2 by payer. The radio
     * listeners, updateChart and both click handlers switch on it.
     */
    private int groupMode = 0;

    /**
     * Maps a label's bytes to a colour index from 100 to 180. It adds up the absolute byte values
     * and takes 100 plus that sum modulo 81. For example, "Ab" gives 65 + 98 = 163, and 163 % 81 =
     * 1, so the index is 101. The result does not depend on byte order, so anagrams share a
     * colour.
     */
    private int hashColorIndex(byte[] bytes) {
        long hash = 0;
        for (int i = 0; i < bytes.length; i++) {
            hash+=Math.abs((long)bytes[i]);
        }
        int index = (int)Math.abs(100 + (hash % 81));
        return index;
    }

    /**
     * One slice or row. The label is also the first line of the chart segment title, which the
     * touch handler parses back. accountId is null for the "other" group and for payer and rating
     * items.
     */
    private class PieItem<T> {
        int sortOrder;
        String label;
        Long accountId;
        double amount;
        int color;
        int colorIndex;
    }

    /**
     * Takes the first line of a segment title, the label without the amount line drawn beneath it,
     * and compares it with each account's trimmed name. It returns null for the "other" slice, for
     * "DELETED" and for any name that does not match.
     */
    private Long findAccountId(final String id) {
        String selected = id.split("\n")[0];
        for(long k : accountsById.keySet()) {
            if (accountsById.get(k).getName().trim().equals(selected)) {
                return k;
            }
        }
        return null;
    }

    /**
     * Rebuilds accountsById from every row of the cursor, keyed by account id. The cursor is
     * closed here.
     */
    private void loadAccounts(Cursor cursor) {
        accountsById.clear();

        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            Account account = MoneyContentProvider.AccountBuilder.build(cursor);
            accountsById.put(account.getId().longValue(), account);
            cursor.moveToNext();
        }
        cursor.close();


    }

    /**
     * Uses the current monthly period. Credit accounts start it on their own report day, while
     * other accounts use the month start from preferences.
     */
    private void setSelectedAccount(Account account) {
        this.selectedAccount = account;
        Long[] period;
        if (account.getType().equals(AccountType.CREDIT)) {
            period = WatchUtils.calculateFirstLastMs(this, WatchBase.MONTH, System.currentTimeMillis(), selectedAccount.getReportDay());
        } else {
            period = WatchUtils.calculateFirstLastMsFromPrefs(this, WatchBase.MONTH, System.currentTimeMillis());
        }
        this.fromTime = period[0];
        this.toTime = period[1];
    }

    /**
     * Turns items into Account rows for the adapter. Known accounts are reused from accountsById,
     * with currentValue overwritten by the slice amount. Any other item becomes a new Account with
     * id -1, the item's label as its name and colorIndex as its icon colour. A new adapter is
     * built on every call, with the percentages based on total.
     */
    private void showSlices(List<PieItem> accounts, double total) {
        List<Account> sortedAccounts = new ArrayList<>();
        for(int i=0; i<accounts.size(); i++) {
            Account a = null;
            if (accountsById.containsKey(accounts.get(i).accountId)) {
                a = accountsById.get(accounts.get(i).accountId);
                a.setCurrentValue((float)accounts.get(i).amount);
            } else {
                a = new Account();
                a.setId(Integer.valueOf(-1));
                a.setCurrentValue((float)accounts.get(i).amount);
                a.setName(accounts.get(i).label);
                a.setIconColor(accounts.get(i).colorIndex);
            }
            sortedAccounts.add(a);
        }
        adapter = new ReportListAdapter(PieReportV2Activity.this, total);
        adapter.setShowPercent(true);
        adapter.setTotal(total);
        adapter.addAll(sortedAccounts);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    enum SortMode {
        VALUE,
        LABEL
    }

    /**
     * Sums the amounts into total before sorting, so drawPie and the list both compute shares from
     * the same total.
     */
    private void sortAndShow(List<PieItem> accounts, SortMode sortMode) {
        double total = 0;
        for (PieItem p : accounts) {
            total += p.amount;
        }
        Comparator comparator = null;
        switch(sortMode) {
            case VALUE:
                comparator = new Comparator<PieItem>() {
                    @Override
                    public int compare(PieItem o1, PieItem o2) {
                        // Sorts by amount, largest first, at 0.001 resolution. For 12.5 against
                        // 3.25 it returns 3250 - 12500 = -9250, so 12.5 comes first. Gaps under
                        // 0.001 count as equal.
                        return (int)(o2.amount*1000-o1.amount*1000);
                    }
                };
                break;
            case LABEL:
                comparator = new Comparator<PieItem>() {
                    @Override
                    public int compare(PieItem o1, PieItem o2) {
                        // Reverse label order, so "5★" comes before "1★". This is used only for
                        // the rating grouping.
                        return o2.label.compareTo(o1.label);
                    }
                };
                break;
            default:
                throw new IllegalArgumentException("Not implemented case: " + sortMode);
        }
        Collections.sort(accounts, comparator);
        showSlices(accounts, total);
        drawPie(accounts, total);
    }

    /**
     * Builds one item per account key. A null key becomes the "other" slice in light grey. An id
     * missing from accountsById becomes "DELETED" with icon index 0. Otherwise the account's icon
     * index picks the colour: indexes below 100 use icon_colors, and 100 or more use
     * icon_colors_v2 at index minus 100, with grey as the default value.
     */
    private void buildAccountSlices(Map<Long, Double> map, List<PieItem> dest) {
        TypedArray array = getResources().obtainTypedArray(R.array.icon_colors);
        TypedArray array2 = getResources().obtainTypedArray(R.array.icon_colors_v2);

        for (Long accountId : map.keySet()) {
            PieItem item = new PieItem();
            item.accountId = accountId;

            int color = 0;
            if (accountId == null) {
                item.label = getString(R.string.importexport_import_other);
                color = getResources().getColor(R.color.grey_light);
            } else {
                int iconIndex = 0;
                if (accountsById.get(accountId) == null) {
                    item.label = "DELETED";
                } else {
                    item.label = accountsById.get(accountId).getName();
                    iconIndex = accountsById.get(accountId).getIconColor();
                }
                if (iconIndex < 100) {
                    color = array.getColor(iconIndex, getResources().getColor(R.color.grey));
                } else {
                    color = array2.getColor(iconIndex-100, getResources().getColor(R.color.grey));
                }
            }

            item.color = color;
            item.amount = map.get(accountId);

            dest.add(item);
        }

        // TypedArrays obtained from resources must be recycled once read.
        array.recycle();
        array2.recycle();
    }

    /**
     * Turns a slice or row label back into the payer filter. It keeps the first line, and the
     * "other" label becomes null, matching the empty-payer group that buildPayerSlices renames.
     */
    private String cleanPayerName(String selected) {
        selected = selected.split("\n")[0];
        return selected.equals(getString(R.string.importexport_import_other)) ? null : selected;
    }

    /**
     * Reads every transaction in the period and sorts it into income, expense or internal
     * movement, adding amounts into keyed maps. Null payers use the key "", and null ratings and
     * null from-ids stay as null keys. The maps are then turned into the five item lists.
     */
    private void processTransactions(Cursor cursor) {
        incomeAccounts.clear();
        expenseAccounts.clear();
        incomePayers.clear();
        expensePayers.clear();
        ratings.clear();

        Map<Long, Double> incomeMap = new HashMap<>();
        Map<Long, Double> expenseMap = new HashMap<>();

        Map<String, Double> incomePayerMap = new HashMap<>();
        Map<String, Double> expensePayerMap = new HashMap<>();

        Map<Integer, Double> ratingMap = new HashMap<>();

        cursor.moveToFirst();

        int amountColumn = cursor.getColumnIndex("amount");
        int fromTypeColumn = cursor.getColumnIndex("fromtype");
        int toTypeColumn = cursor.getColumnIndex("totype");
        int fromIdColumn = cursor.getColumnIndex("fromid");
        int toIdColumn = cursor.getColumnIndex("toid");
        int payerColumn = cursor.getColumnIndex("payer");
        int ratingColumn = cursor.getColumnIndex("rating");

        incomeTotal = 0;
        expenseTotal = 0;
        float internalTransfers = 0;

        for (int i = 0; i < cursor.getCount(); i++) {
            float amount = cursor.getFloat(amountColumn);
            Long fromId = cursor.isNull(fromIdColumn) ? null : cursor.getLong(fromIdColumn);
            Long toId = cursor.getLong(toIdColumn);
            AccountType toType = AccountType.valueOf(cursor.getInt(toTypeColumn));
            AccountType fromType = cursor.isNull(fromTypeColumn) ? null : AccountType.valueOf(cursor.getInt(fromTypeColumn));
            String payer = cursor.isNull(payerColumn) ? "" : cursor.getString(payerColumn);
            Integer rating = cursor.isNull(ratingColumn) ? null : cursor.getInt(ratingColumn);

            // Moves to the next row right after reading the current one, so the continue
            // statements below still advance the cursor.
            cursor.moveToNext();

            //filter transactions for selected account
            if (selectedAccount != null && selectedAccount.getId() != null) {
                // With an account selected, rows without a from-id are dropped. Rows touching
                // neither side of the selected account are dropped too.
                long selectedId = selectedAccount.getId().intValue();
                if (fromId == null || toId == null || (fromId != selectedId && toId != selectedId)) {
                    continue;
                }
            }

            // Since && binds tighter than ||, the first branch covers rows with a from-id and
            // from-type, or with a FINANCIAL_ASSET target, as long as the source is not an income
            // category. A row from an asset to an expense category counts as expense, and one from
            // an asset to an asset counts as internal. A row from an income category falls through
            // to income and is keyed by its from-id.
            if ((fromId != null && fromType != null || AccountType.FINANCIAL_ASSET.equals(toType))
                    && !AccountType.INCOME_CATEGORY.equals(fromType)) {
                if (AccountType.EXPENSE.equals(toType)) {
                    //expense!
                    expenseTotal += amount;

                    if (!expenseMap.containsKey(toId)) expenseMap.put(toId, 0d);
                    expenseMap.put(toId, expenseMap.get(toId) + amount);

                    if (!expensePayerMap.containsKey(payer)) expensePayerMap.put(payer, 0d);
                    expensePayerMap.put(payer, expensePayerMap.get(payer) + amount);

                    if (!ratingMap.containsKey(rating)) ratingMap.put(rating, 0d);
                    ratingMap.put(rating, ratingMap.get(rating) + amount);
                } else {
                    //internal movement?
                    internalTransfers += amount;
                }
            } else {
                //income!
                incomeTotal += amount;
                if (!incomeMap.containsKey(fromId)) incomeMap.put(fromId, 0d);
                incomeMap.put(fromId, incomeMap.get(fromId) + amount);

                if (!incomePayerMap.containsKey(payer)) incomePayerMap.put(payer, 0d);
                incomePayerMap.put(payer, incomePayerMap.get(payer) + amount);
            }
        }

        buildAccountSlices(incomeMap, incomeAccounts);
        buildAccountSlices(expenseMap, expenseAccounts);

        buildPayerSlices(incomePayerMap, incomePayers);
        buildPayerSlices(expensePayerMap, expensePayers);

        buildRatingSlices(ratingMap, ratings);

        cursor.close();
    }

    /**
     * Shows failsafeView when there is nothing to plot, then replaces every chart series with one
     * segment per item.
     */
    private synchronized void drawPie(List<PieItem> accounts, double total) {
        if (accounts.size() == 0) {
            failsafeView.setVisibility(View.VISIBLE);
        } else {
            failsafeView.setVisibility(View.GONE);
        }

        // Collections.sort is stable, so items with equal sortOrder keep the order sortAndShow
        // gave them.
        Collections.sort(accounts, new Comparator<PieItem>() {
            @Override
            public int compare(PieItem lhs, PieItem rhs) {
                return lhs.sortOrder-rhs.sortOrder;
            }
        });

        for(Segment s : pieChart.getSeriesSet()) {
            pieChart.removeSeries(s);
        }

        for (PieItem item : accounts) {
            // Negative amounts get no segment, although they still count in the total passed in.
            if (item.amount < 0) {
                continue;
            }
            // The title is the label and the formatted amount on two lines. The value is the
            // item's share of the total, so 30 out of 120 draws as 0.25.
            Segment s = new Segment(item.label + "\n" + StringUtils.format(item.amount), item.amount / total);

            Paint color = new Paint();
            color.setColor(item.color);

            SegmentFormatter segmentFormatter = new MultiLineSegmentFormatter();
            segmentFormatter.getFillPaint().setColor(color.getColor());
            // Colour 0 is fully transparent, so the segments have no visible edges.
            segmentFormatter.getRadialEdgePaint().setColor(0);
            segmentFormatter.getInnerEdgePaint().setColor(0);
            segmentFormatter.getOuterEdgePaint().setColor(0);
            segmentFormatter.getFillPaint().setAntiAlias(true);
            segmentFormatter.getLabelPaint().setColor(0xFF222222);
            // 10 scaled pixels, so the label size follows the user's font scale.
            segmentFormatter.getLabelPaint().setTextSize(10* getResources().getDisplayMetrics().scaledDensity);

            pieChart.addSeries(s, segmentFormatter);
        }
        pieChart.redraw();
    }

    /**
     * Colours each payer by hashColorIndex on its label, so a payer keeps the same colour across
     * reports. Empty payers become the "other" label with index 100. Indexes past the end of
     * icon_colors_v2 also fall back to 100, the array's first entry.
     */
    private void buildPayerSlices(Map<String, Double> map, List<PieItem> dest) {
        TypedArray colors = getResources().obtainTypedArray(R.array.icon_colors_v2);

        for (String payer : map.keySet()) {
            PieItem item = new PieItem();

            item.label = payer == null || payer.isEmpty() ? getString(R.string.importexport_import_other) : payer;
            int colorIndexV2 = payer == null || payer.isEmpty() ? 100 : hashColorIndex(item.label.getBytes());
            if (colorIndexV2<0 || colorIndexV2-100>=colors.length()) {
                colorIndexV2 = 100;
            }

            item.color = colors.getColor(colorIndexV2-100, 0);
            item.colorIndex = colorIndexV2;
            item.amount = map.get(payer);

            dest.add(item);
        }

        colors.recycle();
    }

    /**
     * Reads the star count from labels such as "4★" or "4★\n12.00". Any label whose second
     * character is not "★", such as the "other" label, gives -1. The label needs at least two
     * characters.
     */
    private int parseRating(String label) {
        if (label.substring(1, 2).equals("★")) {
            return Integer.parseInt(label.substring(0, 1));
        } else {
            return -1;
        }
    }

    /**
     * Expects ratings from 0 to 5, since they index the six-entry colour arrays. A null rating
     * uses slot 0 and the "other" label.
     */
    private void buildRatingSlices(Map<Integer, Double> map, List<PieItem> dest) {
        for (Integer rating : map.keySet()) {
            PieItem item = new PieItem();

            item.label = rating==null ? getString(R.string.importexport_import_other) : rating + "★";
            item.amount = map.get(rating);
            item.color = groupColors[rating==null?0:rating];
            item.colorIndex = colorIndexes[rating==null?0:rating];

            dest.add(item);
        }
    }

    /**
     * A "year-month" string gives a month period. A bare year gives a yearly period starting from
     * the configured first day.
     */
    private void setMonth(String month) {
        final String[] split = month.split("-");

        String firstDayString = PreferenceManager.getDefaultSharedPreferences(PieReportV2Activity.this).getString("first_day_of_month", "1");
        // A first_day_of_month preference that is not a number falls back to day 1.
        int firstDay = 0;
        try {
            firstDay = Integer.parseInt(firstDayString);
        } catch (NumberFormatException e) {
            firstDay = 1;
        }

        Calendar calendar = Calendar.getInstance();
        // Starts from WatchUtils.resetDay of the current time, so only the fields set below
        // change.
        calendar.setTimeInMillis(WatchUtils.resetDay(System.currentTimeMillis()));

        if (split.length == 2) {
            calendar.set(Calendar.YEAR, Integer.parseInt(split[0]));
            // Calendar months are 0-based, hence the -1.
            calendar.set(Calendar.MONTH, Integer.parseInt(split[1])-1);
            calendar.set(Calendar.DAY_OF_MONTH, firstDay);
            fromTime = calendar.getTimeInMillis();
            // One month on, minus one millisecond, ends the period just before the next period
            // starts. With a first day of 15, it runs from the 15th to the instant before the
            // following 15th.
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.MILLISECOND, -1);
            toTime = calendar.getTimeInMillis();
        } else {
            calendar.set(Calendar.YEAR, Integer.parseInt(split[0]));
            int yearStart = WatchUtils.getFirstDayOfMonth(PieReportV2Activity.this);
            Long[] period = WatchUtils.calculateFirstLastMs(PieReportV2Activity.this, WatchBase.YEAR, calendar.getTimeInMillis(), yearStart);
            fromTime = period[0];
            toTime = period[1];
        }
    }

    /**
     * Runs on AsyncTask's background executor, so several loads can be queued when many controls
     * change at once.
     */
    private void loadData() {
        AsyncTask.execute(new Runnable(){
            @Override
            public void run() {
                //accounts cursor
                ContentResolver resolver = getContentResolver();
                Cursor accountsCursor = resolver.query(Db.URI_ACCOUNT,
                        null,
                        null,
                        null,
                        null);

                // Rebuilding accounts and item lists under the activity lock keeps synchronized
                // updateChart and drawPie from reading them mid-rebuild. The lock is released
                // before updateChart is posted.
                synchronized (PieReportV2Activity.this) {
                    loadAccounts(accountsCursor);
                    accountsCursor.close();

                    //transactions cursor
                    Cursor cursor = resolver.query(
                            Db.URI_TRANSACTION_WITH_DETAILS,
                            new String[]{"payer", "rating"},
                            String.format("? <= %s and %s <= ?", "timestamp", "timestamp"),
                            new String[]{fromTime.toString(), toTime.toString()},
                            "timestamp asc");
                    // The selection includes both ends, matching the inclusive fromTime and
                    // toTime.
                    processTransactions(cursor);
                    cursor.close();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateChart();
                    }
                });
            }
        });
    }

    /**
     * Enables the view switches, which stay disabled in bindViews until the first load finishes.
     * It then shows the totals and picks the list to plot. When incomeMode is true the expense
     * lists are used, and when false the income lists.
     */
    private synchronized void updateChart() {
        incomeSwitch.setEnabled(true);
        expenseSwitch.setEnabled(true);


        incomeText.setText(StringUtils.format(incomeTotal));
        expenseText.setText(StringUtils.format(expenseTotal));
        balanceText.setText(StringUtils.format(incomeTotal - expenseTotal));

        List<PieItem> accounts = null;
        SortMode sortMode = SortMode.VALUE;

        if (incomeMode) {
            switch (groupMode) {
                case 0:
                    //select by account
                    accounts = expenseAccounts;
                    break;
                case 1:
                    accounts = ratings;
                    sortMode = SortMode.LABEL;
                    break;
                case 2:
                    accounts = expensePayers;
                    break;
                default:
                    throw new IllegalArgumentException("Not implemented group mode: " + groupMode);
            }
        } else {
            switch (groupMode) {
                case 0:
                    accounts = incomeAccounts;
                    break;
                case 1:
                    // Ratings are collected only for expenses, so the income view has nothing to
                    // show by rating. The rating radio is also hidden there.
                    return;
                case 2:
                    accounts = incomePayers;
                    break;
                default:
                    throw new IllegalArgumentException("Not implemented group mode: " + groupMode);
            }
        }

        sortAndShow(accounts, sortMode);
    }

    /**
     * Sets each date text before attaching its watcher, so the initial text does not trigger a
     * reload. Any later text change is parsed into the matching bound, which starts loadData.
     */
    private void setupDatePickers() {
        fromDateText.setText(StringUtils.formatDate(new Date(fromTime)));
        fromDateText.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(this));
        fromDateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    fromTime = StringUtils.parseDateOrThrow(s.toString()).getTime();
                    loadData();
                } catch (ParseException e) {
                    Toast.makeText(PieReportV2Activity.this, "Could not parse date", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        toDateText.setText(StringUtils.formatDate(new Date(toTime)));
        toDateText.setOnClickListener(DatePickerFragment.buildDefaultOnClickListener(this));
        toDateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    toTime = StringUtils.parseDateOrThrow(s.toString()).getTime();
                    loadData();
                } catch (ParseException e) {
                    Toast.makeText(PieReportV2Activity.this, "Could not parse date", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindViews() {
        incomeText = (TextView)findViewById(R.id.report_pie_income);
        expenseText = (TextView)findViewById(R.id.report_pie_expense);
        balanceText = (TextView)findViewById(R.id.report_pie_balance);


        fromDateText = (TextView)findViewById(R.id.report_pie_from);
        toDateText = (TextView)findViewById(R.id.report_pie_to);

        incomeSwitch = (RadioButton)findViewById(R.id.report_monthdetails_sw_income);
        expenseSwitch = (RadioButton)findViewById(R.id.report_monthdetails_sw_expense);
        failsafeView = findViewById(R.id.pie_report_failsafe);
        incomeExpenseGroup = (RadioGroup)findViewById(R.id.report_monthdetails_sw_incomeexpense);

        // Disabled until updateChart runs, so the view cannot be switched before data exists.
        incomeSwitch.setEnabled(false);
        expenseSwitch.setEnabled(false);

        //grouping controls
        groupingGroup = (RadioGroup) findViewById(R.id.report_pie_grouping);
        categoryRadio = (RadioButton)findViewById(R.id.report_pie_grouping_category);
        payerRadio = (RadioButton)findViewById(R.id.report_pie_grouping_payer);
        ratingRadio = (RadioButton)findViewById(R.id.report_pie_grouping_rating);
        failsafeView.setVisibility(View.GONE);

        backButton = findViewById(R.id.report_pie_btn_back);
        forwardButton = findViewById(R.id.report_pie_btn_forward);
        backButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);


        //Income / Expense switch
        incomeSwitch.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    incomeMode = false;
                    ratingRadio.setVisibility(View.GONE);
                    groupMode = 0;
                    categoryRadio.setSelected(true);
                    groupingGroup.check(categoryRadio.getId());
                    loadData();
                }
            }
        });

        // Selecting expenses sets incomeMode to true, shows the rating option again, resets
        // grouping to category and reloads.
        expenseSwitch.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    incomeMode = true;
                    ratingRadio.setVisibility(View.VISIBLE);
                    groupMode = 0;
                    categoryRadio.setSelected(true);
                    groupingGroup.check(categoryRadio.getId());
                    loadData();
                }
            }
        });

        // Without the new-reports flag only the category grouping is reachable, because the
        // grouping controls are hidden.
        if (!new AppState(this).isNewReportsEnabled()) {
            groupingGroup.setVisibility(View.GONE);
        }

        categoryRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    groupMode = 0;
                    loadData();
                }
            }
        });

        ratingRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    groupMode = 1;
                    loadData();
                }
            }
        });

        payerRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    groupMode = 2;
                    loadData();
                }
            }
        });

        //List controls
        listView = (ListView) findViewById(R.id.report_monthdetails_list);
        toggleButton = (TextAwesome) findViewById(R.id.report_monthdetails_sw_pie_list);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle's icon shows the view it will switch to next.
                if (listMode) {
                    listMode = false;
                    toggleButton.setText(getString(R.string.fa_list));
                    listView.setVisibility(View.GONE);
                    pieChart.setVisibility(View.VISIBLE);
                } else {
                    listMode = true;
                    toggleButton.setText(getString(R.string.fa_pie_chart));
                    listView.setVisibility(View.VISIBLE);
                    pieChart.setVisibility(View.GONE);
                }
            }
        });

        pieChart = (PieChart) findViewById(R.id.report_monthdetails_chart);
        PlotUtils.setChartFormat(pieChart);
        pieChart.getBorderPaint().setColor(Color.TRANSPARENT);
        pieChart.getBackgroundPaint().setColor(Color.TRANSPARENT);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PieReportV2Activity.this, TransactionListViewActivity.class);
                intent.putExtra("FILTER_TIME_FROM", fromTime);
                intent.putExtra("FILTER_TIME_TO", toTime);
                intent.putExtra("TRANSACTION_GROUPING", WatchBase.MONTH);

                // Grouping 0 passes the row's Account. A row id of -1, a row with no stored
                // account, in the income view filters by a null account. In the expense view it
                // does nothing. Groupings 1 and 2 parse the row's name back into a rating or payer
                // filter.
                switch (groupMode) {
                    case 0:
                        //select by account
                        if (-1 == id && !incomeMode) {
                            intent.putExtra("SELECTED_ACCOUNT_ID_LIST", new Integer[]{null});
                        } else if (id == -1 && incomeMode) {
                            return;
                        } else {
                            intent.putExtra("SELECTED_ACCOUNT", accountsById.get(id));
                        }
                        break;
                    case 1:
                        Account account = ((Account) ((ArrayAdapter) PieReportV2Activity.this.listView.getAdapter()).getItem(position));
                        intent.putExtra("FILTER_RATING", parseRating(account.getName()));
                        break;
                    case 2:
                        Account account1 = ((Account) ((ArrayAdapter) PieReportV2Activity.this.listView.getAdapter()).getItem(position));
                        intent.putExtra("FILTER_PAYER", cleanPayerName(account1.getName()));
                        break;
                    default:
                        throw new IllegalArgumentException("Not implemented group mode: " + groupMode);
                }
                // Request code 100 makes onActivityResult reload the report when the list closes.
                startActivityForResult(intent, 100);
            }
        });

        pieChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                PointF point = new PointF(e.getX(), e.getY());

                // Acts only on touches inside the pie, and returns false so the chart still gets
                // the event. In grouping 0 it maps the segment title to an account with
                // findAccountId. A null result means the "other" slice in the income view and no
                // action in the expense view.
                if (pieChart.getPieWidget().containsPoint(point)) {
                    Segment segment = PlotUtils.getContainingSegment(pieChart, point);
                    if (segment == null) {
                        return false;
                    }

                    Tracker.track(PieReportV2Activity.this, Tracker.Category.VIEW, Tracker.Action.VIEW_TRANSACTIONS_FROM, "MONTHDETAILS/CREDIT");
                    final Intent intent = new Intent(PieReportV2Activity.this, TransactionListViewActivity.class);

                    switch (groupMode) {
                        case 0:
                            //select by account
                            Long id = findAccountId(segment.getTitle());
                            if (id == null && !incomeMode) {
                                intent.putExtra("SELECTED_ACCOUNT_ID_LIST", new Integer[]{null});
                            } else if (id == null && incomeMode) {
                                return false;
                            } else {
                                intent.putExtra("SELECTED_ACCOUNT", accountsById.get(id));
                            }
                            break;
                        case 1:
                            intent.putExtra("FILTER_RATING", parseRating(segment.getTitle()));
                            break;
                        case 2:
                            intent.putExtra("FILTER_PAYER", cleanPayerName(segment.getTitle()));
                            break;
                        default:
                            throw new IllegalArgumentException("Not implemented group mode: " + groupMode);
                    }
                    intent.putExtra("FILTER_TIME_FROM", fromTime);
                    intent.putExtra("FILTER_TIME_TO", toTime);

                    startActivityForResult(intent, 100);
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after the transaction list opened from a slice or row, because transactions
        // there may have changed.
        if (requestCode == 100) {
            loadData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Static colours are filled before any load, because buildRatingSlices indexes this array.
        groupColors[0] = getResources().getColor(R.color.grey_light);
        groupColors[1] = getResources().getColor(R.color.red_darker);
        groupColors[2] = getResources().getColor(R.color.red);
        groupColors[3] = getResources().getColor(R.color.amber_400);
        groupColors[4] = getResources().getColor(R.color.green);
        groupColors[5] = getResources().getColor(R.color.green_darker);

        applyPreferences(preferences);

        setContentView(R.layout.activity_pie_report);

        // Assumes the starting intent has extras, since getExtras is used without a null check
        // here. A month or year string sets the period. Otherwise the selected account's monthly
        // period is used.
        if (getIntent().getExtras().containsKey("ARG_REPORT_MONTH")) {
            String month = getIntent().getExtras().getString("ARG_REPORT_MONTH");
            setMonth(month);
        } else {
            setSelectedAccount((Account)getIntent().getExtras().getSerializable("SELECTED_ACCOUNT"));
        }

        // The key's presence alone switches to the income view, whatever its value.
        if (getIntent().getExtras().containsKey("ARG_INCOME_MODE")) {
            incomeMode = false;
        }

        // bindViews must run first, because setupDatePickers uses the date views and the already
        // set period.
        bindViews();
        setupDatePickers();

        // Checking ratingRadio fires its listener, which sets groupMode and calls loadData. So
        // only the other path calls loadData directly.
        if (getIntent().getExtras()!=null && getIntent().getExtras().containsKey("arg_groupmode_rating")) {
            groupMode = 1;
            groupingGroup.check(ratingRadio.getId());
        } else {
            loadData();
        }
    }
}
