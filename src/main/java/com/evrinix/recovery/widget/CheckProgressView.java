/*
 * Draws a circular progress indicator: a filled disc, a progress arc inside the view bounds inset
 * by borderWidth, and a percentage label at the centre. setAnimation animates a value from start
 * to end over 700 ms. Each frame maps value / totalProgress to the arc's sweep out of 360 degrees
 * and to the label's percent, then requests a redraw. startValue stores the last target, so
 * callers pass getStartValue() as the next start and calls with the same whole-number end are
 * ignored.
 */
package com.evrinix.recovery.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public class CheckProgressView extends View {
  private final String TAG = CheckProgressView.class.getSimpleName();
  private String circleColor = "#FFFEFEFE";
  private String circleProgressColor = "#FF3292FD";
  private String textColor = "#FF3292FD";
  private String bgColor = "#FF1C263E";
  private float startAngle = 0f;
  private float endAngle = 90f;
  private float startValue = 0f;

  private float centerX;
  private float centerY;
  private float circleRadius;
  private Paint paint = new Paint();
  private Paint textPaint = new Paint();
  private String text = "0%";
  private float borderWidth = 24;
  private float sweepAngle = 0;
  /**
   * The value that maps to a full circle and 100%; with 7, an animated value of 3.5 gives a 180
   * degree sweep and "50%".
   */
  private float totalProgress = 7 ;
  private RectF rectF = new RectF();

  public CheckProgressView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CheckProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    rectF.left = 0;
    rectF.top = 0;
    rectF.right = getWidth();
    rectF.bottom = getHeight();

    drawCircle(canvas);
    drawCircleWithProgress(canvas);
    drawCenterText(canvas);
  }

  /**
   * 圆环背景颜色
   *
   * @param canvas
   */
  private void drawCircle(Canvas canvas) {
    // getWidth() / 2 is integer division, so an odd width of 401 gives 200, not 200.5.
    centerX = getWidth() / 2;
    centerY = getHeight() / 2;
    // The radius uses the shorter half-size minus borderWidth so that the disc fits: in a 400x300
    // view, centerY 150 is smaller, so the radius is 150 - 24 = 126.
    if (centerX >= centerY) {
      circleRadius = centerY - borderWidth;
    } else {
      circleRadius = centerX - borderWidth;
    }
    paint.setStrokeWidth(borderWidth);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.parseColor(circleColor));
    canvas.drawCircle(centerX, centerY, circleRadius, paint);
  }


  private void drawCircleWithProgress(Canvas canvas) {
    paint.setColor(Color.parseColor(circleProgressColor));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(borderWidth);
    // The arc uses the full view bounds inset by borderWidth, so in a view that is not square it
    // is an oval, not the circle drawn by drawCircle.
    rectF.left = borderWidth ;
    rectF.top = borderWidth ;
    rectF.right = getWidth() - borderWidth;
    rectF.bottom = getHeight() - borderWidth;
    canvas.drawArc(rectF, startAngle, sweepAngle, false, paint);
  }

  public synchronized void setAnimation(float start, float end) {
    // Values are compared after truncation to int: a stored 3.4 and a new end of 3.9 both give 3,
    // so no animation starts.
    if ((int) startValue == (int) end) {
      return;
    }
    // Updated at once rather than when the animation ends, so getStartValue reports the target
    // even while the animation is still running.
    startValue = end;
    ValueAnimator progressAnimator = ValueAnimator.ofFloat(start ,end);
    progressAnimator.setDuration(700);
    progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        sweepAngle = value / totalProgress * 360l;
        Log.i(TAG, "animation = " + animation.getAnimatedValue() + ",sweepAngle = " + sweepAngle);
        // %.0f rounds to whole percent: a value of 1 out of 7 is 14.28, shown as "14%".
        text = String.format("%.0f", value / totalProgress * 100l) + "%";
        postInvalidate();
      }
    });
    progressAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
      }
    });
    progressAnimator.start();
  }

  public void drawLine() {

  }

  /**
   * 绘制内部文字
   */
  public void drawCenterText(Canvas canvas) {
    textPaint.setColor(Color.parseColor(textColor));
    textPaint.setTextSize(getTextSize(30));

    Rect rect = new Rect();
    textPaint.getTextBounds(text, 0, text.length(), rect);
    // Centres the text by its measured bounds, using centerX and centerY that drawCircle set
    // earlier in the same onDraw pass.
    float startX = centerX - rect.width() / 2;
    float startY = centerY + rect.height() / 2;

    canvas.drawText(text, startX, startY, textPaint);
  }

  /**
   * Converts dp to pixels for the current display and truncates the result to an int.
   */
  public int getTextSize(int textSize) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        textSize,
        getContext().getResources().getDisplayMetrics());
  }

  /**
   * 获取进度控件的当前进度値,注意该方法用来传入setAnimation参数来用,请勿用于其他
   * @return
   */
  public float getStartValue() {
    return startValue;
  }
}
