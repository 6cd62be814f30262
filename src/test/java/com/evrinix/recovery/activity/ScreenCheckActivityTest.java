/*
 * Starts ScreenCheckActivity with seven earlier hardware statuses serialised to JSON in its intent
 * and plays touches on its fill view. It then reads the intent the activity starts for
 * MainActivity. That intent carries DOWHAT_KEY 36 and a HardwareCheckInfoBean with eight items,
 * the screen result being appended after the seven. Painting the screen and lifting the finger
 * reports YES. A double tap followed by the dialog's positive button, while the lift checks never
 * run, reports NO.
 */
package com.evrinix.recovery.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.evrinix.recovery.Await;
import com.evrinix.recovery.MainActivity;
import com.evrinix.recovery.R;
import com.evrinix.recovery.bean.HardwareCheckInfoBean;
import com.evrinix.recovery.check.StatusBean;
import com.evrinix.recovery.util.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The screen touch check: its outcome goes to MainActivity with the eight hardware items.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCheckActivityTest {

    /**
     * Statuses for codes 582 to 588, seven in all; 588 gets 36 and the rest 34, so the seventh
     * item becomes NO and the others YES.
     */
    private static ScreenCheckActivity start() {
        ScreenCheckActivity.Data data = new ScreenCheckActivity.Data();
        data.statusBeans = new ArrayList<>();
        for (int what = 582; what <= 588; what++) {
            data.statusBeans.add(new StatusBean(what, 1024, what == 588 ? 36 : 34));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenCheckActivity.class)
                .putExtra(ScreenCheckActivity.HARDWARE_STATUS_KEY, GsonUtils.stringFromClass(data));
        return Robolectric.buildActivity(ScreenCheckActivity.class, intent).setup().get();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times are both 0 and metaState is 0; only action and position matter to
        // the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Checks the MainActivity intent: DOWHAT_KEY 36 and the seven items, then the screen.
     */
    private static void assertEvaluation(Intent intent, String screen) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(36, intent.getIntExtra("DOWHAT_KEY", 0));
        HardwareCheckInfoBean info = GsonUtils.classFromJsonStr(intent.getStringExtra("HARDWARE_INFO_KEY"), HardwareCheckInfoBean.class);
        assertEquals(8, info.data.size());
        assertEquals(HardwareCheckInfoBean.ATTR_CODE_WIFI, info.data.get(0).attrCode);
        // Index 6 is status 588 with 36, hence NO; index 7 is the screen item the activity adds.
        assertEquals(Collections.singletonList("NO"), info.data.get(6).attrValueCode);
        assertEquals(HardwareCheckInfoBean.ATTR_CODE_SCREEN, info.data.get(7).attrCode);
        assertEquals(Collections.singletonList(screen), info.data.get(7).attrValueCode);
    }

    @Test
    public void liftedFingerOnPaintedScreenReportsSuccess() {
        ScreenCheckActivity activity = start();
        View fill = activity.findViewById(R.id.view_fill);
        touch(fill, MotionEvent.ACTION_DOWN, 0, 0);
        // One move from the top-left corner to the far corner is enough here for the lift to
        // report the screen as painted.
        touch(fill, MotionEvent.ACTION_MOVE, fill.getWidth(), fill.getHeight());
        touch(fill, MotionEvent.ACTION_UP, fill.getWidth(), fill.getHeight());
        // The evaluation is started asynchronously after the lift, so the test polls for the
        // started activity.
        Await.until("the evaluation", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEvaluation(shadowOf(activity).getNextStartedActivity(), "YES");
    }

    @Test
    public void doubleTapSkipReportsFailure() {
        // The checks of the two lifts stay pending, as on a screen not yet painted.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        ScreenCheckActivity activity = start();
        View fill = activity.findViewById(R.id.view_fill);
        // Two down and up pairs at the same point form the double tap that brings up the skip
        // dialog.
        for (int i = 0; i < 2; i++) {
            touch(fill, MotionEvent.ACTION_DOWN, 10, 10);
            touch(fill, MotionEvent.ACTION_UP, 10, 10);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper, which starts MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEvaluation(shadowOf(activity).getNextStartedActivity(), "NO");
    }
}
