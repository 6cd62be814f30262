/*
 * Reads the CHANNEL meta-data value from the app's own manifest entry. A missing meta-data block
 * and a failed lookup both give an empty string, so this never returns null.
 */
package com.evrinix.recovery.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {
    private static final String CHANNEL_KEY = "CHANNEL";

    /**
     * 读取清单中 meta-data CHANNEL 的渠道号，读不到时为空串
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // A channel written as a plain number is stored by Android as an integer, not a
                // string, so it comes back as the empty default.
                return info.metaData.getString(CHANNEL_KEY, "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e("ChannelUtil", "" + e.getMessage());
        }
        return "";
    }
}
