/*
 * onCreate runs the startup that needs no consent: the utility libraries, the BLE manager, record
 * recovery, and a listener that writes each foreground or background change into
 * SharedPreferences. Work that needs consent runs in afterUserAgreePolicy, called from onCreate
 * when consent is already stored and open to a later call once the user agrees.
 */
package com.prinorix.xintongyun

import android.app.Activity
import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.prinorix.xintongyun.networklibs.NetworkManager
import cn.jpush.android.api.JPushInterface
import com.prinorix.xintongyun.record.service.RecordRecovery

/**
 * The Application: keeps the consent state, starts what waits for consent once, and keeps
 * SP [XtyConfig.AppState] as the app comes to the foreground and goes to the background.
 */
class App : Application() {

    private var startedAfterConsent = false

    override fun onCreate() {
        super.onCreate()
        // Set first, as appContext reads app and would throw before this assignment.
        app = this
        // Set up before the others, which may use blankj's utilities.
        Utils.init(this)
        com.evnelor.libskfandble.Rat.init(this)
        com.evnelor.libskfandble.util.ToastUtils.init(this)
        RecordRecovery.schedule(this)
        AppUtils.registerAppStatusChangedListener(object : Utils.OnAppStatusChangedListener {
            override fun onForeground(activity: Activity?) {
                SPUtils.getInstance().put(XtyConfig.AppState, AppState.Foreground.state)
            }

            override fun onBackground(activity: Activity?) {
                SPUtils.getInstance().put(XtyConfig.AppState, AppState.Background.state)
            }
        })
        if (isUserAgreePrivacy()) afterUserAgreePolicy()
    }

    fun isUserAgreePrivacy(): Boolean = SPUtils.getInstance().getBoolean(XtyConfig.isAgreePrivacy, false)

    /**
     * Starts what waits for the user's consent, once per process; does nothing before consent: push
     * registration and the network observer. (AMap location 5.5.0 has no privacy-consent calls.)
     */
    fun afterUserAgreePolicy() {
        if (startedAfterConsent || !isUserAgreePrivacy()) return
        startedAfterConsent = true
        JPushInterface.init(this)
        NetworkManager.getInstance().init(this)
    }

    companion object {
        /**
         * Reading app before onCreate sets it throws UninitializedPropertyAccessException.
         */
        lateinit var app: App

        @JvmStatic
        val appContext: Context
            get() = app.applicationContext
    }
}
