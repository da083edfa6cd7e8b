/*
 * Runs the device control screen: a main fragment and an advanced settings fragment share one
 * container and are switched with hide and show, while a toggle button drives a Bluetooth link
 * through a bound BTService. ServiceOperator binds the service in onCreate and unbinds it in
 * onDestroy, and btService is filled in only when binding completes. A connect tap goes to
 * btReady, then either the enable-Bluetooth request or the device list dialog, then
 * btStartService. The service listener then reports connecting, connection, thread start (machine
 * ID write and full data load), load progress and ID errors. UI helpers post their work to a
 * Handler created with the activity, so the callbacks may call them from any thread.
 */
package com.zennobex.dk206m_zennobex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zennobex.dk206_library.Ble.BTService;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Dialog.BTDeviceListDialog;
import com.zennobex.dk206m_zennobex.Dialog.LoadingDialog;
import com.zennobex.dk206m_zennobex.Dialog.PasswordDialog;
import com.zennobex.dk206m_zennobex.Fragment.AdvancedFragment;
import com.zennobex.dk206m_zennobex.Fragment.MainFragment;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.preference.MyPreference;

public class MainActivity extends FragmentActivity implements View.OnClickListener {


    private final String TAG = MainActivity.class.getSimpleName();
    private Context context;

    private ToggleButton bleBtn;
    private TextView titleView;
    private Button advancedBtn;

    public MainFragment mainFragment;
    public AdvancedFragment advancedFragment;

    private LoadingDialog loadingDialog;

    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected. The connect toggle takes
     * a missing service as not connected; every other use in this class dereferences it directly,
     * so those uses rely on binding having already completed.
     */
    public BTService btService;
    /**
     * Owns the ServiceConnection. It is started in onCreate and stopped in onDestroy, and that
     * pairing must stay matched.
     */
    private ServiceOperator serviceOperator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both screens are built anew below, so the ones saved with an earlier instance are not
        // restored on top of them.
        super.onCreate(null);
        context = this;

        setContentView(R.layout.activity_main);
        bleBtn = findViewById(R.id.btn_dev_connect);
        bleBtn.setOnClickListener(this);

        titleView = findViewById(R.id.tv_title);
        advancedBtn = findViewById(R.id.btn_advanced_set);
        advancedBtn.setOnClickListener(this);

        //初始化各个Fragment
        mainFragment = new MainFragment();                                     //仅仅实例化，
        advancedFragment = new AdvancedFragment();
        //开启事物
        FragmentManager fragmentManager = getSupportFragmentManager();  //Fragment管理器
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //全部添加到布局中，先隐藏高级设置界面
        transaction.add(R.id.fl_contain, mainFragment).add(R.id.fl_contain, advancedFragment).hide(advancedFragment).commit();

        //第一步，开启后台服务，绑定，获得service实例，通过其去调用服务
        serviceOperator = new ServiceOperator(this);
        // Binding is asynchronous, so btService is still null when this returns.
        serviceOperator.startService();

