/*
 * Robolectric tests of the home screen. Each builds MainActivity through its full lifecycle and
 * reads the WebView's shadow for loaded URLs and reload counts. They cover the error view and
 * retry, the refusal of HTTP auth challenges, the evaluate page built from launch extras, and
 * later intents delivered to the single running instance.
 */
package com.evrinix.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.WindowManagerImpl;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrinix.recovery.view.ActivityIndicatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homePageShowsErrorViewAndRetryReloads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof MyApplication);
        WebView web = activity.findViewById(R.id.view_web);
        ShadowWebView shadowWeb = shadowOf(web);
        String url = activity.getString(R.string.server_url);
        // With no DOWHAT_KEY in the launch intent the start URL is the bare server_url, which the
        // build sets to the local address.
        assertEquals("http://localhost:8090/", url);
        assertEquals(url, shadowWeb.getLastLoadedUrl());

        WebViewClient client = shadowWeb.getWebViewClient();
        // Drives the WebViewClient by hand in the order a failed load takes: start, then error,
        // then finish; the assertions below expect the error view once finish has run.
        client.onPageStarted(web, url, null);
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        client.onPageFinished(web, url);

        // The indicator is added to the window manager rather than to the activity layout, so it
        // is looked up among the window's views; if there are several, the last one found is used.
        ShadowWindowManagerImpl windowManager = Shadow.extract((WindowManagerImpl) activity.getWindowManager());
        View indicator = null;
        for (View view : windowManager.getViews()) {
            if (view instanceof ActivityIndicatorView) {
                indicator = view;
            }
        }
        // After the error, the indicator's error layout shows and the WebView is hidden but keeps
        // its space.
        assertEquals(View.VISIBLE, indicator.findViewById(R.id.rl_indicator).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());

        // Pressing retry has to reload exactly once and bring the loading view back.
        indicator.findViewById(R.id.btn_try).performClick();
        assertEquals(1, shadowWeb.getReloadInvocations());
        assertEquals(View.VISIBLE, indicator.findViewById(R.id.rl_loading).getVisibility());
    }

    @Test
    public void authChallengeIsCancelledNotAnsweredWithHostAndRealm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.view_web);
        // Records which handler method the client calls; proceed would append the user name it
        // offers.
        StringBuilder answer = new StringBuilder();
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer.append("proceed ").append(username);
            }

            @Override
            public void cancel() {
                answer.append("cancel");
            }
        }, "localhost", "realm");
        // Only a plain cancel passes; any call to proceed, even with null credentials, fails the
        // test.
        assertEquals("cancel", answer.toString());
    }

    @Test
    public void evaluationStartLoadsEvaluatePageWithPhoneAndHardware() {
        // Registers 30,000,000 blocks for the data directory so the storage size in the phone
        // parameter is fixed.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 30_000_000, 0, 0);
        String hardware = "{\"data\":[{\"attrCode\":\"0V7V-yagN-tj8X\",\"attrValueCode\":[\"YES\"]}]}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("DOWHAT_KEY", 36).putExtra("HARDWARE_INFO_KEY", hardware);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.view_web);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Scheme, authority and path are compared apart from the query, so parameter order does
        // not matter.
        assertEquals("http://localhost:8090/evaluate", url.getScheme() + "://" + url.getAuthority() + url.getPath());
        // 30,000,000 blocks of 4 KiB are 114.4 GB, sold as 128.
        assertEquals("{\"deviceName\":\"" + Build.MODEL + "\",\"deviceSpace\":\"128\"}", url.getQueryParameter("phone"));
        // The hardware JSON comes back unchanged after Uri.encode on the way in and
        // getQueryParameter's decoding on the way out.
        assertEquals(hardware, url.getQueryParameter("hardware"));
    }

    @Test
    public void handOffsReachTheOneRunningHomePage() throws PackageManager.NameNotFoundException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // launchMode is read from the merged manifest, which ties the onNewIntent path to
        // singleTask.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, activity.getPackageManager()
                .getActivityInfo(new ComponentName(activity, MainActivity.class), 0).launchMode);
        ShadowWebView shadowWeb = shadowOf((WebView) activity.findViewById(R.id.view_web));

        String hardware = "{\"data\":[{\"attrCode\":\"0V7V-yagN-tj8X\",\"attrValueCode\":[\"NO\"]}]}";
        // newIntent delivers the intent to the existing instance through onNewIntent; the evaluate
        // page is loaded with the new hardware rather than reloaded, so the reload count stays 0.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra("DOWHAT_KEY", 36).putExtra("HARDWARE_INFO_KEY", hardware));
        Uri url = Uri.parse(shadowWeb.getLastLoadedUrl());
        assertEquals("/evaluate", url.getPath());
        assertEquals(hardware, url.getQueryParameter("hardware"));
        assertEquals(0, shadowWeb.getReloadInvocations());

        // Only the presence of refresh_verify matters; its value is checked to prove that
        // setIntent stored the new intent.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("refresh_verify", "refresh_verify"));
        assertEquals(1, shadowWeb.getReloadInvocations());
        assertEquals("refresh_verify", activity.getIntent().getStringExtra("refresh_verify"));
    }
}
