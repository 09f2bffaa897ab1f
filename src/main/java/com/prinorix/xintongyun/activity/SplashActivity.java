/*
 * Shows the launch screen for a three-second countdown and asks SplashViewModel for an ad image,
 * displaying it whenever its LiveData delivers one. At the end it opens MainActivity or
 * PermissionActivity depending on privacy consent. The Handler ticks once per second, decrementing
 * countDown and reposting until it reaches zero; tapping the time view skips the rest. initData
 * creates the view model and posts the first tick, and setListener observes the view model.
 */
package com.prinorix.xintongyun.activity;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.blankj.utilcode.util.SPStaticUtils;
import com.bumptech.glide.Glide;
import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.XtyConfig;
import com.prinorix.xintongyun.bean.TcAdsBean;
import com.prinorix.xintongyun.viewModel.SplashViewModel;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 启动图界面
 */
public class SplashActivity extends BaseActivity {
    private static final int what = XtyConfig.SPLASH_WHAT;
    TextView time;
    ImageView img;

    private SplashViewModel splashViewModel;

    /**
     * Three one-second ticks: 3 to 2, 2 to 1, then 1 to 0, which navigates.
     */
    private int countDown = 3;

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

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initView() {
        super.initView();
        time = findViewById(R.id.time);
        img = findViewById(R.id.img);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTime();
            }
        });
    }

    private void toMain() {
        // Users who have not accepted the privacy policy go to PermissionActivity first; either
        // way this screen finishes.
        if (App.app.isUserAgreePrivacy()) { // 已经同意隐私政策
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } else {
            startActivity(new Intent(SplashActivity.this, PermissionActivity.class));
            finish();
        }


    }

    private void sendMessage() {
        handler.sendEmptyMessageDelayed(what, 1000);
    }

    void actionTime() {
        // Pending ticks are removed first, so the countdown cannot call toMain a second time after
        // the skip.
        handler.removeMessages(what);
        toMain();
    }

    @Override
    protected void onDestroy() {
        // Dropping the queued tick keeps a destroyed splash from starting another activity.
        handler.removeMessages(what);
        super.onDestroy();
    }

    @Override
    protected void initData() {
        super.initData();
        setTheme(R.style.AppTheme_Launcher);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        splashViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(App.app)).get(SplashViewModel.class);

        splashViewModel.getAds();

        sendMessage();
    }

    @Override
    protected void initImmersionBar() {
        ImmersionBar.with(this)
                .navigationBarColor(R.color.colorPrimary)
                .hideBar(BarHide.FLAG_HIDE_BAR) //隐藏状态栏和导航栏
                .init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Swallows only a NullPointerException whose message mentions selfReportedDisplayId, the
        // system IME bug named in the existing comment; any other NPE is rethrown unchanged.
        try {
            super.onWindowFocusChanged(hasFocus);
        } catch (NullPointerException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("selfReportedDisplayId")) {
                // OPPO IME 系统 bug，忽略
                Log.w("SplashActivity", "捕获 OPPO IME 系统 NPE，已忽略", e);
                return;
            }
            throw e;
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // splashViewModel is assigned in initData, so this observer needs initData to have run
        // first; each delivered ad makes the image visible and loads its screenUrl with Glide.
        splashViewModel.urlMutableLiveData.observe(this, new Observer<TcAdsBean.DataBean>() {
            @Override
            public void onChanged(TcAdsBean.DataBean ad) {
                img.setVisibility(View.VISIBLE);
                Glide.with(SplashActivity.this).load(ad.getScreenUrl()).into(img);
            }
        });


    }

    /**
     * Reads a cached value of the form date===url, where the date is today formatted as
     * yyyy年MM月dd日. Only a two-part split whose first part matches today shows the cached URL;
     * anything else, such as a===b===c or an empty cache, requests ads again.
     */
    private void isNeedGetAds() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE);
        String newDate = simpleDateFormat.format(new Date(System.currentTimeMillis()));

        String screenUrlWithData = SPStaticUtils.getString("screenUrlWithData");
        if (screenUrlWithData != null && screenUrlWithData.length() > 0) {
            String[] split = screenUrlWithData.split("===");
            if (!(split == null || split.length != 2 || !split[0].equals(newDate))) {
                String screenUrl = split[1];
                //图片已经到了当天日期，直接加载即可
                img.setVisibility(View.VISIBLE);
                Glide.with(SplashActivity.this).load(screenUrl).into(img);
            } else {
                //不在当前日期内，需要重新加载url数据
                splashViewModel.getAds();
            }
        } else {
            splashViewModel.getAds();

        }

    }
}
