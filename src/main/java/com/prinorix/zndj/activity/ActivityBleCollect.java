/*
 * Collects readings from the first connected BLE device for one of five signal types, charts them,
 * stores them under a point name, and hands the values back to the caller. onCreate fills five
 * per-type slots (trend list, waveform/spectrum data, last value) from files saved under BULK_DIR,
 * then wires the signal-type tabs, chart pager and parameter spinner, and finally selects a tab
 * from the "tabPosition" extra. The first button press starts a chain of single-value reads; each
 * read updates the display, a five-entry trend list and the chart, then asks for the next one. The
 * second press runs a bulk waveform/spectrum read for non-temperature types, packs every value
 * into a BleBean and finishes with result code 4. mCurSignalType, mapped to a slot by
 * mSignalTypeIndexMap, picks the slot every step reads and writes, and isCollecting decides
 * whether the chain keeps reading.
 */
package com.prinorix.zndj.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.prinorix.zndj.R;
import com.prinorix.zndj.adapter.ChartAdapter;
import com.prinorix.zndj.adapter.StringArrayAdapter;
import com.prinorix.zndj.bean.BleBean;
import com.prinorix.zndj.bean.BleValueBean;
import com.prinorix.zndj.fragment.BaseChartFragment;
import com.prinorix.zndj.fragment.SpectrumChartFragment;
import com.prinorix.zndj.fragment.TendencyChartFragment;
import com.prinorix.zndj.fragment.WaveShapeChartFragment;
import com.prinorix.zndj.fragment.UpdateBleFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linheimx.app.library.data.Entry;
import com.evnelor.libskfandble.BleDevice;
import com.evnelor.libskfandble.Rat;
import com.evnelor.libskfandble.data.B1_SampleData.SignalType;
import com.evnelor.libskfandble.easy.Recipe;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.interfaces.MBP_CB;
import com.evnelor.libskfandble.interfaces.Value_CB;
import com.evnelor.libskfandble.util.BleFileUtils;
import com.evnelor.libskfandble.util.Entity30;
import com.evnelor.libskfandble.util.FileUtils;
import com.evnelor.libskfandble.util.GsonC;
import com.evnelor.libskfandble.util.ToastUtils;
import com.evnelor.ui.component.ACache;
import com.evnelor.ui.component.ACacheC;
import com.evnelor.ui.easy.AtlasData;
import com.evnelor.ui.easy.BleFileData;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

public class ActivityBleCollect extends AppCompatActivity implements FileChooserDialog.FileCallback, View.OnClickListener {

    /**
     * Holds one point's data as parallel arrays with one entry per signal type, indexed by the
     * slot from mSignalTypeIndexMap (0 acceleration, 1 velocity, 2 displacement, 3 temperature, 4
     * envelope). c30List keeps the recent trend values, arrayAtlasData the waveform and spectrum,
     * and mathValue the last value, where -1 means none.
     */
    class PointDetailInfo {
        LinkedList<Entity30>[] c30List;
        AtlasData[] arrayAtlasData;
        double[] mathValue;
    }

    private PointDetailInfo mCurrPDInfo;
    /**
     * Built once when the class loads. BULK_DIR receives the .bin trend files and .dat bulk files,
     * and the saved data for a point name and device type is read back from it.
     */
    public static String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String EVNELOR_DIR = ROOT_DIR + "/BleDemoTest";
    public static String BULK_DIR = EVNELOR_DIR + "/bulk";

    private Handler handler;

    private TabLayout tab_signal_type;

    private TextView tv_value, tv_unit;

    private Button btn_collect;

    private Recipe mRecipe;

    private boolean isCollecting;

    private String mCurUnit;

    /**
     * The SignalType byte of the selected tab; it is the key for every slot lookup through
     * mSignalTypeIndexMap.
     */
    private byte mCurSignalType;

    /**
     * Maps each SignalType to its slot in PointDetailInfo; the order matches the tab order, so tab
     * positions can also be used as slots directly.
     */
    private Map<Byte, Integer> mSignalTypeIndexMap;

    /**
     * Pages shown by vp_content. The tendency page is added first and never removed; the waveform
     * and spectrum pages come and go through addOrRemoveFragment.
     */
    private List<BaseChartFragment> mFragList;

    private ProgressDialog mDialogSaveBulk;

    /**
     * X position for the next live reading on the trend chart; it goes back to 0 on tab change, on
     * stop, on error and on a point reset.
     */
    private int mIndexTendency;

    private TabLayout tab_graph;

    private ViewPager vp_content;

    private String mPointName;

