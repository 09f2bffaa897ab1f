// Stand-in for RxPermissions, RxJava 1 flavour (com.tbruyelle.rxpermissions, not served by any registry):
// emits true at once when every permission is granted; otherwise asks the user through the activity's
// result registry and emits true when all were granted, false else.
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.subjects.PublishSubject;

public class RxPermissions {
    private static final AtomicInteger KEYS = new AtomicInteger();
    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    /**
     * Returns a new object on each call, while RxPermissions' getInstance returns one shared
     * instance.
     */
    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(final String... permissions) {
        boolean all = true;
        for (String p : permissions) {
            all &= ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
        }
        // Without a ComponentActivity, this emits false for a missing permission and never asks
        // the user, whereas RxPermissions asks through its own activity from any context.
        if (all || !(context instanceof ComponentActivity)) {
            return Observable.just(all);
        }
        final PublishSubject<Boolean> result = PublishSubject.create();
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) context).getActivityResultRegistry().register(
                "rxpermissions" + KEYS.incrementAndGet(), new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> granted) {
                        launcher[0].unregister();
                        result.onNext(!granted.isEmpty() && !granted.containsValue(false));
                        result.onCompleted();
                    }
                });
        launcher[0].launch(permissions);
        return result;
    }
}
