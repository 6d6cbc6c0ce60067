package com.obdaro.android.mln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.app.activity.HomeScreenActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app in its host, Robolectric: launches the launcher activity as a user would, follows
 * the screens it starts until the home screen is up and loaded, then writes a screenshot
 * (target/screen.png, or the first argument) and prints the visible texts.
 */
public class AppRunner {

    static String screenshot = "target/screen.png";

    public static void main(String[] args) {
        if (args.length > 0) screenshot = args[0];
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Host {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The host's activity stack: started activities go on top; a finished one hands its
            // result to the one below when that one asked for it.
            Deque<Activity> stack = new ArrayDeque<>();
            Map<Activity, Integer> requestCodes = new HashMap<>();
            stack.push(open(launch));
            long settleUntil = Long.MAX_VALUE;
            long deadline = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < Math.min(deadline, settleUntil)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Activity top = stack.peek();
                ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() == null) {
                    System.out.println("Not in this host (system screen): " + next.intent.getAction());
                } else if (next != null) {
                    Activity child = open(next.intent);
                    requestCodes.put(child, next.requestCode);
                    stack.push(child);
                } else if (top.isFinishing() && stack.size() > 1) {
                    stack.pop();
                    Integer requestCode = requestCodes.get(top);
                    if (requestCode != null && requestCode >= 0) {
                        shadowOf(stack.peek()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                    }
                } else if (top instanceof HomeScreenActivity && settleUntil == Long.MAX_VALUE) {
                    settleUntil = System.currentTimeMillis() + 3_000;
                }
                Thread.sleep(50);
            }
            Activity current = stack.peek();
            System.out.println("Screen: " + current.getClass().getName());
            View root = current.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot);
            printTexts(root);
        }

        private static Activity open(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        private static void printTexts(View view) {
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
