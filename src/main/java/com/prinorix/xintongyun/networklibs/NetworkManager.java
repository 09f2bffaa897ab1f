/*
 * Keeps one shared list of observer objects. A system broadcast, registered in init, triggers a
 * fresh read of the network type, which is then sent to the observers by reflection. An observer
 * hears only changes that come after it registers, and the list keeps it referenced until it is
 * unregistered.
 */
package com.prinorix.xintongyun.networklibs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches the network: on each change it calls each registered observer's methods annotated
 * {@link NetWork} with the new {@link NetType}, those for {@link NetType#AUTO} on every change and
 * the others when the type is theirs.
 */
public class NetworkManager {
    private static final NetworkManager instance = new NetworkManager();
    private final List<Object> observers = new ArrayList<>();

    public static NetworkManager getInstance() {
        return instance;
    }

    /** Starts listening for network changes (once, after the user's consent). */
    public void init(Application application) {
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast reads the current type again, so a repeated broadcast posts the
                // same type again.
                post(NetworkUtils.getNetType());
            }
        }, new IntentFilter(Constants.ANDROID_NET_ACTION));
    }

    public void registerObserver(Object observer) {
        // contains compares with equals, so an equal object registered twice keeps only one entry.
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void unRegisterObserver(Object observer) {
        observers.remove(observer);
    }

    void post(NetType netType) {
        // Iterating over a copy lets an observer unregister itself during its callback without a
        // ConcurrentModificationException.
        for (Object observer : new ArrayList<>(observers)) {
            // getMethods lists only public methods, inherited ones included, so a private
            // annotated method is never called.
            for (Method method : observer.getClass().getMethods()) {
                NetWork netWork = method.getAnnotation(NetWork.class);
                if (netWork == null || method.getParameterTypes().length != 1
                        || method.getParameterTypes()[0] != NetType.class) continue;
                if (netWork.netType() == NetType.AUTO || netWork.netType() == netType) {
                    try {
                        method.invoke(observer, netType);
                    } catch (Exception e) {
                        Log.e(Constants.LOG_TAG, "network observer " + method, e);
                    }
                }
            }
        }
    }
}
