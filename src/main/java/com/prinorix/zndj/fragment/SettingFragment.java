/*
 * Settings screen for the first connected BLE device. Each resume shows its battery level. Five
 * icons each play a shrink-and-grow animation and then run an action: rename, open the sleep
 * settings page, firmware upgrade, show version info, or send Fix_E. Except for upgrade, each
 * action first calls bleCheck for a live connection; upgrade instead checks the per_rom flag and
 * resets BLE before opening the update page. Device requests go through Recipe on
 * Rat.getInstance().getFirstBleDevice(), and their _UI callbacks update views or show toasts.
 */
package com.prinorix.zndj.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prinorix.zndj.R;
import com.evnelor.libskfandble.BleDevice;
import com.evnelor.libskfandble.Rat;
import com.evnelor.libskfandble.easy.Recipe;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.interfaces.Battery_CB;
import com.evnelor.libskfandble.interfaces.CodeV_CB;
import com.evnelor.libskfandble.interfaces.SucFail;
import com.evnelor.libskfandble.util.ToastUtils;
import com.evnelor.libskfandble.view.LBattery;

import java.text.NumberFormat;

public class SettingFragment extends Fragment {
    ImageView iv_about;
    ImageView iv_fix_e;
    ImageView iv_rename;
    ImageView iv_sleep;
    ImageView iv_upgrade;

    TextView tv_percent;
    LBattery battery;

    Activity activity;
    /**
     * Starts as true, and onViewCreated overwrites it from the arguments, also falling back to
     * true. Only mUpdate reads it.
     */
    boolean per_rom = true; //权限

