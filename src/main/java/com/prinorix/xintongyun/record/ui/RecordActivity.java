package com.prinorix.xintongyun.record.ui;

import androidx.appcompat.app.AppCompatActivity;

public class RecordActivity extends AppCompatActivity {
}
