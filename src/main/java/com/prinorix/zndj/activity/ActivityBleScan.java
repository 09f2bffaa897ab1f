/*
 * Screen that hosts ScanFragment in its content container under a "扫描蓝牙" title.
 */
package com.prinorix.zndj.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prinorix.zndj.R;
import com.prinorix.zndj.fragment.ScanFragment;

// 蓝牙扫描界面: scan, connected devices, questions

public class ActivityBleScan extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blecsan);
        if (getSupportActionBar() != null) { getSupportActionBar().setTitle("扫描蓝牙"); }
        // After recreation the fragment manager restores the existing ScanFragment, so it is only
        // added on a fresh start to avoid a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, ScanFragment.newInstance(false)).commit();
        }
    }
}
