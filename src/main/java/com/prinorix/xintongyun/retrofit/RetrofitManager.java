/*
 * Builds a new Retrofit with its own OkHttpClient on every call, using a 15 s connect timeout, a
 * 30 s read timeout and Gson for bodies. Callers that call getRetrofit repeatedly therefore get
 * separate clients and connection pools.
 */
package com.prinorix.xintongyun.retrofit;

import com.prinorix.xintongyun.XtyConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app server's Retrofit. Its address is the setting {@link #SERVER_URL_KEY} (a system property),
 * else the vendor's host.
 */
public class RetrofitManager {
    public static final String SERVER_URL_KEY = "xty.server";

    public static Retrofit getRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(SERVER_URL_KEY, "https://" + XtyConfig.xtyHost + "/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
