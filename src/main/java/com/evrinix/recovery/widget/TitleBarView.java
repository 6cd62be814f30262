/*
 * A custom title bar that reads its title, button texts, sizes, backgrounds, colours and
 * visibility from XML styleable attributes. It inflates a fixed layout into itself and applies
 * those values to a title text, a left image button and two right text buttons. The constructor
 * runs init, which reads and recycles the attribute array before inflating, then wires all three
 * buttons to this view's own onClick. Clicks are routed by view id to a single BtnOnClickListener
 * set through setButtonOnclickListener; until one is set, clicks do nothing.
 */
package com.evrinix.recovery.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinix.recovery.R;

public class TitleBarView extends LinearLayout implements View.OnClickListener {

    private LayoutInflater mInflater;
    private Context mContext;
    private TextView titleName;
    private TextView rightBtn1;
    private TextView rightBtn2;
    private String title;
    private ImageView leftBtn;
    private String leftBtnText;
    private float leftBtnSize;
    private String rightBtnText;
    private String rightBtnText2;
    private float rightBtnSize;
    private Drawable leftBackground;
    private Drawable rightBackground;
    private Drawable rightBackground2;
    private float rightBtnSize2;
    private int titlecolr;
    private float titleSize;
    private int rightBtnTextcolr2;
    private BtnOnClickListener mlistener;
    private LinearLayout titleView;
    /**
     * The three codes are the integer values the *_visible attributes are read as; setVisible maps
     * them to the View visibility constants.
     */
    private final int VIEW_VISIBLE = 0;
    private final int VIEW_INVISIBLE = 1;
    private final int VIEW_GONE = 2;
    /**
     * All four parts start visible and stay so when their attribute is absent, since getInt falls
     * back to VIEW_VISIBLE.
     */
    private int leftBtnVisible = VIEW_VISIBLE;
    private int titleVisible = VIEW_VISIBLE;
    private int rightBtnVisible = VIEW_VISIBLE;
    private int rightBtn2Visible = VIEW_VISIBLE;

    public TextView getRightBtn2() {
        return rightBtn2;
    }

    /**
     * Callback for the three buttons; onClick calls one of these methods per click, chosen by the
     * clicked view's id.
     */
    public interface BtnOnClickListener {

        void leftClick();

        void rightClick1();

        void rightClick2();
    }

