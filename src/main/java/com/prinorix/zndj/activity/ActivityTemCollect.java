/*
 * Collects temperature readings from the first connected temperature gun, showing the latest value
 * and a trend chart, and returns the session's readings to the caller. On start it loads the last
 * saved point of type ST from BULK_DIR and draws its stored readings. The button's label selects
 * the action: collecting starts a chain in which sampleValue asks the Recipe for one value, and
 * the callback records it and calls sampleValue again. Once isCollecting is cleared, the next call
 * ends the chain and writes the rolling 15-reading window to a timestamped .bin file. Saving
 * returns every reading gathered as JSON inside a BleBean with result code 4.
 */
package com.prinorix.zndj.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.prinorix.zndj.R;
import com.prinorix.zndj.adapter.ChartAdapter;
import com.prinorix.zndj.bean.BleBean;
import com.prinorix.zndj.bean.BleValueBean;
import com.prinorix.zndj.fragment.BaseChartFragment;
import com.prinorix.zndj.fragment.TendencyChartFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linheimx.app.library.data.Entry;
import com.evnelor.libskfandble.BleDevice;
import com.evnelor.libskfandble.Rat;
import com.evnelor.libskfandble.easy.Recipe;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.interfaces.Value_CB;
import com.evnelor.libskfandble.util.BleFileUtils;
import com.evnelor.libskfandble.util.Entity30;
import com.evnelor.libskfandble.util.FileUtils;
import com.evnelor.libskfandble.util.GsonC;
import com.evnelor.libskfandble.util.ToastUtils;
import com.evnelor.ui.easy.BleFileData;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rx.functions.Action1;

/**
 * Mark: 测温枪
 */
