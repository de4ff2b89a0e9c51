/*
 * Shows one list row per translation language from a cursor with _id, lang, percent and quality
 * columns. Completion is drawn on a progress bar, and quality is rated with labels from a string
 * array resource. newView builds a ViewHolder and stores it in the row tag, and bindView copies
 * the current row into it and updates the views. Taps on a row's join button pass that row's
 * language value to the listener set through setOnJoinButtonListener.
 */
package com.dalvenia.money.adapter.feedback;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dalvenia.money.R;
import com.dalvenia.money.ui.SimpleProgressBar;
import com.fontawesome.TextAwesome;

public class PromoteTranslationCursorAdapter extends CursorAdapter {
    private OnJoinButtonListener onJoinButtonListener;
    /**
     * Column names that every cursor given to this adapter must provide, since bindView reads all
     * four for each row.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_LANGUAGE = "lang";
    public static final String KEY_PERCENT = "percent";
    public static final String KEY_QUALITY = "quality";

    public PromoteTranslationCursorAdapter(Context context, Cursor c) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = LayoutInflater.from(context).inflate(
                R.layout.listitem_promotetranslate, parent, false);
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.languageView = (TextView) v
                .findViewById(R.id.promotetranslation_listitem_language);
        viewHolder.percentView = (TextView) v
                .findViewById(R.id.promotetranslation_listitem_percentage);
        viewHolder.qualityView = (TextView) v
                .findViewById(R.id.promotetranslation_listitem_quality);
        viewHolder.progressView = (SimpleProgressBar) v
                .findViewById(R.id.promotetranslation_listitem_progressbar);
        viewHolder.buttonView = (Button) v
                .findViewById(R.id.promotetranslation_listitem_join);
        viewHolder.statusView = (TextAwesome) v
                .findViewById(R.id.promotetranslation_listitem_status);
        v.setTag(viewHolder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        holder.language = cursor.getString(cursor.getColumnIndex(KEY_LANGUAGE));
        holder.percent = cursor.getInt(cursor.getColumnIndex(KEY_PERCENT));
        holder.quality = cursor.getInt(cursor.getColumnIndex(KEY_QUALITY));

        // The percent picks the bar colour: below 60 is red, 60 to 98 is blue, and 99 or above is
        // green, so 75 gives blue. In every band the join button is shown and the status icon is
        // hidden.
        if (holder.percent < 60) {
            holder.progressView.setPrimaryColor(context.getResources()
                    .getColor(R.color.red_darker));
            holder.buttonView.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.INVISIBLE);
        } else if (holder.percent < 99) {
            holder.progressView.setPrimaryColor(context.getResources()
                    .getColor(R.color.blue));
            holder.buttonView.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.INVISIBLE);
        } else {
            holder.progressView.setPrimaryColor(context.getResources()
                    .getColor(R.color.green));
            holder.buttonView.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.INVISIBLE);
        }

        holder.progressView.invalidate();
        // Both bars use a 0 to 100 scale, and the secondary bar stands at a fixed 90 for every
        // row.
        holder.progressView.setPrimaryMax(100);
        holder.progressView.setPrimaryProgress(holder.percent);
        holder.progressView.setSecondaryMax(100);
        holder.progressView.setSecondaryProgress(90);
        holder.progressView.invalidate();

        holder.languageView.setText(holder.language);
        holder.percentView.setText(new StringBuilder().append(holder.percent)
                .append("%").toString());

        final String[] qualities = context.getResources().getStringArray(
                R.array.promotetranslation_quality);
        // Quality labels appear only for rows more than 80 percent complete: quality above 80
        // takes the first label, above 60 the second and above 40 the third. For example, percent
        // 85 with quality 70 gives the second label, while percent 80 gives no label whatever the
        // quality. The array needs at least three entries.
        if ((holder.quality > 80) && (holder.percent > 80)) {
            holder.qualityView.setText(qualities[0]);
        } else if ((holder.quality > 60) && (holder.percent > 80)) {
            holder.qualityView.setText(qualities[1]);
        } else if ((holder.quality > 40) && (holder.percent > 80)) {
            holder.qualityView.setText(qualities[2]);
        } else {
            holder.qualityView.setText("");
        }

        // Each bind replaces the button's listener. holder.language is read at click time, so a
        // recycled view reports the language of the row it currently shows.
        holder.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click with no listener registered does nothing.
                if (PromoteTranslationCursorAdapter.this.onJoinButtonListener != null) {
                    PromoteTranslationCursorAdapter.this.onJoinButtonListener
                            .onItemClick(holder.language);
                }
            }
        });
    }

    /**
     * Can be set or replaced at any time, because the click handler looks the listener up only
     * when the button is pressed.
     */
    public void setOnJoinButtonListener(OnJoinButtonListener l) {
        onJoinButtonListener = l;
    }

    public interface OnJoinButtonListener {
        void onItemClick(String lang);
    }

    /**
     * Keeps the row's views and the values of the row bound most recently, so the click handler
     * can read the current language.
     */
    public static class ViewHolder {
        protected TextView languageView, percentView, qualityView;
        protected SimpleProgressBar progressView;
        protected TextAwesome statusView;
        protected Button buttonView;
        public int id;
        public String language;
        public int percent;
        public int quality;
    }

}