    /**
     * This is the only constructor and it takes an AttributeSet, so the view is built from XML
     * layouts; every attribute missing from attrs yields the fallback given in init.
     */
    public TitleBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.Ttitle_Bar);
        init(context, attributes);
    }

    private void init(Context context, TypedArray attributes) {
        title = attributes.getString(R.styleable.Ttitle_Bar_title_text);
        // Dimensions come back in pixels and are set as pixels; the fallbacks 21, 8 and 14 are sp.
        float sp = context.getResources().getDisplayMetrics().scaledDensity;
        titleSize = attributes.getDimension(R.styleable.Ttitle_Bar_title_text_size, 21 * sp);
        Log.d("TTT","" + titleSize);
        // Unset colours fall back to black.
        titlecolr = attributes.getColor(R.styleable.Ttitle_Bar_title_text_color,Color.BLACK);
        titleVisible = attributes.getInt(R.styleable.Ttitle_Bar_title_visible, VIEW_VISIBLE);
        leftBtnText = attributes.getString(R.styleable.Ttitle_Bar_left_btn_text);
        leftBtnSize = attributes.getDimension(R.styleable.Ttitle_Bar_left_btn_text_size, 8);
        leftBackground = attributes.getDrawable(R.styleable.Ttitle_Bar_left_btn_background);
        leftBtnVisible = attributes.getInt(R.styleable.Ttitle_Bar_left_btn_visible, VIEW_VISIBLE);
        rightBtnText = attributes.getString(R.styleable.Ttitle_Bar_right_btn_text);
        rightBackground = attributes.getDrawable(R.styleable.Ttitle_Bar_right_btn_background);
        rightBtnSize = attributes.getDimension(R.styleable.Ttitle_Bar_right_btn_text_size, 8 * sp);
        rightBtnVisible = attributes.getInt(R.styleable.Ttitle_Bar_right_btn_visible, VIEW_VISIBLE);
        rightBtnText2 = attributes.getString(R.styleable.Ttitle_Bar_right_btn2_text);
        rightBackground2 = attributes.getDrawable(R.styleable.Ttitle_Bar_right_btn2_background);
        rightBtnSize2 = attributes.getDimension(R.styleable.Ttitle_Bar_right_btn2_text_size, 14 * sp);
        rightBtn2Visible = attributes.getInt(R.styleable.Ttitle_Bar_right_btn2_visible, VIEW_VISIBLE);
        rightBtnTextcolr2 = attributes.getColor(R.styleable.Ttitle_Bar_right_btn2_text_color,Color.BLACK);
        // All reads must come before recycle, because the array must not be used after it is
        // returned.
        attributes.recycle();
        mInflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate adds the layout's views as children of this view and
        // returns this view itself, so titleView is the bar and the cast to LinearLayout holds.
        titleView = (LinearLayout) mInflater.inflate(R.layout.layout_titlebar, this, true);
        titleName = (TextView) titleView.findViewById(R.id.title_name);
        leftBtn = (ImageView) titleView.findViewById(R.id.title_left_btn);
        // Each button shares this view as its listener, and onClick tells them apart by id.
        leftBtn.setOnClickListener(this);
        rightBtn1 = (TextView) titleView.findViewById(R.id.title_right_btn1);
        rightBtn1.setOnClickListener(this);
        rightBtn2 = (TextView) titleView.findViewById(R.id.title_right_btn2);
        rightBtn2.setOnClickListener(this);
        titleName.setText(title);
        // COMPLEX_UNIT_PX avoids scaling a second time, since getDimension already converted the
        // attribute to pixels: 21sp at a scaled density of 2 gives 42, which is set as 42px.
        titleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        titleName.setTextColor(titlecolr);
        leftBtn.setImageDrawable(leftBackground);
        rightBtn1.setText(rightBtnText);
        rightBtn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightBtnSize);
        rightBtn1.setBackground(rightBackground);
        rightBtn2.setText(rightBtnText2);
        rightBtn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightBtnSize2);
        rightBtn2.setBackground(rightBackground2);
        setVisible(leftBtn, leftBtnVisible);
        setVisible(titleName, titleVisible);
        setVisible(rightBtn1, rightBtnVisible);
        setVisible(rightBtn2, rightBtn2Visible);
    }

    /**
     * Maps a visibility code to the View constant; any other value leaves the view's visibility
     * from the inflated layout unchanged.
     */
    private void setVisible(View view, int visible) {
        if (visible == VIEW_VISIBLE) {
            view.setVisibility(VISIBLE);
        } else if (visible == VIEW_INVISIBLE) {
            view.setVisibility(INVISIBLE);
        } else if (visible == VIEW_GONE) {
            view.setVisibility(GONE);
        }
        rightBtn2.setTextColor(rightBtnTextcolr2);
    }

    public void setTtile(String title) {
        titleName.setText(title);
    }

    /**
     * A false flag uses GONE rather than INVISIBLE, so the hidden view gives up its space and its
     * neighbours shift. It works on any view passed in, such as the one from getRightBtn2.
     */
    public void setBtnVisable(View view, boolean isVisable) {
        if (isVisable) {
            view.setVisibility(VISIBLE);
        } else {
            view.setVisibility(GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // A view whose id matches none of the three cases is ignored, and so is any click while no
        // listener is set.
        if (v != null) {
            switch (v.getId()) {
                case R.id.title_left_btn:
                    if (mlistener != null) {
                        mlistener.leftClick();
                    }
                    break;
                case R.id.title_right_btn1:
                    if (mlistener != null) {
                        mlistener.rightClick1();
                    }
                    break;
                case R.id.title_right_btn2:
                    if (mlistener != null) {
                        mlistener.rightClick2();
                    }
                    break;
            }
        }
    }

    public void setButtonOnclickListener(BtnOnClickListener listener) {
        mlistener = listener;
    }
}
