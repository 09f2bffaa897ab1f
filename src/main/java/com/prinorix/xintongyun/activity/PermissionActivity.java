/*
 * Shows the consent dialog over an otherwise empty screen as soon as the activity is created, and
 * handles its four buttons. The two agreement links open bundled asset pages in H5Activity on top.
 * The dialog stays in place for when the user comes back.
 */
package com.prinorix.xintongyun.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.SPUtils;
import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.XtyConfig;
import com.prinorix.xintongyun.listener.PrivacyViewOnclickListener;
import com.prinorix.xintongyun.view.PrivacyView;
import com.lxj.xpopup.XPopup;

/**
 * First-run consent: asks for agreement to the service agreement and the privacy policy. Agree
 * keeps the consent, starts what waits for it and opens the main screen; disagree leaves.
 */
public class PermissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        PrivacyView privacyView = new PrivacyView(this);
        privacyView.setPrivacyViewOnclickListener(new PrivacyViewOnclickListener() {
            @Override
            public void onAgreeClickListener() {
                // The consent flag is stored first; only then does the post-consent setup run and
                // the main screen open.
                SPUtils.getInstance().put(XtyConfig.isAgreePrivacy, true);
                privacyView.dismiss();
                App.app.afterUserAgreePolicy();
                startActivity(new Intent(PermissionActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onDisAgreeClickListener() {
                privacyView.dismiss();
                // Declining only closes this screen and stores nothing, so the dialog shows again
                // whenever this screen is opened.
                finish();
            }

            @Override
            public void onServiceAgreementClickListener() {
                openH5("file:///android_asset/servicePolicy.html");
            }

            @Override
            public void onPrivacyAgreementClickListener() {
                openH5("file:///android_asset/privacy.html");
            }
        });
        // Back and outside taps can't close the popup, so the user must pick one of its buttons.
        new XPopup.Builder(this).dismissOnBackPressed(false).dismissOnTouchOutside(false).asCustom(privacyView).show();
    }

    private void openH5(String url) {
        startActivity(new Intent(this, H5Activity.class).putExtra(XtyConfig.H5_URL, url));
    }
}
