/*
 * Tests the launcher start: the splash counts down, shows an ad only after consent, and then
 * starts either the consent screen or the main screen. The consent screen's dialog records the
 * agreement, registers for push and opens the main screen, or finishes without anything if the
 * user disagrees. The consent gate is tested too: calling afterUserAgreePolicy without the stored
 * agreement starts nothing. Preferences are cleared around every test, so each one starts without
 * consent.
 */
package com.prinorix.xintongyun.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPStaticUtils;
import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.XtyConfig;
import com.prinorix.xintongyun.activity.H5Activity;
import com.prinorix.xintongyun.activity.MainActivity;
import com.prinorix.xintongyun.activity.PermissionActivity;
import com.prinorix.xintongyun.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The start from the launcher: splash, ad, consent screen, main screen; and the consent gate. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    @After
    public void clearSettings() {
        Shell.clearSettings();
    }

    private static Activity launch() {
        // Also checks that the manifest's launcher entry is the splash screen.
        Intent intent = App.app.getPackageManager().getLaunchIntentForPackage(App.app.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static String nextStarted() {
        Intent next = shadowOf(App.app).getNextStartedActivity();
        // Null when nothing was started, so tests can assert that no screen opened yet.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void splashCountsDownThenAsksForConsent() {
        Activity splash = launch();
        // After 2 s of looper time nothing has started; one more second ends the countdown.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(nextStarted());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(PermissionActivity.class.getName(), nextStarted());
        assertTrue(splash.isFinishing());
        // Without consent the ad image stays hidden.
        assertEquals(View.GONE, splash.findViewById(R.id.img).getVisibility()); // no ad before consent
    }

    @Test
    public void skipLeavesTheSplashAtOnce() {
        Activity splash = launch();
        // Tapping the countdown view skips the rest of the wait.
        splash.findViewById(R.id.time).performClick();
        assertEquals(PermissionActivity.class.getName(), nextStarted());
    }

    @Test
    public void withConsentTheSplashShowsTheAdThenTheMainScreen() throws Exception {
        Shell.server();
        Shell.agree();
        Activity splash = launch();
        // With consent, the ad comes from the server on another thread, so the test polls until
        // the image shows.
        Shell.idleUntil(() -> splash.findViewById(R.id.img).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.img).getVisibility());
        // Another 3 s of looper time ends the countdown and opens the main screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    private static Dialog consentScreen() {
        // The consent screen shows its terms in a dialog, which the test picks up as the latest
        // one shown.
        Robolectric.buildActivity(PermissionActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void agreeKeepsConsentStartsPushAndOpensTheMainScreen() {
        consentScreen().findViewById(R.id.tv_agree).performClick();
        Shell.idle();
        assertTrue(App.app.isUserAgreePrivacy());
        // A non-empty registration ID stored after agreeing shows that push registration has run.
        assertFalse(SPStaticUtils.getString("registrationId").isEmpty());
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void disagreeLeavesWithoutConsent() {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_disagree).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(App.app.isUserAgreePrivacy());
        // Disagreeing finishes the screen, keeps no consent and starts no other screen.
        assertNull(shadowOf(App.app).getNextStartedActivity());
    }

    @Test
    public void bothAgreementLinksOpenTheirPages() {
        TextView info = consentScreen().findViewById(R.id.privacy_info);
        // The first clickable span opens the service terms and the second the privacy policy, each
        // in H5Activity with the page passed as the H5_URL extra.
        ClickableSpan[] links = ((Spanned) info.getText()).getSpans(0, info.length(), ClickableSpan.class);
        links[0].onClick(info);
        Intent service = shadowOf(App.app).getNextStartedActivity();
        links[1].onClick(info);
        Intent privacy = shadowOf(App.app).getNextStartedActivity();
        assertEquals("file:///android_asset/servicePolicy.html", service.getStringExtra(XtyConfig.H5_URL));
        assertEquals("file:///android_asset/privacy.html", privacy.getStringExtra(XtyConfig.H5_URL));
        H5Activity page = Robolectric.buildActivity(H5Activity.class, privacy).setup().get();
        assertEquals("file:///android_asset/privacy.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void nothingWaitingForConsentStartsBeforeIt() throws Exception {
        // Called without the agreement stored, the gate must not register push.
        App.app.afterUserAgreePolicy();
        MainActivity main = Shell.main();
        // A camera permission result for request code 1000 must not count as consent either.
        main.onRequestPermissionsResult(1000, new String[]{android.Manifest.permission.CAMERA}, new int[]{0});
        Shell.idle();
        assertFalse(App.app.isUserAgreePrivacy());
        assertTrue(SPStaticUtils.getString("registrationId").isEmpty());
        // the main screen asks for consent itself, and its agree passes the gate
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        Shell.idle();
        assertTrue(App.app.isUserAgreePrivacy());
        assertFalse(SPStaticUtils.getString("registrationId").isEmpty());
    }
}
