/*
 * Builds but does not show a spinning HUD labelled as loading that the user cannot dismiss,
 * dimming the screen behind it by half. The caller keeps the returned KProgressHUD so it can show
 * and dismiss it later.
 */
package com.evrinix.recovery.util;

import android.app.Activity;

import com.kaopiz.kprogresshud.KProgressHUD;

public class LoadingDialogUtil {
   public static KProgressHUD initLoadingDialog(Activity activity) {
        return KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("正在加载...")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }
}
