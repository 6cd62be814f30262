/*
 * Serialises the device model and internal storage figure into JSON. getPhoneTypeGsonStr reads
 * both values from SystemUtil, wraps them in a PhoneTypeBean, logs the Gson string and returns it.
 */
package com.evrinix.recovery.bean;

import com.evrinix.recovery.util.GsonUtils;
import com.evrinix.recovery.util.MLog;
import com.evrinix.recovery.util.SystemUtil;

public class PhoneTypeBean {
    public String deviceName;
    /**
     * Holds the storage text exactly as SystemUtil formats it, without a unit.
     */
    public String deviceSpace;

    public PhoneTypeBean(String deviceName, String deviceSpace) {
        this.deviceName = deviceName;
        this.deviceSpace = deviceSpace;
    }

    public static String getPhoneTypeGsonStr() {
        String systemModel = SystemUtil.getSystemModel();
        String spaceStr = SystemUtil.getInternalStorgeFomatStrWithNoUnit();
        String gstr = GsonUtils.stringFromClass(new PhoneTypeBean(systemModel, spaceStr));
        MLog.i("getPhoneTypeGsonStr", gstr);
        return gstr;
    }
}
