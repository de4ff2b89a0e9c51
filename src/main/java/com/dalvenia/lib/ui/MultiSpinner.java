/*
 * A spinner that replaces its own dropdown with a dialog of checkboxes over a list of strings.
 * setItems stores the items, a parallel boolean array and a fallback text, and shows that text as
 * the spinner's single entry. A click opens the dialog, which toggles the shared array in place.
 * When the dialog is dismissed, the chosen item names are joined into the spinner's text and the
 * optional listener receives that same array.
 */
package com.dalvenia.lib.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose click opens a multi-choice list. It shows the chosen items joined by ", ", or
 * the default text when none is chosen.
 */
public class MultiSpinner extends Spinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items = new ArrayList<String>();
    /**
     * Empty until setItems runs, so a click before that opens a dialog with no rows.
     */
    private boolean[] selected = new boolean[0];
    private String defaultText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * selected runs parallel to items and is changed in place by the dialog. The spinner shows
     * defaultText until the dialog closes. The listener may be null.
     */
    public void setItems(List<String> items, boolean[] selected, String defaultText, MultiSpinnerListener listener) {
        this.items = items;
        // Only the reference is kept: dialog toggles write straight into the caller's array, and
        // that array is what the listener receives.
        this.selected = selected;
        this.defaultText = defaultText;
        this.listener = listener;

        showText(defaultText);
    }

    @Override
    public boolean performClick() {
        // Overriding performClick keeps the spinner's own dropdown from opening; returning true
        // marks the click as handled.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Changes apply as soon as a box is ticked, so closing the dialog
                                // with back or an outside touch keeps them, since the dismiss
                                // listener runs in every case.
                                selected[which] = isChecked;
                            }
                        })
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onSelectionDone();
                    }
                })
                .show();
        return true;
    }

    private void onSelectionDone() {
        StringBuilder text = new StringBuilder();
        // Walks items.size() entries, so selected must be at least as long as items. Example:
        // items [Food, Rent, Fuel] with selected [true, false, true] gives "Food, Fuel".
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(items.get(i));
            }
        }
        showText(text.length() > 0 ? text.toString() : defaultText);

        if (listener != null) {
            listener.onItemsSelected(selected);
        }
    }

    /**
     * Each call installs a new one-entry adapter, so the spinner's only item is the text to show.
     */
    private void showText(String text) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, new String[]{text});
        setAdapter(adapter);
    }
}
