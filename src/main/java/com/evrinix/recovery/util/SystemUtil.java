/*
 * Reads device facts from the platform: the model name from Build and the total size of the data
 * partition from StatFs, formatted without a unit. The Long StatFs calls need API level 18 or
 * later.
 */
package com.evrinix.recovery.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class SystemUtil {
    /**
     * 手机型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 内部存储总大小，不带单位
     */
    public static String getInternalStorgeFomatStrWithNoUnit() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Multiplying in long keeps large partitions from overflowing: 30,000,000 blocks of 4096
        // bytes are 122,880,000,000 bytes, far above the int range.
        long size = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        return FormatUtil.formatSize(size, false);
    }
}