    // 启动一类参数波形图显示后，为true
    // 启动温度则为false
    private boolean isAtlasDataExist;

    private TendencyChartFragment mTendencyChartFragment;
    private WaveShapeChartFragment mWaveShapeChartFragment;

    private SpectrumChartFragment mSpectrumChartFragment;

    private EditText et_emissivity;

    private LinearLayout ll_temp;

    private Spinner sp_param;

    /**
     * Index into Recipe.ARRAY_TYPE_PARAM; for every non-temperature reading,
     * Recipe.Cal_CharacterValue turns the raw value into the shown value with it.
     */
    private int mCurParam;

    private StringArrayAdapter mParamAdapter;

    private final int NumSignalType = 5;

    /**
     * Per slot, the string-array resource whose first item chooses the default spinner entry. The
     * temperature entry is 0 and is never read, because tab 3 skips the lookup.
     */
    private final int[] ParamOfSignalTypeArr = {R.array.acceleration, R.array.speed, R.array.displacement, 0, R.array.envelope};

    /**
     * Emissivity parsed at the start of each run; it becomes the recipe's temperature coefficient
     * and divides temperature readings.
     */
    private float mEmissivity;

    /**
     * Used as the action bar title, as part of every saved file name and in the lookup of saved
     * point data.
     */
    private final String DeviceType = "SU100A";

    /**
     * The signal-type tabs in slot order, so a position from the intent can be turned into a Tab
     * for selectTab.
     */
    private final List<TabLayout.Tab> tabs = new ArrayList<>();
    /**
     * Sequence number given to each BleValueBean; it starts at 0 for each instance of this
     * activity and grows by one per reading.
     */
    private int index = 0;
    /**
     * Every value read on this screen, in order; on save it is serialized to JSON into the
     * returned BleBean.
     */
    private ArrayList<BleValueBean> bleValues = new ArrayList<>();

