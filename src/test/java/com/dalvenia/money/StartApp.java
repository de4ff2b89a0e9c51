/*
 * Starts LoginActivity from a launcher intent and builds each activity that login starts next. It
 * prints the visible texts of each screen and saves a PNG under target/. When the screen is the
 * install wizard, each step ticks every visible unticked box and presses the first visible,
 * enabled Next or Done, for up to 10 steps. The wizard's result then goes back to login, and the
 * loop follows whatever login starts after that. The screens field numbers the PNG files and caps
 * the run at five screenshots, counting wizard steps as well. Any screen other than the wizard
 * ends the run after its first shot.
 */
package com.dalvenia.money;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start of the app (the README's start command, not part of the test run): starts
 * LoginActivity as a launcher does and follows each screen it opens. On each screen it prints the
 * texts, saves a screenshot under target/ and, in the install wizard, ticks the boxes and presses
 * Next until Done, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Raised by show, so it counts screenshots, including those of single wizard steps, and not
     * activities.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        // The run stops when login starts nothing more or once five screenshots exist.
        while (next != null && screens < 5) {
            // The activity class is loaded by the name in the started intent's component and built
            // with that intent.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
            show(screen);
            if (!screen.getClass().getSimpleName().startsWith("Install2"))
                break;
            // The wizard: accept what asks to be ticked, then Next until it finishes.
            for (int step = 0; step < 10 && !screen.isFinishing(); step++) {
                // Every visible, unticked checkbox is ticked, whatever it stands for.
                for (View v : views(screen.getWindow().getDecorView()))
                    if (v instanceof CheckBox && v.isShown() && !((CheckBox) v).isChecked())
                        v.performClick();
                settle();
                // Only one button is pressed per step: the break stops after the first visible,
                // enabled Next or Done.
                for (View v : views(screen.getWindow().getDecorView()))
                    if (v instanceof Button && v.isShown() && v.isEnabled()
                            && ("Next".contentEquals(((Button) v).getText()) || "Done".contentEquals(((Button) v).getText()))) {
                        v.performClick();
                        break;
                    }
                settle();
                // A finished wizard is not captured again.
                if (!screen.isFinishing())
                    show(screen);
            }
            // Hands the wizard's result code and intent back to login, whose next started activity
            // is taken up by the loop.
            shadowOf(login.get()).receiveResult(next, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            next = shadowOf(login.get()).getNextStartedActivity();
        }
    }

    private static void settle() throws InterruptedException {
        // Twenty rounds, each advancing the main looper's clock by 500 ms and sleeping 50 ms so
        // background threads can post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    private void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The path is relative to the working directory, and the counter is raised before use, so
        // the first file is numbered 1.
        String name = "target/screen-" + (++screens) + "-" + screen.getClass().getSimpleName() + ".png";
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + name + ")");
        for (View v : views(root))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
                System.out.println("   " + ((TextView) v).getText().toString().replace('\n', ' '));
        // The decor view's laid-out size comes from the 360×640 dp xhdpi qualifier, and native
        // graphics mode draws real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(name)) {
            // Quality 100 is passed, which PNG, a lossless format, ignores.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Collects the view and all of its descendants in pre-order, with each parent before its
     * children.
     */
    private static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                all.addAll(views(((ViewGroup) v).getChildAt(i)));
        return all;
    }
}
