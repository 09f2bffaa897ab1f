/*
 * Upgrades the firmware of a connected Bluetooth device from a file bundled in the app's assets.
 * When the view is created, it reads the device's current version and takes the bundled version
 * from the first asset file name in that product's folder. If nothing is connected, bleCheck adds
 * a scan fragment; once that fragment reports a connection through onSuccess, the user picks the
 * model and the lookup runs again. btnNext copies the chosen asset to tmp.bin on external storage
 * and passes it to go. go drives UpdateCenter behind a progress dialog and closes the activity
 * when the user acknowledges the result.
 */
package com.prinorix.zndj.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prinorix.zndj.R;
import com.evnelor.libskfandble.BleDevice;
import com.evnelor.libskfandble.Product;
import com.evnelor.libskfandble.Rat;
import com.evnelor.libskfandble.easy.Recipe;
import com.evnelor.libskfandble.easy.UpdateCenter;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.interfaces.CodeV_CB;
import com.evnelor.libskfandble.interfaces.Update_CB;
import com.evnelor.libskfandble.util.FileUtils;
import com.evnelor.libskfandble.util.ToastUtils;

import java.io.File;
import java.io.IOException;

import mehdi.sakout.fancybuttons.FancyButton;

public class UpdateBleFragment extends Fragment implements ScanBleFragment.ConnListener {

    /**
     * Host activity, captured in onViewCreated and used for toasts, asset access and dialogs.
     */
    Activity _context;

    TextView mTvOld, mTvNew;
    TextView mTvProduct;
    /**
     * Model of the first connected device; only SU100A and SU100T get a label and an asset folder.
     */
    Product _product;
    /**
     * Null until getAssetsBleVersion finds a file; btnNext refuses to copy while it is null.
     */
    String targetAssetsPath;


    public static UpdateBleFragment newInstance() {
        return new UpdateBleFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_update_ble, container, false);

        mTvOld = ret.findViewById(R.id.tv_old);
        mTvNew = ret.findViewById(R.id.tv_new);
        mTvProduct = ret.findViewById(R.id.tv_product);

