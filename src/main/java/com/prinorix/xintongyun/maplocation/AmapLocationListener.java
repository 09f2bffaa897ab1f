/*
 * Receives AMap location updates, logs a readable report of each one, and forwards selected fields
 * as a JSON string to the MyLocationListener given to the constructor. For each non-null update it
 * builds multi-line log text. On success that text holds position and address details; on failure
 * it holds the error code, info and detail. A quality report follows in both cases. It then puts
 * twelve fields into a map, serializes the map with Gson and passes the string to the callback. A
 * null update is only logged and never reaches the callback.
 */
package com.prinorix.xintongyun.maplocation;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 高德定位地图封装
 */
public class AmapLocationListener implements AMapLocationListener {
    /**
     * Receives the JSON for every non-null update. It is set only by the constructor, so a null
     * listener would throw when the first non-null update arrives.
     */
    MyLocationListener myLocationListener;
    Context context;

    public AmapLocationListener(MyLocationListener locationListener) {
        this.myLocationListener = locationListener;
    }


    @Override
    public void onLocationChanged(AMapLocation loc) {

        // A null location skips both the report and the callback; only a one-line error is logged.
        if (null != loc) {
            //解析定位结果
            StringBuffer sb = new StringBuffer();
            //errCode等于0代表定位成功，其他的为定位失败
            if (loc.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                sb.append("定位成功" + "\n");
                sb.append("定位类型: " + loc.getLocationType() + "\n");
                sb.append("经    度    : " + loc.getLongitude() + "\n");
                sb.append("纬    度    : " + loc.getLatitude() + "\n");
                sb.append("精    度    : " + loc.getAccuracy() + "米" + "\n");
                sb.append("提供者    : " + loc.getProvider() + "\n");

                sb.append("速    度    : " + loc.getSpeed() + "米/秒" + "\n");
                sb.append("角    度    : " + loc.getBearing() + "\n");
                // 获取当前提供定位服务的卫星个数
                sb.append("星    数    : " + loc.getSatellites() + "\n");
                sb.append("国    家    : " + loc.getCountry() + "\n");
                sb.append("省            : " + loc.getProvince() + "\n");
                sb.append("市            : " + loc.getCity() + "\n");
                sb.append("城市编码 : " + loc.getCityCode() + "\n");
                sb.append("区            : " + loc.getDistrict() + "\n");
                sb.append("区域 码   : " + loc.getAdCode() + "\n");
                sb.append("地    址    : " + loc.getAddress() + "\n");
                sb.append("兴趣点    : " + loc.getPoiName() + "\n");

            } else {
                //定位失败
                sb.append("定位失败" + "\n");
                sb.append("错误码:" + loc.getErrorCode() + "\n");
                sb.append("错误信息:" + loc.getErrorInfo() + "\n");
                sb.append("错误描述:" + loc.getLocationDetail() + "\n");
            }
            // Appended after either branch, so every logged report ends with the WIFI, GPS and
            // network quality section.
            sb.append("***定位质量报告***").append("\n");
            sb.append("* WIFI开关：").append(loc.getLocationQualityReport().isWifiAble() ? "开启"
                    : "关闭").append("\n");
            sb.append("* GPS星数：").append(loc.getLocationQualityReport().getGPSSatellites()).append("\n");
            sb.append("* 网络类型：" + loc.getLocationQualityReport().getNetworkType()).append("\n");
            sb.append("* 网络耗时：" + loc.getLocationQualityReport().getNetUseTime()).append("\n");
            sb.append("****************").append("\n");
            // Logged at error level even for a successful fix.
            Log.e("定位：", sb.toString());

            // This runs even when errCode is non-zero: ErrorCode (0 for a fix) tells receivers a
            // failed fix from a good one.
            Map<String, Object> params = new HashMap<>();
            params.put("ErrorCode", loc.getErrorCode());
            params.put("Longitude", loc.getLongitude());
            params.put("Latitude", loc.getLatitude());
            params.put("Accuracy", loc.getAccuracy());
            params.put("CityCode", loc.getCityCode());
            params.put("Country", loc.getCountry());
            params.put("Province", loc.getProvince());
            params.put("District", loc.getDistrict());
            params.put("City", loc.getCity());
            params.put("Address", loc.getAddress());
            params.put("AdCode", loc.getAdCode());
            params.put("PoiName", loc.getPoiName());


            // Gson writes the HashMap as a flat JSON object whose key order follows HashMap
            // iteration, not insertion order, e.g.
            // {"City":"...","ErrorCode":0,"Latitude":39.9,...}.
            Gson gson = new Gson();
            String json = gson.toJson(params);

            myLocationListener.locationCallback(json);

        } else {
            Log.e("定位：", "定位失败，loc is null");
        }
    }


    /**
     * Callback fed by onLocationChanged, called once per non-null update, including failed fixes.
     */
    public interface MyLocationListener {
        /**
         * @name locationCallback()
         * @description 回调定位信息
         * @params [jsonString] 地址信息
         */
        void locationCallback(String jsonString);
    }
}
