/*
 * Abstract activity that configures a WebView and drives an IActivityIndicator overlay from the
 * page lifecycle: a loading view when a page starts, then either the page or an error view when it
 * finishes. A failed load records its URL in loadingStatus. When that page finishes, the entry
 * makes the error view appear instead of the page. When the same URL next starts, the loading view
 * is skipped and the entry is cleared. Subclasses call webSet with their WebView and implement
 * onPageStart, myPageFinished and myShouldOverrideUrlLoading, which the client invokes at each
 * stage.
 */
package com.evrinix.recovery.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.stat.hybrid.StatHybridHandler;
import com.evrinix.recovery.util.MLog;
import com.evrinix.recovery.util.ToastUtils;
import com.evrinix.recovery.view.ActivityIndicatorView;
import com.evrinix.recovery.view.IActivityIndicator;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseWebviewActivity extends BaseActivity implements ActivityIndicatorView.RetryListener, ActivityIndicatorView.GoBackListener {
    protected WebView view_web;
    /**
     * Hides BaseActivity's activity field; both are set to this in their onCreate, so they refer
     * to the same object.
     */
    protected Activity activity;
    protected IActivityIndicator iActivityIndicator;
    //出现断网、页面崩溃等失败的情况，iActivityIndicator负责给出界面，但是会调用webview的onPageStarted，
    //我们需要控制后续的步骤
    protected Map<String, Boolean> loadingStatus = new HashMap<>();
    protected String curLoadingUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
    }

    /**
     * Must be called before the first load so the indicator and client exist when callbacks
     * arrive. The parameter hides the view_web field and does not assign it, so subclasses set
     * view_web themselves before goBack can use it.
     */
    protected void webSet(WebView view_web) {
        // The indicator is created before the client is installed, so every client callback sees a
        // non-null iActivityIndicator.
        iActivityIndicator = new ActivityIndicatorView(this, view_web);


        WebSettings webSettings = view_web.getSettings();
        //支持javascript
        webSettings.setJavaScriptEnabled(true);
        // 设置可以支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // A zero size together with the disabled app cache below means the WebView keeps no
        // application cache.
        webSettings.setAppCacheMaxSize(0);

        webSettings.setAppCacheEnabled(false);

        // Runs after the local settings so StatHybridHandler has the final say; it pairs with
        // handleWebViewUrl in shouldOverrideUrlLoading.
        StatHybridHandler.initWebSettings(webSettings);

        view_web.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                // Returning false leaves the alert to the WebView's default handling rather than
                // consuming it here.
                return false;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url,
                                      String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            //监听进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                MLog.i(TAG, newProgress + "%");

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (TextUtils.isEmpty(title)) {
                    return;
                }
            }
        });
        view_web.setWebViewClient(client);
    }

    /**
     * Initialised with the instance, so the client already exists when webSet installs it.
     */
    WebViewClient client = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MLog.i(TAG, "onPageStarted");
            // A start for a URL that failed earlier clears its entry and skips the loading view,
            // so the next finish for that URL shows the page again.
            if (loadingStatus.containsKey(url)) {
                iActivityIndicator.showLoadingView(false);
                loadingStatus.remove(url);
            } else {
                iActivityIndicator.showLoadingView(true);
            }
            MLog.i(TAG, "show loadingView 被调用");
            // The subclass hook runs after the indicator has been updated.
            onPageStart(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            MLog.i(TAG, "onpPageFinished");
            // The subclass hook runs before the indicator chooses a view. If the URL failed, its
            // entry is still present here, so the error view is shown instead of the page.
            myPageFinished(view, url);

            MLog.i(TAG, "show myview 被调用");
            if (loadingStatus.containsKey(url)) {
                iActivityIndicator.showErrorView();
            } else {
                iActivityIndicator.showMyView();
            }

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            MLog.i(TAG, "request = " + request.toString() + ",error = " + error.toString());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            MLog.i(TAG, "http_error request = " + request.toString() + ",error = " + errorResponse.toString());

        }

        // On API 23 and later the framework's default for the request-based onReceivedError,
        // called through super above, forwards main-frame errors here. This makes it the one place
        // that shows the error view and records the URL.
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            MLog.i("onReceivedError", "errorCode = " + errorCode + ",description = " + description + ",failingUrl = " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
            iActivityIndicator.showErrorView();
            // Recording the URL after showing the error view is what makes the following
            // onPageFinished keep the error view. For example, a load of a page fails:
            // onReceivedError stores the URL, and onPageFinished then shows the error view.
            loadingStatus.put(failingUrl, false);
            MLog.i(TAG, "show errorview 被调用.");

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // true means the WebView does not load the URL itself; the value only becomes false
            // through the super call below.
            boolean result = true;
            // The URL is offered to StatHybridHandler first, then to the subclass. If neither
            // takes it and the URL is non-empty with a null hit-test result, it is loaded
            // explicitly into this view. Otherwise the decision falls to super, whose default of
            // false lets the WebView navigate.
            if (!StatHybridHandler.handleWebViewUrl(view, url)) {
                MLog.d(TAG, url);
                if (!myShouldOverrideUrlLoading(view, url)) {
                    WebView.HitTestResult hitTestResult = view.getHitTestResult();
                    if (!TextUtils.isEmpty(url) && hitTestResult == null) {
                        view.loadUrl(url);
                    } else {
                        result = super.shouldOverrideUrlLoading(view, url);
                    }
                }
            }
            return result;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
            httpAuthHandler.cancel();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);

        }

    };

    //返回 true 表示子类已自行处理该 url
    public abstract boolean myShouldOverrideUrlLoading(WebView view, String url);

    public abstract void myPageFinished(WebView view, String url);

    public abstract void onPageStart(WebView view, String url);

    @Override
    public void retry() {
        MLog.i(TAG, "retry 被调用");
    }

    @Override
    public void goBack() {
        // showMyView runs before goBack so any error overlay is cleared before the previous page
        // loads. With no history, only a toast is shown.
        if (view_web.canGoBack()) {
            iActivityIndicator.showMyView();
            view_web.goBack();
        } else {
            ToastUtils.showLongToast("已是起始页面，不能返回");
        }

    }
}
