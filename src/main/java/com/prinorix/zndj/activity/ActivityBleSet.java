/*
 * Shows the Bluetooth settings screen by inflating its layout, setting the action bar title and,
 * on a fresh start only, putting a SettingFragment built with true into the content container.
 */
package com.prinorix.zndj.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prinorix.zndj.R;
import com.prinorix.zndj.fragment.SettingFragment;

// 蓝牙设置界面

public class ActivityBleSet extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blecsan);
        // The support action bar is used when present; the framework bar is set only when no
        // support bar exists.
        if (getSupportActionBar() != null) { getSupportActionBar().setTitle("ActivityBleSet"); }
        else if (getActionBar() != null) { getActionBar().setTitle("ActivityBleSet"); }
        // After recreation the restored fragment stays, with its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, SettingFragment.newInstance(true)).commit();
        }
    }
}
