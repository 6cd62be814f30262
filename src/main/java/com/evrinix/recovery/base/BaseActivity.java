/*
 * Base activity for the app's screens. On creation it stores itself in activity and registers with
 * AppManager. Every setContentView call is routed into the findViewById hook, so subclasses can
 * bind their views right after the layout is set. It also offers a loading dialog that is built on
 * first use, title-bar click handlers that do nothing, and a runtime-permission helper that
 * reports each permission's outcome through PermissionRequestInterface.
 */
package com.evrinix.recovery.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.evrinix.recovery.AppManager;
import com.evrinix.recovery.util.LoadingDialogUtil;
import com.evrinix.recovery.util.MLog;
import com.evrinix.recovery.util.ToastUtils;
import com.evrinix.recovery.widget.TitleBarView;

import io.reactivex.functions.Consumer;

public class BaseActivity extends AppCompatActivity implements TitleBarView.BtnOnClickListener {
    /**
     * Uses the runtime class, so logs from a subclass named MainActivity carry "MainActivity"
     * rather than "BaseActivity".
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected static String CLASSNAME_KEY = "CLASSNAME_KEY";
    /**
     * Stays null until the first showLoadingDialog call, which creates it; later calls reuse the
     * same instance.
     */
    protected KProgressHUD loadingDailog;
    protected Activity activity;
    protected PermissionRequestInterface permissionRequestInterface;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        // Registration comes after super.onCreate, so every subclass instance is added to
        // AppManager once the framework setup has run.
        AppManager.getAppManager().addActivity(this);
    }

    /**
     * 请求权限，并返回各个状态
     *
     * @param permissionRequestInterface 请求权限用的接口.
     * @param permissions                多个权限名
     */
    protected void requestPermissions(final PermissionRequestInterface permissionRequestInterface, String... permissions) {
        // Below API 23 nothing is requested and no interface method is ever called, so callers
        // must not wait on a callback on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RxPermissions rxPermissions = new RxPermissions(this);
            // requestEach emits one Permission per requested name, so the interface can be called
            // several times, once for each permission, in the order RxPermissions emits them.
            rxPermissions.requestEach(permissions)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (permission.granted) {
                                MLog.i("permission", "ok");
                                permissionRequestInterface.onGrantedSuccess();
                                // 用户已经同意该权限
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                                setRequestPermission(permission.name, permissionRequestInterface);
                                // On the ask path the toast is shown first and then onGrantedAsk
                                // is called; the fail path below shows the same toast and then
                                // calls onGrandtedFail.
                                permissionRequestInterface.onGrantedAsk();
                                MLog.i("permission", "ask");

                            } else {
                                // 用户拒绝了该权限，并且选中『不再询问』
                                MLog.i("permission", "fail");
                                setRequestPermission(permission.name, permissionRequestInterface);
                                permissionRequestInterface.onGrandtedFail();

                            }
                        }
                    });
        }
    }

    protected void onRefresh() {

    }

    /**
     * Each requested permission reaches exactly one of the first three methods; onCancel is not
     * called anywhere in this class.
     */
    public interface PermissionRequestInterface {
        void onGrantedSuccess();//授权成功

        void onGrantedAsk();//授权时询问

        void onGrandtedFail();//授权失败

        void onCancel();//取消授权
    }


    /**
     * 提示用户需手动开启被拒绝的权限
     *
     * @param permissionName
     * @param permissionRequestInterface
     */
    private void setRequestPermission(String permissionName, final PermissionRequestInterface permissionRequestInterface) {
        // Both parameters are ignored, so every denied permission produces this same long toast.
        String msg = "取消授权后，可能会导致某些功能不可用，您必须手动开启相关权限，";
        ToastUtils.showLongToast(msg);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // The hook runs after super.setContentView, so the layout's views already exist when a
        // subclass looks them up.
        findViewById();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        findViewById();
    }

    /**
     * Lazily creates the dialog through LoadingDialogUtil, so repeated calls show the one existing
     * dialog instead of stacking new ones.
     */
    protected void showLoadingDialog() {
        if (loadingDailog == null) {
            loadingDailog = LoadingDialogUtil.initLoadingDialog(this);
        }
        loadingDailog.show();
    }

    /**
     * Requires that showLoadingDialog has run at least once, because loadingDailog is only
     * assigned there.
     */
    protected void dismissLoadingDialog() {
        loadingDailog.dismiss();
    }

    @Override
    public void rightClick1() {
        //为方便起见，在父类实现右边按钮一的监听，子类只需要重写leftClick和rightClick2
    }

    @Override
    public void leftClick() {

    }

    @Override
    public void rightClick2() {
        //为方便起见，在父类实现右边按钮二的监听，子类只需要重写leftClick和rightClick1
    }

    public void finishActivity() {
        finish();
    }


    /**
     * Empty hook called by both setContentView overloads; subclasses override it to find and bind
     * their views.
     */
    protected void findViewById() {

    }


}
