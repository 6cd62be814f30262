/*
 * A screen-check canvas: the user drags a finger to paint a thick stroke over four filled
 * rectangles laid out in a 2x2 grid. Each finger lift starts a ComputeTask that asks
 * BitmapHelp.isScreenOk, given this view and xy, whether the check passes. On success it reports
 * true to the IScreenCheckListener and shows a toast. On failure it sets isTouchUp and redraws,
 * which draws a red circle at xy when both entries are set. Two lifts within 200 ms open a confirm
 * dialog whose positive button reports false.
 */
package com.evrinix.recovery.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evrinix.recovery.MyApplication;
import com.evrinix.recovery.check.BitmapHelp;
import com.evrinix.recovery.util.DensityUtil;
import com.evrinix.recovery.util.MLog;

public class FillView extends View {
  private final String TAG = FillView.class.getSimpleName();
  private int rectWidth;
  private int rectHeight;
  Paint paint;
  Paint rectPaint;
  Paint textPait;
  Paint flagPaint;
  private int rectColorId;
  private int widthGap;
  private int heightGap;
  private int sWidth;
  private int sHeight;
  private BitmapHelp bitmapHelp;
  private boolean rectHasDraw = false;
  //标记圆的坐标,-1 表示不画
  int[] xy = new int[2];
  private Activity context;
  private float downX;
  private float downY;
  private float tempX;
  private float tempY;
  Path path;

  public int getWidthGap() {
    return widthGap;
  }

  public int getHeightGap() {
    return heightGap;
  }

  public int getsWidth() {
    return sWidth;
  }

  public int getsHeight() {
    return sHeight;
  }

  public int getRectWidth() {
    return rectWidth;
  }

  public void setRectWidth(int rectWidth) {
    this.rectWidth = rectWidth;
  }

  public int getRectHeight() {
    return rectHeight;
  }