        FancyButton btnNext = ret.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnNext();
            }
        });

        return ret;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _context = getActivity();

        // Initialised here so the ToastUtils.showLong calls in btnNext have an application to use.
        ToastUtils.init(_context.getApplication());

        getLocalBleVersion();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Keeps the screen on while this fragment is resumed; requireActivity throws when the
            // fragment is detached, and that case is ignored.
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {
        }
    }


    private void getLocalBleVersion() {
        // When nothing is connected, bleCheck opens the scan fragment instead, and onSuccess
        // calls this again after the connection.
        if (bleCheck()) {
            BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
            if (bleDevice == null) return;

            // For any product other than the two models, the label keeps its previous text and the
            // new-version field gets an empty string.
            _product = bleDevice.getProduct();
            if (_product == Product.SU100A) {
                mTvProduct.setText("型号：SU100A");
            } else if (_product == Product.SU100T) {
                mTvProduct.setText("型号：SU100T");
            }

            Recipe recipe = Recipe.newInstance(bleDevice);
            // The success callback shows both versions; its asset lookup also sets
            // targetAssetsPath as a side effect.
            recipe.getCodeVersion(new CodeV_CB() {
                @Override
                public void onVersionCode_UI(String version, int code) {
                    mTvOld.setText(version);
                    String newCode = "";
                    if (_product == Product.SU100A) {
                        newCode = getAssetsBleVersion("su100a");
                    } else if (_product == Product.SU100T) {
                        newCode = getAssetsBleVersion("su100t");
                    }
                    mTvNew.setText(newCode);
                }

                @Override
                public void onFail_UI(BleException e) {
                    // A null exception produces an empty toast rather than a crash.
                    String msg = e == null ? "" : e.getMessage();
                    Toast.makeText(_context, "" + msg, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Records the path of the first name the asset listing returns under productDir in targetAssetsPath
     * for btnNext. It returns the part before the first underscore, e.g. "1.2.3_a.bin" gives
     * "1.2.3". An empty or missing folder returns "" and leaves targetAssetsPath unchanged.
     */
    private String getAssetsBleVersion(String productDir) {
        try {
            String[] fileNames = _context.getAssets().list(productDir);

            targetAssetsPath = productDir + "/" + fileNames[0];
            String[] strings = fileNames[0].split("_");
            return strings[0];
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * The checks run in order: a connection, a version already read from the device, then a
     * bundled file. Only after all three pass is the asset copied.
     */
    void btnNext() {
        if (! bleCheck()) {
            return;
        }

        // Empty when the version was never read, for example after onFail_UI.
        if (TextUtils.isEmpty(mTvOld.getText())) {
            ToastUtils.showLong("未获取到连接上的小蘑菇版本，请重试！");
            return;
        }

        if (targetAssetsPath == null) {
            ToastUtils.showLong("没有该型号的升级文件！");
            return;
        }
        // file
        String tmpPath = Environment.getExternalStorageDirectory() + "/tmp.bin";
        File tmpFile = new File(tmpPath);
        // Any earlier tmp.bin is removed before the asset is written out.
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        try {
            FileUtils.writeBytesToFile(_context.getAssets().open(targetAssetsPath), tmpFile);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showLong("升级文件复制失败！");
            return;
        }

        // go
        if (!Rat.getInstance().haveAnyConnect()) {
            // The connection is checked again after the copy; unlike bleCheck, this path only
            // shows a toast and does not open the scan fragment.
            Toast.makeText(_context, "请先连接小蘑菇！", Toast.LENGTH_LONG).show();
            return;
        }
        go(_context, Rat.getInstance().getFirstBleDevice(), tmpPath);
    }

    /**
     * Sends the firmware file at path to the device through UpdateCenter, showing its progress,
     * then its result; acknowledging the result closes the activity.
     */
    public static void go(Activity _context, BleDevice bleDevice, String path) {
        // Static and tied to the given activity, so it can run without this fragment's fields.
        Recipe recipe = Recipe.newInstance(bleDevice);
        UpdateCenter updateCenter = new UpdateCenter(_context, recipe);
        // show progress first: go may call onFail before it returns
        MaterialDialog goDialog = new MaterialDialog.Builder(_context)
                .title("正在升级")
                .content("请耐心等待")
                .contentGravity(GravityEnum.CENTER)
                .progress(false, 100, true)
                .cancelable(false)
                .build();
        // The dialog cannot be cancelled, so it stays open until onSuccess or onFail dismisses it.
        goDialog.show();
        updateCenter.go(path, new Update_CB() {
            @Override
            public void onProgress(int max, int now) {
                // The maximum is reset on each call so the bar follows whatever total UpdateCenter
                // reports; max 200 with now 50 shows a quarter done.
                goDialog.setMaxProgress(max);
                goDialog.setProgress(now);
            }

            @Override
            public void onSuccess() {

                goDialog.dismiss();

                // The result dialog is posted through the decor view 500 ms after the progress
                // dialog closes.
                _context.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaterialDialog resultDialog = new MaterialDialog.Builder(_context)
                                .title("升级成功！")
                                .content("重启小蘑菇后生效")
                                .positiveText("知道了")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        try {
                                            // Acknowledging closes the host activity.
                                            _context.finish();
                                        } catch (Exception ignored) {

                                        }
                                    }
                                })
                                .build();
                        resultDialog.show();
                    }
                }, 500);
            }

            @Override
            public void onFail(String err) {
                // Mirrors onSuccess with failure text; acknowledging also finishes the activity.
                goDialog.dismiss();

                _context.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MaterialDialog resultDialog = new MaterialDialog.Builder(_context)
                                .title("升级失败")
                                .content("请重启小蘑菇，尝试重新升级")
                                .positiveText("知道了")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        try {
                                            _context.finish();
                                        } catch (Exception ignored) {

                                        }
                                    }
                                })
                                .build();
                        resultDialog.show();
                    }
                }, 500);
            }
        });
    }

    /**
     * When disconnected, it shows a toast, adds a ScanBleFragment tagged frag_scan into
     * R.id.content with this fragment as its listener, and returns false; callers must stop on
     * false.
     */
    boolean bleCheck() {
        if (!Rat.getInstance().haveAnyConnect()) {
            Toast.makeText(_context, "请先连接小蘑菇！", Toast.LENGTH_LONG).show();

            ScanBleFragment fragment = ScanBleFragment.newInstance(true);
            fragment.setListener(UpdateBleFragment.this);
            getChildFragmentManager().beginTransaction().add(R.id.content, fragment, "frag_scan").commit();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Called by ScanBleFragment after a connection; removes the scan fragment by the tag that
     * bleCheck used.
     */
    @Override
    public void onSuccess() {
        // clear frag_scan
        Fragment f = getChildFragmentManager().findFragmentByTag("frag_scan");
        getChildFragmentManager().beginTransaction().remove(f).commit();

        // refresh
        final String[] items = {"SU-100A", "SU-100T"};
        new MaterialDialog.Builder(_context)
                .title("请选择小蘑菇的型号！")
                .cancelable(false)
                .items(items)
                .itemsCallbackSingleChoice(2, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Index 0 sets SU100A; any other index sets SU100T.
                        if (which == 0) {
                            Rat.getInstance().getFirstBleDevice().setProduct(Product.SU100A);
                        } else {
                            Rat.getInstance().getFirstBleDevice().setProduct(Product.SU100T);
                        }

                        // Runs again after the product is set, so the label, versions and
                        // targetAssetsPath match the chosen model.
                        getLocalBleVersion();

                        return true;
                    }
                })
                .show();
    }
}