        // On API 23 and above, requests fine and then coarse location at runtime, each in its own
        // request with code 1.
        requestLocationPermission(this);  // 申请定位权限


    }

    @Override
    protected void onDestroy() {
        serviceOperator.stopService();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_advanced_set:
                //需要密码时，先显示密码界面
                if (MyPreference.isShowPasswordDialog()) {
                    PasswordDialog passwordDialog = new PasswordDialog(this);
                    passwordDialog.show();
                    // 监听密码正确与否，进行相应的界面弹出
                    passwordDialog.setOnCheckPasswordListener(new PasswordDialog.OnCheckPasswordListener() {
                        @Override
                        public void checkPasswordSuccess() {// 密码正确
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.hide(mainFragment).show(advancedFragment).commit();
                            // The advanced button is only a way into the advanced screen, so it is
                            // hidden there; the back key in onKeyDown makes it visible again.
                            advancedBtn.setVisibility(View.GONE);
                        }

                        @Override
                        public void checkPasswordFail() {//密码错误
                            showToast(R.string.password_error);
                        }
                    });
                } else {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.hide(mainFragment).show(advancedFragment).commit();
                    advancedBtn.setVisibility(View.GONE);
                }

                break;

            case R.id.btn_dev_connect:
                // When not connected, the checked state is left to be set later by the device
                // dialog, the enable-Bluetooth result or onConnectedBle. When connected, the link
                // is stopped and the toggle is unchecked right away.
                if (btService == null || !btService.isConnected()) {
                    serviceOperator.btReady();
                } else {
                    btService.btStopService();
                    bleBtn.setChecked(false);
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded, and onBtResult acts only on REQUEST_ENABLE_BT.
        serviceOperator.onBtResult(requestCode, resultCode, data);
    }

    //Android 6.0 及以上申请定位权限
    public void requestLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed (true is returned), so it never finishes the activity. On the
        // main screen it asks to exit; on the advanced screen it returns to the main screen. Since
        // exactly one fragment is visible, only one branch runs.
        boolean isDown = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {         //back键监听
            if (!mainFragment.isHidden()) {
                exitDialogShow();
            }
            if (!advancedFragment.isHidden()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.hide(advancedFragment).show(mainFragment).commit();
                advancedBtn.setVisibility(View.VISIBLE);
                // Restores the main title, because the advanced screen can change it through
                // setTitle.
                titleView.setText(R.string.main);
            }
        } else {
            isDown = super.onKeyDown(keyCode, event);
        }
        return isDown;
    }

    public void exitDialogShow() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.exit_warn));
        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Ends the whole process directly instead of finishing the activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Creates the dialog lazily and re-shows it if it was hidden. A null msg keeps the current
     * text, and progress of 0 or less leaves the bar untouched, so callers pass -1 for a text-only
     * update.
     */
    public void showLoadingDialog(final String msg, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(context);
                    loadingDialog.show();
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                if (msg != null) {
                    loadingDialog.setText(msg);
                }
                if (progress > 0) {
                    loadingDialog.setProgress(progress);
                }
            }
        });
    }

    public void dismissLoadDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Cleared so the next showLoadingDialog builds a new dialog instead of reusing a
                // dismissed one.
                loadingDialog = null;
            }
        });
    }

    public void showToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToast(final int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void updateUi() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mainFragment.updateUi();
                advancedFragment.updateUi();
            }
        });
    }

    /**
     * Created during construction, so posted Runnables run on the thread that built the activity.
     */
    Handler handler = new Handler();

    //----------Bluetooth---------蓝牙---------------------------------------------------------
    BTService.OnBtServiceListener onBtServiceListener = new BTService.OnBtServiceListener() {
        @Override
        public void onConnecting() {
            showLoadingDialog(context.getResources().getString(R.string.dev_connecting), -1);
        }

        @Override
        public void onConnectedBle(final boolean isConnected) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Keeps the toggle in step with the real link state. On success, the dialog
                    // text switches to reloading, and that dialog stays open until load reaches 1
                    // or checkIdError closes it.
                    bleBtn.setChecked(isConnected);
                    if (isConnected) {
                        showToast(R.string.dev_connect_ok);
                        showLoadingDialog(context.getResources().getString(R.string.reloading), -1);
                    } else {
                        dismissLoadDialog();
                        showToast(R.string.dev_connect_fail);
                    }
                }
            });

        }

        @Override
        public void onThreadStart() {//检测机器ID和获取所有设定值

            Log.i(TAG, "onThreadStart: 线程开始  加载数据 ");
            // Order matters: the data thread first receives the address and expected machine ID,
            // then the ID read is written, then all setting addresses are queued for loading. A
            // mismatched ID is reported through checkIdError.
            btService.getDataThread().setMachineAddress(ADDRESS_ID.ID_Machine_Type.ordinal());     //设置地址
            btService.getDataThread().setMachineId(Utils.MACHINE_ID);
            btService.getDataThread().write(Utils.readMachineId());     //写机器ID
            btService.getDataThread().loadData(Utils.readAllAddress());     //读取所有的设定值地址

        }

        @Override
        public void checkIdError() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(R.string.dev_connect_fail);
                    // Closes the device link, unchecks the toggle and drops the loading dialog so
                    // the UI shows no connection.
                    btService.btDeviceClose();
                    bleBtn.setChecked(false);
                    dismissLoadDialog();
                }
            });
        }

        @Override
        public void load(float progress) {
            Log.i(TAG, "load: 进度：" + progress);
            // Progress arrives as a fraction and is turned into a percent; for example, 0.42f
            // becomes 42. At 1 or more, the show, dismiss and refresh Runnables are posted in that
            // order, so the dialog briefly shows 100 before it closes and both fragments redraw.
            showLoadingDialog(context.getResources().getString(R.string.reloading), (int) (progress * 100));
            if (progress >= 1) {
                showToast(R.string.reloading_ok);
                dismissLoadDialog();
                updateUi();
            }
        }

        @Override
        public void onSaveModeSuccess() {

        }

        @Override
        public void onCallModeSuccess() {       //CALL 成功时开启reload
            // Passing 0 sets only the text, because showLoadingDialog applies progress only above
            // 0. The bar keeps its old value until the reload's first load callback.
            showLoadingDialog(context.getResources().getString(R.string.reloading), 0);
            btService.getDataThread().loadData(Utils.readAllAddress());

        }
    };

    /**
     * An inner class, so it reads and writes the activity's btService, bleBtn and helper methods
     * directly.
     */
    public class ServiceOperator {
        private Context context;

        public ServiceOperator(Context context) {
            this.context = context;
        }

        /**
         * The only request code that onBtResult handles; it also tags the enable-Bluetooth intent
         * in btReady.
         */
        public static final int REQUEST_ENABLE_BT = 1;
        public static final int REQUEST_CONNECT_DEVICE = 2;

        private ServiceConnection sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {       //主Activitiy绑定
                // Casts the binder to BTService.BTBinder to get the service instance.
                btService = ((BTService.BTBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {             //主Activitiy解绑
                Log.i(TAG, "onServiceDisconnected Service: " + btService.toString());
                btService = null;
            }
        };

        public void startService() {
            Intent intent = new Intent(context, BTService.class);       //蓝牙连接服务
            MainActivity.this.bindService(intent, sc, BIND_AUTO_CREATE);        //绑定并自动创建后台服务
            // The listener is set on the BTService class itself, right after the bind call,
            // without waiting for binding to finish.
            BTService.setOnBtServiceListener(onBtServiceListener);
        }

        public void stopService() {
            // Undoes the bindService call made in startService.
            MainActivity.this.unbindService(sc);        //解绑
        }

        //初始化蓝牙
        private void btReady() {
            // 获取本地蓝牙适配器，即蓝牙设备
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null default adapter means the device has no Bluetooth, so only a toast is shown
            // and the toggle keeps its state.
            if (btAdapter == null) {
                // 说明本地蓝牙不可用
                showToast(getResources().getString(R.string.bt_useless));
            } else if (!btAdapter.isEnabled()) {//蓝牙没开启
                //打开蓝牙：创建打开蓝牙的Action  Intent对象  以 REQUEST_ENABLE_BT为标记
                Intent btEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer comes back through onActivityResult to onBtResult under this
                // code.
                startActivityForResult(btEnableIntent, REQUEST_ENABLE_BT);
            } else {
                showBTDeviceListDialog();
                showToast(getResources().getString(R.string.bt_opened));
            }
        }

        // 以 REQUEST_ENABLE_BT为标记
        private void onBtResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_ENABLE_BT:             //接受到标记为enable_bt的返回信息
                    // 如果是运行Enable Bt命令后返回的数据
                    if (resultCode == Activity.RESULT_OK) { // 运行成功后的响应代码是RESULT_OK
                        showBTDeviceListDialog();
                        showToast(getResources().getString(R.string.bt_open_successful));
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        bleBtn.setChecked(false);
                        showToast(getResources().getString(R.string.bt_open_fail));
                    }
                    break;
            }
        }

        private void showBTDeviceListDialog() {
            BTDeviceListDialog btDeviceListDialog = new BTDeviceListDialog(context);
            btDeviceListDialog.setOnSearchBTDeviceListener(new BTDeviceListDialog.OnSearchBTDeviceListener() {

                @Override
                public void cancel() {
                    bleBtn.setChecked(false);
                }

                @Override
                public void connect(String address) {
                    // A null address means no device was picked, so the toggle is unchecked;
                    // otherwise the connection starts and the toggle is checked until
                    // onConnectedBle reports the outcome.
                    if (address != null) {
                        btService.btStartService(address);
                        showLoadingDialog(context.getResources().getString(R.string.dev_connecting), -1);
                        bleBtn.setChecked(true);
                    } else {
                        bleBtn.setChecked(false);
                    }
                }
            });
            btDeviceListDialog.show();
        }

    }

}