  public FillView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    // The context must be an Activity; it becomes the listener when it implements
    // IScreenCheckListener.
    this.context = (Activity) context;
    if (this.context instanceof IScreenCheckListener) {
      iScreenCheckListener = (IScreenCheckListener) this.context;
    }
    init();
    MLog.i(TAG, "swidth = " + DensityUtil.getScreenWidth() + ",sheight = " + DensityUtil
        .getScreenHeight());
  }

  private void init() {
    widthGap = DensityUtil.dip2px(MyApplication.getInstance(), 40);
    heightGap = DensityUtil.dip2px(MyApplication.getInstance(), 60);
    sWidth = DensityUtil.getScreenWidth();
    sHeight = DensityUtil.getScreenHeight();
    // The width holds two rectangles and three gaps: with sWidth 1080 and widthGap 120, rectWidth
    // = (1080 - 360) / 2 = 360. The height is split the same way using heightGap.
    rectWidth = (sWidth - widthGap * 3) / 2;
    rectHeight = (sHeight - heightGap * 3) / 2;
    rectColorId = Color.argb(255, 64, 194, 201);
    path = new Path();
    paint = new Paint();
     // The finger stroke is as wide as heightGap, since both come from the same dip2px(60) call,
     // and uses the same colour as the rectangles.
     float strokeWidth = DensityUtil.dip2px(MyApplication.getInstance(), 60);
    paint.setAntiAlias(false);
    paint.setStrokeWidth(strokeWidth);
    paint.setColor(rectColorId);
    paint.setStyle(Paint.Style.STROKE);
    rectPaint = new Paint();
    rectPaint.setAntiAlias(true);
    rectPaint.setStyle(Paint.Style.FILL);
    rectPaint.setColor(rectColorId);
    textPait = new TextPaint();
    textPait.setAntiAlias(true);
    textPait.setColor(Color.argb(255, 90, 97, 100));
    flagPaint = new Paint();
    flagPaint.setAntiAlias(true);
    flagPaint.setColor(Color.RED);
    flagPaint.setStrokeWidth(DensityUtil.dip2px(context, 2));
    flagPaint.setStyle(Paint.Style.STROKE);
    xy[0] = -1;
    xy[1] = -1;
    bitmapHelp = new BitmapHelp(widthGap, heightGap);
  }

  /**
   * rect2 sits widthGap to the right of rect1, rect3 sits heightGap below it, and rect4 sits under
   * rect2, which leaves a gap-sized margin on each edge, up to integer rounding.
   */
  private void drawFourRect(Canvas canvas) {
    rectHasDraw = true;
    Rect rect1 = new Rect();
    rect1.left = widthGap;
    rect1.top = heightGap;
    rect1.right = rect1.left + rectWidth;
    rect1.bottom = rect1.top + rectHeight;

    Rect rect2 = new Rect();
    rect2.left = rect1.right + widthGap;
    rect2.top = rect1.top;
    rect2.right = rect2.left + rectWidth;
    rect2.bottom = rect1.bottom;

    Rect rect3 = new Rect();
    rect3.left = rect1.left;
    rect3.top = rect1.bottom + heightGap;
    rect3.right = rect1.right;
    rect3.bottom = rect3.top + rectHeight;

    Rect rect4 = new Rect();
    rect4.left = rect2.left;
    rect4.top = rect3.top;
    rect4.right = rect2.right;
    rect4.bottom = rect3.bottom;

    canvas.drawRect(rect1, rectPaint);
    canvas.drawRect(rect2, rectPaint);
    canvas.drawRect(rect3, rectPaint);
    canvas.drawRect(rect4, rectPaint);
  }

  private void drawRectCenterText(String text1, String text2) {
    Rect rect1 = new Rect();
    Rect rect2 = new Rect();
  }

  private void drawFlagCircle(Canvas canvas) {
    canvas.drawCircle(xy[0], xy[1], DensityUtil.dip2px(context, 20), flagPaint);
  }

  private boolean isTouchUp = false;

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawFourRect(canvas);
    canvas.drawPath(path, paint);
    // The marker appears only after a failed check has set isTouchUp; the next touch event clears
    // the flag again.
    if (xy[0] != -1 && xy[1] != -1 && isTouchUp) {
      drawFlagCircle(canvas);
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    isTouchUp = false;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        // The path is never reset, so every stroke drawn so far stays painted.
        path.moveTo(downX, downY);
        invalidate();
        tempX = downX;
        tempY = downY;

        break;
      case MotionEvent.ACTION_MOVE:
        float moveX = event.getX();
        float moveY = event.getY();
        path.lineTo(moveX, moveY);
        invalidate();
        tempX = moveX;
        tempY = moveY;

        break;
      case MotionEvent.ACTION_UP:
        //双击功能
        checkOk();
        long curTime = System.currentTimeMillis();
        // Lifts 150 ms apart open the dialog. Resetting lastTouchTime to 0 means a third quick
        // lift starts a new pair instead of opening a second dialog.
        if (curTime - lastTouchTime < 200) {
          lastTouchTime = 0L;
          showDialog();
        } else {
          lastTouchTime = curTime;
        }
        break;
      default:
        break;
    }
    return true;
  }

  private long lastTouchTime = 0L;

  private void showDialog() {
    new AlertDialog.Builder(context).setTitle("提示").setMessage("屏幕还未画满,您确定要跳过检测吗?跳过后屏检将判定为有坏点").setPositiveButton("确定", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        if (iScreenCheckListener != null) {
          // Reports false, meaning the check is skipped and the screen is judged to have bad
          // points, as the dialog text says.
          iScreenCheckListener.screenStatus(false);
        }
      }
    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).show();
  }

  private synchronized void checkOk() {
    // A new task is created for each lift, because an AsyncTask instance can be executed only
    // once.
    new ComputeTask().execute();
  }

  class ComputeTask extends AsyncTask<Void, Void, Boolean> {
    @Override protected Boolean doInBackground(Void... voids) {
      boolean isOk;
      try {
        // Any exception thrown by the check counts as "not ok", so the user keeps drawing instead
        // of the task failing.
        isOk = bitmapHelp.isScreenOk(FillView.this, xy);
      } catch (Exception e) {
        MLog.i(TAG, "" + e);
        isOk = false;
      }
      return isOk;
    }

    @Override protected void onPostExecute(Boolean isOk) {
      if (isOk) {
        if (iScreenCheckListener != null) {
          iScreenCheckListener.screenStatus(isOk);
        }
        Toast.makeText(MyApplication.getInstance(), "屏幕检测OK", Toast.LENGTH_SHORT).show();
      } else {
        synchronized (this) {
          // This flag, together with the invalidate below, makes onDraw show the red marker at xy.
          isTouchUp = true;
          invalidate();
          MLog.i(TAG, "未满屏，请继续画");
        }
      }
    }
  }

  /**
   * Either set from the constructor when the activity implements the interface or through the
   * setter; every use checks it for null first.
   */
  private IScreenCheckListener iScreenCheckListener;

  public void setiScreenCheckListener(IScreenCheckListener iScreenCheckListener) {
    this.iScreenCheckListener = iScreenCheckListener;
  }

  public interface IScreenCheckListener {
    /**
     * Receives true after a check passes and false when the user skips through the dialog.
     */
    void screenStatus(boolean isNoBlackPoint);
  }
}
