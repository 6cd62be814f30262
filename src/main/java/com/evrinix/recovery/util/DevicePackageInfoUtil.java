/*
 * Reads the installed version name of this app through MyApplication, so it needs the application
 * started; a failed lookup is logged and gives an empty string.
 */
package com.evrinix.recovery.util;

import android.content.pm.PackageManager;

import com.evrinix.recovery.MyApplication;

public class DevicePackageInfoUtil {
    /**
     * 当前应用的版本名，读不到时为空串
     */
    public static String getVersionName() {
        MyApplication app = MyApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e("DevicePackageInfoUtil", "" + e.getMessage());
            return "";
        }
    }
}
