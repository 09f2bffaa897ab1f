/*
 * Boots the app under Robolectric from a main method and narrates two launches. start() brings up
 * the servers and calls AndroidKeyStoreStandIn.install(). It then hands the launcher intent to
 * follow(), which builds each activity, advances the main looper until the next explicit activity
 * start, and prints the visible views through describe(). Between the launches, the agree button
 * is clicked if a showing dialog has one, and the consent flag is printed. The order matters:
 * everything is set up before the first activity is built, and the first activity is finished
 * before the second launch.
 */
package com.prinorix.xintongyun;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreStandIn;
import appserver.AppServer;
import recordserver.RecordServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): Robolectric plays the host. It loads the manifest, creates App,
 * launches the launcher activity, lets the program run, follows the activities it starts, and
 * prints which activity shows and what it shows. The app server stand-in answers on loopback. On
 * the first start the consent screen shows and a user's tap on agree is played; then the app is
 * started again, with consent given. Not a test (surefire's patterns skip it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Running through JUnitCore lets the @RunWith runner set up Robolectric before start()
        // runs. Failures are printed by their trace, and the exit status is 0 only when the run
        // passed.
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The server is started before any activity is built, so its address exists by the time
        // the app first runs.
        System.out.println("App server stand-in: " + AppServer.start(new File("stubs/appserver")));
        AndroidKeyStoreStandIn.install();
        RecordServer.start();
        // The record server reports its address through a system property rather than a return
        // value.
        System.out.println("Record server stand-in: " + System.getProperty(RecordServer.API_BASE_KEY));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Without a launcher activity in the manifest there is nothing to start, so the run ends
        // here and still counts as passed.
        if (intent == null) {
            System.out.println("No launcher activity in the manifest yet.");
            return;
        }
        System.out.println("First start (no consent yet):");
        Activity shown = follow(app, intent);
        // Only the latest dialog is checked, and only while it is showing. If there is no such
        // view, the first activity stays the one shown.
        View agree = shownDialogView(R.id.tv_agree);
        if (agree != null) {
            System.out.println("A user taps 同意 (agree):");
            agree.performClick();
            // The activity started by the click is followed from scratch and becomes the shown
            // activity, replacing the consent screen.
            shown = follow(app, shadowOf(app).getNextStartedActivity());
        }
        System.out.println("Consent kept: " + App.app.isUserAgreePrivacy());
        // The first run's last activity is finished before the launcher intent is resolved again
        // for the second start.
        shown.finish();
        System.out.println("Second start (consent given):");
        follow(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity, lets the program run, follows the activities it starts; prints each. */
    private static Activity follow(Application app, Intent intent) throws Exception {
        Activity shown = null;
        // At most five activities are followed, which bounds a chain of screens that keep starting
        // one another. The loop ends early when a screen starts nothing.
        for (int step = 0; intent != null && step < 5; step++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("  Started: " + shown.getClass().getName());
            intent = null;
            // Each screen gets up to 50 rounds of 100 ms of looper time plus 10 ms of real sleep.
            // That is 5 s of app time and about half a second of wall time before it counts as
            // settled.
            for (int i = 0; i < 50 && intent == null; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(10); // lets the app server's answers arrive
                intent = shadowOf(app).getNextStartedActivity();
                // An intent without a component is one the system would resolve. It is printed by
                // its action and not followed, and polling continues.
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("  Asks the system: " + intent.getAction());
                    intent = null;
                }
            }
            System.out.println("  Shows: " + shown.getClass().getName());
            describe(shown.getWindow().getDecorView(), "    ");
            // Only the latest dialog is printed, beneath the activity's views.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("    Dialog:");
                describe(dialog.getWindow().getDecorView(), "      ");
            }
        }
        return shown;
    }

    /**
     * Returns the view with the given id from the latest dialog. Returns null when there is no
     * dialog, when it is not showing, or when it lacks that id.
     */
    private static View shownDialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    private static void describe(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree, because the
        // recursion below is never reached for it.
        if (view.getVisibility() != View.VISIBLE) return;
        // The checks run in the order WebView, ImageView, TextView, so a view matching more than
        // one prints only once. A TextView with empty text prints nothing, but is still descended
        // into if it is a group.
        if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + ((WebView) view).getUrl());
        } else if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            // A null drawable is printed as still loading. Otherwise the intrinsic size is shown,
            // for example "48x48 image".
            System.out.println(indent + "ImageView: " + (image == null ? "(image loading)" : image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + " image"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children keep the same indent, so the tree prints as a flat list under its heading.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
