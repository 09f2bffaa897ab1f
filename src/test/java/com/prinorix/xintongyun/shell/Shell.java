/*
 * Helpers shared by the shell's tests. They clear the static preferences, start a local app server
 * and point Retrofit at it, record consent, and build the main screen with access to its WebView
 * shadow and JavaScript bridge. They also idle the main looper, because the app posts its answers
 * and script calls there.
 */
package com.prinorix.xintongyun.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.blankj.utilcode.util.SPUtils;
import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.XtyConfig;
import com.prinorix.xintongyun.activity.MainActivity;
import com.prinorix.xintongyun.javascript.JavaScriptInterface;
import com.prinorix.xintongyun.retrofit.RetrofitManager;
import com.prinorix.xintongyun.viewModel.BaseViewModel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;

/** What the shell's tests share: the app server stand-in, consent, the main screen and its bridge. */
final class Shell {

    /** blankj's SPUtils keeps its preferences across tests (static): each test starts and ends clean. */
    static void clearSettings() {
        // Passing true makes the clear commit synchronously, so the next test starts with empty
        // preferences.
        SPUtils.getInstance().clear(true);
    }

    /** The app server stand-in on loopback, with the app's Retrofit pointed at it. */
    static String server() throws Exception {
        // Starts the server from the stubs/appserver folder and returns its URL.
        String url = AppServer.start(new File("stubs/appserver"));
        // The static Retrofit the view models use is taken from RetrofitManager again after the
        // server has started.
        BaseViewModel.mRetrofit = RetrofitManager.getRetrofit();
        return url;
    }

    /** The consent key as the user's agreement on the consent screen sets it, and what follows it. */
    static void agree() {
        // The flag is set before afterUserAgreePolicy is called; calling it without the flag
        // starts nothing, as StartTest shows.
        SPUtils.getInstance().put(XtyConfig.isAgreePrivacy, true);
        App.app.afterUserAgreePolicy();
    }

    /** The main screen as the program starts it. */
    static MainActivity main(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume, as a real launch does.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity main() throws Exception {
        return main(new Intent(App.app, MainActivity.class));
    }

    static WebView webView(MainActivity main) {
        return main.findViewById(R.id.webView);
    }

    static ShadowWebView web(MainActivity main) {
        return shadowOf(webView(main));
    }

    static JavaScriptInterface bridge(MainActivity main) {
        // The bridge is the object the screen registered under the name "Android".
        return (JavaScriptInterface) web(main).getJavascriptInterface("Android");
    }

    /** Runs the main looper until the condition holds (answers from the server come on other threads). */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 300 rounds, each 50 ms of looper time plus 10 ms of real sleep, about 3 s
        // of real time. It returns without failing, so callers assert afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    static void idle() {
        // Runs only the tasks already due, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastJs(MainActivity main) {
        // Idles first so that posted evaluateJavascript calls are recorded before the last script
        // is read.
        idle();
        return web(main).getLastEvaluatedJavascript();
    }
}