public class ActivityTemCollect extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used as the title, in saved-point lookups and as a segment of saved file names.
     */
    private final String DeviceType = "ST";
    private TabLayout tab_graph;
    private TextView tv_value;
    private TextView tv_unit;
    private ViewPager vp_content;
    private Button btn_collect;

    /**
     * Holds the current point: mathValue is the latest reading, with -1 meaning none, and c30List
     * is the window of recent readings that gets saved.
     */
    class PointDetailInfo {
        double mathValue;
        LinkedList<Entity30> c30List;
    }

    /**
     * All three paths are fixed once, when the class loads, from external storage; saved point
     * files live in BULK_DIR.
     */
    public static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String EVNELOR_DIR = ROOT_DIR + "/BleDemoTest";
    public static String BULK_DIR = EVNELOR_DIR + "/bulk";

    /**
     * Keeps the sampling chain going; it is cleared by save, by errorProcess and by onDestroy.
     */
    private boolean isCollecting;
    private PointDetailInfo mCurrPDInfo;
    private String mCurUnit;
    private TendencyChartFragment mTendencyChartFragment;

    private List<BaseChartFragment> mFragList;

    private String mPointName;

    /**
     * X coordinate of the next live chart entry; it is reset to 0 when a collection starts over or
     * a point is reloaded.
     */
    private int mIndexTendency;

    /**
     * Built again from the first connected device on every collection start.
     */
    private Recipe mRecipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temcollect);
        if (getSupportActionBar() != null) { getSupportActionBar().setTitle(DeviceType); }
        else if (getActionBar() != null) { getActionBar().setTitle(DeviceType); }
        tab_graph = findViewById(R.id.skfcollect_tabgraph);
        tv_value = findViewById(R.id.skfcollect_tvvalue);
        tv_unit = findViewById(R.id.skfcollect_tvunit);
        vp_content = findViewById(R.id.skfcollect_vpcontent);
        btn_collect = findViewById(R.id.skfcollect_btncollect);
        btn_collect.setOnClickListener(this);
        isCollecting = false;
        mCurUnit = "";
        mIndexTendency = 0;
        // May be empty, in which case collecting uses "test" as the name.
        mPointName = BleFileUtils.getLastPointName(BULK_DIR,DeviceType);
        mCurrPDInfo = new PointDetailInfo();
        mFragList = new ArrayList<>();
        mRecipe = null;
        // initPointInfo must run before initDefault, because initDefault reads mathValue and
        // c30List to fill the label and the chart.
        this.initPointInfo();
        this.initViewPager();
        this.initDefault();
        this.requestPermission();
    }

    private void initPointInfo() {

        // Each call starts from an empty list and -1, so a point with no saved file shows nothing.
        mCurrPDInfo.c30List = new LinkedList<>();
        // 重置
        mCurrPDInfo.mathValue = -1;
        // 查询:
        BleFileData bleFileData = BleFileUtils.loadSavedPointInfo( BULK_DIR, mPointName, DeviceType);
        if (bleFileData != null) {
            // Only a stored value other than -1 replaces the reset value.
            if ( bleFileData.getMathValue() != -1 ){
                mCurrPDInfo.mathValue = bleFileData.getMathValue();
            }
            // Readings are read only when a bin path is recorded; otherwise the list stays empty.
            if ( !TextUtils.isEmpty(bleFileData.getFilePathBin()) ) {
                loadC30(bleFileData.getFilePathBin());
            }
        }

    }

    private void initViewPager() {
        vp_content.setOffscreenPageLimit(2);
        tab_graph.setupWithViewPager(vp_content);
    }

    private void initDefault() {
        mCurUnit = "℃";
        tv_unit.setText("℃");
        // The -1 value means no reading, so the label is left blank.
        if (mCurrPDInfo.mathValue == -1) {
            tv_value.setText("");
        } else {
            tv_value.setText(mCurrPDInfo.mathValue+"");
        }

        mTendencyChartFragment = new TendencyChartFragment();
        mFragList.add(mTendencyChartFragment);
        vp_content.setAdapter(new ChartAdapter(getSupportFragmentManager(), mFragList));

        // Stored readings are drawn 500 ms after the adapter is set rather than at once; each
        // entry uses its list position as x and its stored date.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mTendencyChartFragment.setXUnit("");
                mTendencyChartFragment.setYunit(mCurUnit);
                mTendencyChartFragment.clearData();
                for (int i = 0; i < mCurrPDInfo.c30List.size(); i++ ) {
                    mTendencyChartFragment.addEntry(new Entry(i, mCurrPDInfo.c30List.get(i).getF()), mCurrPDInfo.c30List.get(i).getDate());
                }
                // Live sampling then starts at x 0 again, even though the stored readings used 0
                // to n-1.
                mIndexTendency = 0;
            }
        }, 500);
    }

    /**
     * 从文件读取测值数据点
     */
    public void loadC30( String filename) {
        // The file holds a JSON array of Entity30; empty content leaves the current list as it is.
        String content = FileUtils.getStringFromFile(filename);
        if (!TextUtils.isEmpty(content)) {
            mCurrPDInfo.c30List = GsonC.getGson().fromJson(content, new TypeToken<LinkedList<Entity30>>(){}.getType());
        }
    }

    @Override
    public void onClick(View view) {
        // The label decides the action: the collect label starts sampling and the save label
        // returns the results.
        String text = btn_collect.getText().toString();
        if (TextUtils.equals(text, getString(R.string.btn_collect))) {
            // With no temperature gun known, the scan screen opens instead of collecting.
            if (!Rat.getInstance().haveAnyTemGun() ) {
                this.menuBleScan(null);
                return;
            }
            if (TextUtils.isEmpty(mPointName)) {
                mPointName = "test";
            }
            this.mTendencyChartFragment.clearData();
            this.vp_content.setCurrentItem(0);
            BleDevice firstBleDevice = Rat.getInstance().getFirstBleDevice();
            if (firstBleDevice != null) {
                this.mRecipe = Recipe.newInstance(firstBleDevice);
            } else {
                this.errorProcess("请先连接一个测温枪！");
                return;
            }
            isCollecting = true;
            btn_collect.setText(getString(R.string.btn_save));
            // The first request is flagged as started by the button; every later request passes
            // false.
            this.sampleValue(true);
        } else if (TextUtils.equals(text, getString(R.string.btn_save))) {
            isCollecting = false;
            btn_collect.setText(getString(R.string.btn_collect));
            //返回结果码
            String jsonStr = new Gson().toJson(temValues);
            BleBean bleBean = new BleBean(jsonStr, -100);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("bleBean", bleBean);
            intent.putExtras(bundle);
            setResult(4, intent);
            finish();
        }
    }

    /**
     * Sequence number given to each BleValueBean; it keeps counting across collections.
     */
    private int index=0;
    private ArrayList<BleValueBean> temValues =new ArrayList();

    private void sampleValue(final boolean isBtnFirst) {
        // The chain ends here, on the first call made after isCollecting is cleared, and that call
        // saves the window.
        if (!isCollecting) {// 结束
            // save
            String saveStr = GsonC.getGson().toJson(this.mCurrPDInfo.c30List);
            if (saveStr != null) {
                this.saveC30ToFile(saveStr);
            }
            this.mIndexTendency = 0;
            return;
        }
        // Only z from the callback is used; each value then triggers the next request from inside
        // onValue_UI.
        this.mRecipe.getValue_Z(isBtnFirst, new Value_CB() {

            @Override
            public void onValue_UI(float x, float y, float z) {
                // Rounds half up to two decimals, e.g. 36.457 becomes 36.46.
                double zBig = new BigDecimal(z).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                BleValueBean bleValueBean=new BleValueBean(index++,System.currentTimeMillis(),zBig);
                temValues.add(bleValueBean);
                mCurrPDInfo.mathValue = zBig;
                tv_value.setText(zBig+"");
                long currentTimeMillis = System.currentTimeMillis();
                Entity30 entity = new Entity30(currentTimeMillis, (float)zBig);
                // Once the list holds 15 entries, the oldest is dropped before appending, so the
                // 16th reading removes the first.
                if (mCurrPDInfo.c30List.size() >= 15) {
                    mCurrPDInfo.c30List.removeFirst();
                }
                mCurrPDInfo.c30List.addLast(entity);
                // The chart gets every reading in the session, while the list keeps only the last
                // 15.
                mTendencyChartFragment.addEntry(new Entry(mIndexTendency, zBig), currentTimeMillis);
                mIndexTendency++;
                // Recursion through the callback replaces a loop; it stops when isCollecting is
                // false.
                sampleValue(false);
            }

            @Override
            public void onFail_UI(BleException bleException) {
                // The message stays empty when the exception is null or has no text, but the toast
                // still appears.
                String errorMsg = "";
                if (bleException != null && !TextUtils.isEmpty(bleException.getMessage())) {
                    errorMsg = bleException.getMessage();
                }
                errorProcess(errorMsg);
            }
        });
    }

    /**
     * 测值完成： 保存测值数据到文件
     */
    private void saveC30ToFile(String data) {
        // Creates BULK_DIR and any missing parents before the file is made.
        File file = new File(BULK_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Example: mathValue 1234.5 formats as "1234.50" and becomes "123450", giving
        // "<millis>_test_ST_123450.bin". The value -1 gives "-100".
        String fileName = BULK_DIR + "/{0}.bin";
        DecimalFormat df = new DecimalFormat("0.00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
        // US symbols make the decimal separator a dot in every locale, so removing "." always
        // leaves only digits and any minus sign.
        String valueStr = df.format(mCurrPDInfo.mathValue).replace(".", "");
        // The millisecond timestamp at the front gives each save its own file name.
        fileName = fileName.replace("{0}",System.currentTimeMillis()+ "_" +  mPointName + "_" + DeviceType + "_"  + valueStr);
        file = new File(fileName);
        if (!file.exists()) {
            try {
                // If creating the file fails, the trace is printed and the write is still
                // attempted.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileUtils.writeStringToFile(data, file);
    }

    /**
     * 当测量数据无效时， 停止测量 并提示，等待用户处理
     */
    private void errorProcess(String errorMsg) {
        // Clearing the flag, index and label lets the next press start a new collection at x 0.
        isCollecting = false;
        mIndexTendency = 0;
        btn_collect.setText(getString(R.string.btn_collect));
        // The message is followed by a hint to check that the gun is within scan range.
        Toast.makeText(this, errorMsg + " 请检查测温枪:\n是否在可搜素范围内", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.skf_menu, menu);
        return true;
    }

    /**
     * 修改测点名称
     */
    public void menuEditPointName(MenuItem item) {
        final EditText editText = new EditText(this);
        AlertDialog.Builder inputDialog =
                new AlertDialog.Builder(this);
        inputDialog.setTitle("请输入测点名称").setView(editText);
        inputDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Takes the typed name and reloads the point stored under it.
                        mPointName = editText.getText().toString().trim();
                        resetPoint();
                    }
                }).setNegativeButton("取消", null);
        inputDialog.show();
    }

    /**
     * 跳转到搜索界面
     */
    public void menuBleScan(MenuItem item) {
        // onClick also calls this with a null item, so the item must not be used here.
        Intent intent = new Intent(this, ActivityBleScan.class);
        startActivity(intent);
    }

    /**
     * 点击确定后，重新加载测点数据，刷新UI
     */
    private void resetPoint() {
        // Unlike initDefault, the redraw happens immediately, because the chart fragment already
        // exists.
        this.initPointInfo();
        vp_content.setCurrentItem(0);
        mTendencyChartFragment.clearData();
        mIndexTendency = 0;
        // Stored readings are plotted at x equal to their list position, as in initDefault.
        if ( mCurrPDInfo.c30List.size() > 0 ) {
            for (int i = 0; i < mCurrPDInfo.c30List.size(); i++) {
                mTendencyChartFragment.addEntry(new Entry(i, mCurrPDInfo.c30List.get(i).getF()), mCurrPDInfo.c30List.get(i).getDate());
            }
        }
        if (mCurrPDInfo.mathValue == -1) {
            tv_value.setText("");
        } else {
            tv_value.setText( mCurrPDInfo.mathValue + "");
        }
    }

    /**
     * 请求定位与存储权限
     */
    private void requestPermission() {
        // All four permissions are reported as one Boolean; on refusal a toast is shown and the
        // activity keeps running.
        RxPermissions.getInstance(this)
                .request(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (!granted) {
                            ToastUtils.showShort("app 没有相关的权限，无法正常运行！");
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home button closes the screen without setting a result.
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes the next value callback end the chain through sampleValue's save
        // branch.
        this.isCollecting = false;
    }
}
