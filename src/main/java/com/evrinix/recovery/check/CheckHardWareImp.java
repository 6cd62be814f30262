/*
 * Runs seven hardware checks in a fixed order, wifi, Bluetooth, speaker, light sensor, gyroscope,
 * camera and telephone, keyed by the codes 582 to 588. check() dispatches on the current code on
 * an RxJava io thread, and each check reports through sendMsg with status 1025 when it starts and
 * with status 1024 and a result of 34 or 36 when it ends, updating statusBeanList and posting to
 * the handler. The handler advances checkIndex on each 1024 message, notifies the observer and
 * starts the next check, so the sequence moves only when a check reports 1024. Sensor, camera and
 * telephone checks finish later from callbacks, so the host Activity must forward permission and
 * activity results here and register the phone receiver before the telephone check.
 */
package com.evrinix.recovery.check;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evrinix.recovery.MyApplication;
import com.evrinix.recovery.util.MLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class CheckHardWareImp implements ICheckHardWare,IPermissionRequest,IBroadcastReceiver,IActivityResult{
    private String TAG = CheckHardWareImp.class.getSimpleName();
    private Activity context;
    private final int REQUEST_CODE_TELEPHONE = 8;
    private final int PERMISSION_RQUEST_CODE_WIFI = 23;
    private final int PERMISSION_RQUEST_CODE_BLUETOOTH = 24;
    private final int PERMISSION_RQUEST_CODE_CAMERA = 25;
    /**
     * Must equal checkWhats.length: the constructor seeds one StatusBean per index and the handler
     * stops once checkIndex reaches this count.
     */
    private int CHECK_ITEMS_COUNT = 7;
    private TakePhoto takePhoto ;
    private List<StatusBean> statusBeanList = new ArrayList<>();
    /**
     * Array order is run order; the handler takes checkWhats[checkIndex] as the next code, and
     * check() has a case for each.
     */
    private final int[] checkWhats = {582,583,584,585,586,587,588};
    /**
     * Code that check() starts next; the initial 582 makes the first call run the wifi check.
     */
    private int checkWhat = 582;
    /**
     * Count of checks that have reported 1024, clamped to CHECK_ITEMS_COUNT; it also indexes
     * checkWhats for the next check.
     */
    private int checkIndex = 0;
    private int checkStatus = 1026;
    private ObserverCheckInfo observerCheckInfo;

    /**
     * The no-argument Handler constructor binds it to the Looper of the thread constructing this
     * object, so handleMessage runs there rather than on the io thread that sent the message.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
           synchronized (this){
               checkWhat = msg.arg1;
               checkStatus = msg.arg2;
               MLog.i(TAG,"checkWhat = "+checkWhat+",checkStatus = "+checkStatus+",checkIndex = "+checkIndex);
               // Trace: when wifi reports 1024, checkIndex goes from 0 to 1 and checkWhats[1]=583
               // starts Bluetooth; after telephone it reaches 7, isCheckOver is true and nothing
               // further starts. The index moves on every 1024 message whatever its arg1, so each
               // check must send 1024 exactly once.
               if(checkStatus == 1024) {
                   checkIndex++;
                   boolean isCheckOver = false;
                   if (checkIndex >= CHECK_ITEMS_COUNT) {
                       checkIndex = CHECK_ITEMS_COUNT;
                       isCheckOver = true;
                   }
                   if (observerCheckInfo != null) {
                       observerCheckInfo.observerInfo(statusBeanList, checkIndex,isCheckOver);
                   }
                   if(isCheckOver){
                       MLog.e(TAG, "index out of array");
                   }else {
                       // Set before check() because the io-thread subscription reads checkWhat
                       // when it runs.
                       checkWhat = checkWhats[checkIndex];
                       check();
                   }
               }else {
                   // Other statuses, such as 1025, only refresh the observer with isCheckOver
                   // false.
                   if (observerCheckInfo != null) {
                       observerCheckInfo.observerInfo(statusBeanList,checkIndex, false);
                   }
               }
           }
        }
    };

    /**
     * Receives the live statusBeanList, the count of finished checks and whether all seven are
     * done.
     */
    public interface ObserverCheckInfo{
        public void observerInfo(List<StatusBean> list,int index,boolean isCheckOver);
    }

    public List<StatusBean> getStatusBeanList(){
        return statusBeanList;
    }

    /**
     * Seeds one StatusBean per code in checkWhats order with status 1026, so sendMsg finds a
     * matching entry for every code.
     */
    public CheckHardWareImp(Activity context,Handler handler){
        this.context = context;
        takePhoto = new TakePhoto(context);
        for (int i=0;i<CHECK_ITEMS_COUNT;i++){
            StatusBean statusBean = new StatusBean();
            statusBean.checkWhat = checkWhats[i];
            statusBean.checkStatus = 1026;
            statusBeanList.add(statusBean);
        }
    }
    /**
     * Updates the matching entry's status and result before posting, so observers see the list
     * with this change applied. A pending check that answers after teardown is dropped.
     */
    public void sendMsg(int checkWhat , int checkStatus,int checkResult){
       if (context == null)
           return;
       synchronized (this){
           synchronized (this){
               // Indexes up to CHECK_ITEMS_COUNT, relying on the seven seeded entries; the context
               // check above keeps this loop off the list that unregisterBroadcastReceiver
               // empties.
               for (int i=0;i<CHECK_ITEMS_COUNT;i++) {
                   if (statusBeanList.get(i).checkWhat == checkWhat) {
                       statusBeanList.get(i).checkStatus = checkStatus;
                       statusBeanList.get(i).checkResult = checkResult;
                   }
               }
               // The handler reads only arg1 and arg2; msg.obj is the same list object the
               // observer receives.
               Message msg = new Message();
               msg.obj = statusBeanList;
               msg.arg1 = checkWhat;
               msg.arg2 = checkStatus;
               handler.sendMessage(msg);
           }
       }

    }

    /**
     * The emitter never emits or completes and the consumer is empty; the Observable only runs the
     * selected check on a Schedulers.io() thread. An exception thrown by a check goes to onError,
     * which this subscribe has no handler for, so RxJava passes it to RxJavaPlugins.onError.
     */
    public void check(){
        //rxjava2
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                // checkWhat is read when the subscription runs, not when check() is called; a code
                // without a case does nothing.
                switch (checkWhat){
                    case 582:{
                        checkWifiState();
                    }
                    break;
                    case 583:{
                        checkBlueToothState();
                    }
                    break;
                    case 584:{
                        checkSpeaker();
                    }
                    break;
                    case 585:{
                        checkLightSensor();
                    }
                    break;
                    case 586:{
                        checkGyroscope();
                    }
                    break;
                    case 587:{
                        checkCamera();
                    }
                    break;
                    case 588:{
                        checkTelephone();
                    }
                    break;
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {

                    }
                });
    }

    /**
     *检测Wifi
     * @return
     */
    @Override
    public int checkWifiState(){
        sendMsg(582, 1025, 36);
        // requestPermissions only opens the system dialog, so the toggling below runs without
        // waiting for the answer.
        checkPermission(Manifest.permission.CHANGE_WIFI_STATE,PERMISSION_RQUEST_CODE_WIFI);
        int wifiCheckResult = 36;
        WifiManager wifiManager = (WifiManager)MyApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Any toggle call returning true sets 34: when wifi is off an enable-then-disable pair is
        // tried first, and the disable-then-enable pair always runs, so the last request asks for
        // wifi on. If every call returns false the result stays 36.
        if(!wifiManager.isWifiEnabled()){
            boolean enabled = wifiManager.setWifiEnabled(true);
            wifiManager.setWifiEnabled(false);
            if(enabled) {
                wifiCheckResult = 34;
            }
        }
        boolean disabled = wifiManager.setWifiEnabled(false);
        wifiManager.setWifiEnabled(true);
        if(disabled) {
            wifiCheckResult = 34;
        }
        Log.i(TAG,"checkWifiState = " + wifiCheckResult);
        sendMsg(582, 1024, wifiCheckResult);
        return wifiCheckResult;
    }

    /**
     * 检测BlueTooth
     * @return
     */
    @Override
    public int checkBlueToothState(){
        sendMsg(583, 1025, 36);
        int bluetoothCheckResult = 36;
        checkPermission(Manifest.permission.BLUETOOTH,PERMISSION_RQUEST_CODE_BLUETOOTH);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reporting 1024 here keeps the sequence moving on a device without an adapter.
        if(bluetoothAdapter == null){
            //设备不支持蓝牙
            sendMsg(583, 1024, bluetoothCheckResult);
            return bluetoothCheckResult;
        }
        // Same toggle scheme as the wifi check: any accepted enable() or disable() sets 34, and
        // the final call asks for Bluetooth on.
        if(!bluetoothAdapter.isEnabled()){
            boolean enabled = bluetoothAdapter.enable();
            bluetoothAdapter.disable();
            if(enabled) {
                bluetoothCheckResult = 34;
            }
        }
        boolean disabled = bluetoothAdapter.disable();
        bluetoothAdapter.enable();
        if(disabled) {
            bluetoothCheckResult = 34;
        }
        Log.i(TAG,"checkBlueToothState = " + bluetoothCheckResult);
        sendMsg(583, 1024, bluetoothCheckResult);
        return bluetoothCheckResult;
    }

    /**
     * 检测扬声器：打开扬声器并把通话音量调到最大
     * @return
     */
    @Override
    public int checkSpeaker(){
        // The result is 34 unless something in the try throws; the 1025 message is inside the try,
        // so a failure there also reports 36.
        int speakerCheckResult = 34;
        try {
            sendMsg(584, 1025, 36);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            // Speakerphone and maximum voice-call volume are set only when speakerphone was off;
            // if it was already on, nothing changes and 34 is still reported.
            if(!audioManager.isSpeakerphoneOn()){
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
            sendMsg(584, 1024,34);
        }catch (Exception e){
            e.printStackTrace();
            sendMsg(584, 1024,36);
            speakerCheckResult = 36;
        }
        return speakerCheckResult;
    }

    /**
     * 检测光传感器
     * @return
     */
    @Override
    public int checkLightSensor(){
        sendMsg(585, 1025, 36);
        SensorManager sensorManager = (SensorManager) context.getSystemService(
                Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // A missing sensor finishes at once with 36; otherwise the check finishes only when the
        // listener below receives a reading.
        if(lightSensor == null){
            sendMsg(585, 1024,36);
        }else {
            sensorManager.registerListener(new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    float acc = event.accuracy;
                    float lux = event.values[0];
                    Log.i(TAG,"光感值 acc = "+acc+",lux = "+lux);
                    // The first reading alone decides the result and its value is only logged; the
                    // listener removes itself, so later readings send nothing.
                    sendMsg(585, 1024,34);
                    sensorManager.unregisterListener(this);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            },lightSensor,SensorManager.SENSOR_DELAY_NORMAL);
        }
        // The return value says nothing about the outcome, which arrives later through sendMsg.
        return 0;
    }

    /**
     * 检测陀螺仪
     * @return
     */
    @Override
    public int checkGyroscope(){
        sendMsg(586, 1025, 36);
        SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // Returns 36 only for a missing sensor and 0 otherwise; as with the light sensor, 34 is
        // sent from the first sensor event.
        int gyroscopeCheckResult = 0;
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if(gyroscope == null){
            MLog.i(TAG,"gyroscope = "+gyroscope);
            sendMsg(586, 1024,36);
            gyroscopeCheckResult = 36;
        }else {
            sensorManager.registerListener(new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    float acc = event.accuracy;
                    float lux = event.values[0];
                    Log.i(TAG,"陀螺仪 acc = "+acc+",lux = "+lux);
                    sendMsg(586, 1024,34);
                    sensorManager.unregisterListener(this);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            },gyroscope,SensorManager.SENSOR_DELAY_NORMAL);
        }
        return gyroscopeCheckResult;
    }

    /**
     * 检查摄像头
     * @return
     */
    @Override
    public int checkCamera(){
        // The permission request and the scan start together; a denial makes
        // onRequestPermissionsResult cancel the photo and report 36, a grant calls initCamera
        // again.
        checkPermission(Manifest.permission.CAMERA,23);
        // runOnUiThread moves the TakePhoto calls off the io thread that check() uses.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendMsg(587, 1025, 36);
                takePhoto.setTakePhotoCallBack(new TakePhoto.TakePhotoCallBack() {
                    @Override
                    public void isCameraOk(boolean isCameraOk, int cameraAmount) {

                        int cameraCheckResult = 36;
                        // cameraAmount is not used; only isCameraOk chooses between 34 and 36.
                        if(isCameraOk){
                            cameraCheckResult = 34;
                        }else {
                            cameraCheckResult = 36;
                        }
                        sendMsg(587, 1024, cameraCheckResult);
                    }
                });
                takePhoto.startScan();
            }
        });
        return 0;
    }

    /**
     * 检测电话接打
     * @return
     */
    @Override
    public int checkTelephone(){
        // The outcome is left to onActivityResult, which reports telephoneCheckResult when the
        // dialer returns.
        sendMsg(588, 1025, 36);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MLog.i(TAG,"是否运行在主线程中");
                // ACTION_DIAL only pre-fills the dialer with a fixed tel: URI; the user has to
                // place the call.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:10086"));
                context.startActivityForResult(dialIntent,REQUEST_CODE_TELEPHONE);
            }
        });
        return 0;
    }

    /**
     * 检测权限
     * @param permission
     * @param requestCode
     */
    private void  checkPermission(String permission,int requestCode){
        // Asks only when not yet granted and returns at once; the answer arrives later in
        // onRequestPermissionsResult.
        int permisionResult = ContextCompat.checkSelfPermission(context,permission);
        if(permisionResult!= PackageManager.PERMISSION_GRANTED){
            //转入到权限申请界面
            ActivityCompat.requestPermissions(context,new String[]{permission},requestCode);
        }
    }

    /**
     * 权限申请结果监听回调
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

            // Only the first entry of the result is examined, and only the camera branch acts.
            if(permissions!=null&&permissions.length>0) {
                //WiFi权限申请结果
                if (Manifest.permission.ACCESS_WIFI_STATE.equals(permissions[0])) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    } else {

                    }
                } else if(Manifest.permission.BLUETOOTH.equals(permissions[0])){
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    } else {

                    }
                } else if(Manifest.permission.CAMERA.equals(permissions[0])){
                    // Denial also reports 1024 with 36, so the sequence still advances without a
                    // camera.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        takePhoto.initCamera();
                        MLog.i(TAG,"相机权限允许，再次启动相机.");
                    } else {
                        takePhoto.cancelTakePhoto();
                        //跳过该步
                        sendMsg(587, 1024, 36);
                    }
                }
                MLog.i(TAG, "permissions = " + permissions[0] + " grantResult = " + grantResults[0]);
            }
    }

    /**
     * Starts at 36 and is set to 34 only by the call-state listener; nothing in this class sets it
     * back.
     */
    private int telephoneCheckResult = 36;
    @Override
    public  void onActivityResult(int requestCode, int resultCode, Intent data) {
        MLog.i(TAG,"rquestCode = "+requestCode);
        // resultCode and data are ignored, so the reported result depends only on whether a
        // connected call was seen.
        switch (requestCode){
            case REQUEST_CODE_TELEPHONE:
                sendMsg(588, 1024, telephoneCheckResult);
                break;
        }
    }

    private PhoneReceiver phoneReceiver;
    @Override
    public void registerBroadcastReceiver(){
        // The null check makes repeat calls no-ops; the receiver is kept because
        // unregisterBroadcastReceiver needs its listener.
        if(phoneReceiver == null){
            phoneReceiver = new PhoneReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
            context.registerReceiver(phoneReceiver, intentFilter);
        }
    }
    @Override
    public void unregisterBroadcastReceiver() {
        // Must follow registerBroadcastReceiver and run once, since it dereferences phoneReceiver
        // and context; afterwards context is null, so every later sendMsg is dropped.
        context.unregisterReceiver(phoneReceiver);
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneReceiver.listener, PhoneStateListener.LISTEN_NONE);
        checkIndex = 0;
        checkWhat = 582;
        checkStatus = 1026;
        observerCheckInfo = null;
        statusBeanList.clear();
        context = null;
    }

    /**
     * Previous call state for the transition test in onCallStateChanged; it starts as
     * CALL_STATE_IDLE.
     */
    private int mOldState = TelephonyManager.CALL_STATE_IDLE;
    public class PhoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("action"+intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {//如果是去电
                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                Log.d(TAG,"call OUT:" + phoneNumber);
            }

            if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // Call-state updates reach the listener only after the first phone-state
                // broadcast, because registration happens here.
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        /**
         * Held by the receiver so unregisterBroadcastReceiver can pass the same object with
         * LISTEN_NONE.
         */
        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                int mCurrentState = TelephonyManager.CALL_STATE_IDLE;
                // Unrecognised states keep the default and count as CALL_STATE_IDLE.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        mCurrentState = TelephonyManager.CALL_STATE_IDLE;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        mCurrentState = TelephonyManager.CALL_STATE_RINGING;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        mCurrentState = TelephonyManager.CALL_STATE_OFFHOOK;
                        break;
                }
                MLog.i(TAG,"onCallStateChanged = "+mCurrentState);
                // With mOldState at CALL_STATE_IDLE, a CALL_STATE_OFFHOOK report sets
                // telephoneCheckResult to 34, which onActivityResult sends when the dialer
                // returns.
                if (mOldState == TelephonyManager.CALL_STATE_IDLE && mCurrentState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    MLog.i(TAG, "onCallStateChanged: 接通");
                    telephoneCheckResult = 34;
                } else if (mOldState == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentState == TelephonyManager.CALL_STATE_IDLE) {
                    MLog.i(TAG, "onCallStateChanged: 挂断");
                }
            }
        };

    }

    public ObserverCheckInfo getObserverCheckInfo() {
        return observerCheckInfo;
    }

    /**
     * Set before check() so progress messages reach it; with null the handler skips notifying.
     */
    public void setObserverCheckInfo(ObserverCheckInfo observerCheckInfo) {
        this.observerCheckInfo = observerCheckInfo;
    }


}
