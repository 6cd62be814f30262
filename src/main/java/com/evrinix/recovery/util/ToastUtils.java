/*
 * Shows a long or short toast built on the application context, so it works without an Activity.
 * The toast is centred horizontally and pushed below centre by 15% of
 * DensityUtil.getScreenHeight(), truncated to an int; a height of 1920 gives an offset of 288.
 */
package com.evrinix.recovery.util;

import android.view.Gravity;
import android.widget.Toast;

import com.evrinix.recovery.MyApplication;

public class ToastUtils {
    public static void showLongToast(String msg) {
        Toast toast = Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, (int) (DensityUtil.getScreenHeight() * 0.15));
        toast.show();
    }

    public static void showShortToast(String msg) {
        Toast toast = Toast.makeText(MyApplication.getInstance(),msg,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, (int) (DensityUtil.getScreenHeight() * 0.15));
        toast.show();
    }
}
