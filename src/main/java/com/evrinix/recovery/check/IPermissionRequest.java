package com.evrinix.recovery.check;

import android.support.annotation.NonNull;

/**
 * Lets an activity pass its permission results on to a helper.
 */
public interface IPermissionRequest {
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
