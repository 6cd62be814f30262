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
        if (size >= 1024) {
            formateSize = size / 1024;
            if (formateSize >= 1024){
                formateSize = formateSize / 1024;
                if (formateSize >= 1024){
                    formateSize = formateSize / 1024;
                }
            }
        }
        DecimalFormat df = new DecimalFormat("#0.00");
        df.setGroupingSize(3);
        StringBuilder buf = new StringBuilder(df.format(formateSize));
        String accSize = buf.toString();
        if (accSize.compareTo("8.00") > 0 && accSize.compareTo("16.00")<=0) {
            accSize = "16";
        } else if (accSize.compareTo("16.00") > 0 && accSize.compareTo("32.00")<=0) {
            accSize = "32";
        } else if (accSize.compareTo("32.00") > 0 && accSize.compareTo("64.00")<=0) {
            accSize = "64";
        } else if (accSize.compareTo("64.00") > 0 && accSize.compareTo("128.00")<=0) {
            accSize = "128";
        } else if (accSize.compareTo("128.00") > 0 && accSize.compareTo("256.00")<=0) {
            accSize = "256";
        }
        if (endfix)
            fileSizeString = accSize + "GB";
        else
            fileSizeString = accSize;
        return fileSizeString;
    }

    public static String formatSize(long size) {
        return formatSize(size, true);
    }


}
