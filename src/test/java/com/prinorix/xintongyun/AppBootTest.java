/*
 * Boots the app under Robolectric and checks that the application is App, that App.app holds that
 * instance, and that privacy consent starts false and then follows the stored flag.
 */
package com.prinorix.xintongyun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app boots from its manifest: App is created and reads the consent state. */
@RunWith(RobolectricTestRunner.class)
public class AppBootTest {

    @Test
    public void bootsFromManifestAndReadsConsent() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertSame(RuntimeEnvironment.getApplication(), App.app);
        assertFalse(App.app.isUserAgreePrivacy());
        // Setting the flag after boot changes the answer, so isUserAgreePrivacy reads it on every
        // call rather than once at startup.
        SPUtils.getInstance().put(XtyConfig.isAgreePrivacy, true);
        assertTrue(App.app.isUserAgreePrivacy());
    }
}
