/*
 * Static fields that every view model subclass shares: one Retrofit instance and the App
 * application, set when the class first loads.
 */
package com.prinorix.xintongyun.viewModel;

import android.app.Application;

import androidx.lifecycle.ViewModel;

import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.retrofit.RetrofitManager;

import retrofit2.Retrofit;

public class BaseViewModel extends ViewModel {

    public static Retrofit mRetrofit = RetrofitManager.getRetrofit();
    public static Application app = App.app;
}
