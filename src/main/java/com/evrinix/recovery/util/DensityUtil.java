/*
 * Screen size and dp conversion helpers. Width and height come from the application's display
 * metrics through MyApplication, so they need the application to have started; dip2px uses the
 * given context's density.
 */
package com.evrinix.recovery.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import com.evrinix.recovery.MyApplication;

public class DensityUtil {
    public static int getScreenWidth() {
        return MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return MyApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to nearest: 3 dp at density 1.5 is
        // 4.5, plus 0.5 gives 5. Negative values truncate toward zero instead.
        return (int) (dpValue * scale + 0.5f);
    }

    public static Point getDisplaySize(Display display) {
        Point point = new Point();
        display.getSize(point);
        return point;
    }
}
