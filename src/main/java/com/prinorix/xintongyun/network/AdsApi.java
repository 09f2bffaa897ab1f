/*
 * Retrofit interface for the app's version and ads endpoints; each method only returns a Call,
 * which the caller must execute or enqueue. Most calls wrap their result in ResultBean or
 * BaseResultBean, while getTcAds returns its bean directly.
 */
package com.prinorix.xintongyun.network;

import com.prinorix.xintongyun.bean.AdsBean;
import com.prinorix.xintongyun.bean.BaseResultBean;
import com.prinorix.xintongyun.bean.NewVersionBean;
import com.prinorix.xintongyun.bean.ResultBean;
import com.prinorix.xintongyun.bean.TcAdsBean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface AdsApi {

    @GET("/app/version/getNewest")
    Call<ResultBean<NewVersionBean>> getNewVersion();

    @POST("/ads/getAds")
    Call<ResultBean<AdsBean>> getAds();

    @POST("/ads/insertAds")
    Call<BaseResultBean> insertAds(@Query("adsPath") String adsPath);

    @POST("/ads/getAdsStyle")
    Call<ResultBean<Integer>> getAdsStyle();

    @POST("/ads/setStyle")
    Call<BaseResultBean> updateAdStyle(@Query("style") int style);

    @POST("/getScreenImage")
    Call<TcAdsBean> getTcAds();

    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);
}
