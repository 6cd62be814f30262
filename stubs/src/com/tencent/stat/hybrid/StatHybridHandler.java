/*
 * Plain stand-in for an analytics SDK's WebView hook, which no registry here serves: it leaves the
 * settings as they are and handles no URL, so every URL goes on to the app's own handling.
 */
package com.tencent.stat.hybrid;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class StatHybridHandler {
    public static void initWebSettings(WebSettings settings) {
    }

    public static boolean handleWebViewUrl(WebView view, String url) {
        return false;
    }
}
