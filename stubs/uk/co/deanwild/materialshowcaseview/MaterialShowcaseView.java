/*
 * Stand-in for MaterialShowcaseView's MaterialShowcaseView: one step of a tour, a full-screen
 * overlay laid over the activity's decor view. It paints the mask colour with a clear window over
 * the target view, and shows the content text and a dismiss button; a tap on the button removes
 * it. The two texts carry the ids tv_content and tv_dismiss of the app's resources, which callers
 * look up. Built by MaterialShowcaseSequence; only what the app's code calls.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private final View target;
    private final int maskColor;
    private final long delay;
    private final LinearLayout textBox;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF hole = new RectF();
    private final int[] location = new int[2];
    private final float density;
    private Runnable onDismissed;

    MaterialShowcaseView(Activity activity, View target, String content, String dismissText, int maskColor, long delay) {
        super(activity);
        this.target = target;
        this.maskColor = maskColor;
        this.delay = delay;
        density = getResources().getDisplayMetrics().density;

        // A layer of its own, so that the cleared window shows the screen underneath.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
        setFitsSystemWindows(true);
        // Touches stop here: only the dismiss button goes on.
        setClickable(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        TextView contentView = new TextView(activity);
        contentView.setId(idOf("tv_content"));
        contentView.setText(content);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        contentView.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView dismissView = new TextView(activity);
        dismissView.setId(idOf("tv_dismiss"));
        dismissView.setText(dismissText);
        dismissView.setTextColor(Color.WHITE);
        dismissView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dismissView.setTypeface(Typeface.DEFAULT_BOLD);
        dismissView.setPadding(dp(16), dp(12), dp(16), dp(12));
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        textBox = new LinearLayout(activity);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setGravity(Gravity.CENTER_HORIZONTAL);
        textBox.setPadding(dp(24), dp(24), dp(24), dp(24));
        textBox.addView(contentView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textBox.addView(dismissView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(textBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    long getDelay() {
        return delay;
    }

    void setOnDismissed(Runnable onDismissed) {
        this.onDismissed = onDismissed;
    }

    /**
     * Lays the overlay over the whole window, the texts in the half away from the target.
     */
    void show(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (target != null) {
            target.getLocationInWindow(location);
            boolean targetLow = location[1] + target.getHeight() / 2 > decor.getHeight() / 2;
            ((FrameLayout.LayoutParams) textBox.getLayoutParams()).gravity = targetLow ? Gravity.TOP : Gravity.BOTTOM;
        }
        decor.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (onDismissed != null) {
            onDismissed.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(maskColor);
        if (target != null && target.getWidth() > 0 && target.getHeight() > 0) {
            getLocationInWindow(location);
            int left = -location[0];
            int top = -location[1];
            target.getLocationInWindow(location);
            left += location[0];
            top += location[1];
            int margin = dp(8);
            hole.set(left - margin, top - margin, left + target.getWidth() + margin, top + target.getHeight() + margin);
            canvas.drawRoundRect(hole, margin, margin, clearPaint);
        }
    }

    private int idOf(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id != 0 ? id : View.NO_ID;
    }

    private int dp(int value) {
        return Math.round(value * density);
    }
}
