/*
 * Stand-in for the JPush client's JCommonService, the service the app declares so the push SDK can
 * run in the background. Here there is no push connection to keep; it binds nothing.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
