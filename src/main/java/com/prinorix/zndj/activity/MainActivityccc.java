/*
 * Shows the activity_main_activityccc layout only; it binds no views and keeps no state.
 */
package com.prinorix.zndj.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prinorix.zndj.R;

public class MainActivityccc extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activityccc);
    }
}
