/*
 * Stand-in for the JPush client's JPluginPlatformInterface, which connects a vendor push channel
 * (a phone maker's service, not here) while the screen shows. It has the members called; there is
 * no vendor channel to connect to.
 */
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;

public class JPluginPlatformInterface {
    public static final int JPLUGIN_REQUEST_CODE = 10001;

    public JPluginPlatformInterface(Context context) {}

    public void onStart(Activity activity) {}

    public void onStop(Activity activity) {}
}
