package com.prinorix.xintongyun;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): Robolectric plays the host. It loads the manifest, creates App,
 * launches the launcher activity, lets the program run, follows the activities it starts, and
 * prints which activity shows and what it shows. Not a test (surefire's patterns skip it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            System.out.println("No launcher activity in the manifest yet.");
            return;
        }
        Activity shown = null;
        for (int step = 0; intent != null && step < 5; step++) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("Started: " + shown.getClass().getName());
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Shows: " + shown.getClass().getName() + " \"" + shown.getTitle() + "\"");
        describe(shown.getWindow().getDecorView(), "  ");
    }

    private static void describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
