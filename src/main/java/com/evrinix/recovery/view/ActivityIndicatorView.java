/*
 * A full-screen overlay for loading and error states, attached to the host activity's window
 * through its WindowManager and removed again when the real content is shown. The constructor
 * needs an Activity, and wires the retry and back buttons to that activity when it implements
 * RetryListener or GoBackListener. showErrorView and showLoadingView attach the overlay at most
 * once, guarded by isAddtoWindow, and switch which inner panel is visible; showMyView detaches it
 * and reveals targetView. Retry shows loading first and then calls the activity's listener.
 */
package com.evrinix.recovery.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrinix.recovery.R;

/**
 * 统一处理 网络加载 成功 失败 时要显示的界面 调用 showErrorView or showLoadingView or showMyView

 */
public class ActivityIndicatorView extends FrameLayout implements IActivityIndicator,
    View.OnClickListener {
    private Button btn_retry;
    private Button btn_back;
  private LinearLayout ll_indicator_error;
  private LinearLayout ll_loading;
    private RetryListener retryListener;
    private GoBackListener goBackListener;
    private Activity activity;
    /**
     * The content view whose visibility is switched alongside the overlay panels; it is not added
     * to this layout.
     */
    private View targetView;
    //全屏显示loadingView
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Indicator是否添加到当前的view顶层中了
     */
    private boolean isAddtoWindow = false;

    //需要提供重试和返回操作
    public interface RetryListener {
        void retry();
    }

    public interface GoBackListener {
        void goBack();
    }

    public ActivityIndicatorView(Context context, View targetView) {
        super(context);
        this.targetView = targetView;
        // The context must be an Activity; any other context fails this cast.
        activity = (Activity) context;
        // Each listener stays null unless the activity itself implements that interface.
        if (context instanceof RetryListener) {
            retryListener = (RetryListener) activity;
        }
        if (context instanceof GoBackListener) {
            goBackListener = (GoBackListener) activity;
        }
        // Runs after activity is set, because inflating the layout and getting the WindowManager
        // both use it.
        init();
    }

    private void init() {
      // attachToRoot is true, so the layout's children become children of this FrameLayout and
      // findViewById on this view finds them.
      LayoutInflater.from(activity).inflate(R.layout.view_activity_indicator, this, true);
        ll_indicator_error = (LinearLayout) findViewById(R.id.rl_indicator);
        ll_loading = (LinearLayout) findViewById(R.id.rl_loading);
        btn_retry = (Button) findViewById(R.id.btn_try);
        btn_back= (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_retry.setOnClickListener(this);
        initWindow();
    }

    @Override
    public void showErrorView() {
        addToWindow();
        targetView.setVisibility(View.INVISIBLE);
        ll_loading.setVisibility(View.INVISIBLE);
        ll_indicator_error.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoadingView() {
        showLoadingView(true);//默认显示myView
    }

    @Override
    public void showLoadingView(boolean isShowMyView) {
        addToWindow();
        // true leaves targetView visible under the loading panel; false hides it as the error view
        // does.
        if (isShowMyView) {
            targetView.setVisibility(View.VISIBLE);
        } else {
            targetView.setVisibility(View.INVISIBLE);
        }
        ll_indicator_error.setVisibility(View.INVISIBLE);
        ll_loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMyView() {
        removeFromWindow();
        targetView.setVisibility(View.VISIBLE);
        ll_loading.setVisibility(View.INVISIBLE);
        ll_indicator_error.setVisibility(View.INVISIBLE);
    }

    @Override
    public void retry() {
        // The loading panel is shown before the listener runs, so the listener can finish by
        // calling showMyView or showErrorView.
        showLoadingView();
        retryListener.retry();
    }

    @Override
    public void goBack() {
        goBackListener.goBack();
    }

    private void addToWindow() {
        if (!isAddtoWindow) {
            windowManager.addView(this, layoutParams);
            isAddtoWindow = true;
        }
    }

    private void removeFromWindow() {
        if (isAddtoWindow) {
            windowManager.removeViewImmediate(this);
            isAddtoWindow = false;
        }
    }

    private void initWindow() {
        windowManager = activity.getWindowManager();
        layoutParams = new WindowManager.LayoutParams();
        // A translucent pixel format lets transparent parts of the overlay show the activity's
        // window beneath it.
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference against the two fields set in init.
        if (v == btn_retry) {
            retry();
        }else if (v==btn_back){
            goBack();
        }
    }
}