    public ActivityBleCollect() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blecollect);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(DeviceType);
        else if (getActionBar() != null)
            getActionBar().setTitle(DeviceType);

        tab_signal_type = findViewById(R.id.act_ble_demo_tab_signal_type);
        tab_graph = findViewById(R.id.act_ble_demo_tab_graph);

        tv_value = findViewById(R.id.act_ble_demo_tv_value);
        tv_unit = findViewById(R.id.act_ble_demo_tv_unit);

        vp_content = findViewById(R.id.act_ble_demo_vp_content);

        btn_collect = findViewById(R.id.act_ble_demo_btn_collect);
        et_emissivity = findViewById(R.id.act_ble_demo_et_emissivity);
        ll_temp = findViewById(R.id.act_ble_demo_ll_temp);

        sp_param = findViewById(R.id.act_ble_demo_sp_param);
        btn_collect.setOnClickListener(this);

        isAtlasDataExist = true;
        isCollecting = false;
        mCurUnit = "";
        mIndexTendency = 0;
        // Name of the last saved point for this device type. If it is empty, onClick uses the
        // current date text as the point name.
        mPointName = BleFileUtils.getLastPointName(BULK_DIR, DeviceType);
        mCurrPDInfo = new PointDetailInfo();
        mFragList = new ArrayList<>();
        handler = new Handler();
        mRecipe = null;
        mSignalTypeIndexMap = new HashMap<>();
        mSignalTypeIndexMap.put(SignalType.ACCELERATION, 0);
        mSignalTypeIndexMap.put(SignalType.VELOCITY, 1);
        mSignalTypeIndexMap.put(SignalType.DISPLACEMENT, 2);
        mSignalTypeIndexMap.put(SignalType.TEMPERATURE, 3);
        mSignalTypeIndexMap.put(SignalType.ENVELOPE, 4);

        // The order matters. initPointInfo needs mPointName and mCurrPDInfo. The tab listener
        // added by initTabSignalType uses the fragments that initDefault creates, and it can only
        // fire at the selectTab call below, after all of these have run.
        initPointInfo();
        initTabSignalType();
        initViewPager();
        initSpinner();
        initDefault();
        requestPermission();
        Intent intent = getIntent();
        // Values above the last index are clamped and anything not positive becomes 0. For
        // example, 7 becomes 4, 2 stays 2, and the default -1 becomes 0.
        int tabPosition = intent.getIntExtra("tabPosition", -1);
        if (tabPosition > 0) {
            tabPosition = tabPosition > tabs.size() - 1 ? tabs.size() - 1 : tabPosition;
        } else {
            tabPosition = 0;
        }
        // The first tab is already selected when it is added, so selecting position 0 again
        // reselects it and leaves the acceleration state from initDefault. Any other position runs
        // the listener's onTabSelected.
        tab_signal_type.setScrollPosition(tabPosition, 0f, true);
        tab_signal_type.selectTab(tabs.get(tabPosition));
    }

    /**
     * Resets all five slots to empty first (fresh AtlasData, empty list, value -1), then overlays
     * whatever is saved for mPointName. Because of this, a new point name starts clean in
     * resetPoint instead of mixing in the old point's data. The saved array is indexed by slot.
     */
    private void initPointInfo() {
        mCurrPDInfo.arrayAtlasData = new AtlasData[NumSignalType];
        mCurrPDInfo.c30List = new LinkedList[NumSignalType];
        mCurrPDInfo.mathValue = new double[NumSignalType];
        for (int i = 0; i < NumSignalType; i++) {
            mCurrPDInfo.arrayAtlasData[i] = new AtlasData();
            mCurrPDInfo.c30List[i] = new LinkedList<Entity30>();
            mCurrPDInfo.mathValue[i] = -1;
        }
        BleFileData[] arrayFileData = BleFileUtils.loadSavedPointInfo(BULK_DIR, NumSignalType, mPointName, DeviceType);
        if ((arrayFileData == null) || (arrayFileData.length <= 0)) {
            return;
        }
        for (int i = 0; i < arrayFileData.length; i++) {
            BleFileData fileData = arrayFileData[i];
            if (fileData == null) {
                continue;
            }
            // -1 in the saved data means no value, so the slot keeps its -1 default.
            if (fileData.getMathValue() != -1) {
                mCurrPDInfo.mathValue[i] = fileData.getMathValue();
            }
            if (!TextUtils.isEmpty(fileData.getFilePathBin())) {
                loadC30(fileData.getFilePathBin(), i);
            }
            if (!TextUtils.isEmpty(fileData.getFilePathDat())) {
                loadBulk(fileData.getFilePathDat(), i);
            }
        }
    }

    /**
     * Adds the five tabs in slot order. The listener turns a tab position into a unit, a signal
     * type and a page set, then refreshes the value, spinner, pager and trend chart for that type.
     */
    private void initTabSignalType() {
        TabLayout.Tab accelerationTab = tab_signal_type.newTab().setText(getString(R.string.acceleration));
        tab_signal_type.addTab(accelerationTab);
        TabLayout.Tab speedTab = tab_signal_type.newTab().setText(getString(R.string.speed));
        tab_signal_type.addTab(speedTab);
        TabLayout.Tab displacementTab = tab_signal_type.newTab().setText(getString(R.string.displacement));
        tab_signal_type.addTab(displacementTab);
        TabLayout.Tab temperatureTab = tab_signal_type.newTab().setText(getString(R.string.temperature));
        tab_signal_type.addTab(temperatureTab);
        TabLayout.Tab envelopeTab = tab_signal_type.newTab().setText(getString(R.string.envelope));
        tab_signal_type.addTab(envelopeTab);
        tabs.add(accelerationTab);
        tabs.add(speedTab);
        tabs.add(displacementTab);
        tabs.add(temperatureTab);
        tabs.add(envelopeTab);
        tab_signal_type.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                // Hidden first; only the temperature branch shows the emissivity row again.
                ll_temp.setVisibility(View.INVISIBLE);

                switch (tab.getPosition()) {
                    case 0:
                        mCurUnit = "m/s2";
                        mCurSignalType = SignalType.ACCELERATION;
                        addOrRemoveFragment(true);
                        break;
                    case 1:
                        mCurUnit = "mm/s";
                        mCurSignalType = SignalType.VELOCITY;
                        addOrRemoveFragment(true);
                        break;
                    case 2:
                        mCurUnit = "um";
                        mCurSignalType = SignalType.DISPLACEMENT;
                        addOrRemoveFragment(true);
                        break;
                    case 3:
                        ll_temp.setVisibility(View.VISIBLE);
                        mCurUnit = "℃";
                        mCurSignalType = SignalType.TEMPERATURE;
                        // Temperature has no waveform or spectrum, so those pages are taken out of
                        // mFragList.
                        addOrRemoveFragment(false);
                        break;
                    case 4:
                        mCurUnit = "m/s2";
                        mCurSignalType = SignalType.ENVELOPE;
                        addOrRemoveFragment(true);
                        break;
                }
                // Uses the tab position directly as the slot, which works because the tab order
                // equals mSignalTypeIndexMap's order.
                double mathValue = mCurrPDInfo.mathValue[tab.getPosition()];
                if (mathValue != -1) {
                    tv_value.setText(mathValue + "");
                } else {
                    tv_value.setText("");
                }
                tv_unit.setText(mCurUnit);

                if (tab.getPosition() != 3) {
                    // Looks up the first entry of the type's parameter array by name in Recipe. A
                    // result of -1 hides the spinner; otherwise that entry becomes the selection
                    // and mCurParam.
                    int indexOfSpinner = Recipe.getTypeOfParam(getResources().getStringArray(ParamOfSignalTypeArr[tab.getPosition()])[0]);
                    if (indexOfSpinner == -1) {
                        sp_param.setVisibility(View.INVISIBLE);
                    } else {
                        sp_param.setSelection(indexOfSpinner);
                        mCurParam = indexOfSpinner;
                        sp_param.setVisibility(View.VISIBLE);
                    }
                } else {
                    sp_param.setVisibility(View.INVISIBLE);
                }
                // A new adapter is set because mFragList may have gained or lost pages; the pager
                // then returns to the trend page.
                vp_content.setAdapter(new ChartAdapter(getSupportFragmentManager(), mFragList));
                vp_content.setCurrentItem(0);
                resetTendency();
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }

            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    /**
     * Clears the charts and labels them with the current unit, then redraws the stored trend list
     * of the current slot at x 0..n-1 with each entry's saved time. The waveform and spectrum
     * fragments are only touched while their pages are in use.
     */
    private void resetTendency() {
        mTendencyChartFragment.setXUnit("");
        mTendencyChartFragment.setYunit(mCurUnit);
        mTendencyChartFragment.clearData();

        if (isAtlasDataExist) {
            mWaveShapeChartFragment.setYunit(mCurUnit);
            mWaveShapeChartFragment.clearData();

            mSpectrumChartFragment.setYunit(mCurUnit);
            mSpectrumChartFragment.clearData();
        }

        for (int i = 0; i < mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].size(); i++) {
            mTendencyChartFragment.addEntry(new Entry(i, mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].get(i).getF()), mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].get(i).getDate());
        }
        mIndexTendency = 0;
    }

    /**
     * isAtlasDataExist records whether the waveform and spectrum pages are in mFragList, so a
     * repeated add or remove for the same state does nothing.
     */
    private void addOrRemoveFragment(boolean isAdd) {
        if (isAdd) {
            if (!isAtlasDataExist) {
                mFragList.add(mWaveShapeChartFragment);
                mFragList.add(mSpectrumChartFragment);
                isAtlasDataExist = true;
            }
        } else {
            if (isAtlasDataExist) {
                for (int i = 0; i < mFragList.size(); i++) {
                    if (mFragList.get(i) == mWaveShapeChartFragment) {
                        mFragList.remove(i);
                    }
                    if (mFragList.get(i) == mSpectrumChartFragment) {
                        mFragList.remove(i);
                    }
                }
                isAtlasDataExist = false;
            }
        }
    }

    /**
     * With three pages, an offscreen limit of 2 keeps all of them alive. tab_graph mirrors the
     * pager's pages, and its listener redraws stored data when the waveform (1) or spectrum (2)
     * page is chosen.
     */
    private void initViewPager() {
        vp_content.setOffscreenPageLimit(2);
        tab_graph.setupWithViewPager(vp_content);

        tab_graph.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 1:
                        // Draws only when the current slot already holds a waveform, either loaded
                        // from file or from an earlier bulk read.
                        if (mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].boxing != null)
                            mWaveShapeChartFragment.showBoxing(mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].boxing, getDeltaX_Boxing());
                        break;
                    case 2:
                        if (mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].pinpu != null)
                            mSpectrumChartFragment.showPinpu(mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].pinpu, getDeltaX_Pinpu());
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * The spinner lists all of Recipe.ARRAY_TYPE_PARAM, so a spinner position and a parameter
     * index are the same number.
     */
    private void initSpinner() {
        mParamAdapter = new StringArrayAdapter(this, Arrays.asList(Recipe.ARRAY_TYPE_PARAM));
        sp_param.setAdapter(mParamAdapter);
        sp_param.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter marks the chosen row itself, so it is told about the change and
                // redrawn; mCurParam is then read by every following reading.
                mParamAdapter.setCurrentItem(position);
                mParamAdapter.notifyDataSetChanged();
                mCurParam = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Sets acceleration state before any tab event, since selecting position 0 from the intent
     * does not run the tab listener. The three chart fragments are created only here and reused
     * for the whole life of the activity.
     */
    private void initDefault() {
        mCurSignalType = SignalType.ACCELERATION;
        mCurUnit = "m/s2";
        tv_unit.setText("m/s2");

        if (mCurrPDInfo.mathValue[0] == -1) {
            tv_value.setText("");
        } else {
            tv_value.setText(mCurrPDInfo.mathValue[0] + "");
        }
        mCurParam = 0;
        sp_param.setVisibility(View.VISIBLE);

        mTendencyChartFragment = new TendencyChartFragment();
        mWaveShapeChartFragment = new WaveShapeChartFragment();
        mSpectrumChartFragment = new SpectrumChartFragment();
        mFragList.add(mTendencyChartFragment);
        mFragList.add(mWaveShapeChartFragment);
        mFragList.add(mSpectrumChartFragment);

        vp_content.setAdapter(new ChartAdapter(getSupportFragmentManager(), mFragList));
        // Runs 500 ms later, after the adapter has had time to attach the fragments; it fills from
        // the slot of the current type (the tab may already have been chosen from the intent).
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTendencyChartFragment.setXUnit("");
                mTendencyChartFragment.setYunit(mCurUnit);

                mSpectrumChartFragment.setYunit(mCurUnit);
                mWaveShapeChartFragment.setYunit(mCurUnit);

                for (int i = 0; i < mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].size(); i++) {
                    mTendencyChartFragment.addEntry(new Entry(i, mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].get(i).getF()), mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].get(i).getDate());
                }
            }
        }, 500);
    }

    /**
     * Reads a JSON list of Entity30 from the .bin file into the slot; empty content leaves the
     * empty list set by initPointInfo.
     */
    public void loadC30(String binFilePath, int index) {
        String str = FileUtils.getStringFromFile(binFilePath);

        if (!TextUtils.isEmpty(str)) {
            mCurrPDInfo.c30List[index] = GsonC.getGson().fromJson(str, new TypeToken<LinkedList<Entity30>>() {
            }.getType());
        }

    }

    /**
     * Looks up the AtlasData cached under the file path, the same key saveBulkToFile stores it
     * under. A missing entry or any exception leaves the slot's fresh AtlasData in place.
     */
    private boolean loadBulk(String filePath, int index) {
        if (TextUtils.isEmpty(filePath)) {
            return true;
        }
        ACache cache = ACacheC.getFile();
        try {
            if (cache.getAsObject(filePath) != null) {
                AtlasData atlasData = (AtlasData) cache.getAsObject(filePath);
                if (atlasData != null) {
                    mCurrPDInfo.arrayAtlasData[index] = atlasData;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * The button's label chooses the mode: the collect label starts a run, and the save label ends
     * it and returns the results.
     */
    public void onClick(View v) {
        String btnText = btn_collect.getText().toString();
        if (TextUtils.equals(btnText, getString(R.string.btn_collect))) {
            // Without a connected device, the scan screen opens instead and no run starts.
            if (!Rat.getInstance().haveAnyConnect()) {
                menuBleScan(null);
                return;
            }

            if (TextUtils.isEmpty(mPointName)) {
                mPointName = new Date().toString();
            }
            // Emissivity is locked for the run and unlocked again on save or in errorProcess.
            et_emissivity.setEnabled(false);
            mWaveShapeChartFragment.clearData();
            mSpectrumChartFragment.clearData();
            mTendencyChartFragment.clearData();
            vp_content.setCurrentItem(0);

            try {
                mEmissivity = Float.parseFloat(et_emissivity.getText().toString());
                // A zero emissivity cannot divide a reading, so it is taken as 1 like unreadable
                // text.
                if (mEmissivity == 0) mEmissivity = 1;
            } catch (NumberFormatException e) {
                mEmissivity = 1;
            }
            // The recipe is built from the first connected device each time a run starts, so a
            // device picked on the scan screen is used on the next press.
            BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
            if (bleDevice != null) {
                // 先设置recipe再采集
                mRecipe = Recipe.newInstance(bleDevice);
                mRecipe.setTempCoef(mEmissivity);// 设置发射率
            } else {
                errorProcess("请先连接一个小蘑菇！");
                return;
            }
            // Must be true before the first read, because each value callback continues the chain
            // only while it holds.
            isCollecting = true;
            btn_collect.setText(getString(R.string.btn_save));
            sampleValue(true);

        } else if (TextUtils.equals(btnText, getString(R.string.btn_save))) {
            // Temperature has no waveform or spectrum, so the bulk read is skipped for it.
            if (mCurSignalType != SignalType.TEMPERATURE) {
                sampleBulk();
            }
            isCollecting = false;
            btn_collect.setText(getString(R.string.btn_collect));
            et_emissivity.setEnabled(true);

            // The BleBean carries every value read on this screen as JSON together with the
            // current signal type, and it is returned to the caller with result code 4.
            String jsonStr = new Gson().toJson(bleValues);
            BleBean bleDataBean = new BleBean(jsonStr, mCurSignalType);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("bleBean", bleDataBean);
            intent.putExtras(bundle);
            setResult(4, intent);
            finish();
        }
    }

    // Communication

    private void sampleValue(final boolean bIsRestartBle) {
        // While collecting, requests one value and the callback calls this again with false, so
        // bIsRestartBle is true only on the first read of a run. Once isCollecting is false, the
        // next call instead writes the current slot's trend list to a .bin file.
        if (!isCollecting) {
            // 终止采集，存储C30到文件
            String c30ListJson = GsonC.getGson().toJson(mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)]);
            if (c30ListJson != null) {
                saveC30ToFile(c30ListJson);
            }
            mIndexTendency = 0;

        } else {
            final float finalCof = mEmissivity;
            mRecipe.getValue_Z(mCurSignalType, bIsRestartBle, new Value_CB() {
                // Runs per reading: converts mz to the shown value, records it in bleValues, the
                // slot's last value, the capped trend list and the live chart, then asks for the
                // next reading.
                @Override
                public void onValue_UI(float mx, float my, float mz) {
                    float mathValue;
                    if (mCurSignalType == SignalType.TEMPERATURE) {
                        // Temperature is divided by the emissivity; for example, mz 50 with
                        // emissivity 0.95 gives 52.63 after rounding.
                        mathValue = (mz / finalCof);
                    } else {
                        mathValue = Recipe.Cal_CharacterValue(mCurParam, mCurSignalType, mz);
                    }
                    // Rounds half up to two decimals, for example 1.2361 becomes 1.24, so the
                    // list, file and display all show the same number.
                    double value = new BigDecimal(mathValue)
                            .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    // Each read advances index by one, so every value carries its own index.
                    BleValueBean bleValueBean = new BleValueBean(index++, System.currentTimeMillis(), value);
                    bleValues.add(bleValueBean);
                    mCurrPDInfo.mathValue[mSignalTypeIndexMap.get(mCurSignalType)] = value;
                    tv_value.setText(value + "");
                    long time = System.currentTimeMillis();
                    Entity30 entity30 = new Entity30(time, (float) value);
                    // 只保留最近的5个值
                    if (mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].size() >= 5) {
                        mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].removeFirst();
                    }
                    // With the cap above, the .bin file and the reloaded trend hold at most five
                    // points.
                    mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].addLast(entity30);

                    // X comes from mIndexTendency rather than the list position, so the live chart
                    // keeps growing past five points while the list stays capped.
                    mTendencyChartFragment.addEntry(new Entry(mIndexTendency, value), time);
                    mIndexTendency++;

                    sampleValue(false);
                }

                // Any failure ends the run through errorProcess. A null exception or empty message
                // leaves only the fixed hint text in the toast.
                @Override
                public void onFail_UI(BleException exception) {
                    String msg = "";
                    if (exception != null && !TextUtils.isEmpty(exception.getMessage())) {
                        msg = exception.getMessage();
                    }
                    errorProcess(msg);
                }
            }, null);

        }
    }

    /**
     * Writes the trend JSON to a new .bin file named from the current time, point name, slot,
     * device type and last value.
     */
    private void saveC30ToFile(String c30ListJson) {
        File dir = new File(BULK_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = BULK_DIR + "/{0}.bin";
        // The value is formatted with two decimals and the dot removed, e.g. 1234.5 gives "123450"
        // and an empty slot (-1) gives "-100".
        String strDecimal = new DecimalFormat("0.00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US)).format(mCurrPDInfo.mathValue[mSignalTypeIndexMap.get(mCurSignalType)]).replace(".", "");
        // For example, point "P1" on the velocity slot with last value 3.14 gives
        // "<millis>_P1_1_SU100A_314.bin".
        path = path.replace("{0}", System.currentTimeMillis() + "_" + mPointName + "_" + mSignalTypeIndexMap.get(mCurSignalType) + "_" + DeviceType + "_" + strDecimal);
        File file = new File(path);
        // A failed createNewFile is only logged; the write is still attempted.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileUtils.writeStringToFile(c30ListJson, file);
    }

    /**
     * Ends collection state and restores the collect button; the progress dialog is closed if one
     * was shown, and the next run's tendency starts again at x 0.
     */
    private void errorProcess(String msg) {
        if (mDialogSaveBulk != null) {
            mDialogSaveBulk.cancel();
        }
        isCollecting = false;
        mIndexTendency = 0;
        btn_collect.setText(getString(R.string.btn_collect));
        et_emissivity.setEnabled(true);
        Toast.makeText(this, msg + " 请检查小蘑菇:\n"
                + "是否休眠，是否关机，是否在可搜素范围内", Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a non-cancelable spinner dialog and asks a fresh recipe for the first device for a
     * bulk read of the current type. The callbacks store and draw the waveform and spectrum in the
     * current slot and keep the complex spectrum for saving; completion writes the .dat file.
     */
    private void sampleBulk() {
        // Created once and reused by later runs; errorProcess and onDestroy close it.
        if (mDialogSaveBulk == null) {
            mDialogSaveBulk = new ProgressDialog(this);
        }
        mDialogSaveBulk.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
        mDialogSaveBulk.setTitle("提示");// 设置标题
        mDialogSaveBulk.setMessage("正在保存波形频谱数据，请稍等...");// 设置提示内容
        mDialogSaveBulk.setIndeterminate(false);// 设置是否为明确进度
        mDialogSaveBulk.setCancelable(false);
        mDialogSaveBulk.show();
        BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
        if (bleDevice != null) {
            Recipe recipe = Recipe.newInstance(bleDevice);
            recipe.getBulk_MbpByRaw(mCurSignalType, false, false, true, new MBP_CB() {

                // Stored in the slot before drawing, so the waveform page can redraw it later
                // through the graph tab listener and saveBulkToFile can write it.
                @Override
                public void onBoxing_UI(float[] boxing, XYZ xyz) {
                    mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].boxing = boxing;
                    mWaveShapeChartFragment.showBoxing(boxing, getDeltaX_Boxing());

                }

                @Override
                public void onPinpu_UI(float[] pinpu, XYZ xyz) {
                    mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].pinpu = pinpu;
                    mSpectrumChartFragment.showPinpu(pinpu, getDeltaX_Pinpu());
                }

                @Override
                public void onPinpu_Complex_UI(byte[] pinpu_cx, XYZ xyz) {
                    mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].pinpu_cx = pinpu_cx;
                }

                // The bulk read's value is not used; the shown value stays the last one from the
                // single readings.
                @Override
                public void onMathValue_UI(float mathValue, XYZ xyz) {

                }

                // By now the waveform and spectrum callbacks have filled the slot, which
                // saveBulkToFile needs; it returns false without writing if no spectrum arrived.
                @Override
                public void onCompleted_UI() {
                    isCollecting = false;
                    saveBulkToFile();
                    btn_collect.setText(getString(R.string.btn_collect));
                }

                @Override
                public void onFail_UI(BleException exception) {

                    String msg = "";
                    if (exception != null) {
                        msg = exception.getMessage();
                    }
                    errorProcess(msg);
                }

            }, null);
        } else {
            errorProcess("请先连接一个小蘑菇！");
        }
    }

    /**
     * Returns false without writing when the slot has no spectrum. Otherwise it writes a .dat file
     * named like the .bin file: acceleration, envelope and PA store the waveform as raw float
     * bits, and other types store the complex spectrum bytes. The whole AtlasData is then cached
     * under the path that loadBulk reads back.
     */
    public boolean saveBulkToFile() {
        if (mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].pinpu == null) {
            return false;
        }
        File dir = new File(BULK_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = BULK_DIR + "/{0}.dat";
        String strDecimal = new DecimalFormat("0.00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US)).format(mCurrPDInfo.mathValue[mSignalTypeIndexMap.get(mCurSignalType)]).replace(".", "");
        path = path.replace("{0}", System.currentTimeMillis() + "_" + mPointName + "_" + mSignalTypeIndexMap.get(mCurSignalType) + "_" + DeviceType + "_" + strDecimal);
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        DataOutputStream out = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            out = new DataOutputStream(fos);
            if ((mCurSignalType == SignalType.ACCELERATION) || (mCurSignalType == SignalType.ENVELOPE) || (mCurSignalType == SignalType.PA)) {
                if (mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].boxing != null) {
                    for (float v : mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].boxing) {
                        // floatToRawIntBits keeps the exact IEEE 754 bit pattern, for example 1.0f
                        // gives 0x3F800000, and that int is written as four bytes through
                        // FileUtils.Int2Bytes_LE.
                        int x = Float.floatToRawIntBits(v);
                        Log.i("test", "file input " + x);
                        out.write(FileUtils.Int2Bytes_LE(x));
                    }
                }
            } else {
                if (mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].pinpu_cx != null) {
                    out.write(mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)].pinpu_cx);
                }
            }
            // Because this sits in the same try, a failed file write also skips the cache entry.
            ACache cache = ACacheC.getFile();
            cache.put(path, mCurrPDInfo.arrayAtlasData[mSignalTypeIndexMap.get(mCurSignalType)]);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    /**
     * Asks for a point name. A non-empty entry switches to that point through resetPoint, which
     * reloads its saved data.
     */
    public void menuEditPointName(MenuItem item) {
        final EditText et = new EditText(this);
        new AlertDialog.Builder(this).setTitle("请输入测点名称").setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                mPointName = et.getText().toString().trim();

                if (TextUtils.isEmpty(mPointName)) {
                    Toast.makeText(getApplicationContext(), "测点名称不能为空，请重新输入！", Toast.LENGTH_SHORT).show();
                } else {
                    resetPoint();
                    Toast.makeText(getApplicationContext(), "输入的测点名称为：" + mPointName, Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Also reached from onClick when no device is connected; the scan screen gets the extra "tag"
     * set to "Ble".
     */
    public void menuBleScan(MenuItem item) {
        Intent intent = new Intent(this, ActivityBleScan.class);
        intent.putExtra("tag", "Ble");
        startActivity(intent);
    }

    /**
     * Lets the user pick a .bin file starting at /sdcard/; the choice arrives in onFileSelection.
     */
    public void menuUpdate(MenuItem item) {
        FileChooserDialog.Builder builder = new FileChooserDialog.Builder(this);
        builder.extensionsFilter(".bin").initialPath("/sdcard/").show(this);
    }

    public void menuSet(MenuItem item) {
        startActivity(new Intent(this, ActivityBleSet.class));
    }

    /**
     * Reloads all five slots for the new mPointName and redraws the current type's trend and last
     * value. The waveform and spectrum are cleared here and redrawn when their pages are chosen.
     */
    private void resetPoint() {
        initPointInfo();
        vp_content.setCurrentItem(0);
        mTendencyChartFragment.clearData();
        mWaveShapeChartFragment.clearData();
        mSpectrumChartFragment.clearData();
        mIndexTendency = 0;
        if (mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].size() > 0) {
            for (int i = 0; i < mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].size(); i++) {
                mTendencyChartFragment.addEntry(new Entry(i, mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].get(i).getF()), mCurrPDInfo.c30List[mSignalTypeIndexMap.get(mCurSignalType)].get(i).getDate());
            }
        }

        if (mCurrPDInfo.mathValue[mSignalTypeIndexMap.get(mCurSignalType)] == -1) {
            tv_value.setText("");
        } else {
            tv_value.setText(mCurrPDInfo.mathValue[mSignalTypeIndexMap.get(mCurSignalType)] + "");
        }

    }

    /**
     * X step passed to the spectrum chart: 6.25 for acceleration and 2.5 for every other type.
     */
    private float getDeltaX_Pinpu() {
        if (mCurSignalType == SignalType.ACCELERATION) {
            return 6.25f;
        } else {
            return 2.5f;
        }
    }

    /**
     * Waveform x step given to the chart (1000 / sample rate, in ms): acceleration and envelope
     * differ from the other types.
     */
    public float getDeltaX_Boxing() {
        if (mCurSignalType == SignalType.ACCELERATION) {
            return 0.078125f;
        } else if (mCurSignalType == SignalType.ENVELOPE) {
            return 0.1953125f;
        } else {
            return 0.390625f;
        }
    }

    /**
     * Requests location and external storage access; BULK_DIR lives on external storage. A denial
     * only shows a toast and the screen stays open.
     */
    private void requestPermission() {
        RxPermissions permissions = RxPermissions.getInstance(this);
        permissions.request(
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE")
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted == false) {
                            ToastUtils.showShort("app 没有相关的权限，无法正常运行！");
                        }
                    }
                });

    }

    /**
     * The home button closes the screen; other items go to the default handling, which returns its
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * With isCollecting false, any later sampleValue call takes the save branch instead of
     * requesting another value.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isCollecting = false;
        // Save finishes at once, so the bulk read's wait dialog is closed with the window.
        if (mDialogSaveBulk != null) {
            mDialogSaveBulk.dismiss();
        }
    }

    /**
     * Starts a device update with the first connected device and the chosen file's absolute path.
     */
    @Override
    public void onFileSelection(FileChooserDialog fileChooserDialog, File file) {
        UpdateBleFragment.go(this, Rat.getInstance().getFirstBleDevice(), file.getAbsolutePath());
    }

    @Override
    public void onFileChooserDismissed(FileChooserDialog fileChooserDialog) {

    }
}
