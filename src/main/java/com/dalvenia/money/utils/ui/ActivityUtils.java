/*
 * Styles an AppCompat activity's action bar for a watch or an account. It builds the bar icon by
 * layering a padded icon bitmap over a shape drawable, and fills the bar background with a solid
 * color. On Lollipop or later it also turns the status and navigation bars black. Every public
 * path ends in the drawable-based setupIcon, with icon, shape and color picked by index from
 * typed-array resources.
 */
package com.dalvenia.money.utils.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import com.dalvenia.money.R;
import com.dalvenia.money.entity.Account;
import com.dalvenia.money.entity.Watch;
import com.dalvenia.money.entity.WatchSavingState;
import com.dalvenia.money.utils.WatchSavingCalculator;

/**
 * Action bar related utils
 *
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Computes the saving state at the current wall-clock time and delegates, so the icon reflects
     * the watch's progress at this moment.
     */
    public static void setupIcon(final AppCompatActivity activity, Watch watch) {
        WatchSavingState watchSavingState = WatchSavingCalculator.calculateSaveState(activity, watch,
                System.currentTimeMillis());
        setupIcon(activity, watch, watchSavingState);
    }

    public static void setupIcon(final AppCompatActivity activity, Watch watch, WatchSavingState watchSavingState) {
        // Runs first so the system bars are colored; the icon and background it sets are then
        // replaced by the saving-state versions below, so this call must stay before them.
        setupIcon(activity, watch.getIcon(), watch.getIconColor());
        TypedArray arr = activity.getResources().obtainTypedArray(R.array.watch_savestate_shapes);
        // The saving-state type is the index into both the shape and the color arrays, so those
        // arrays must be ordered by state type.
        Drawable shape = arr.getDrawable(watchSavingState.getType());
        arr.recycle();
        arr = activity.getResources().obtainTypedArray(R.array.icons);
        BitmapDrawable icon = (BitmapDrawable) arr.getDrawable(watch.getIcon());
        arr.recycle();
        setupIcon(activity, icon, shape);
        arr = activity.getResources().obtainTypedArray(R.array.watch_savestate_colors);
        int color = arr.getColor(watchSavingState.getType(), WatchSavingState.NO_DATA.getType());
        arr.recycle();
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }

    public static void setupIcon(final AppCompatActivity activity, Account account) {
        setupIcon(activity, account.getIcon(), account.getIconColor());
        TypedArray colors = activity.getResources().obtainTypedArray(R.array.icon_colors);
        int color = colors.getColor(account.getIconColor(), 0);
        colors.recycle();
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * The icon index picks an entry of the icons array, while iconColorIdx picks both the shape in
     * icon_color_shapes and the bar color in icon_colors, so those two arrays must line up by
     * index.
     */
    public static void setupIcon(final AppCompatActivity activity, int icon, int iconColorIdx) {

        // Status bar colors
        setupIcon21(activity);

        TypedArray iconColors = activity.getResources()
                .obtainTypedArray(R.array.icon_color_shapes);
        TypedArray icons = activity.getResources()
                .obtainTypedArray(R.array.icons);
        BitmapDrawable iconBitmap = (BitmapDrawable) icons.getDrawable(icon);
        // Entries of icon_color_shapes must be GradientDrawable instances, or this cast throws
        // ClassCastException.
        GradientDrawable shape = (GradientDrawable) iconColors.getDrawable(iconColorIdx);
        iconColors.recycle();
        icons.recycle();
        setupIcon(activity, iconBitmap, shape);

        TypedArray iconsColors = activity.getResources().obtainTypedArray(R.array.icon_colors);
        int color = iconsColors.getColor(iconColorIdx, 0);
        iconsColors.recycle();
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setupIcon21(Activity activity) {
        // The runtime check is needed as well as the annotation, because the window bar color
        // setters exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(Color.BLACK);
            activity.getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Pads the icon bitmap by a tenth of its width and height on each side, so the shape layer
     * shows as a margin around it. For a 48x48 icon both offsets are 4, and the new bitmap is
     * 56x56 with the icon drawn at (4, 4).
     */
    public static void setupIcon(final AppCompatActivity activity, Drawable icon, Drawable shape) {

        Bitmap bmpIcon = ((BitmapDrawable) icon).getBitmap();
        //create a bitmap, that represents the bitmap size with offsets
        int offset1 = bmpIcon.getWidth() / 10;
        int offset2 = bmpIcon.getHeight() / 10;
        Bitmap bmpOffsets = Bitmap.createBitmap(bmpIcon.getWidth() + offset1 * 2, bmpIcon.getHeight() + offset2 * 2,
                bmpIcon.getConfig());
        //add a canvas to be able to draw
        Canvas c = new Canvas(bmpOffsets);
        //draw the bitmap with an offset
        c.drawBitmap(bmpIcon, offset1, offset2, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));

        Drawable iconShaped = new BitmapDrawable(activity.getResources(), bmpOffsets);
        // The shape goes underneath and the padded icon on top; both layers share the drawable's
        // bounds.
        Drawable[] layers = new Drawable[]{shape, iconShaped};
        LayerDrawable layerList = new LayerDrawable(layers);
        layerList.setFilterBitmap(true);

        activity.getSupportActionBar().setIcon(layerList);
    }
}