    /**
     * Stores the flag in the arguments under "per_rom", which onViewCreated reads back.
     */
    public static SettingFragment newInstance(boolean per_rom) {
        SettingFragment fragment = new SettingFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("per_rom", per_rom);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        tv_percent = hitView(R.id.tv_percent, view);
        battery = hitView(R.id.battery, view);

        iv_rename = hitView(R.id.iv_rename, view);
        iv_upgrade = hitView(R.id.iv_upgrade, view);
        iv_sleep = hitView(R.id.iv_sleep, view);
        iv_about = hitView(R.id.iv_about, view);
        iv_fix_e = hitView(R.id.iv_fix_e, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //接受权限
        per_rom = getArguments().getBoolean("per_rom", true);
        activity = getActivity();
        // Runs before any click handler can call ToastUtils.showLong.
        ToastUtils.init(activity.getApplication());
        // Each icon runs its action only when its 500 ms animation ends, not at the moment of the
        // click.
        iv_rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateGo(v, new Runnable() {
                    @Override
                    public void run() {
                        mName();
                    }
                });

            }
        });
        iv_sleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateGo(v, new Runnable() {
                    @Override
                    public void run() {
                        mSleep();
                    }
                });

            }
        });
        iv_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateGo(v, new Runnable() {
                    @Override
                    public void run() {
                        mUpdate();
                    }
                });

            }
        });
        iv_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateGo(v, new Runnable() {
                    @Override
                    public void run() {
                        mInfo();
                    }
                });

            }
        });
        iv_fix_e.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateGo(v, new Runnable() {
                    @Override
                    public void run() {
                        mFix_e();
                    }
                });
            }
        });

        battery.setBatteryOrientation(LBattery.BatteryOrientation.HORIZONTAL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the level is read again after coming back from the sleep or
        // update pages. With no connection the previous text and gauge stay as they were.
        if (Rat.getInstance().haveAnyConnect()) {
            BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
            if (bleDevice != null) Recipe.newInstance(bleDevice)
                    .getBattery(new Battery_CB() {
                        @Override
                        public void onBattery_UI(float percent) {
                            //不保留小数位
                            NumberFormat nf = NumberFormat.getNumberInstance();
                            nf.setMaximumFractionDigits(0);
                            // percent is treated as a fraction. For example, 0.876 becomes 87.6,
                            // and the NumberFormat default rounding (HALF_EVEN) with no fraction
                            // digits formats it as "88", shown as "88 %".
                            String per = nf.format(percent * 100);
                            tv_percent.setText(per + " %");
                            // The gauge takes the unscaled fraction, unlike the text.
                            battery.setValue(percent);
                        }

                        @Override
                        public void onFail_UI(BleException e) {

                        }
                    });
        }
    }


    private void animateGo(final View view, final Runnable runnable) {
        // Scale goes 1.0 → 0.5 → 1.0 over 500 ms, so the view ends at its normal size before the
        // action runs.
        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.5f, 1.0f).setDuration(500);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                view.setScaleX(v);
                view.setScaleY(v);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so the action runs in that
                // case too.
                runnable.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }


    /**
     * The result is cast to the type the caller assigns it to. A view of another type at that id
     * throws ClassCastException at the assignment.
     */
    private <T extends View> T hitView(int id, View view) {
        return view.findViewById(id);
    }


    /**
     * 检测是否连接了蓝牙
     */
    private boolean bleCheck() {
        // The toast is wrapped because requireActivity throws IllegalStateException when the
        // fragment is detached. The method still returns false in that case.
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

    /**
     * 升级小蘑菇
     */
    private void mUpdate() {
        // This path checks only the permission flag and does not call bleCheck.
        if (!per_rom) {//没有权限
            ToastUtils.showLong("您无权限进行此操作！");
            return;
        }

        new MaterialDialog.Builder(activity)
                .title("提示")
                .content("确定去升级小蘑菇？")
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // The wait dialog cannot be cancelled by the user. The reset callbacks
                        // below close it.
                        final MaterialDialog waitDialog = new MaterialDialog.Builder(activity)
                                .cancelable(false)
                                .title("请稍等").progress(true, 0).progressIndeterminateStyle(true).show();

                        // The update page opens only after the BLE reset succeeds. On failure the
                        // reason is toasted and the screen stays here.
                        Rat.getInstance().resetBle(new SucFail() {
                            @Override
                            public void onSucceed_UI(String result) {
                                waitDialog.dismiss();
                                // The page replaces the content of R.id.content in the parent
                                // manager and goes on the back stack, so Back returns to settings.
                                getParentFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.content, UpdateBleFragment.newInstance())
                                        .addToBackStack(null).commit();
                            }

                            @Override
                            public void onFailed_UI(String why) {
                                waitDialog.dismiss();
                                ToastUtils.showLong("" + why);
                            }
                        });
                    }
                })
                .negativeText("取消")
                .show();
    }


    /**
     * 蓝牙休眠时间
     */
    private void mSleep() {
        if (!bleCheck()) return;

        // Same container and back-stack pattern as the update page.
        getParentFragmentManager()
                .beginTransaction()
                .replace(R.id.content, new SleepFragment())
                .addToBackStack(null).commit();

    }

    /**
     * 更改蓝牙名称
     */
    private void mName() {
        if (!bleCheck()) return;

        // inputRange counts characters, and the dialog does not accept fewer than 2 or more than
        // 20. The byte check below is stricter for non-ASCII text.
        new MaterialDialog.Builder(activity)
                .title("小蘑菇名字")
                .content("注意:名字不可输入过长。")
                .inputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .inputRange(2, 20)
                .positiveText("确认修改")
                .input("", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        String result = input.toString();
                        // Empty input is refused by the dialog too, because input is called with
                        // allowEmptyInput false.
                        if (result == null || result.equals("")) {
                            ToastUtils.showLong("name 请填写完整");
                            return;
                        } else if (result.getBytes().length > 20) {
                            ToastUtils.showLong("name 字符过长！");
                            return;
                        } else {
                            // With no device found, nothing is sent and no message is shown.
                            BleDevice bd = Rat.getInstance().getFirstBleDevice();
                            if (bd != null) Recipe.newInstance(bd)
                                    .setBleName(result, new SucFail() {
                                        @Override
                                        public void onSucceed_UI(String msg) {
                                            ToastUtils.showLong("修改成功！\n重启小蘑菇和app后即可生效");
                                        }

                                        @Override
                                        public void onFailed_UI(String msg) {
                                            ToastUtils.showLong("修改失败！\n原因：" + msg);
                                        }
                                    });
                        }
                    }
                })
                .show();
    }

    /**
     * 发送 Fix_E 指令并提示结果
     */
    private void mFix_e() {
        if (!bleCheck()) return;
        BleDevice bd = Rat.getInstance().getFirstBleDevice();
        // Both outcomes toast whatever message the device returns, or an empty string when it is
        // null. The try guards against a detached fragment.
        if (bd != null) Recipe.newInstance(bd)
                .Fix_E(new SucFail() {
                    @Override
                    public void onSucceed_UI(String msg) {
                        try {
                            Toast.makeText(requireActivity(), msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailed_UI(String msg) {
                        try {
                            Toast.makeText(requireActivity(), msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                });
    }


    /**
     * 各种信息
     */
    private void mInfo() {
        if (!bleCheck()) return;

        // show() must come before setContentView. AlertDialog installs its own content while
        // showing, which would replace a layout set earlier.
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        Window w = dialog.getWindow();
        // Clearing these flags makes the window focusable and lets it work with the input method.
        w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        w.setContentView(R.layout.dialog_ble_info);

        final TextView tvHard = w.findViewById(R.id.tv_hard);
        final TextView tvRom = w.findViewById(R.id.tv_rom);
        final TextView tvSoft = w.findViewById(R.id.tv_soft);

        BleDevice bd = Rat.getInstance().getFirstBleDevice();
        if (bd != null) {
            // Three separate requests each fill their own field when they succeed. A failure
            // leaves that field with its layout text.
            Recipe.newInstance(bd)
                    .getHardVersion(new SucFail() {
                        @Override
                        public void onSucceed_UI(String msg) {
                            tvHard.setText(msg + "");
                        }

                        @Override
                        public void onFailed_UI(String msg) {

                        }
                    });
            Recipe.newInstance(bd)
                    .getSolidVersion(new SucFail() {
                        @Override
                        public void onSucceed_UI(String msg) {
                            tvRom.setText(msg + "");
                        }

                        @Override
                        public void onFailed_UI(String msg) {

                        }
                    });
            Recipe.newInstance(bd)
                    .getCodeVersion(new CodeV_CB() {
                        @Override
                        public void onVersionCode_UI(String version, int code) {
                            // Only the version string is shown; code is not used.
                            tvSoft.setText(version + "");
                        }

                        @Override
                        public void onFail_UI(BleException exc) {

                        }
                    });
        }
    }
}
