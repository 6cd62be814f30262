/*
 * Static entry points for settings calls that pass a typed subscriber to HttpManager.toSubscribe.
 * The channel list body is turned into a string inside the stream, so the subscriber receives the
 * raw JSON text rather than a parsed object.
 */
package com.evrinix.recovery.http;

import com.evrinix.recovery.bean.VersionCheckBean;

import io.reactivex.functions.Function;
import okhttp3.ResponseBody;

public class SettingsProvider {
    /**
     * 检查版本更新
     */
    public static void checkVersion(HttpSubScriber<VersionCheckBean> subscriber) {
        HttpManager.toSubscribe(HttpManager.getApiService().checkVersion(), subscriber);
    }

    /**
     * 渠道列表，原样返回 json 字符串
     */
    public static void getChannelList(HttpSubScriber<String> subscriber) {
        HttpManager.toSubscribe(HttpManager.getApiService().getChannelList().map(new Function<ResponseBody, String>() {
            @Override
            public String apply(ResponseBody body) throws Exception {
                // string() reads the whole body and closes it; this map sits before subscribeOn
                // and observeOn, so it runs on the io thread.
                return body.string();
            }
        }), subscriber);
    }
}
