package com.evrinix.recovery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinix.recovery.Await;
import com.evrinix.recovery.MainActivity;
import com.evrinix.recovery.R;
import com.evrinix.recovery.widget.TitleBarView;

import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ID verification with camera photos; the test plays the camera app.
 */
@RunWith(RobolectricTestRunner.class)
public class IDVerifyActivityTest {
    /**
     * Runs the local verify server on port 8090 for each test and records each upload body.
     */
    @Rule
    public final VerifyBackend backend = new VerifyBackend();

    /**
     * The token given in the link is expected back inside the upload body, as "T42" shows.
     */
    private static IDVerifyActivity startFromHomePage(String token) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = home.findViewById(R.id.view_web);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "recovery://idverify?token=" + token));
        return Robolectric.buildActivity(IDVerifyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Taps the picture, writes a photo where the camera intent asks, answers RESULT_OK and waits
     * until the scaled photo is shown.
     */
    private static void takePhoto(IDVerifyActivity activity, int viewId) throws Exception {
        ImageView picture = activity.findViewById(viewId);
        Object placeholder = picture.getDrawable();
        picture.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The photo must be written through the content resolver because EXTRA_OUTPUT is a
        // FileProvider content Uri, not a file path.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.evrinix.recovery.fileprovider", output.getAuthority());
        // The stream is closed by try-with-resources before the result is delivered, so the
        // activity reads a complete JPEG.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            out.write(VerifyBackend.jpeg());
        }
        // Data is null as a real capture app may send; the activity has to read the photo from the
        // Uri it handed out.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Await.until("the photo", () -> picture.getDrawable() != placeholder);
    }

    private static void fill(IDVerifyActivity activity, String name, String number) {
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_num)).setText(number);
    }

    /**
     * Fills the front, back and hand-held photo slots in turn, then the two text fields, which is
     * everything the submit checks ask for.
     */
    private static void takeAllPhotosAndFill(IDVerifyActivity activity) throws Exception {
        takePhoto(activity, R.id.iv_positive);
        takePhoto(activity, R.id.iv_negative);
        takePhoto(activity, R.id.iv_portrait);
        fill(activity, "张三", "110101199001011234");
    }

    @Test
    public void threePhotosUploadWithTokenAndOpenHome() throws Exception {
        IDVerifyActivity activity = startFromHomePage("T42");
        takeAllPhotosAndFill(activity);
        activity.findViewById(R.id.btn_sure).performClick();
        // A progress dialog is up while the upload runs and must be gone once the answer has
        // arrived.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The default server answer, errcode 0, makes the activity finish.
        Await.until("the answer", activity::isFinishing);
        String upload = backend.uploads.poll();
        for (String part : new String[]{"张三", "110101199001011234", "T42", "filename=\"idpositive.jpg\"",
                "filename=\"idnegetive.jpg\"", "filename=\"portrait.jpg\""}) {
            assertTrue(part, upload.contains(part));
        }
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // On success MainActivity is started with a "refresh_verify" extra whose value equals its
        // key.
        assertEquals("refresh_verify", home.getStringExtra("refresh_verify"));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void requiredFieldsAndPhotosAreCheckedBeforeSending() throws Exception {
        IDVerifyActivity activity = startFromHomePage("T");
        View sure = activity.findViewById(R.id.btn_sure);
        // Checks run in a fixed order: name and number first, then the front photo, then the
        // hand-held photo. Each click stops at the first missing item and nothing is uploaded.
        sure.performClick();
        assertEquals("姓名和身份证为必填项!", ShadowToast.getTextOfLatestToast());
        fill(activity, "张三", "110101199001011234");
        sure.performClick();
        assertEquals("您必须上传身份证正面照!", ShadowToast.getTextOfLatestToast());
        takePhoto(activity, R.id.iv_positive);
        takePhoto(activity, R.id.iv_negative);
        sure.performClick();
        assertEquals("您必须上传手持身份证!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.uploads.size());
    }

    @Test
    public void photoThatFailsToDecodeToastsAndLeavesItsSlotEmpty() {
        // With invalid image data not allowed, BitmapFactory returns null for the empty output,
        // reaching the activity's decode-failure branch.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        IDVerifyActivity activity = startFromHomePage("T");
        activity.findViewById(R.id.iv_positive).performClick();
        // The camera answers RESULT_OK but wrote no photo.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The camera result is OK but nothing was written to the Uri.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Await.until("the toast", () -> "照片读取失败，请重新拍摄".equals(ShadowToast.getTextOfLatestToast()));
        fill(activity, "张三", "110101199001011234");
        activity.findViewById(R.id.btn_sure).performClick();
        // The failed photo leaves the front slot empty, so submit still asks for it.
        assertEquals("您必须上传身份证正面照!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void openedWithSourceCodeSendsDefaultTokenAndTitleIsSizedOnce() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // FROM_LOCAL gives no token, and the upload is expected to carry the fixed default token
        // string instead.
        IDVerifyActivity.goHere(home, IDVerifyActivity.FROM_LOCAL);
        IDVerifyActivity activity = Robolectric.buildActivity(IDVerifyActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // title_text_size 18sp at three pixels per sp; a bar with no colours set keeps its text visible.
        assertEquals(54f, ((TextView) activity.findViewById(R.id.title_name)).getTextSize(), 0.5f);
        // A bar built with null attributes: its 63 px text is 21 sp at the three-pixels-per-sp
        // density of xxhdpi.
        TitleBarView plain = new TitleBarView(activity, null);
        assertEquals(Color.BLACK, ((TextView) plain.findViewById(R.id.title_name)).getCurrentTextColor());
        assertEquals(Color.BLACK, plain.getRightBtn2().getCurrentTextColor());
        assertEquals(63f, ((TextView) plain.findViewById(R.id.title_name)).getTextSize(), 0.5f);

        takeAllPhotosAndFill(activity);
        activity.findViewById(R.id.btn_sure).performClick();
        Await.until("the answer", activity::isFinishing);
        assertTrue(backend.uploads.poll().contains("12432432543x"));
    }

    @Test
    public void refusalToastsServerMessageAndBackCloses() throws Exception {
        // Set before the activity starts so the dispatcher returns this refusal; the errmsg text
        // is toasted and the activity stays open.
        backend.answer = "{\"errcode\":1,\"errmsg\":\"缺少: portrait\"}";
        IDVerifyActivity activity = startFromHomePage("T");
        takeAllPhotosAndFill(activity);
        activity.findViewById(R.id.btn_sure).performClick();
        Await.until("the refusal", () -> "缺少: portrait".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.isFinishing());

        // The title bar's left button closes the activity even after a refused upload.
        activity.findViewById(R.id.title_left_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
