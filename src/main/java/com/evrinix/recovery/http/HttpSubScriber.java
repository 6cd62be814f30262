/*
 * Base observer for requests that wraps subclass callbacks in a loading dialog and an error toast.
 * onSubscribe shows the dialog when isShowMsg is set and an activity was given, then calls
 * _onStart; onNext and onError close the dialog before handing on the value, or an error converted
 * by ExceptionHandle. The no-argument constructor leaves isShowMsg false, so nothing is shown.
 */
package com.evrinix.recovery.http;

import android.app.Activity;

import com.evrinix.recovery.util.LoadingDialogUtil;
import com.evrinix.recovery.util.ToastUtils;
import com.kaopiz.kprogresshud.KProgressHUD;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 请求的订阅者。isShowMsg 为 true 时，请求期间显示加载框，出错时提示错误信息
 */
public abstract class HttpSubScriber<T> implements Observer<T> {
    private Activity activity;
    private boolean isShowMsg;
    private KProgressHUD loadingDialog;

    public HttpSubScriber() {
    }

    public HttpSubScriber(Activity activity, boolean isShowMsg) {
        this.activity = activity;
        this.isShowMsg = isShowMsg;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (isShowMsg && activity != null) {
            loadingDialog = LoadingDialogUtil.initLoadingDialog(activity);
            loadingDialog.show();
        }
        _onStart();
    }

    @Override
    public void onNext(T t) {
        // The dialog is closed only here and in onError; a Retrofit call emits one value or fails,
        // so one of the two runs.
        dismissLoading();
        _onNext(t);
    }

    @Override
    public void onError(Throwable e) {
        dismissLoading();
        // A 500 reply, for example, becomes code 500 with the network error text.
        ExceptionHandle.ResponeThrowable throwable = ExceptionHandle.handleException(e);
        // The toast needs no activity, so the error is shown even when the dialog was skipped for
        // lack of one.
        if (isShowMsg) {
            ToastUtils.showShortToast(throwable.message);
        }
        _onError(throwable);
    }

    @Override
    public void onComplete() {
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public abstract void _onStart();

    public abstract void _onNext(T t);

    public abstract void _onError(ExceptionHandle.ResponeThrowable e);
}
