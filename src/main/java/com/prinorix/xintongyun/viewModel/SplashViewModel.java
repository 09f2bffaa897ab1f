package com.prinorix.xintongyun.viewModel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.prinorix.xintongyun.App;
import com.prinorix.xintongyun.bean.Code;
import com.prinorix.xintongyun.bean.KtBaseResultBean;
import com.prinorix.xintongyun.bean.NewVersionBean;
import com.prinorix.xintongyun.bean.ResultBean;
import com.prinorix.xintongyun.bean.TcAdsBean;
import com.prinorix.xintongyun.listener.DownloadListener;
import com.prinorix.xintongyun.network.AdsApi;
import com.prinorix.xintongyun.room.entity.TCImgUrlDemo;
import com.prinorix.xintongyun.util.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashViewModel extends BaseViewModel {
    private final String TAG = "AdsModel";

    /**
     * Gets a value only when the server says the ad should show; a missing body or a failed call
     * posts nothing.
     */
    public MutableLiveData<TcAdsBean.DataBean> urlMutableLiveData = new MutableLiveData<TcAdsBean.DataBean>();
    public MutableLiveData<String> newVersionLiveData = new MutableLiveData<String>();

    public MutableLiveData<List<TCImgUrlDemo>> localImg = new MutableLiveData<List<TCImgUrlDemo>>();

    public MutableLiveData<KtBaseResultBean> unZipCallback = new MutableLiveData<>();

    public void getAds() {
        // Returns before any request while the user has not agreed to the privacy terms, so
        // observers never receive a value.
        if (!App.app.isUserAgreePrivacy()) return;
        mRetrofit.create(AdsApi.class).getTcAds().enqueue(new Callback<TcAdsBean>() {

            @Override
            public void onResponse(Call<TcAdsBean> call, Response<TcAdsBean> response) {
                TcAdsBean res = response.body();
                if (res == null || res.getData() == null) return;
                TcAdsBean.DataBean data = res.getData();
                //展示广告
                if (data.getIsShow() != 0) {
                    urlMutableLiveData.postValue(data);
                }

            }

            @Override
            public void onFailure(Call<TcAdsBean> call, Throwable t) {
                Log.d(TAG, "");
            }

        });
    }

    /**
     * 下载zip
     */
    public void downFile(String url, DownloadListener downloadListener) {
        // The path is fixed, so each download overwrites the previous dist.zip.
        final String path = App.getAppContext().getFilesDir().getAbsolutePath() + "/dist.zip";
        mRetrofit.create(AdsApi.class).download(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    downloadListener.onFail("下载失败");
                    return;
                }
                // Retrofit delivers this callback on the main thread, so the write is handed off
                // to a new thread instead of blocking the UI.
                writeResponseToDisk(path, response, downloadListener);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                downloadListener.onFail("下载失败");
            }

        });
    }

    /**
     * 将输入流写入文件
     */
    private static void writeResponseToDisk(String path, Response<ResponseBody> response, DownloadListener downloadListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {   //开启子线程
                writeFileFromIS(new File(path),
                        response.body().byteStream(),
                        response.body().contentLength(),
                        downloadListener);
            }
        }).start();
    }

    /**
     * 将输入流写入文件中
     *
     * @param is：下载文件的流
     * @param totalLength：文件长度
     */
    private static void writeFileFromIS(File file, InputStream is, long totalLength, DownloadListener downloadListener) {
        // All DownloadListener callbacks from here on run on the worker thread, not the main
        // thread.
        downloadListener.onStart();
        //创建文件
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdir();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                downloadListener.onFail("createNewFile IOException");
            }
        }
        //创建输出流对象
        OutputStream os = null;
        //当前下载的总长度
        long currentLength = 0;
        try {
            // FileOutputStream truncates the file, so old content is replaced rather than appended
            // to.
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte[] data = new byte[sBufferSize];
            int len;
            while ((len = is.read(data, 0, sBufferSize)) != -1) {
                os.write(data, 0, len);
                currentLength += len;
                //计算当前下载百分比，并经由回调传出
                if (totalLength > 0) downloadListener.onProgress((int) (100 * currentLength / totalLength));
            }
            os.flush();
            // The path passed here is what the caller later hands to unZipDist or
            // unZipDistWithVersion.
            downloadListener.onFinish(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            downloadListener.onFail("IOException");
        } finally {
            // Both streams are closed on success and on failure; the input is closed first, and an
            // error there is only printed.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadListener.onFail("加压缩失败");
                }
            }
        }
    }

    /**
     * 获取新版本号
     */
    public void getNewVersion() {
        if (!App.app.isUserAgreePrivacy()) return;
        mRetrofit.create(AdsApi.class).getNewVersion().enqueue(new Callback<ResultBean<NewVersionBean>>() {
            @Override
            public void onResponse(Call<ResultBean<NewVersionBean>> call, Response<ResultBean<NewVersionBean>> response) {
                ResultBean<NewVersionBean> res = response.body();
                if (res == null || res.getData() == null)
                    return;
                NewVersionBean data = res.getData();
                // Only the version string is published, and nothing is posted when the body or its
                // data is missing.
                newVersionLiveData.postValue(data.getVersion());
            }

            @Override
            public void onFailure(Call<ResultBean<NewVersionBean>> call, Throwable t) {
                Log.d(TAG, "");
            }
        });
    }

    /**
     * 解压
     */
    public void unZipDist(String zipPath) {
        try {
            String distH5Url = "file://" + ZipUtils.unZipFolder(zipPath, App.getAppContext().getFilesDir().getAbsolutePath() + "/dist");
            SPUtils.getInstance().put("distH5Url", distH5Url);
            unZipCallback.postValue(new KtBaseResultBean(distH5Url, Code.Sucess));
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the stored URL is reset to an empty string and unZipCallback stays
            // silent.
            SPUtils.getInstance().put("distH5Url", "");
        }
    }

    /**
     * 先解压，再写版本号
     */
    public boolean unZipDistWithVersion(String zipPath, String version) {
        try {
            String distH5Url = "file://" + ZipUtils.unZipFolder(zipPath, App.getAppContext().getFilesDir().getAbsolutePath() + "/dist");
            SPUtils.getInstance().put("distH5Url", distH5Url);
            // h5Version is written only after extraction succeeds, so a failed unzip leaves the
            // previously stored version untouched.
            SPStaticUtils.put("h5Version", version);
            unZipCallback.postValue(new KtBaseResultBean(distH5Url, Code.Sucess));
            LogUtils.d("unZipDistWithVersion: 解压成功并写入版本号 version=" + version + ", distH5Url=" + distH5Url);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // 版本号未更新
            SPUtils.getInstance().put("distH5Url", "");
            LogUtils.d("unZipDistWithVersion: 解压失败，已清空 distH5Url，version 未更新 version=" + version);
            // Returns false so the caller knows the URL was cleared and the version was left as it
            // was.
            return false;
        }
    }


    /**
     * Read chunk size in bytes, used by writeFileFromIS for each buffer fill.
     */
    private static int sBufferSize = 8192;
}
