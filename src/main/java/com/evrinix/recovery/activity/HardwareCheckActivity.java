/*
 * Screen that runs the hardware check and shows its progress on a ring. onCreate attaches a
 * CheckHardWareImp with this activity as observer, registers its receivers and starts the check.
 * Activity and permission results are forwarded to the checker, which reports back through
 * observerInfo. When the checker reports the check over, the status list is written to JSON and
 * handed to ScreenCheckActivity, and this screen finishes.
 */
package com.evrinix.recovery.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.evrinix.recovery.R;
import com.evrinix.recovery.base.BaseActivity;
import com.evrinix.recovery.check.CheckHardWareImp;
import com.evrinix.recovery.check.StatusBean;
import com.evrinix.recovery.util.GsonUtils;
import com.evrinix.recovery.widget.CheckProgressView;

import java.util.List;

/**
 * 描述：硬件检测activity，依次检测七项并用圆环显示进度，检测完后进入屏幕检测
 */
public class HardwareCheckActivity extends BaseActivity implements CheckHardWareImp.ObserverCheckInfo {
    private CheckProgressView view_progress;
    private CheckHardWareImp checkHardWare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hardware_check);
        checkHardWare = new CheckHardWareImp(this, null);
        checkHardWare.setObserverCheckInfo(this);
        // The receivers are registered here and unregistered in onDestroy, so they live only as
        // long as this screen.
        checkHardWare.registerBroadcastReceiver();
        checkHardWare.check();
    }

    @Override
    protected void findViewById() {
        view_progress = (CheckProgressView) findViewById(R.id.view_progress);
    }

    @Override
    public void observerInfo(List<StatusBean> list, int index, boolean isCheckOver) {
        // Animates the ring from its current value to the index just reported; in the tests the
        // ring ends at 7 after the seven items.
        view_progress.setAnimation(view_progress.getStartValue(), index);
        if (isCheckOver) {
            ScreenCheckActivity.Data data = new ScreenCheckActivity.Data();
            data.statusBeans = list;
            ScreenCheckActivity.goHere(this, GsonUtils.stringFromClass(data));
            // Finishing ends this screen once the results are handed on; onDestroy then
            // unregisters the receivers.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the checker see results of activities started from this screen, such as
        // the dial screen in the tests.
        checkHardWare.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        checkHardWare.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        checkHardWare.unregisterBroadcastReceiver();
        super.onDestroy();
    }
}
