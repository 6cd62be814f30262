/*
 * Builds one shared Retrofit ApiService on first use and runs requests off the main thread.
 * getApiService creates it lazily under the class lock and reads server_url through MyApplication,
 * so it needs the application's onCreate to have run. toSubscribe subscribes on the io scheduler
 * and delivers values and errors on the Android main thread.
 */
package com.evrinix.recovery.http;

import com.evrinix.recovery.MyApplication;
import com.evrinix.recovery.R;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 以 server_url 为根地址的接口；请求在 io 线程发出，结果回到主线程
 */
public class HttpManager {
    private static ApiService apiService;

    public static synchronized ApiService getApiService() {
        // The class lock keeps concurrent first callers from building two instances; the base URL
        // is read only this once.
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(MyApplication.getInstance().getString(R.string.server_url))
                    .client(new OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return apiService;
    }

    public static <T> void toSubscribe(Observable<T> observable, Observer<T> subscriber) {
        // The request starts only at subscribe. onNext and onError reach the subscriber on the
        // main thread, but onSubscribe runs on the calling thread, so HttpSubScriber shows its
        // dialog on whatever thread called this.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
