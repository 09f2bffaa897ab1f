/*
 * Shows a local launch image from SimpleLaunchImgManager and opens MainActivity after a short
 * countdown driven by a Handler. initData posts the first delayed message, and each message lowers
 * countDown and reposts until it reaches zero. onDestroy drops any pending message, so
 * MainActivity is not started after the screen is gone.
 */
package com.prinorix.xintongyun.activity;

import android.content.Intent;
import android.os.Handler;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.XtyConfig;
import com.prinorix.xintongyun.manager.SimpleLaunchImgManager;
import com.prinorix.xintongyun.viewModel.SplashViewModel;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

/**
 * 简版启动页：纯本地图片 + 倒数跳转，不依赖网络。
 */
public class SimpleSplashActivity extends BaseActivity {
    private static final int what = XtyConfig.SPLASH_WHAT;
    ImageView img;

    private SplashViewModel splashViewModel;

    /**
     * Number of one-second ticks: the first tick leaves 1 and reposts, the second reaches 0 and
     * navigates, about two seconds after initData.
     */
    private int countDown = 2;

    private final Handler handler = new Handler(msg -> {
        if (msg.what == what) {
            if (--countDown <= 0) {
                toMain();
            } else {
                sendMessage();
            }

        }
        return false;
    });

    private void toMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void sendMessage() {
        handler.sendEmptyMessageDelayed(what, 1000);
    }

    @Override
    protected void onDestroy() {
        // Removing the queued tick keeps a destroyed splash from launching MainActivity.
        handler.removeMessages(what);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_simple_splash;
    }

    @Override
    protected void initView() {
        super.initView();


        img = findViewById(R.id.img);

        Glide.with(this).load(SimpleLaunchImgManager.INSTANCE.getLaunchImgId()).into(img);

    }

    @Override
    protected void initData() {
        super.initData();

        setTheme(R.style.AppTheme_Launcher);
        sendMessage();


    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .navigationBarColor(R.color.colorPrimary)
                .hideBar(BarHide.FLAG_HIDE_BAR) //隐藏状态栏和导航栏
                .init();
    }



}
