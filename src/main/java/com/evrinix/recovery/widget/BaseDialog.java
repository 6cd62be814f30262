/*
 * A Dialog base that keeps its owning Activity and makes its window background transparent once
 * onCreate runs. The setters return this so that size, animation and cancel options can be
 * chained. showDialog2 and dismissDialog2 skip the call when the activity is finishing or the
 * dialog is already in the requested state.
 */
package com.evrinix.recovery.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.evrinix.recovery.util.DensityUtil;

public class BaseDialog  extends Dialog {
    /**
     * Stays null until onCreate runs, which happens when the dialog is first shown.
     */
    public Window window;
  protected Activity context;
     public BaseDialog(Activity context) {
        super(context);
        this.context = context;
    }

    public BaseDialog(Activity context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 重新设置了弹出窗的宽高,高度是自适应的
     * @param wdp:为宽度的偏移值
     * @return
     */
    public BaseDialog setOffsetWidthWrapContentHeight(int wdp){
      // The width is the display width in pixels minus DensityUtil.dip2px of wdp; the height wraps
      // the content.
      Point point = DensityUtil.getDisplaySize(getWindow().getWindowManager().getDefaultDisplay());
       int width = point.x - DensityUtil.dip2px(context,wdp);
       getWindow().setLayout(width,WindowManager.LayoutParams.WRAP_CONTENT);
       return this;
    }
    /**
     * @param w:px
     * @param h：px
     * @return
     */
    public   BaseDialog setLayoutWidthHeight(int w,int h ){
        getWindow().setLayout(w,h);
        return this;
    }

    /**
     * @param animtaionStyle:R.style
     * @return
     */
    public   BaseDialog  setWindowAnimtaion( int animtaionStyle ){
       getWindow().setWindowAnimations(animtaionStyle);
       return this;
    }

    public BaseDialog setCancel(boolean cancel) {
        super.setCancelable(cancel);
        return this;
    }

    public BaseDialog setOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        return this;
    }

  public void dismissDialog2(){
    // Avoids dismissing while the activity is finishing or when the dialog is not showing.
    if (!context.isFinishing()&& isShowing()&&this!=null) {
      dismiss();
    }
  }

  public void showDialog2(){
    // Avoids showing while the activity is finishing or when the dialog is already showing.
    if (!context.isFinishing()&& !isShowing()&&this!=null) {
      show();
    }
  }
}
