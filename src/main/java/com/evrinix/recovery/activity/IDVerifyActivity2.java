/*
 * Runs identity verification: the user photographs both sides of an ID card, the recognised name
 * and number are shown, and a later face-comparison result decides whether the person matches.
 * Each capture comes back through onActivityResult, keyed by request code. Card images are decoded
 * and saved as JPEG files on an io thread, then displayed on the main thread. One RequestItem
 * gathers the photo paths, name, number, portrait bytes, score and the verifyOk flag across these
 * callbacks. setIDInfoEdit uses isIdCardSuccess and verifyFrom to choose between editable fields
 * and read-only labels, and btn_sure branches on verifyOk and isIdCardSuccess.
 */
package com.evrinix.recovery.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinix.recovery.R;
import com.evrinix.recovery.base.BaseActivity;
import com.evrinix.recovery.bean.IDVerifyBean;
import com.evrinix.recovery.http.BaseResponse;
import com.evrinix.recovery.http.ExceptionHandle;
import com.evrinix.recovery.http.HttpSubScriber;
import com.evrinix.recovery.http.VerifyProvider;
import com.evrinix.recovery.util.DensityUtil;
import com.evrinix.recovery.util.FileUtils;
import com.evrinix.recovery.util.GsonUtils;
import com.evrinix.recovery.util.ImageUtils;
import com.evrinix.recovery.util.MLog;
import com.evrinix.recovery.util.ToastUtils;
import com.evrinix.recovery.widget.TitleBarView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：身份验证界面
 */
public class IDVerifyActivity2 extends BaseActivity implements View.OnClickListener {


    private TitleBarView view_title;
    private ImageView iv_positive, iv_negative;
    private EditText et_num, et_name;
    private TextView tv_name, tv_num;
    private Button btn_sure;

    private final String IDVERIFY_OK_FOR_SIMPLE = "1";
    /**
     * retCode that updateIdCardData treats as success; an empty retCode is accepted as well.
     */
    private final String IDVERIFY_OK = "200";

    /**
     * Request codes for startActivityForResult are positive 1, negative 2 and portrait 3, and
     * onActivityResult dispatches on them.
     */
    private final int REQUEST_CODE_POSITIVE = 1;
    private final int REQUEST_CODE_NEGATIVE = REQUEST_CODE_POSITIVE + 1;
    private final int REQUEST_CODE_PORTRAIT = REQUEST_CODE_POSITIVE + 2;

    /**
     * Intent extra key that tells the capture screen which card side to shoot, 0 for the front and
     * 1 for the back.
     */
    private final String REQUEST_KEY = "side";
    private final int REQUEST_VALUE_POSITIVE = 0;
    private final int REQUEST_VALUE_NEGATIVE = REQUEST_VALUE_POSITIVE + 1;


    /**
     * Base file names, without extension, that captured images are saved under; RequestItem paths
     * are rebuilt as FileUtils.getImgPath() plus one of these names plus ".jpg".
     */
    private final String ID_POSITIVE_PHOTO_NAME = "idpositive";
    private final String ID_NEGETIVE_PHOTO_NAME = "idnegetive";
    private final String PORTRAIT_PHOTO_NAME = "portrait";


    /**
     * Set to true only by updateIdCardData, when both name and number were recognised; it gates
     * the portrait step on btn_sure and the read-only display.
     */
    private boolean isIdCardSuccess = false;

    private RequestItem requestItem;

    /**
     * Written on the main thread before setIDPhoto starts its io-thread work, which reads it to
     * decide which RequestItem path to fill.
     */
    private boolean isIDPositivePhoto = true;

    /**
     * Read from the launching Intent in onCreate, with FROM_SHANLIN (0) as the default.
     */
    private int verifyFrom = 0;

    public static final int FROM_SHANLIN = 0;
    public static final int FROM_LOCAL = FROM_SHANLIN + 1;

    private static final String VERIFY_FROM_KEY = "verify_from_key";

    private boolean isCamera = false;

    /**
     * @param context
     * @param from    验证来源 FROM_SHANLIN 或 FROM_LOCAL
     */
    public static void goHere(Context context, int from) {
        Intent intent = new Intent(context, IDVerifyActivity2.class);
        intent.putExtra(VERIFY_FROM_KEY, from);
        // Also passes the caller's simple class name under CLASSNAME_KEY, a key inherited from
        // BaseActivity.
        intent.putExtra(CLASSNAME_KEY, context.getClass().getSimpleName());
        context.startActivity(intent);
    }

