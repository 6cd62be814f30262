/*
 * Feeds HardwareCheckInfoBean.getHardwareCheckInfo nine statuses with codes 582 to 590,
 * alternating 34 and 36, and parses the JSON back. It checks that items keep the status order, map
 * to the eight fixed attribute codes with "" for the ninth, and that 34 alone gives YES. It also
 * checks that productYesOrNoArray rejects lowercase "yes".
 */
package com.evrinix.recovery.bean;

import static org.junit.Assert.assertEquals;

import com.evrinix.recovery.check.StatusBean;
import com.evrinix.recovery.util.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HardwareCheckInfoBeanTest {

    @Test
    public void eachItemGetsItsCodeAndOnly34IsYes() {
        List<StatusBean> statuses = new ArrayList<>();
        for (int what = 582; what <= 590; what++) {
            // Even codes get 34: 582 gives 34 and 583 gives 36, so odd positions counted from one
            // are YES.
            statuses.add(new StatusBean(what, 1024, what % 2 == 0 ? 34 : 36));
        }
        HardwareCheckInfoBean info = GsonUtils.classFromJsonStr(HardwareCheckInfoBean.getHardwareCheckInfo(statuses),
                HardwareCheckInfoBean.class);
        List<String> codes = new ArrayList<>();
        for (HardwareCheckInfoBean.Data data : info.data) {
            codes.add(data.attrCode);
            // After the add, codes.size() is the item's 1-based position; position 1 is code 582
            // with 34, so YES.
            assertEquals(Collections.singletonList(codes.size() % 2 == 1 ? "YES" : "NO"), data.attrValueCode);
        }
        assertEquals(Arrays.asList(HardwareCheckInfoBean.ATTR_CODE_WIFI, HardwareCheckInfoBean.ATTR_CODE_BLUETOOTH,
                HardwareCheckInfoBean.ATTR_CODE_SPEAKER, HardwareCheckInfoBean.ATTR_CODE_LIGHT_SENSOR,
                HardwareCheckInfoBean.ATTR_CODE_GYROSCOPE, HardwareCheckInfoBean.ATTR_CODE_CAMERA,
                HardwareCheckInfoBean.ATTR_CODE_TELEPHONE, HardwareCheckInfoBean.ATTR_CODE_SCREEN, ""), codes);
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyYesOrNoAreValues() {
        // Only the exact values are accepted; the lowercase spelling throws.
        HardwareCheckInfoBean.productYesOrNoArray("yes");
    }
}
