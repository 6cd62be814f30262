/*
 * Retrofit interface for the three server calls, each as an RxJava Observable: the version check
 * parsed into VersionCheckBean, the raw channel list body, and a multipart identity upload of
 * three text fields and three files answered with BaseResponse.
 */
package com.evrinix.recovery.http;

import com.evrinix.recovery.bean.VersionCheckBean;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {
    @GET("app/version")
    Observable<VersionCheckBean> checkVersion();

    @GET("app/channels")
    Observable<ResponseBody> getChannelList();

    @Multipart
    @POST("verify/idcard")
    Observable<BaseResponse> postIdCard(@Part("name") RequestBody name, @Part("idNo") RequestBody idNo,
                                       @Part("token") RequestBody token, @Part MultipartBody.Part positive,
                                       @Part MultipartBody.Part negative, @Part MultipartBody.Part portrait);
}
