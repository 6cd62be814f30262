/*
 * Turns a byte count into a short size string that always carries the unit GB. The value is
 * divided by 1024 up to three times and then rounded up to a common capacity, for example
 * 30,000,000,000 bytes gives 29,296,875, then 28,610.23, then 27.94, which falls in (16, 32] and
 * becomes "32GB".
 */
package com.evrinix.recovery.util;

import java.text.DecimalFormat;

public class FormatUtil {

    /**
     * 单位换算
     *
     * @param size   原大小
     * @param endfix 是否拼接单位尾数
     */
    public static String formatSize(long size, boolean endfix) {
        String fileSizeString;
        float formateSize = 0;
        // Sizes under 1024 are never divided, so formateSize stays 0 and formats as "0.00".
        // Smaller sizes are also labelled GB even when the value is really KB or MB.
        if (size >= 1024) {
            formateSize = size / 1024f;
            if (formateSize >= 1024){
                formateSize = formateSize / 1024;
                if (formateSize >= 1024){
                    formateSize = formateSize / 1024;
                }
            }
        }
        DecimalFormat df = new DecimalFormat("#0.00");
        df.setGroupingSize(3);
        String accSize = df.format(formateSize);
        // Values up to 8, or above 256, keep two decimals, for example 5.5 gives "5.50". Values in
        // between snap up to the next power of two.
        if (formateSize > 8 && formateSize <= 16) {
            accSize = "16";
        } else if (formateSize > 16 && formateSize <= 32) {
            accSize = "32";
        } else if (formateSize > 32 && formateSize <= 64) {
            accSize = "64";
        } else if (formateSize > 64 && formateSize <= 128) {
            accSize = "128";
        } else if (formateSize > 128 && formateSize <= 256) {
            accSize = "256";
        }
        if (endfix)
            fileSizeString = accSize + "GB";
        else
            fileSizeString = accSize;
        return fileSizeString;
    }

    /**
     * Same as formatSize(size, true), which appends "GB".
     */
    public static String formatSize(long size) {
        return formatSize(size, true);
    }


}
