/*
 * Builds the JSON text that reports hardware check results. Each StatusBean becomes a Data entry
 * that pairs an attribute code, chosen from its checkWhat number, with a one-element YES/NO list
 * taken from its checkResult. getHardwareCheckInfo collects the entries in input order, serialises
 * the wrapper with GsonUtils, logs the string and returns it.
 */
package com.evrinix.recovery.bean;

import com.evrinix.recovery.check.StatusBean;
import com.evrinix.recovery.util.GsonUtils;
import com.evrinix.recovery.util.MLog;

import java.util.ArrayList;
import java.util.List;

/**
 * data	是	Array<Data>	业务数据
 * Data :
 * - attrCode	是	String	属性代码
 * - attrValueCode	是	Array<String>	属性值 code
 */

public class HardwareCheckInfoBean {
    public static final String ATTR_CODE_BLUETOOTH = "Si1D-7imT-vpt1";
    public static final String ATTR_CODE_CAMERA = "LiYA-E4mX-Voay";
    public static final String ATTR_CODE_FINGERPRINT = "jfvk-WT4y-Cdxh";
    public static final String ATTR_CODE_GYROSCOPE = "pxAk-8T9A-SR6K";
    public static final String ATTR_CODE_LIGHT_SENSOR = "YV4K-WZ0V-t7Ox";
    public static final String ATTR_CODE_SCREEN = "0V7V-yagN-tj8X";
    public static final String ATTR_CODE_SPEAKER = "1NV6-FhJe-thrY";
    public static final String ATTR_CODE_TELEPHONE = "D04w-JwJE-Xd0i";
    public static final String ATTR_CODE_WIFI = "4H9F-FqDf-tMgq";
    /**
     * One entry per input StatusBean, in the same order.
     */
    public List<Data> data;


    public static class Data {
        public String attrCode;
        public List<String> attrValueCode;
    }

    /**
     * Accepts only the exact, case-sensitive strings "YES" or "NO" and wraps them in a new
     * single-element list. Any other string throws IllegalArgumentException, and a null argument
     * fails on equals.
     */
    public static List<String> productYesOrNoArray(String str) {
        List<String> strings = new ArrayList<>();
        if (!str.equals("YES") && !str.equals("NO")) {
            throw new IllegalArgumentException("出错了，参数只能是YES 或者NO.");
        } else {
            strings.add(str);
        }
        return strings;
    }

    /**
     * 拼装硬件检查的信息
     *
     * @param statusBeens
     * @return
     */
    public static String getHardwareCheckInfo(List<StatusBean> statusBeens) {
        HardwareCheckInfoBean hardwareCheckInfoBean = new HardwareCheckInfoBean();
        List<Data> data = new ArrayList<>();
        // An empty input list yields a wrapper with an empty data list, which is still serialised
        // and returned.
        for (int i = 0; i < statusBeens.size(); i++) {
            StatusBean statusBean = statusBeens.get(i);
            Data data1 = new HardwareCheckInfoBean.Data();
            int statusWhat = statusBean.checkWhat;
            // A checkWhat outside 582–589 keeps this empty code and is still added. For example,
            // checkWhat 587 with checkResult 34 becomes the camera code with ["YES"].
            String attrCode = "";
            // 按检测项编号映射属性代码
            if (statusWhat == 582) {
                attrCode = ATTR_CODE_WIFI;
            } else if (statusWhat == 583) {
                attrCode = ATTR_CODE_BLUETOOTH;
            } else if (statusWhat == 587) {
                attrCode = ATTR_CODE_CAMERA;
            } else if (statusWhat == 586) {
                attrCode = ATTR_CODE_GYROSCOPE;
            } else if (statusWhat == 585) {
                attrCode = ATTR_CODE_LIGHT_SENSOR;
            } else if (statusWhat == 584) {
                attrCode = ATTR_CODE_SPEAKER;
            } else if (statusWhat == 588) {
                attrCode = ATTR_CODE_TELEPHONE;
            } else if (statusWhat == 589) {
                attrCode = ATTR_CODE_SCREEN;
            }
            data1.attrCode = attrCode;
            // Only a checkResult of exactly 34 maps to YES; every other value, including 0, maps
            // to NO.
            if (statusBean.checkResult == 34) {
                data1.attrValueCode = productYesOrNoArray("YES");
            } else {
                data1.attrValueCode = productYesOrNoArray("NO");
            }
            data.add(data1);
        }

        hardwareCheckInfoBean.data = data;
        String gstr=GsonUtils.stringFromClass(hardwareCheckInfoBean);
        MLog.i("getHardwareCheckInfo",gstr);
        return gstr;
    }
}
