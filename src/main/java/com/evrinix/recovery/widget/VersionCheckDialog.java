/*
 * A non-cancelable version-check dialog, nine tenths of the screen wide, whose buttons depend on
 * whether the update is forced. In the forced case only a single update button shows, and it
 * forwards clicks to the caller's listener without dismissing. Otherwise a confirm button forwards
 * and then calls dismissDialog2, while cancel and the close icon only call dismissDialog2.
 * setContent fills the message and returns the dialog for chaining.
 */
package com.evrinix.recovery.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinix.recovery.R;
import com.evrinix.recovery.util.DensityUtil;

public class VersionCheckDialog extends BaseDialog {
    private TextView tv_cancel;
    private TextView tv_sure;
    private TextView tv_update;
    private LinearLayout ll_update;
    private boolean isForceUpdate = false;
    private TextView tv_content;
    private View.OnClickListener onClickListener;
    private ImageView iv_close;


    /**
     * isForceUpdate must be stored before initView, which reads it once to choose the visible
     * controls; it has no later effect.
     */
    public VersionCheckDialog(Activity context, boolean isForceUpdate, View.OnClickListener onClickListener) {
        super(context, R.style.DialogTheme);
        this.isForceUpdate = isForceUpdate;
        this.onClickListener = onClickListener;
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_version_check);
        // The width is the screen width times 0.9, truncated by the int cast: a screen width of
        // 1080 gives 972.
        setLayoutWidthHeight((int) (DensityUtil.getScreenWidth() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Because the dialog is not cancelable, the back key does not close it.
        setCancelable(false);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_sure = (TextView) findViewById(R.id.tv_sure);
        tv_update = (TextView) findViewById(R.id.tv_update);
        ll_update = (LinearLayout) findViewById(R.id.ll_version);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        tv_content = (TextView) findViewById(R.id.tv_content);
        if (isForceUpdate) {
            // INVISIBLE keeps the close icon's space in the layout but hides it, so a forced
            // dialog cannot be closed through it.
            iv_close.setVisibility(View.INVISIBLE);
            ll_update.setVisibility(View.GONE);
            tv_update.setVisibility(View.VISIBLE);
        } else {
            iv_close.setVisibility(View.VISIBLE);
            tv_update.setVisibility(View.GONE);
            ll_update.setVisibility(View.VISIBLE);
        }

        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VersionCheckDialog.this.onClickListener.onClick(view);
                dismissDialog2();
            }
        });

        tv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no dismiss call here, so in forced mode the dialog stays open after the
                // listener runs.
                VersionCheckDialog.this.onClickListener.onClick(view);
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog2();
            }
        });
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog2();
            }
        });
    }

    /**
     * The views are looked up in the constructor, so this works right after construction and
     * returns the dialog for chaining, as in new VersionCheckDialog(...).setContent(text).
     */
    public VersionCheckDialog setContent(String content) {
        tv_content.setText(content);
        return this;

    }
}
