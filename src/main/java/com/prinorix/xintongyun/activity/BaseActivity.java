/*
 * Base activity that gives every screen the same startup order: it registers with AppManager, sets
 * the subclass layout, styles the system bars, then calls initData, initView and setListener.
 * After that, and only if the user has agreed to privacy, it starts network observation and asks
 * for notification permission. It also turns JSON strings into actions: sharing a card, saving a
 * base64 image, adding a contact, and adding or deleting calendar events once calendar permission
 * is held. Two location paths report to subclass callbacks: the AMap client through
 * AmapLocationListener, and the platform LocationManager through originLocationCallback.
 */
package com.prinorix.xintongyun.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.AppManager;
import com.prinorix.xintongyun.R;
import com.prinorix.xintongyun.config.ProjectPackageName;
import com.prinorix.xintongyun.listener.OpenPdfListener;
import com.prinorix.xintongyun.maplocation.AmapLocationListener;
import com.prinorix.xintongyun.networklibs.NetType;
import com.prinorix.xintongyun.networklibs.NetWork;
import com.prinorix.xintongyun.networklibs.NetworkManager;
import com.prinorix.xintongyun.networklibs.NetworkUtils;
import com.prinorix.xintongyun.util.CoordinateConverter;
import com.prinorix.xintongyun.util.DialogUtil;
import com.prinorix.xintongyun.util.ImageLoadUtils;
import com.prinorix.xintongyun.util.PositionDialog;
import com.prinorix.xintongyun.util.WxShareUtils;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements OpenPdfListener, AmapLocationListener.MyLocationListener {

    /**
     * Built from the runtime class, so each subclass logs under its own fully qualified name.
     */
    public final String TAG = getClass().getName();

    public final List<String> grantedPermissions = new ArrayList<>();
    public final List<String> neverShowAgainPermissions = new ArrayList<>();
    public final List<String> showAgainPermissions = new ArrayList<>();
    /**
     * Request code shared by the two single-permission requests that initLocationOrigin sends one
     * after the other.
     */
    private static final int neverShowAgainPermissionRequestCode = 66;
    /**
     * Request code for the coarse-plus-fine request sent by hasLocationPermissions.
     */
    final int locationPermissionsRequestCode=55;
    static final String ACTION_START_LOCATION = "startLocation";
    /**
     * Pending-action set: startLocation adds ACTION_START_LOCATION before any checks, and
     * accessBackgroundLocation removes it only after the AMap client has actually started, so the
     * marker stays while permissions or location services are missing.
     */
    final HashSet<String> actionList = new HashSet<>();

    // 定位
    public AMapLocationClientOption mLocationOption = null;

    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Longitude and latitude hold GCJ-02 values written by getAddressFromLocation and keep their
     * last values between fixes.
     */
    private double locationLongitude;
    private double locationLatitude;
    /**
     * Starts as placeholder text until a geocode replaces it; a failed geocode leaves the previous
     * text in place.
     */
    private String locationAddress = "正在获取位置...";

    /**
     * Assigned in onCreate, so openBackGroundLocation only works after onCreate has reached that
     * point.
     */
    private ActivityResultLauncher<Intent> locationSettingLauncher;

    /**
     * Passed to setContentView before any init hook runs, so views can be looked up in initData.
     */
    protected abstract int getLayoutId();

    private String provider;

    /**
     * Hooks run from onCreate in the order initData, initView, setListener; the base versions do
     * nothing.
     */
    protected void initView() {}

    protected void initData() {}

    protected void setListener() {}

    protected Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first and removed again in onDestroy, so AppManager holds this activity for
        // its whole life.
        AppManager.getInstance().addActivity(this);
        mActivity = this;
        setContentView(getLayoutId());
        initImmersionBar();

        // initData runs before initView, so subclass data setup cannot rely on work done in
        // initView.
        initData();
        initView();
        setListener();
        // Without privacy consent this instance skips both network observation and the
        // notification prompt.
        if (App.app.isUserAgreePrivacy()) {
            initNetworkManager();
            // 检查通知权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
            }
        }

        // The result callback is empty, so coming back from the system settings triggers nothing
        // here; location has to be started again by the caller.
        locationSettingLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // 这个方法会在用户从设置页面返回后被调用
                });
        // Runs on every creation; initLocation itself returns early when the package or the
        // privacy consent does not match.
        initLocation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources forces the scale back to default before the new configuration is
        // handed on.
        if (newConfig.fontScale != 1) {
            //保持用户调节前字体大小
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }
    /**
     * 任何时候不让应用程序被系统字体设置改变
     *
     * @return
     */
    @Override
    public Resources getResources() {
        // Any non-default fontScale, for example 1.3, is replaced with a configuration reset by
        // setToDefaults, which resets every field and not only fontScale, and it is reapplied on
        // each access.
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }
    /*
     * 网络管理
     */
    public void initNetworkManager() {
        // 网络状态观察注册
        NetworkManager.getInstance().registerObserver(this );
        try {
            network(NetworkUtils.getNetType());
        } catch (Exception e) {}
    }

    /*
     * 网络变化
    * */
    @NetWork(netType = NetType.AUTO)
    public void network(NetType netType) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
        // Runs whether or not initNetworkManager registered this activity, which happens when
        // privacy consent was missing.
        NetworkManager.getInstance().unRegisterObserver(this);
    }

    protected void initImmersionBar() {
        // Subclasses override this to style the bars differently; a false statusBarDarkFont gives
        // light status-bar text, and keyboardEnable lets the layout adjust around the soft
        // keyboard.
        ImmersionBar.with(this)
                // 设置导航栏的颜色,或者透明
                .navigationBarColor(com.prinorix.xintongyun.R.color.white)
                .fitsSystemWindows(true)

                // 状态栏的字体颜色, true深色
                .statusBarDarkFont(false)
                .keyboardEnable(true)
                .statusBarColor(com.prinorix.xintongyun.R.color.colorStatusBar)
                .init();
    }

    /**
     * Takes a color string instead of a resource and rebuilds the bar settings without
     * keyboardEnable.
     */
    public void setStatusBarColor(String color) {

        ImmersionBar.with(this)
                // 设置导航栏的颜色,或者透明
                .navigationBarColor(com.prinorix.xintongyun.R.color.white)
                .fitsSystemWindows(true)
                // 状态栏的颜色
                .statusBarColor(color)
                // 状态栏的字体颜色, true深色
                .statusBarDarkFont(false)
                .init();
    }

    //点击空白区域隐藏键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checks only on ACTION_DOWN and always passes the event on, so the touched view still
        // receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            // isShouldHideKeyboard returns false for a null focus, so view cannot be null when
            // getWindowToken is called.
            if (isShouldHideKeyboard(view, ev)) {
                hideSoftInput(view.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    // 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
    protected boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            // Compares the field's position in the window with the touch point; the bounds are
            // strict, so for a field at left 40 and width 200 a tap at x 240 counts as outside and
            // hides the keyboard.
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left
                            + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        // A focus that is not an EditText never hides the keyboard.
        return false;
    }

    // 获取InputMethodManager，隐藏软键盘
    private void hideSoftInput(IBinder token) {
        // A view not attached to a window has no token, and then nothing is hidden.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //接口方法实现
    @Override
    public void openPdf(String pdfUrl) {
        // The PDF screen reads the URL from the "url" extra.
        openPdfActivity(pdfUrl);
    }

    //需要显示的Activity重写此方法
    @Override
    public void locationCallback(String jsonString) {

    }
    public void gaodeLocationCallback(String jsonString) {

    }
    //需要显示的Activity重写此方法
    public void originLocationCallback(String jsonString) {

    }

    private void openPdfActivity(String pdfUrl) {
        Intent intent = new Intent(this, PDFActivity.class);
        intent.putExtra("url", pdfUrl);
        startActivity(intent);
    }

    public void openH5(String url) {
        Intent intent = new Intent(this, H5Activity.class);
        // The H5 screen reads the page address from the "H5_URL" extra.
        intent.putExtra("H5_URL", url);
        startActivity(intent);
    }



    /**
     * optionObj is a JSON string inside the payload and is parsed a second time; if it is missing,
     * optString gives "" and new JSONObject throws JSONException to the caller.
     */
    public void shareTypeBusinessCard(String dataStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(dataStr);
        String optionName = jsonObject.optString("optionName");
        String shareUrl = jsonObject.optString("shareUrl");
        String language = jsonObject.optString("language");
        String optionObj = jsonObject.optString("optionObj");
        JSONObject optionJson = new JSONObject(optionObj);
        String valueName = optionJson.optString("name");
        String valueLastName = optionJson.optString("nameEng");
        String valuePosition = optionJson.optString("position1");
        String valuePositionEng = optionJson.optString("positionEng1");
        String valueCompany = optionJson.optString("companyName1");
        String valueCompanyEng = optionJson.optString("companyNameEng1");
        String valPhotoUrl = optionJson.optString("photoUrl");

        // Any language other than "cn" uses the English fields; with position1 "P", name "A" and
        // companyName1 "C", the Chinese description becomes "P-A-C".
        String shareTitle = language.equals("cn") ? valueName + " 给您发送了名片" : valueLastName + " SENDER";
        String shareDesc = language.equals("cn") ? valuePosition + "-" + valueName + "-" + valueCompany : valuePositionEng + "-" + valueLastName + "-" + valueCompanyEng;

        String scene;
        // Scene "1" is chosen only for that exact option name, and every other value gives "2".
        if (optionName.equals("微信")) {
            scene = "1";
        } else {
            scene = "2";
        }
        Log.e("LSD————000__000", String.valueOf(jsonObject));
        Log.e("LSD————000", language);
        Log.e("LSD————111", valueLastName);
        Log.e("LSD————222", shareTitle);
        Log.e("LSD————333", shareDesc);
        Log.e("LSD————shareUrlStr", shareUrl);
        ToastUtils.showLong("正在打开微信...");
        // If ImageLoadUtils.isOverSize reports the photo over the 128 limit, the photo is zoomed
        // and used as the thumbnail; otherwise a fixed default image is fetched and zoomed in its
        // place.
        WxShareUtils.shareWeb(this, "YOUR_WX_APP_ID", shareUrl, shareTitle, shareDesc, ImageLoadUtils.isOverSize(ImageLoadUtils.getBitmap(valPhotoUrl), 128) ? ImageLoadUtils.imageZoom(ImageLoadUtils.getBitmap(valPhotoUrl)) : ImageLoadUtils.imageZoom(ImageLoadUtils.getBitmap("http://img.example/api/default/6042f40ae765205241e78e6a1c23956.png")), scene);
    }

    /**
     * Expects a data URL such as "data:image/png;base64,…" in "dataUrl".
     */
    public void appSaveNameCardImage(String dataStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(dataStr);
        String dataUrlStr = jsonObject.optString("dataUrl");
        Log.e("LSD————dataUrlStr", dataUrlStr);
        // 读取Base64值
        String base64Data = dataUrlStr;
        // 去除base64值中的前缀
        base64Data = base64Data.split(",")[1];
        // 将base64值转换为byte[]数组
        byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
        // 将byte数组转换为Bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        // The file name is fixed, so each save overwrites the previous card image in that
        // directory.
        saveToLocal(this, bitmap, "image.png", "MyImages");
    }

    /**
     * Writes the bitmap as a PNG file in the app-specific external directory, then copies it into
     * the shared image store with insertImage. If the directory is unavailable, nothing is written
     * and no toast appears.
     */
    public static void saveToLocal(Context context, Bitmap bitmap, String fileName, String directoryName) {
        // 取得應用私有的外部存儲目錄
        File dir = context.getExternalFilesDir(directoryName);
        if (dir != null) {
            try {
                // 創建文件
                File file = new File(dir, fileName);
                FileOutputStream fOut = new FileOutputStream(file);
                // 將Bitmap對象寫入本地路徑
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.close();
                MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
                ToastUtils.showLong("名片保存成功");
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showLong("名片保存失败");
            }
        }
    }
    public void addPhoneNumberToContacts(String dataStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(dataStr);
        String phoneNumber = jsonObject.optString("phone");
        String name = jsonObject.optString("name");
        Log.e("LSD————phoneStr", phoneNumber);
        // The contacts app does the write after the user confirms, so this needs no contacts
        // permission; missing keys are sent as empty strings.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        startActivity(intent);
    }

    public void addCalendarMeet(String dataStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(dataStr);
        String title = jsonObject.optString("title");
        String startDate = jsonObject.optString("startDate");
        String endDate = jsonObject.optString("endDate");
        String notesStr = jsonObject.optString("notes");
        // Times are parsed in the device's default time zone; a parse failure is caught below, and
        // then nothing is added.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date start = sdf.parse(startDate);
            Date end = sdf.parse(endDate);
            long startTime = start.getTime();
            long endTime = end.getTime();
            // The event is added now, or later through calendarCall if permission still has to be
            // granted.
            withCalendarPermissions(() -> addCalendarEvent(this, title, notesStr, startTime, endTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletion matches the exact start and end in milliseconds, so the strings must match the ones
     * used when the event was added.
     */
    public void deleteCalendarMeet(String dataStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(dataStr);
        String startDate = jsonObject.optString("startDate");
        String endDate = jsonObject.optString("endDate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date start = sdf.parse(startDate);
            Date end = sdf.parse(endDate);
            long startTime = start.getTime();
            long endTime = end.getTime();
            withCalendarPermissions(() -> deleteEventsWithinTimeRange(this, startTime, endTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The calendar call that asked for the permissions; MainActivity runs it once they are granted. */
    Runnable calendarCall;

    /** Runs the calendar call, or keeps it and asks for the calendar permissions (request 13). */
    private void withCalendarPermissions(Runnable call) {
        String[] calendar = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        if (ContextCompat.checkSelfPermission(this, calendar[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, calendar[1]) == PackageManager.PERMISSION_GRANTED) {
            call.run();
            return;
        }
        // Only one pending call is kept, so a second calendar action before the permission result
        // replaces the first.
        calendarCall = call;
        ActivityCompat.requestPermissions(this, calendar, 13);
    }

    //函数声明
    public void addCalendarEvent(Context context, String title, String description, long startTime, long endTime) {
        // 检查是否已经添加过该事件
        if (eventExists(context, title, startTime)) {
            // 事件已存在，不执行任何操作
            return;
        }

        // 添加事件和同名提醒
        ContentValues eventValues = new ContentValues();
        // Always writes to calendar id 1 and labels the event with a fixed time zone, while
        // DTSTART and DTEND are UTC milliseconds from the device-zone parse.
        eventValues.put(CalendarContract.Events.CALENDAR_ID, 1);
        eventValues.put(CalendarContract.Events.TITLE, title);
        eventValues.put(CalendarContract.Events.DESCRIPTION, description);
        eventValues.put(CalendarContract.Events.DTSTART, startTime);
        eventValues.put(CalendarContract.Events.DTEND, endTime);
        eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/London");

        ContentValues reminderValues = new ContentValues();
        // The alert fires 10 minutes before the start.
        reminderValues.put(CalendarContract.Reminders.MINUTES, 10);
        reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

        Uri eventsUri = Uri.parse("content://com.android.calendar/events");
        Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");

        Uri eventUri = context.getContentResolver().insert(eventsUri, eventValues);
        // If the insert returns null, no reminder is added and no success toast appears.
        if (eventUri != null) {
            // 提醒关联到新插入事件的ID
            reminderValues.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
            context.getContentResolver().insert(remindersUri, reminderValues);
            ToastUtils.showLong("添加日历成功");
        }
    }

    /**
     * Looks in every calendar, because the query has no calendar id filter, and shows the
     * duplicate toast as a side effect when a match is found.
     */
    private boolean eventExists(Context context, String title, long startTime) {
        String[] projection = new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.EVENT_LOCATION};
        String selection = CalendarContract.Events.TITLE + " = ? and " + CalendarContract.Events.DTSTART + " = ?";
        String[] selectionArgs = new String[]{title, String.valueOf(startTime)};

        Uri eventsUri = Uri.parse("content://com.android.calendar/events");
        Cursor cursor = context.getContentResolver().query(eventsUri, projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            ToastUtils.showLong("该会议名称已存在");
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return false;
    }

    /**
     * Deletes the events in the app's calendar (id 1, where addCalendarEvent adds them) that start
     * at originalStartTime and end at originalEndTime.
     */
    public void deleteEventsWithinTimeRange(Context context, long originalStartTime, long originalEndTime) {
        ContentResolver contentResolver = context.getContentResolver();

        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(originalStartTime);

        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(originalEndTime);

        // The delete runs on an AsyncTask background thread and only logs how many rows went; the
        // caller receives no result.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String selection = CalendarContract.Events.CALENDAR_ID + " = 1 AND " + CalendarContract.Events.DTSTART + " = ? AND " + CalendarContract.Events.DTEND + " = ?";
                String[] selectionArgs = new String[]{String.valueOf(originalStartTime), String.valueOf(originalEndTime)};
                int numDeleted = contentResolver.delete(CalendarContract.Events.CONTENT_URI, selection, selectionArgs);
                Log.d("CalendarEventDeleter", numDeleted + " events deleted.");
                return null;
            }
        }.execute();
    }


    // 开启高德定位
    public void startLocation() {
        initLocation();
        actionList.add(ACTION_START_LOCATION);
        accessBackgroundLocation();
    }

    // 开启原生定位
    public void originStartLocation() {
        // Uses the platform LocationManager and returns its result through originLocationCallback
        // instead of the AMap callbacks.
        initLocationOrigin();
    }

    public void openBackGroundLocation () {
        // 打开安卓系统定位服务
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The launcher's result callback is empty, so returning from settings does not restart
        // location.
        locationSettingLauncher.launch(intent);
    }

    // 检查与请求定位权限
    public void accessBackgroundLocation() {
        // hasLocationPermissions has already sent request 55 when it returns false; the pending
        // marker stays in actionList.
        if (!hasLocationPermissions()) {
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // 如果定位服务没有开启，提示用户并打开定位服务设置页面
        if (!isGPSEnabled && !isNetworkEnabled) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12);
            } else {
                DialogUtil.showPositionDialog(BaseActivity.this, new PositionDialog.AccessBackgroundLocationListener() {
                    @Override
                    public void openBackgroundLocation() {
                        // 打开安卓系统定位服务
                        openBackGroundLocation();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        } else if (mLocationClient != null) {
            LogUtils.d("定位权限", "成功");
            // 如果定位服务已经开启，启动定位
            mLocationClient.startLocation();
            actionList.remove(ACTION_START_LOCATION);
        }
    }

    // 检查定位权限
    public boolean hasLocationPermissions() {
        String[] permissions = new String[]{
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION};
        PackageManager localPackageManager = getPackageManager();
        String packageName = getPackageName();
        // Both coarse and fine location must be granted. initLocationOrigin accepts either one.
        if (localPackageManager.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, packageName) != PackageManager.PERMISSION_DENIED && localPackageManager.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, packageName) != PackageManager.PERMISSION_DENIED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, permissions, locationPermissionsRequestCode);
        return  false;
    }

    /**
     * Each call destroys and replaces mLocationClient and mLocationOption. The option requests a
     * single fix, so each start yields one callback.
     */
    void initLocation () {
        if (!getPackageName().equals(ProjectPackageName.xinTongYun.getPackageName())) {
            return;
        } else {
            if (!App.app.isUserAgreePrivacy()) {
                return;
            }
        }
        //初始化定位
        destroyLocation();
        //设置定位回调监听
        mLocationClient = new AMapLocationClient(getApplicationContext());
        AmapLocationListener mLocationListener = new AmapLocationListener(this);
        mLocationClient.setLocationListener(mLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //获取一次定位结果
        mLocationOption.setOnceLocation(true);
        mLocationClient.setLocationOption(mLocationOption);
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
    }

    /**
     * Builds a new listener on each call. Either fine or coarse permission is enough to continue;
     * with neither, it sends two separate requests and returns, and the caller must call it again
     * after a grant.
     */
    void initLocationOrigin() {
        // 初始化 LocationManager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // 创建一个 LocationListener 实例
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // getAddressFromLocation converts the coordinates and geocodes them synchronously,
                // so the JSON below carries the converted fields and the fresh or previous
                // address.
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                getAddressFromLocation(latitude, longitude);
                Map<String, String> dataLocation = new HashMap<>();
                // Six decimals, so 116.4 becomes "116.400000".
                dataLocation.put("Longitude", String.format("%.6f", locationLongitude));
                dataLocation.put("Latitude", String.format("%.6f", locationLatitude));
                dataLocation.put("Address", locationAddress);
                dataLocation.put("addressType", "origin");
                Gson gson = new Gson();
                String data = gson.toJson(dataLocation);
                originLocationCallback(data);
                // 获取到定位后移除定位监听
                locationManager.removeUpdates(locationListener);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                LogUtils.d("onStatusChanged === LSD 222——2",provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                LogUtils.d("onProviderEnabled === LSD 222——3",provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                LogUtils.d("onProviderDisabled === LSD 222——4",provider);
                // 定位服务已关闭，处理相关逻辑
                // 获取失败
                locationLongitude = 0.00;
                locationLatitude = 0.00;
                locationAddress = "请开启系统定位服务，方便获取位置信息";
                Map<String, String> dataLocation = new HashMap<>();
                dataLocation.put("Longitude", String.format("%.6f", locationLongitude));
                dataLocation.put("Latitude", String.format("%.6f", locationLatitude));
                dataLocation.put("Address", locationAddress);
                dataLocation.put("addressType", "origin");
                Gson gson = new Gson();
                String data = gson.toJson(dataLocation);
                originLocationCallback(data);
            }
        };
        // 检查权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    neverShowAgainPermissionRequestCode);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    neverShowAgainPermissionRequestCode);
            return;
        }
        // 请求定位更新
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener);
    }
    void getAddressFromLocation(double latitude, double longitude) {
        // 转换地址类型
        double[] gcj02 = CoordinateConverter.wgs84ToGcj02(latitude, longitude);
        locationLatitude = gcj02[0];
        locationLongitude = gcj02[1];

        Geocoder geocoder = new Geocoder(this);
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                String addressLine = address.getAddressLine(0);
                // 在这里处理获取到的省市区信息
                locationAddress = addressLine;
            } else {
                locationAddress = "当前系统暂未显示您的位置信息";
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On IOException the address field is not updated, so the previous text, or the
            // initial placeholder, is sent.
            Toast.makeText(BaseActivity.this, "当前地址不可用", Toast.LENGTH_SHORT).show();
        }
    }
    //销毁定位
    void destroyLocation(){
        // Nulling both fields lets a later initLocation build fresh objects and stops a second
        // destroy call.
        if (null != mLocationClient) {
            mLocationClient.onDestroy();
            mLocationClient = null;
            mLocationOption = null;
        }
    }
}
