/*
 * Stand-in for MaterialShowcaseView's MaterialShowcaseSequence: a tour of views shown one after
 * another. Each item takes the config's mask colour and delay as they are when it is added; start()
 * shows the first item after its delay, and each dismissal shows the next one. A sequence shown to
 * its end is remembered under its id (PrefsManager) and does not start again until resetAll.
 * Only what the app's code calls.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    private static final String LOGTAG = MaterialShowcaseSequence.class.getSimpleName();

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemShownListener onItemShownListener;
    private OnSequenceItemDismissedListener onItemDismissedListener;

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView itemView, int position);
    }

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    /**
     * The target may be null; the item is then shown without a highlighted view.
     */
    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        items.add(new MaterialShowcaseView(activity, target, content, dismissText, config.getMaskColor(), config.getDelay()));
        return this;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        onItemShownListener = listener;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        onItemDismissedListener = listener;
    }

    public void start() {
        if (PrefsManager.isFinished(activity, sequenceId)) {
            Log.i(LOGTAG, "sequence " + sequenceId + " already shown");
            return;
        }
        showItem(0);
    }

    private void showItem(final int position) {
        if (position >= items.size()) {
            PrefsManager.setFinished(activity, sequenceId);
            return;
        }
        final MaterialShowcaseView item = items.get(position);
        item.setOnDismissed(new Runnable() {
            @Override
            public void run() {
                if (onItemDismissedListener != null) {
                    onItemDismissedListener.onDismiss(item, position);
                }
                showItem(position + 1);
            }
        });
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                item.show(activity);
                if (onItemShownListener != null) {
                    onItemShownListener.onShow(item, position);
                }
            }
        }, item.getDelay());
    }
}
