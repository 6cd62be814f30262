/*
 * Checks BaseActivity.requestPermissions, with CAMERA granted beforehand and two storage
 * permissions missing. The granted one reports onGrantedSuccess at once, and only the missing ones
 * are asked for. The test then answers the request as the system would: both denied, with a
 * rationale for READ only. That yields onGrantedAsk for READ, onGrandtedFail for WRITE and two
 * toasts.
 */
package com.evrinix.recovery.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions: each requested permission reaches one outcome; the test answers the
 * request as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void grantedAskAgainAndDeniedEachReachTheirCallback() {
        // Granted before the activity exists, so requestPermissions finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        activity.requestPermissions(new BaseActivity.PermissionRequestInterface() {
            @Override
            public void onGrantedSuccess() {
                calls.add("granted");
            }

            @Override
            public void onGrantedAsk() {
                calls.add("ask");
            }

            @Override
            public void onGrandtedFail() {
                calls.add("fail");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        }, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // onGrantedSuccess runs during the request call itself, before any result arrives.
        assertEquals(Arrays.asList("granted"), calls);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // CAMERA is left out of the system request because it is already granted.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // Rationale true for READ leads to onGrantedAsk; WRITE keeps the default false and so
        // counts as denied for good.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("granted", "ask", "fail"), calls);
        // Both denials toast, and the last toast asks the user to enable permissions by hand.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("取消授权后，可能会导致某些功能不可用，您必须手动开启相关权限，", ShadowToast.getTextOfLatestToast());
    }
}
