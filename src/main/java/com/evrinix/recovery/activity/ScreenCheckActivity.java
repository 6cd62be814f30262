/*
 * Shows a full-screen touch test drawn by FillView and, once FillView reports through
 * screenStatus, forwards the outcome to MainActivity. The hardware status list gathered earlier
 * arrives as JSON in the launching Intent and is parsed into Data. One more StatusBean for this
 * test is appended to it, and the list is passed on through HardwareCheckInfoBean. Two instruction
 * labels are placed over FillView's grid using its cell size and gaps.
 */
package com.evrinix.recovery.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrinix.recovery.MainActivity;
import com.evrinix.recovery.R;
import com.evrinix.recovery.base.BaseActivity;
import com.evrinix.recovery.bean.HardwareCheckInfoBean;
import com.evrinix.recovery.check.StatusBean;
import com.evrinix.recovery.util.GsonUtils;
import com.evrinix.recovery.widget.FillView;

import java.util.List;

/**
 * 描述：屏幕检测activity
 */
public class ScreenCheckActivity extends BaseActivity implements FillView.IScreenCheckListener {
    public static final String HARDWARE_STATUS_KEY = "HARDWARE_STATUS_KEY";

    private FillView view_fill;
    private FrameLayout ll_containner;

    private Data data;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        setContentView(R.layout.activity_screen_check);
        view_fill = (FillView) findViewById(R.id.view_fill);
        ll_containner = (FrameLayout) findViewById(R.id.ll_containner);
        // Parsed once here; goEvaluate appends to statusBeans, so the JSON must include that list.
        data = GsonUtils.classFromJsonStr(getIntent().getStringExtra(HARDWARE_STATUS_KEY), Data.class);
        addTextView();
    }

    /**
     * Builds a StatusBean from the fixed values 589 and 1024 and a code of 34 on completion or 36
     * otherwise, appends it, and opens MainActivity with DOWHAT_KEY 36 and the aggregated hardware
     * info.
     */
    private void goEvaluate(boolean success) {
        int code = success ? 34 : 36;

        StatusBean status = new StatusBean(589, 1024, code);
        data.statusBeans.add(status);
        Intent intent = new Intent(ScreenCheckActivity.this, MainActivity.class);
        intent.putExtra(MainActivity.DOWHAT_KEY, MainActivity.DOWHAT_EVALUATE);
        intent.putExtra(MainActivity.HARDWARE_INFO_KEY, HardwareCheckInfoBean.getHardwareCheckInfo(data.statusBeans));
        startActivity(intent);
    }

    public static void goHere(Activity activity, String result) {
        Intent intent = new Intent(activity, ScreenCheckActivity.class);
        intent.putExtra(HARDWARE_STATUS_KEY, result);
        activity.startActivity(intent);
    }

    private void addTextView() {
        // Each label is sized to one FillView cell, and the first sits one gap in from the
        // top-left corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view_fill.getRectWidth(), view_fill.getRectHeight());
        params.leftMargin = view_fill.getWidthGap();
        params.topMargin = view_fill.getHeightGap();
        TextView tv_example = new TextView(this);
        tv_example.setText("触屏检测\n画满屏幕\"田\"字部分，则触摸正常");
        tv_example.setGravity(Gravity.CENTER);
        tv_example.setTextColor(Color.argb(0XFF, 90, 97, 100));
        tv_example.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        ll_containner.addView(tv_example, params);

        params = new FrameLayout.LayoutParams(view_fill.getRectWidth(), view_fill.getRectHeight());
        // Shifted right by one cell plus two gaps, which puts it in the next cell; for example, a
        // gap of 20 and a width of 300 give a left margin of 340.
        params.leftMargin = view_fill.getWidthGap() * 2 + view_fill.getRectWidth();
        params.topMargin = view_fill.getHeightGap();
        TextView tv_double = new TextView(this);
        tv_double.setText("双击跳过触摸屏检测");
        tv_double.setGravity(Gravity.CENTER);
        tv_double.setTextColor(Color.argb(0XFF, 90, 97, 100));
        tv_double.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ll_containner.addView(tv_double, params);
    }

    @Override
    public void screenStatus(boolean complete) {
        goEvaluate(complete);
    }

    public static class Data {
        public List<StatusBean> statusBeans;
    }

}
