/*
 * Edits two device timings with seek bars: sleep time in minutes and shutdown time in hours. After
 * the listeners are attached, the current values are read from the first connected device and move
 * the bars. The button writes the bars back converted to seconds. The listeners keep the sleep bar
 * at 2 or more and the shutdown bar at 1 or more, and copy each value into its text view.
 */
package com.prinorix.zndj.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.prinorix.zndj.R;
import com.evnelor.libskfandble.BleDevice;
import com.evnelor.libskfandble.Rat;
import com.evnelor.libskfandble.easy.Recipe;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.interfaces.Sleep_CB;
import com.evnelor.libskfandble.interfaces.SucFail;
import com.evnelor.libskfandble.util.ToastUtils;

import mehdi.sakout.fancybuttons.FancyButton;

public class SleepFragment extends Fragment {
    TextView tvSleep, tvShutdown;
    SeekBar sbSleep, sbShutdown;
    FancyButton btnUpdate;
    Activity activity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleep, container, false);
        tvSleep = hitView(R.id.tvX_name, view);
        tvShutdown = hitView(R.id.tvY_name, view);
        sbSleep = hitView(R.id.seekBar1, view);
        sbShutdown = hitView(R.id.seekBar2, view);

        btnUpdate = hitView(R.id.btn_update, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();
        ToastUtils.init(activity.getApplication());
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnWrite();
            }
        });

        sbSleep.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below 2 snap to 2. setProgress(2) calls this listener again with 2, which
                // sets 2 again. SeekBar only reports real changes, so it stops there. Example:
                // dragging to 0 shows "2".
                if (progress <= 2) {
                    sbSleep.setProgress(2);
                    tvSleep.setText("2");
                } else {
                    tvSleep.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbShutdown.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same snapping with a minimum of 1. Dragging to 0 sets the bar back to 1 and
                // shows "1".
                if (progress <= 1) {
                    sbShutdown.setProgress(1);
                    tvShutdown.setText("1");
                } else {
                    tvShutdown.setText(progress + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Called after the listeners are set, so the setProgress calls in the callbacks also pass
        // through the minimum rules.
        getSleepTime();
    }

    /**
     * 回调时间
     */
    private void getSleepTime() {
        // Without a connection the bars keep their layout defaults, and nothing is read.
        if (!Rat.getInstance().haveAnyConnect()) {
            ToastUtils.showLong("请先连接蓝牙！");
            return;
        }
        BleDevice bd = Rat.getInstance().getFirstBleDevice();
        if (bd != null) Recipe.newInstance(bd)
                .getSleepTime(new Sleep_CB() {
                    @Override
                    public void onSleepTime_UI(int time_second) {
                        // Integer division drops leftover seconds. Example: 90 s gives 1, the text
                        // becomes "1", then setProgress(1) triggers the snap, and the screen shows
                        // "2".
                        int min = time_second / 60;
                        tvSleep.setText(min + "");
                        sbSleep.setProgress(min);
                    }

                    @Override
                    public void onShutDownTime_UI(int time_second) {
                        // Seconds are converted to whole hours through minutes. Example: 5400 s →
                        // 90 min → 1 h. 3000 s → 50 min → 0 h, which the listener raises to 1.
                        int min = time_second / 60;
                        int hr = min / 60;
                        tvShutdown.setText(hr + "");
                        sbShutdown.setProgress(hr);
                    }

                    @Override
                    public void onFail_UI(BleException exc) {
                        // Shows the exception message, or an empty toast when there is no
                        // exception.
                        ToastUtils.showLong(exc == null ? "" : exc.getMessage());
                    }
                });
    }


    private <T extends View> T hitView(int id, View view) {
        return view.findViewById(id);
    }

    /**
     * 检测是否连接了蓝牙
     */
    private boolean bleCheck() {
        if (!Rat.getInstance().haveAnyConnect()) {
            try {
                Toast.makeText(requireActivity(), "请先连接小蘑菇！", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
            return false;
        } else {
            return true;
        }
    }

    //保存写入
    void btnWrite() {
        if (!bleCheck())
            return;

        BleDevice bd = Rat.getInstance().getFirstBleDevice();
        if (bd != null) {
            // Example: sleep bar 5 → 300 s, and shutdown bar 2 → 2 × 60 × 60 = 7200 s, both sent
            // in one setSleepTime call.
            int sleepSeconds = sbSleep.getProgress() * 60; //分钟转换为秒
            int shutdownSeconds = sbShutdown.getProgress() * 60 * 60;//小时转换为秒
            Recipe.newInstance(bd)
                    .setSleepTime(sleepSeconds, shutdownSeconds, new SucFail() {
                        @Override
                        public void onSucceed_UI(String msg) {
                            ToastUtils.showLong("修改成功！");
                        }

                        @Override
                        public void onFailed_UI(String msg) {
                            ToastUtils.showLong("修改失败");
                        }
                    });
        }
    }
}