    @Override
    protected void findViewById() {
        view_title = (TitleBarView) findViewById(R.id.view_title);
        iv_positive = (ImageView) findViewById(R.id.iv_positive);
        iv_negative = (ImageView) findViewById(R.id.iv_negative);
        et_num = (EditText) findViewById(R.id.et_num);
        tv_num = (TextView) findViewById(R.id.tv_num);
        et_name = (EditText) findViewById(R.id.et_name);
        tv_name = (TextView) findViewById(R.id.tv_name);
        btn_sure = (Button) findViewById(R.id.btn_sure);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idverify);
        // Must be read before setIDInfoEdit runs at the end of onCreate, because the visibility
        // choice depends on it.
        verifyFrom = getIntent().getIntExtra(VERIFY_FROM_KEY, FROM_SHANLIN);
        iv_positive.setOnClickListener(this);
        iv_negative.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        requestItem = new RequestItem();
        view_title.setButtonOnclickListener(this);
        initImgSize(iv_positive);
        initImgSize(iv_negative);
        // If the user cancels the permission request the activity finishes; the other callbacks do
        // nothing.
        requestPermissions();
        // isIdCardSuccess is still false here, so the editable fields are shown at start.
        setIDInfoEdit();
    }

    protected void requestPermissions() {
        requestPermissions(new BaseActivity.PermissionRequestInterface() {
            @Override
            public void onGrantedSuccess() {

            }

            @Override
            public void onGrantedAsk() {

            }

            @Override
            public void onGrandtedFail() {

            }

            @Override
            public void onCancel() {
                finishActivity();
            }
        }, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void onCheckPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            finishActivity();
        } else {
            finishActivity();
        }
    }

    /**
     * Sizes a card preview to 85% of screen width while keeping the aspect ratio of the camera
     * background resource, whose bounds come from the BitmapFactory options. For example, a 1080
     * px screen gives width 918, and a 600×400 resource then gives height 918×(400/600.0)=612. The
     * 1.0 multiplier forces floating-point division so the ratio is not truncated to 0.
     */
    private void initImgSize(ImageView iv) {
        BitmapFactory.Options options = ImageUtils.getOptionsByResourceId(R.mipmap.baseinfo_verify_camera_bg);
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) iv.getLayoutParams();
        int width = options.outWidth;
        int height = options.outHeight;
        flp.width = (int) (DensityUtil.getScreenWidth() * 0.85);
        flp.height = (int) (flp.width * (height / (width * 1.0)));
        iv.setLayoutParams(flp);
    }


    @Override
    public void onClick(View v) {
        if (v == iv_positive) {
            toTakePhoto(REQUEST_VALUE_POSITIVE);
        } else if (v == iv_negative) {
            toTakePhoto(REQUEST_VALUE_NEGATIVE);
        } else if (v == btn_sure) {
            // With local verification the confirm button does nothing.
            if (verifyFrom == FROM_LOCAL) {
                return;
            }
            // After a passed face comparison, confirming posts again. Otherwise the portrait step
            // starts only after a successful card recognition, and nothing happens when neither
            // holds.
            if (requestItem.verifyOk) {
                postPInfoToServer();
            } else {
                if (isIdCardSuccess) {
                    goPortraitVerify();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures are ignored, so earlier photos and data stay as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_POSITIVE) {
                isIDPositivePhoto = true;
                setIDPhoto(data, ID_POSITIVE_PHOTO_NAME, iv_positive);
                // Only the front capture carries the recognition JSON, under idCardResult.
                updateIdCardData(data.getStringExtra("idCardResult"));
            } else if (requestCode == REQUEST_CODE_NEGATIVE) {
                isIDPositivePhoto = false;
                setIDPhoto(data, ID_NEGETIVE_PHOTO_NAME, iv_negative);
            } else if (requestCode == REQUEST_CODE_PORTRAIT) {
                // A missing image_best extra becomes an empty array, so the length check below
                // rejects it with a toast.
                requestItem.portraitBytes = data.getByteArrayExtra("image_best") == null ? new byte[0] : data.getByteArrayExtra("image_best");
                if (requestItem.portraitBytes.length <= 0) {
                    ToastUtils.showShortToast("未获取到头像数据，请重试");
                    return;
                }
                requestItem.delta = data.getStringExtra("delta") == null ? "" : data.getStringExtra("delta");
                //保存portrait数据成功后再做其他事
                Observable.create(new ObservableOnSubscribe<Bitmap>() {

                    @Override
                    public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                        Bitmap portraitImgBitmap = BitmapFactory.decodeByteArray(requestItem.portraitBytes, 0, requestItem.portraitBytes.length);
                        FileUtils.saveBitmapFile(portraitImgBitmap, PORTRAIT_PHOTO_NAME, "jpg", 100);
                        requestItem.portraitPhotoPath = new StringBuilder(FileUtils.getImgPath()).append(PORTRAIT_PHOTO_NAME).append(".jpg").toString();
                        e.onNext(portraitImgBitmap);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        checkDataInfo(data.getStringExtra("faceCheckResult"));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToast("未获取到头像数据，请重试");
                    }
                });
            }
        }
    }

    /**
     * Decodes the idcardImg bytes, saves them as a full-quality JPEG under idPhotoName, records
     * the matching path in RequestItem, and then shows the bitmap in iv_id on the main thread. An
     * empty array skips all of this, so the previous image and path are kept.
     */
    private void setIDPhoto(Intent data, final String idPhotoName, final ImageView iv_id) {
        final byte[] idCardImgs = data.getByteArrayExtra("idcardImg");
        if (idCardImgs.length > 0) {
            Observable.just(idCardImgs).map(new Function<byte[], Bitmap>() {
                @Override
                public Bitmap apply(@NonNull byte[] bytes) throws Exception {
                    Bitmap idCardBitmap = BitmapFactory.decodeByteArray(idCardImgs, 0, idCardImgs.length);
                    FileUtils.saveBitmapFile(idCardBitmap, idPhotoName, "jpg", 100);
                    // The path is chosen by isIDPositivePhoto, not by idPhotoName;
                    // onActivityResult sets the flag to match just before calling.
                    if (isIDPositivePhoto) {
                        requestItem.positiveIDPhotoPath = FileUtils.getImgPath() + ID_POSITIVE_PHOTO_NAME + ".jpg";
                    } else {
                        requestItem.negativeIDPhotoPath = FileUtils.getImgPath() + ID_NEGETIVE_PHOTO_NAME + ".jpg";
                    }
                    return idCardBitmap;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
                @Override
                public void accept(@NonNull Bitmap bitmap) throws Exception {
                    setPhoto(bitmap, iv_id);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(@NonNull Throwable throwable) throws Exception {
                    ToastUtils.showShortToast("照片读取失败，请重新拍摄");
                }
            });
        }
    }

    private void setPhoto(Bitmap bmp, ImageView iv) {
        iv.setImageBitmap(bmp);
    }

    /**
     * 解析身份证识别结果，成功则填入姓名与身份证号
     *
     * @param s 身份证识别返回的json字符串
     */
    public void updateIdCardData(String s) {
        MLog.i(TAG, "" + s);
        // The JSON is parsed through GsonUtils into IDVerifyBean. Success needs retCode to be
        // empty or "200", and both name and number to be non-empty. On success both the edit
        // fields and the labels are filled and RequestItem gets name and IDNo. Any other outcome
        // clears isIdCardSuccess and goes back to the editable fields.
        if (!TextUtils.isEmpty(s)) {
            IDVerifyBean item = GsonUtils.classFromJsonStr(s, IDVerifyBean.class);
            if (TextUtils.isEmpty(item.retCode) || item.retCode.equals(IDVERIFY_OK)) {
                if (!TextUtils.isEmpty(item.id_card_number) && !TextUtils.isEmpty(item.name)) {
                    //认证成功
                    isIdCardSuccess = true;
                    // Runs before the text is filled, so in the FROM_SHANLIN case the labels
                    // become visible.
                    setIDInfoEdit();
                    et_name.setText(item.name);
                    et_num.setText(item.id_card_number);

                    tv_name.setText(item.name);
                    tv_num.setText(item.id_card_number);

                    requestItem.name = item.name;
                    requestItem.IDNo = item.id_card_number;
                    ToastUtils.showLongToast("身份证上传成功");
                    return;
                }

            }
            // Reached both when retCode has another value and when name or number is missing; two
            // toasts appear, the server message first.
            ToastUtils.showLongToast(item.retMsg);
            isIdCardSuccess = false;
            setIDInfoEdit();
            ToastUtils.showLongToast("身份证上传失败,请手动填写姓名和身份证号");
        } else {
            isIdCardSuccess = false;
            setIDInfoEdit();
            ToastUtils.showLongToast("身份证认证失败,您可以手动填写姓名和身份证号");
        }
    }

    /**
     * 设置身份信息显示与隐藏
     */
    private void setIDInfoEdit() {

        // Read-only labels appear only for FROM_SHANLIN with a recognised card; every other case
        // falls through to editable fields with the labels hidden. INVISIBLE, unlike GONE, keeps
        // the views' space in the layout.
        if (verifyFrom == FROM_SHANLIN) {
            if (isIdCardSuccess) {//身份证识别成功，则显示TextView
                et_num.setVisibility(View.INVISIBLE);
                et_name.setVisibility(View.INVISIBLE);
                tv_num.setVisibility(View.VISIBLE);
                tv_name.setVisibility(View.VISIBLE);
                return;
            }
        }
        et_name.setVisibility(View.VISIBLE);
        et_num.setVisibility(View.VISIBLE);

        tv_num.setVisibility(View.INVISIBLE);
        tv_name.setVisibility(View.INVISIBLE);
    }

    /**
     * 解析人脸比对结果，置信度不低于"1e-6"阈值即比对成功
     *
     * @param faceCheckResult 人脸比对返回的json字符串
     */
    private void checkDataInfo(String faceCheckResult) {
        MLog.i(TAG, "" + faceCheckResult);
        if (!TextUtils.isEmpty(faceCheckResult)) {
            try {
                // Expects result_faceid to hold a confidence string and a thresholds object with
                // the key "1e-6". Any missing key throws JSONException, which is only printed, and
                // verifyOk keeps its value.
                JSONObject jsonObject = new JSONObject(faceCheckResult);
                JSONObject result_faceid = jsonObject.getJSONObject("result_faceid");
                String confidence = result_faceid.getString("confidence");
                JSONObject thresholds = result_faceid.getJSONObject("thresholds");
                String compareScore = thresholds.getString("1e-6");
                if (TextUtils.isEmpty(confidence) || TextUtils.isEmpty(compareScore)) {
                    requestItem.verifyOk = false;
                    return;
                }
                // Both strings are compared as doubles; for example, confidence "75.3" against
                // threshold "62.1" passes.
                if (Double.parseDouble(confidence) >= Double.parseDouble(compareScore)) {
                    ToastUtils.showShortToast("比对成功");
                    // The default score is replaced by the measured confidence only on success.
                    requestItem.score = confidence;
                    requestItem.verifyOk = true;
                    postPInfoToServer();
                } else {
                    // verifyOk keeps its previous value on a mismatch.
                    ToastUtils.showLongToast("肖像认证失败,不是同一人,请确保是本人");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An empty face result is handled like a failed card recognition and switches back to
            // the editable fields.
            isIdCardSuccess = false;
            setIDInfoEdit();
            ToastUtils.showLongToast("身份证上传失败,请手动填写姓名和身份证号");
        }


    }

    private void postPInfoToServer() {
        VerifyProvider.postPInfoToServer(requestItem.name, requestItem.IDNo, null,
                new HttpSubScriber<BaseResponse>(this, true) {
                    @Override
                    public void _onStart() {
                    }

                    @Override
                    public void _onNext(BaseResponse baseResponse) {
                        if (baseResponse.isSuccess()) {
                            bindSuccess();
                        } else {
                            ToastUtils.showShortToast(baseResponse.errmsg);
                        }
                    }

                    @Override
                    public void _onError(ExceptionHandle.ResponeThrowable e) {
                    }
                }, requestItem.positiveIDPhotoPath,
                requestItem.negativeIDPhotoPath,
                requestItem.portraitPhotoPath);
    }

    /**
     * Requires a saved back-side photo; negativeIDPhotoPath is set only by setIDPhoto for the
     * negative capture.
     */
    private void goPortraitVerify() {
        if (TextUtils.isEmpty(requestItem.negativeIDPhotoPath)) {
            ToastUtils.showShortToast("您必须拍摄身份证反面照片");
            return;
        }
        startActivityForResult(new Intent(), REQUEST_CODE_PORTRAIT);
    }

    //0正面 1反面
    private void toTakePhoto(int side) {
        Intent intent = new Intent();
        intent.putExtra(REQUEST_KEY, side);
        // Side 1 maps to REQUEST_CODE_NEGATIVE (2), and any other value maps to
        // REQUEST_CODE_POSITIVE (1).
        int requestCode = side == REQUEST_VALUE_NEGATIVE ? REQUEST_CODE_NEGATIVE : REQUEST_CODE_POSITIVE;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void leftClick() {
        finishActivity();
    }

    private void bindSuccess() {
        finishActivity();
    }

    /**
     * Mutable holder shared by the capture callbacks and the io-thread work; each field stays null
     * until the step that fills it completes.
     */
    public class RequestItem {
        public String IDNo;
        public String name;
        public String customerId;
        public String positiveIDPhotoPath;
        public String negativeIDPhotoPath;
        public String portraitPhotoPath;
        public byte[] portraitBytes;
        public String delta;
        public String score = "90.00";
        public boolean verifyOk = false;

        /**
         * Encodes verifyOk as 1 for passed and 0 otherwise.
         */
        private int getVerifyStatus() {
            return verifyOk ? 1 : 0;
        }

    }
}
