/*
 * Checks the server for a newer app version and shows an update dialog; it can also download the
 * new APK and hand it to the system installer. updateVersion starts an asynchronous check and
 * stores the result in versionCheckBean. checkUpdate then compares the server version with the
 * installed one and opens VersionCheckDialog when an update exists. dowload opens a progress
 * dialog and starts a worker thread that saves the APK to external storage. That thread reports
 * progress through mHandler, and its finish message triggers installApk, which reads
 * versionCheckBean and mSavePath. Both must therefore be set before a download finishes.
 */
package com.evrinix.recovery.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrinix.recovery.AppManager;
import com.evrinix.recovery.MyApplication;
import com.evrinix.recovery.R;
import com.evrinix.recovery.bean.VersionCheckBean;
import com.evrinix.recovery.http.ExceptionHandle;
import com.evrinix.recovery.http.HttpSubScriber;
import com.evrinix.recovery.http.SettingsProvider;
import com.evrinix.recovery.widget.VersionCheckDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdateManager {
    private Activity context;
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;
    /**
     * The download thread and installApk each build the same path from mSavePath and this name, so
     * both must keep using it.
     */
    private final String APP_NAME = "zjqb.apk";

    /**
     * What codes for mHandler: DOWNLOAD refreshes the progress views, and DOWNLOAD_FINISH starts
     * the install.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    /**
     * Set only by the download thread, before it sends DOWNLOAD_FINISH; installApk reads it
     * afterwards.
     */
    private String mSavePath;
    /**
     * Percentage from 0 to 100, written by the download thread and read by mHandler.
     */
    private int progress;
    /**
     * Volatile so a Cancel click on the UI thread is seen by the download loop running on the
     * worker thread.
     */
    private volatile boolean cancelUpdate = false;
    /**
     * Total and downloaded sizes, formatted in MB with two decimals for the progress text.
     */
    private String alllength = "0";
    private String allcount = "0";
    private DecimalFormat df = new DecimalFormat("#0.00");
    private TextView tv_load_size;
    private TextView tv_total_size;
    public String channelSuffixUrl;

    /**
     * A Handler built without a Looper binds to the thread that creates the manager. The worker
     * thread's messages are therefore handled there, which lets them update the dialog views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    // 设置进度条位置
                    mProgress.setProgress(progress);
                    tv_load_size.setText(progress + "%");
                    tv_total_size.setText(allcount + "MB" + "/" + alllength + "MB");
                    break;
                case DOWNLOAD_FINISH:
                    // 安装文件
                    installApk();
                    break;
                default:
                    break;
            }
        }
    };

    public VersionUpdateManager(Activity context) {
        this.context = context;
    }

    public VersionCheckBean versionCheckBean;

    /**
     * Returns straight away, before the server answers, so versionCheckBean on the returned
     * manager stays null until _onNext runs. isShowMsg is handed to the subscriber and later
     * decides whether an "already up to date" toast appears.
     */
    public static VersionUpdateManager updateVersion(Activity context, boolean isShowMsg) {
        final VersionUpdateManager manager = new VersionUpdateManager(context);
        SettingsProvider.checkVersion(new HttpSubScriber<VersionCheckBean>(context, isShowMsg) {

            @Override
            public void _onNext(VersionCheckBean versionCheckBean) {
                manager.versionCheckBean = versionCheckBean;
                // This guard protects the getAndroid() calls made later by checkUpdate,
                // showNoticeDialog and installApk.
                if (manager.versionCheckBean == null || manager.versionCheckBean.getAndroid() == null) {
                    MLog.i("VersionUpdateManager", "数据格式错误！");
                    return;
                }
                manager.checkUpdate(versionCheckBean, isShowMsg);

            }

            @Override
            public void _onError(ExceptionHandle.ResponeThrowable e) {
                // A failed check is only logged; no dialog or toast appears.
                MLog.d("versionCheckBean", "_onError");
            }

            @Override
            public void _onStart() {

            }
        });
        return manager;
    }

    /**
     * Fetches a JSON object keyed by channel name and looks up the current channel's entry. If the
     * entry has an android_url, that suffix is appended to the download URL; for example
     * {"ch1":{"android_url":"?c=1"}} on channel ch1 adds "?c=1". Parse errors are swallowed and
     * leave the URL unchanged. The notice dialog opens whether the request succeeds or fails.
     */
    private void getVersionSuffix(final VersionCheckBean response) {
        SettingsProvider.getChannelList(new HttpSubScriber<String>() {
            @Override
            public void _onNext(String s) {
                String suffixUrl = "";
                if (!TextUtils.isEmpty(s)) {
                    //获取当前渠道号
                    String channelName = ChannelUtil.getChannel(context);
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (key.equals(channelName)) {
                                // The value is read as a string and parsed again, which works
                                // whether the server sends a nested object or a string containing
                                // JSON.
                                suffixUrl = new JSONObject(jsonObject.getString(key)).getString("android_url");
                                break;
                            }
                        }
                    } catch (JSONException e) {
                    }
                }

                if (!TextUtils.isEmpty(suffixUrl)) {
                    response.getAndroid().setUrl(response.getAndroid().getUrl() + suffixUrl);
                }

                showNoticeDialog(response);
            }

            @Override
            public void _onError(ExceptionHandle.ResponeThrowable e) {
                showNoticeDialog(response);
            }

            @Override
            public void _onStart() {

            }
        });
    }

    public void checkUpdate(VersionCheckBean response, boolean isShowMsg) {
        // An update exists only when the server version is strictly higher, so equal versions fall
        // through to the optional toast.
        if (isUpdate(response)) {
            showNoticeDialog(response);
        } else {
            if (isShowMsg) {
                ToastUtils.showLongToast("您已是最新版本，无需更新！");
            }
        }
    }

    public void showNoticeDialog(final VersionCheckBean version) {
        // The update is forced when the installed version is below the server's minversion. In
        // that case the dialog is created in its forced mode.
        boolean isForceUpdate = isForceUpdate(version.getAndroid().getMinversion()); //如果当前版本低于最小支持版本,则强制更新

        // The dialog's button opens a web page for this package instead of downloading in-app.
        // Each literal two-character backslash-n sequence in the note is turned into a real line
        // break.
        VersionCheckDialog dialog = new VersionCheckDialog(context, isForceUpdate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=" + MyApplication.getInstance().getPackageName();
                inTentToWeb(appUrl);
            }
        }).setContent(version.getAndroid().getNote().replace("\\n", "\n"));

        dialog.showDialog2();
    }

    //打开应用宝跳转到对应应用
    private void inTentToWeb(String appUrl) {
        Uri uri = Uri.parse(appUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Started from the Activity, so no FLAG_ACTIVITY_NEW_TASK is needed.
        context.startActivity(intent);
    }

    /*判断是否需要更新*/
    public boolean isUpdate(VersionCheckBean version) {
        String curVersionName = DevicePackageInfoUtil.getVersionName();   //当前版本号
        String serviceVersionName = version.getAndroid().getVersion();    //服务器版本号
        return compareVersion(serviceVersionName, curVersionName) > 0;
    }

    /*逐段按数字比较版本号，如 1.0.10 高于 1.0.9*/
    private static int compareVersion(String version, String otherVersion) {
        // Compares segment by segment as integers, with missing segments counted as 0, so "1.0"
        // equals "1.0.0". For "1.0.10" against "1.0.9", the first two segments match and 10 > 9
        // returns 1. A non-numeric segment such as "1.0-beta" makes parseInt throw
        // NumberFormatException.
        String[] parts = version.split("\\."), otherParts = otherVersion.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return part < otherPart ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Needs versionCheckBean from the updateVersion callback; calling this before that callback
     * runs hits a null bean.
     */
    public void dowload() {
        showDownloadDialog(versionCheckBean);
    }

    /**
     * 显示软件下载对话框
     *
     * @param version
     */
    protected void showDownloadDialog(VersionCheckBean version) {

        // On Android N and later, when write access is missing, this only requests the permission
        // with request code 0x123 and returns. It does not resume by itself, so dowload has to be
        // called again once access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int perssion = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(perssion != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x123);
                return;
            }
        }
        // 构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog starts out non-cancellable and becomes cancellable with a Cancel button only
        // when the update is not forced. A forced download therefore cannot be dismissed.
        builder.setCancelable(false);
        builder.setTitle("下载进度");
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_app_load, null);
        mProgress = (ProgressBar) v.findViewById(R.id.pb_update);
        tv_load_size = (TextView) v.findViewById(R.id.tv_load_size);
        tv_total_size = (TextView) v.findViewById(R.id.tv_total_size);
        builder.setView(v);
        // 取消更新
        builder.setCancelable(false);
        if (!isForceUpdate(version.getAndroid().getMinversion())) {  //如果不是强制更新
            builder.setCancelable(true);
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Setting cancelUpdate stops the download loop after its current chunk. No
                    // finish message is sent, so nothing is installed, and the partly written file
                    // is left on disk.
                    dialog.dismiss();
                    // 设置取消状态
                    cancelUpdate = true;
                }
            });
        }
        mDownloadDialog = builder.create();
        mDownloadDialog.setCanceledOnTouchOutside(false);  //点击对话框外面对话框不消失
        mDownloadDialog.show();
        // The worker starts only after the dialog is shown, so mProgress and the text views exist
        // before the first DOWNLOAD message arrives.
        downloadApk(version);
    }

    /**
     * @param serviceMinVersionName
     * @return true 则强制更新
     */
    private boolean isForceUpdate(String serviceMinVersionName) {
        String curVersionName = DevicePackageInfoUtil.getVersionName();
        return compareVersion(curVersionName, serviceMinVersionName) < 0;
    }

    /**
     * 下载apk
     */

    private void downloadApk(final VersionCheckBean version) {
        new downloadApkThread(version).start();
    }

    /**
     * 下载文件线程
     *
     */
    private class downloadApkThread extends Thread {
        private VersionCheckBean ver;

        public downloadApkThread(VersionCheckBean version) {
            ver = version;
        }

        @Override
        public void run() {
            // When external storage is not mounted, the thread skips the download and only
            // dismisses the dialog.
            try {
                // 判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    // 获得存储卡的路径
                    String sdpath = Environment.getExternalStorageDirectory()+"/recovery/";
                    // Files go to "<external>/recovery/download/zjqb.apk".
                    mSavePath = sdpath + "download";
                    URL url = new URL(ver.getAndroid().getUrl());

                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    // The download request is sent as POST.
                    conn.setRequestMethod("POST");
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();

                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File apkFile = new File(mSavePath, APP_NAME);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    do {
                        // Example for a 2,097,152-byte body: after 1,048,576 bytes, progress is
                        // 50, allcount is "1.00" and alltength is "2.00". read returns -1 at the
                        // end of the stream; that pass still posts a progress update and then
                        // sends DOWNLOAD_FINISH. If the server sends no length, getContentLength
                        // returns -1 and the displayed percentage turns negative.
                        int numread = is.read(buf);
                        count += numread;
                        // 计算进度条位置
                        alllength = df.format(length / 1024.0 / 1024.0);
                        allcount = df.format(count / 1024.0 / 1024.0);
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        if (numread <= 0) {
                            // 下载完成
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        // 写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);// 点击取消就停止下载.
                    // Reached whether the loop ended at end of stream or through cancellation.
                    fos.close();
                    is.close();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // An IO error is only printed. No finish message is sent, so nothing is installed,
                // but the dialog below is still dismissed.
                e.printStackTrace();
            }
            // 取消下载对话框显示
            mDownloadDialog.dismiss();
        }

    }

    /**
     * 安装APK内容
     */
    private void installApk() {
        // Runs on the mHandler thread after DOWNLOAD_FINISH. For a forced update, every tracked
        // Activity is finished before the installer opens.
        if (isForceUpdate(versionCheckBean.getAndroid().getMinversion())) { //强制更新,安装前关闭所有Activity
            AppManager.getAppManager().finishAllActivity();
        }

        // Same path the download thread wrote to; if the file is missing, the install is silently
        // skipped.
        File apkFile = new File(mSavePath, APP_NAME);
        if (!apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces any earlier flags, so the N branch carries only the read grant on a
        // FileProvider content URI. The older branch passes a plain file URI with
        // FLAG_ACTIVITY_NEW_TASK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, MyApplication.getInstance().getPackageName() + ".fileprovider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
        // The app's own process is ended right after the installer is started, so no code after
        // this line runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
