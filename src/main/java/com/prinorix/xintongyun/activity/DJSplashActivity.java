/*
 * Splash screen that hides the system bars, counts down with a Handler, then opens MainActivity
 * and finishes. initData, called from BaseActivity.onCreate, sets countDown to 1 and posts the
 * first delayed message; each message lowers the count and either goes on to MainActivity or posts
 * again, so the switch happens after about one second. onDestroy removes any pending message so a
 * destroyed splash cannot navigate.
 */
package com.prinorix.xintongyun.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.XtyConfig;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

public class DJSplashActivity extends BaseActivity {

    private final Handler handler=new Handler((message) -> {
        if (message.what== what) {
            this.countDown--;
            if (this.countDown<=0) {
                toMain();
            }else {
                sendMessage();
            }
        }
        return  false;
    });
    private static final int what = XtyConfig.SPLASH_WHAT;
    private int countDown;

    private void toMain(){
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void sendMessage() {
        handler.sendEmptyMessageDelayed(what, 1000);
    }

    @Override
    protected void onDestroy() {
        handler.removeMessages(what);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dj_splash;
    }

    @Override
    protected void initData() {
        super.initData();
        countDown = 1;
        setTheme(R.style.AppTheme_Launcher);
        sendMessage();
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                // 设置导航栏的颜色,或者透明
                .navigationBarColor(R.color.colorPrimary)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .init();
    }

}
