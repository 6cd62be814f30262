package com.evrinix.recovery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.evrinix.recovery.activity.HardwareCheckActivity;
import com.evrinix.recovery.activity.IDVerifyActivity;
import com.evrinix.recovery.activity.IDVerifyActivity2;
import com.evrinix.recovery.base.BaseWebviewActivity;
import com.evrinix.recovery.bean.PhoneTypeBean;
import com.evrinix.recovery.util.VersionUpdateManager;

/**
 * 首页：加载服务器网页，处理网页中的 recovery:// 链接；带 DOWHAT_KEY 36 启动时加载估价页
 * 唯一的首页（singleTask）：其它页面的回传经 onNewIntent 到达，估价页或刷新
 */
public class MainActivity extends BaseWebviewActivity {
    public static final String DOWHAT_KEY = "DOWHAT_KEY";
    public static final String HARDWARE_INFO_KEY = "HARDWARE_INFO_KEY";
    public static final int DOWHAT_EVALUATE = 36;
    private static final String SCHEME = "recovery";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webSet(view_web);
        view_web.loadUrl(getStartUrl());
        VersionUpdateManager.updateVersion(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent has to come before the branch because getStartUrl reads getIntent(); without
        // it the evaluate page would be built from the extras of the intent that first created the
        // activity.
        setIntent(intent);
        // DOWHAT_KEY 36 takes precedence over refresh_verify when both are present; an intent with
        // neither extra leaves the page as it is.
        if (intent.getIntExtra(DOWHAT_KEY, 0) == DOWHAT_EVALUATE) {
            view_web.loadUrl(getStartUrl());
        } else if (intent.hasExtra("refresh_verify")) {
            view_web.reload();
        }
    }

    @Override
    protected void findViewById() {
        view_web = (WebView) findViewById(R.id.view_web);
    }

    private String getStartUrl() {
        String url = getString(R.string.server_url);
        Intent intent = getIntent();
        if (intent.getIntExtra(DOWHAT_KEY, 0) == DOWHAT_EVALUATE) {
            url += "evaluate?phone=" + Uri.encode(PhoneTypeBean.getPhoneTypeGsonStr())
                    + "&hardware=" + Uri.encode(intent.getStringExtra(HARDWARE_INFO_KEY));
        }
        return url;
    }

    @Override
    public boolean myShouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Only links with the recovery scheme and a host are handled here; returning false lets
        // the WebView load anything else itself.
        if (!SCHEME.equals(uri.getScheme()) || uri.getHost() == null) {
            return false;
        }
        switch (uri.getHost()) {
            case "check":
                startActivity(new Intent(this, HardwareCheckActivity.class));
                return true;
            case "version":
                VersionUpdateManager.updateVersion(this, true);
                return true;
            case "idverify":
                // getQueryParameter gives null when the link carries no token, so the verify
                // screen can receive a null token.
                IDVerifyActivity.goHere(this, uri.getQueryParameter("token"));
                return true;
            case "idverify2":
                // Integer.parseInt throws NumberFormatException when from is missing or not an
                // integer.
                IDVerifyActivity2.goHere(this, Integer.parseInt(uri.getQueryParameter("from")));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void myPageFinished(WebView view, String url) {
    }

    @Override
    public void onPageStart(WebView view, String url) {
    }

    @Override
    public void retry() {
        super.retry();
        view_web.reload();
    }
}
