/*
 * Collects a person's name, ID number and three camera photos (card front, card back, holding the
 * card), then uploads them for identity verification. Each photo tap launches the system camera
 * with a per-slot output file under FileUtils.getImgOriginPath(). On a successful result,
 * setIDPhoto scales that file into FileUtils.getImgPath() on an IO thread, records the scaled path
 * in the shared RequestItem and shows the bitmap in the matching ImageView. commitVerify then
 * reads the two text fields and the three recorded paths and posts them with the token through
 * VerifyProvider. The request code links these steps, choosing the file name, the RequestItem path
 * field and the preview view.
 */
package com.evrinix.recovery.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinix.recovery.MainActivity;
import com.evrinix.recovery.R;
import com.evrinix.recovery.base.BaseActivity;
import com.evrinix.recovery.check.BitmapHelp;
import com.evrinix.recovery.http.BaseResponse;
import com.evrinix.recovery.http.ExceptionHandle;
import com.evrinix.recovery.http.HttpSubScriber;
import com.evrinix.recovery.http.VerifyProvider;
import com.evrinix.recovery.util.DensityUtil;
import com.evrinix.recovery.util.FileUtils;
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
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class IDVerifyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra key written by the goHere overload that takes a source code and read back in onCreate.
     */
    private static final String VERIFY_FROM_KEY = "verify_from_key";
    public static final int FROM_SHANLIN = 0;
    public static final int FROM_LOCAL = 1;
    /**
     * Set from the launch intent in onCreate; the token overload of goHere never sets it, so those
     * launches keep FROM_SHANLIN.
     */
    private int verifyFrom = FROM_SHANLIN; //是从哪里进到身份证验证的

    private EditText et_name;
    private EditText et_num;

    private Button btn_sure;

    private TitleBarView view_title;
    private ImageView iv_positive;
    private ImageView iv_negative;
    private ImageView iv_portrait;

    private final String IDVERIFY_OK_FOR_SIMPLE = "1";
    private final String IDVERIFY_OK = "200";
    /**
     * 拍照的requestCode
     */
    private final int REQUEST_CODE_POSITIVE = 1;//身份证正面
    private final int REQUEST_CODE_NEGATIVE = 2;//身份证反面
    private final int REQUEST_CODE_PORTRAIT = 3;//手持身份证正面照
    /**
     * One fixed file name per slot, used for both the raw capture and the scaled copy, so retaking
     * a photo reuses the same files for that slot.
     */
    private final String ID_POSITIVE_PHOTO_NAME = "idpositive.jpg";
    private final String ID_NEGETIVE_PHOTO_NAME = "idnegetive.jpg";
    private final String PORTRAIT_PHOTO_NAME = "portrait.jpg";


    private TextView tv_num;
    private TextView tv_name;

    private boolean isCamera;
    private boolean isIdCardSuccess = false;
    private boolean isIDPositivePhoto = true;
    /**
     * Created in onCreate and filled in two places: photo paths on the IO thread in setIDPhoto,
     * and text fields in commitVerify just before upload.
     */
    private RequestItem requestItem;

    @Override
    protected void findViewById() {
        view_title = (TitleBarView) findViewById(R.id.view_title);
        iv_positive = (ImageView) findViewById(R.id.iv_positive);
        iv_negative = (ImageView) findViewById(R.id.iv_negative);
        iv_portrait = (ImageView) findViewById(R.id.iv_portrait);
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
        verifyFrom =  getIntent().getIntExtra(VERIFY_FROM_KEY, FROM_SHANLIN);
        iv_positive.setOnClickListener(this);
        iv_negative.setOnClickListener(this);
        iv_portrait.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        requestItem = new RequestItem();
        view_title.setButtonOnclickListener(this);
        // All three previews get the same size, taken from the camera placeholder image's aspect
        // ratio.
        initImgSize(iv_positive);
        initImgSize(iv_negative);
        initImgSize(iv_portrait);

        // Asks for camera and storage access as soon as the screen opens; cancelling that request
        // closes the activity.
        requestPermissions();
        MLog.i(TAG, "cache-path = " + getCacheDir().getAbsolutePath());
        MLog.i(TAG, "files-path = " + getFilesDir().getAbsolutePath());
        MLog.i(TAG, "external-cache-path = " + getExternalCacheDir().getAbsolutePath());
        MLog.i(TAG, "external-path = " + getExternalCacheDir().getAbsolutePath());
        MLog.i(TAG, "external-files-path" + getExternalFilesDir(null).getAbsolutePath());
        MLog.i(TAG, "external-path = " + Environment.getExternalStorageDirectory().getAbsolutePath());
        // Read after the field initializer; the goHere overload taking a source code puts no
        // token, which keeps the default.
        if (getIntent().hasExtra("token"))
            token = getIntent().getStringExtra("token");
    }

    /**
     * Sent by commitVerify; replaced in onCreate only when the launch intent carries a token
     * extra.
     */
    private String token = "12432432543x";

    /**
     * Launches with a token but no source code, so verifyFrom stays FROM_SHANLIN and no
     * CLASSNAME_KEY extra is set.
     */
    public static void goHere(Activity activity, String token) {
        Intent intent = new Intent(activity, IDVerifyActivity.class);
        intent.putExtra("token", token);
        activity.startActivity(intent);
    }

    /**
     * Sizes a preview to 85% of the screen width and uses the placeholder's height-to-width ratio,
     * so the view keeps that image's shape. Example: a 1080-pixel-wide screen gives width 918, and
     * a 400x300 placeholder gives height (int)(918 * 0.75) = 688, with the cast dropping the .5.
     * The view's layout params must be FrameLayout.LayoutParams or the cast throws
     * ClassCastException.
     */
    private void initImgSize(ImageView iv) {
        BitmapFactory.Options options = ImageUtils.getOptionsByResourceId(R.mipmap.baseinfo_verify_camera_bg);
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) iv.getLayoutParams();
        int width = options.outWidth;
        int height = options.outHeight;
        flp.width = (int)(DensityUtil.getScreenWidth() * 0.85);
        flp.height = (int) (flp.width * (height / (width * 1.0)));
        iv.setLayoutParams(flp);
    }

    /**
     * Codes 1 and 2 map to the card front and back names; any other code, not only 3, maps to the
     * portrait name.
     */
    private String getNameWithRequestCode(int requestCode) {
        String name;
        if (requestCode == REQUEST_CODE_POSITIVE)
            name = ID_POSITIVE_PHOTO_NAME;
        else if (requestCode == REQUEST_CODE_NEGATIVE)
            name = ID_NEGETIVE_PHOTO_NAME;
        else
            name = PORTRAIT_PHOTO_NAME;
        return name;
    }


    @Override
    public void onClick(View v) {
        // Each photo view opens the camera with its own request code, which later selects the
        // file, the path field and the preview.
        if (v == iv_positive)
            toTakePhoto(REQUEST_CODE_POSITIVE);
        else if (v == iv_negative)
            toTakePhoto(REQUEST_CODE_NEGATIVE);
        else if (v == iv_portrait)
            toTakePhoto(REQUEST_CODE_PORTRAIT);
        else if (v == btn_sure) {
            commitVerify();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed capture is processed; a cancelled camera leaves the slot's earlier
        // photo and path unchanged.
        if (resultCode == RESULT_OK) {
            // Rebuilds the per-slot file name that toTakePhoto gave the camera, and the same name
            // in the scaled-image directory for the output.
            File originFile = new File(FileUtils.getImgOriginPath() + getNameWithRequestCode(requestCode));
            File outputFile = new File(FileUtils.getImgPath() + getNameWithRequestCode(requestCode));
            setIDPhoto(originFile, outputFile, requestCode);
        }
    }

    /**
     * Holds the upload form. In the shown code, only name, IDNo and the three photo paths are
     * read, all by commitVerify. A path becomes non-empty only after its photo was scaled
     * successfully.
     */
    public class RequestItem {
        public String name;
        public String IDNo;
        public String customerId;

        public boolean verifyOk = false;
        public String positiveIDPhotoPath;
        public String negativeIDPhotoPath;
        public String portraitPhotoPath;
        public String score = "90.00";
        public String delta;
        public byte[] portraitBytes;
        /**
         * Maps verifyOk to 1 when true and 0 when false.
         */
        private int getVerifyStatus() {
            return verifyOk ? 1 : 0;
        }
    }


    /**
     * Checks run in a fixed order and stop at the first failure with a toast: both text fields
     * first, then the front, back and handheld photo paths. TextUtils.isEmpty treats null and an
     * empty string alike, so an unset photo path blocks the upload, while whitespace-only text
     * still passes.
     */
    private void commitVerify() {
        String name = et_name.getText().toString();
        String idNo = et_num.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNo)) {
            ToastUtils.showShortToast("姓名和身份证为必填项!");
            return;
        }
        // Stored before the photo checks, so these values stay in requestItem even when a missing
        // photo stops the upload.
        requestItem.name = name;
        requestItem.IDNo = idNo;
        if (TextUtils.isEmpty(requestItem.positiveIDPhotoPath)) {
            ToastUtils.showShortToast("您必须上传身份证正面照!");
            return;
        }
        if (TextUtils.isEmpty(requestItem.negativeIDPhotoPath)) {
            ToastUtils.showShortToast("您必须上传身份证正反面照!");
            return;
        }
        if (TextUtils.isEmpty(requestItem.portraitPhotoPath)) {
            ToastUtils.showShortToast("您必须上传手持身份证!");
            return;
        }

        // The three paths are the scaled copies recorded by setIDPhoto, sent together with the
        // token set up in onCreate.
        VerifyProvider.postPInfoToServer(requestItem.name, requestItem.IDNo,token,
                new HttpSubScriber<BaseResponse>(this, true) {
                    @Override
                    public void _onStart() {
                    }

                    @Override
                    public void _onNext(BaseResponse baseResponse) {
                        // On success the main screen opens with a refresh_verify extra and this
                        // screen closes; otherwise the server's errmsg is shown.
                        if (baseResponse.isSuccess()) {
                            Intent intent = new Intent(IDVerifyActivity.this, MainActivity.class);
                            intent.putExtra("refresh_verify", "refresh_verify");
                            IDVerifyActivity.this.startActivity(intent);
                            IDVerifyActivity.this.finishActivity();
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
     * Matches getNameWithRequestCode for codes 1 to 3, but an unknown code falls back to the
     * front-photo view rather than the portrait one.
     */
    private ImageView getImgViewWithRequestCode(int requestCode) {
        return  requestCode == REQUEST_CODE_POSITIVE ? iv_positive
                : requestCode == REQUEST_CODE_NEGATIVE ? iv_negative
                : requestCode == REQUEST_CODE_PORTRAIT ? iv_portrait :
                iv_positive;
    }


    /**
     * Scales the capture with BitmapHelp.getSmallBitmap, passing the raw file, the output file and
     * the values 480 and 600. The slot's path field is set before onNext, so by the time the
     * preview appears, commitVerify already sees that photo as present.
     */
    private void setIDPhoto(final File originFile, final File outputFile, final int requestCode) {
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                Bitmap photoBitmap = BitmapHelp.getSmallBitmap(originFile, outputFile, 480, 600);
                // A failed decode ends here, so its slot stays empty for commitVerify; the path
                // always names the scaled file, never the raw capture.
                if (photoBitmap == null) {
                    e.onError(new Throwable("photoBitmap == null exception!"));
                    return;
                }
                if (requestCode == REQUEST_CODE_POSITIVE)
                    requestItem.positiveIDPhotoPath = FileUtils.getImgPath() + getNameWithRequestCode(requestCode);
                else if (requestCode == REQUEST_CODE_NEGATIVE)
                    requestItem.negativeIDPhotoPath = FileUtils.getImgPath() + getNameWithRequestCode(requestCode);
                else if (requestCode == REQUEST_CODE_PORTRAIT)
                    requestItem.portraitPhotoPath = FileUtils.getImgPath() + getNameWithRequestCode(requestCode);
                e.onNext(photoBitmap);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(@NonNull Bitmap bitmap) throws Exception {
                setPhoto(bitmap, getImgViewWithRequestCode(requestCode));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                // Reached when the decode returns null; the slot's previous preview and path are
                // not changed here.
                ToastUtils.showShortToast("照片读取失败，请重新拍摄");
            }
        });
    }



    private void setPhoto(Bitmap bmp, ImageView iv) {
        iv.setImageBitmap(bmp);
    }

    /**
     * Creates the raw-capture directory if needed and tells the camera to write straight into the
     * slot's file, so onActivityResult reads the photo from disk rather than from the result
     * intent.
     */
    private void toTakePhoto(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 创建Intent，用于启动手机的照相机

        File imagePath = new File(FileUtils.getImgOriginPath());
        if (!imagePath.exists())
            imagePath.mkdirs();

        File newFile = new File(imagePath, getNameWithRequestCode(requestCode));

        // 指定拍照输出文件，7.0及以上需通过FileProvider提供Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared for this package, otherwise
            // getUriForFile throws IllegalArgumentException.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newFile));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newFile));
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void leftClick() {
        finishActivity();
    }

    /**
     * Asks for camera plus read and write storage access. Only onCancel acts, by closing the
     * screen; the granted, ask and failed callbacks do nothing.
     */
    protected void requestPermissions() {
        requestPermissions(new PermissionRequestInterface() {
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

    /**
     * Closes the activity whatever result the three permission checks give.
     */
    protected void onCheckPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            finishActivity();
        } else {
            finishActivity();
        }
    }

    /**
     * Launch used with a source code: stores it under VERIFY_FROM_KEY and the caller's simple
     * class name under CLASSNAME_KEY, with no token extra.
     */
    public static void goHere(Context context, int from) {
        Intent intent = new Intent(context, IDVerifyActivity.class);
        intent.putExtra(VERIFY_FROM_KEY, from);
        intent.putExtra(CLASSNAME_KEY,context.getClass().getSimpleName());
        context.startActivity(intent);
    }
}
