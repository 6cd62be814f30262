/*
 * Drives IDVerifyActivity2 as the home page's WebView link opens it, plays the card scanner and
 * the face capture by answering the activity results it asks for, and reads what reaches the
 * VerifyBackend rule's local server. Each scan comes back as a JPEG plus an optional JSON
 * recognition string, which fills the name and number views. Confirming with both card sides
 * present starts face capture under request code 3. Its confidence is compared with the "1e-6"
 * threshold, and a match uploads and closes the activity. A refusal or a missing back side sends
 * nothing.
 */
package com.evrinix.recovery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinix.recovery.Await;
import com.evrinix.recovery.MainActivity;
import com.evrinix.recovery.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * ID verification with card scan and face compare; the test plays the card scanner and the
 * face capture.
 */
@RunWith(RobolectricTestRunner.class)
public class IDVerifyActivity2Test {
    /**
     * Recognition JSON with the two keys the activity shows: used both as the scanner's answer and
     * as direct input to updateIdCardData.
     */
    private static final String CARD = "{\"name\":\"张三\",\"id_card_number\":\"110101199001011234\"}";

    /**
     * Starts the local server before each test and shuts it after, so backend.uploads only holds
     * this test's requests.
     */
    @Rule
    public final VerifyBackend backend = new VerifyBackend();

    private static IDVerifyActivity2 startFromHomePage() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = home.findViewById(R.id.view_web);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "recovery://idverify2?from=0"));
        return Robolectric.buildActivity(IDVerifyActivity2.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Taps the picture and answers as the card scanner, then waits until the card is shown.
     */
    private static void scanCard(IDVerifyActivity2 activity, int viewId, String result) {
        ImageView picture = activity.findViewById(viewId);
        // The drawable object is kept so the wait below can tell when the activity has replaced
        // it, since the card image is set asynchronously after the result.
        Object placeholder = picture.getDrawable();
        picture.performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        // "idcardImg" carries the photo bytes and "idCardResult" the recognition JSON; a null
        // result, as for the back side, puts no recognition text in the answer.
        Intent data = new Intent().putExtra("idcardImg", VerifyBackend.jpeg()).putExtra("idCardResult", result);
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, data);
        Await.until("the card photo", () -> picture.getDrawable() != placeholder);
    }

    /**
     * The confidence string is checked against the 62.1 threshold: "62.1" is accepted as equal,
     * "50" is refused.
     */
    private static Intent face(String confidence) {
        return new Intent().putExtra("image_best", VerifyBackend.jpeg()).putExtra("delta", "d")
                .putExtra("faceCheckResult", "{\"result_faceid\":{\"confidence\":\"" + confidence + "\",\"thresholds\":{\"1e-6\":\"62.1\"}}}");
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void scannedCardAndMatchingFaceUploadAndClose() {
        IDVerifyActivity2 activity = startFromHomePage();
        scanCard(activity, R.id.iv_positive, CARD);
        assertEquals("张三", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("110101199001011234", ((TextView) activity.findViewById(R.id.tv_num)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.tv_name));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.et_name));
        // The back side needs only its photo, so it is scanned with no recognition result.
        scanCard(activity, R.id.iv_negative, null);

        activity.findViewById(R.id.btn_sure).performClick();
        ShadowActivity.IntentForResult portrait = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 3 is the face capture; onActivityResult is later called with the same code.
        assertEquals(3, portrait.requestCode);
        // A confidence equal to the threshold is a match.
        shadowOf(activity).receiveResult(portrait.intent, Activity.RESULT_OK, face("62.1"));
        Await.until("the upload", activity::isFinishing);
        String upload = backend.uploads.poll();
        for (String part : new String[]{"张三", "110101199001011234", "filename=\"idpositive.jpg\"",
                "filename=\"idnegetive.jpg\"", "filename=\"portrait.jpg\""}) {
            assertTrue(part, upload.contains(part));
        }
        // The link carried no token, so the multipart body must have no token part.
        assertFalse(upload.contains("name=\"token\""));
    }

    @Test
    public void faceBelowThresholdIsRefusedAndNothingSent() {
        IDVerifyActivity2 activity = startFromHomePage();
        // The face result is delivered straight to onActivityResult, without any card scan, to
        // reach the refusal branch on its own.
        activity.onActivityResult(3, Activity.RESULT_OK, face("50"));
        Await.until("the refusal", () -> "肖像认证失败,不是同一人,请确保是本人".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertEquals(0, backend.uploads.size());
    }

    @Test
    public void unrecognisedCardLeavesFieldsEditableAndConfirmNeedsBackSide() {
        IDVerifyActivity2 activity = startFromHomePage();
        // retCode 500 toasts retMsg and then a fallback asking for manual entry. A 200 answer
        // without a number still leaves the edit fields shown. An empty string gives a different
        // toast.
        activity.updateIdCardData("{\"retCode\":\"500\",\"retMsg\":\"识别失败\",\"name\":\"张三\",\"id_card_number\":\"1\"}");
        assertTrue(ShadowToast.showedToast("识别失败"));
        assertEquals("身份证上传失败,请手动填写姓名和身份证号", ShadowToast.getTextOfLatestToast());
        activity.updateIdCardData("{\"retCode\":\"200\",\"retMsg\":\"未识别到号码\",\"name\":\"张三\"}");
        assertEquals(View.VISIBLE, visibility(activity, R.id.et_name));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.tv_name));
        activity.updateIdCardData("");
        assertEquals("身份证认证失败,您可以手动填写姓名和身份证号", ShadowToast.getTextOfLatestToast());

        activity.updateIdCardData(CARD);
        assertEquals(View.VISIBLE, visibility(activity, R.id.tv_name));
        activity.findViewById(R.id.btn_sure).performClick();
        assertEquals("您必须拍摄身份证反面照片", ShadowToast.getTextOfLatestToast());
        // The next result request may be null; either null or any code but 3 shows the face
        // capture was not started without the back side.
        ShadowActivity.IntentForResult latest = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(latest == null || latest.requestCode != 3);
    }
}
