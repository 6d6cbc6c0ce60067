package com.obdaro.android.mln;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app in its host, Robolectric: launches the launcher activity as a user would, follows
 * the screens it starts until the screen that the build opens is up and loaded (the home screen;
 * the tester sign-in in a tester build), then writes a screenshot
 * (target/screen.png, or the first argument) and prints the visible texts.
 */
public class AppRunner {

    /**
     * Static because JUnitCore creates Host itself, so main cannot hand the path to the test; it
     * has to be set before run starts.
     */
    static String screenshot = "target/screen.png";

    public static void main(String[] args) {
        if (args.length > 0) screenshot = args[0];
        // Running Host through JUnitCore applies its @RunWith, so the Android classes used below
        // work from a plain JVM main.
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Exit code 1 on any failure, after the traces are on stderr, so a calling script can tell
        // a failed run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics make root.draw produce real pixels. The qualifiers fix a 360×640 dp screen,
     * which is 720×1280 px at the xhdpi factor of 2.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Host {

        @Test
        public void start() throws Exception {
            AppHost host = new AppHost();
            host.start(AppHost.launcherIntent());
            Class<? extends Activity> opened = BuildConfig.TEST_MODE ? TesterLoginActivity.class : HomeScreenActivity.class;
            Activity current = host.runUntil(opened, 3_000);
            System.out.println("Screen: " + current.getClass().getName());
            View root = current.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the window must have been laid
            // out; a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                // PNG is lossless, so the quality argument of 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot);
            printTexts(root);
        }

        private static void printTexts(View view) {
            // isShown is false when this view or any ancestor is not visible, so the whole subtree
            // can be skipped.
            if (!view.isShown()) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
