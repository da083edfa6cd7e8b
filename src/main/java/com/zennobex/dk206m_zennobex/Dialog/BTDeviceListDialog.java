/*
 * Shows a dialog that scans for Bluetooth LE devices for 30 seconds, lists each one with its name,
 * signal strength and address, and hands the chosen address to an OnSearchBTDeviceListener. On
 * creation it asks for the A2DP profile proxy and posts MSG_DO_DISCOVERY to serviceHandler, which
 * starts the scan through doDiscovery. If the proxy reports a device already connected over A2DP,
 * it registers mReceiver for ACL disconnection and calls the profile's disconnect method by
 * reflection. The receiver then queues another discovery message after 200 ms. Every way out of
 * the dialog goes through dismiss, which runs doDestroy once to stop the scan, close the proxy,
 * unregister the receiver and drop pending handler work.
 */
package com.zennobex.dk206m_zennobex.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zennobex.dk206m_zennobex.R;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class BTDeviceListDialog extends Dialog {

    /**
     * The only message code serviceHandler acts on; any other code is ignored.
     */
    public static final int MSG_DO_DISCOVERY = 0;
    private static final String TAG = "BTDeviceListDialog";

    private BluetoothAdapter mBtAdapter;

    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    private BluetoothA2dp a2dp = null;
    /**
     * Devices the A2DP proxy reported as connected; only the first entry is used.
     */
    private List<BluetoothDevice> connectedDevices;

    private Activity activity;
    private Context context;

    /**
     * True between startLeScan and the matching stopLeScan, so the scan is started at most once
     * and stopped only while it runs.
     */
    private boolean isScanning;
    /**
     * Set by the first MSG_DO_DISCOVERY that is handled; while it stays true, later discovery
     * messages do not call doDiscovery.
     */
    private boolean isDoDiscovery;
    /**
     * Lets doDestroy unregister mReceiver only when it was registered, because unregistering an
     * unknown receiver throws IllegalArgumentException.
     */
    private boolean isReceiverRegistered;
    /**
     * Makes doDestroy clean up only once, although dismiss can be reached from the cancel button,
     * the cancel listener and an item click.
     */
    private boolean isDoDestroy;

    TextView tvTitle;

    /**
     * Devices that already have a row, so a device reported more than once during a scan is listed
     * once.
     */
    private ArrayList<BluetoothDevice> mLeDevices;

    private OnSearchBTDeviceListener onSearchBTDeviceListener = null;

    /**
     * The first device from the A2DP connected list, the one disconnected before scanning.
     */
    private BluetoothDevice mBtDevice;

    public void setOnSearchBTDeviceListener(OnSearchBTDeviceListener onSearchBTDeviceListener) {
        this.onSearchBTDeviceListener = onSearchBTDeviceListener;
    }

    /**
     * The context must be an Activity: the cast fails otherwise, and the receiver is registered
     * and unregistered through that Activity.
     */
    public BTDeviceListDialog(@NonNull Context context) {
        super(context, R.style.dialog);
        this.context = context;
        activity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btdevice_list);

        // Rows are plain strings that end with the device address; the click listener relies on
        // that layout.
        mNewDevicesArrayAdapter = new ArrayAdapter<>(context, R.layout.item_btdevice);

        mLeDevices = new ArrayList<>();

        tvTitle = findViewById(R.id.tv_title);
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSearchBTDeviceListener != null) {
                    onSearchBTDeviceListener.cancel();
                }
                dismiss();
            }
        });
        // Cancelling the dialog, for example with the back key, reports cancel to the listener
        // just like the cancel button.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onSearchBTDeviceListener != null) {
                    onSearchBTDeviceListener.cancel();
                }
                dismiss();
            }
        });

        // Get the local Bluetooth adapter
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();

        // The proxy arrives later through btProfileListener and is closed again in doDestroy.
        mBtAdapter.getProfileProxy(context, btProfileListener, BluetoothProfile.A2DP);

        // Flag
        isDoDiscovery = false;
        isScanning = false;
        isReceiverRegistered = false;
        isDoDestroy = false;

        // Start discovery
        setMessage(MSG_DO_DISCOVERY);
    }

    /**
     * Wraps the code in a pooled Message and queues it on serviceHandler, so discovery always
     * starts on the handler's thread, even when a callback requests it.
     */
    private synchronized void setMessage(int msg) {
        Message message = Message.obtain();
        message.what = msg;
        serviceHandler.sendMessage(message);
    }

    /**
     * Disconnects a connected A2DP device before discovery, or starts discovery directly.
     */
    private BluetoothProfile.ServiceListener btProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile mProfile) {
            Log.i(TAG, "onServiceConnected profile: " + profile);
            // A proxy that arrives after the dialog closed is released at once, as doDestroy
            // would have done.
            if (isDoDestroy) {
                mBtAdapter.closeProfileProxy(profile, mProfile);
                return;
            }
            connectedDevices = mProfile.getConnectedDevices();
            if (profile == BluetoothProfile.A2DP) {
                a2dp = (BluetoothA2dp) mProfile;
                if (!connectedDevices.isEmpty()) {
                    mBtDevice = connectedDevices.iterator().next();
                    Log.i(TAG, "connectedDevices: " + mBtDevice.getName());
                    // Only a device in STATE_CONNECTED is disconnected; any other state of the
                    // first device leaves things as they are.
                    if (a2dp.getConnectionState(mBtDevice) == BluetoothA2dp.STATE_CONNECTED) {
                        // Make sure do discovery when the ACL is disconnected.
                        Log.i(TAG, "A2DP Connected!");
                        // The receiver is registered before the disconnect call, so the ACL
                        // disconnection broadcast that the call causes is not missed.
                        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                        activity.registerReceiver(mReceiver, filter);
                        isReceiverRegistered = true;
                        // Invokes the hidden method to disconnect.
                        try {
                            // disconnect is looked up by name on the proxy's runtime class; any
                            // reflection failure is only printed.
                            a2dp.getClass().getMethod("disconnect", BluetoothDevice.class).invoke(a2dp, mBtDevice);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // No A2DP device is connected, so discovery can be requested at once; onCreate
                    // has already queued one such message as well.
                    setMessage(MSG_DO_DISCOVERY);
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.i(TAG, "onServiceDisconnected profile: " + profile);
        }
    };

    /**
     * Handles the discovery message.
     */
    private Handler serviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The isDoDiscovery guard limits this dialog to one call of doDiscovery, however many
            // messages arrive.
            switch (msg.what) {
                case MSG_DO_DISCOVERY:
                    if (!isDoDiscovery) {
                        isDoDiscovery = true;
                        doDiscovery();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Duration of one LE scan.
     */
    private static final long SCAN_PERIOD = 30 * 1000L;

    /**
     * Removing all callbacks and messages also cancels the pending 30 second stop runnable and any
     * 200 ms restart from mReceiver, so neither runs after the dialog is gone.
     */
    private void doDestroy() {
        if (!isDoDestroy) {
            isDoDestroy = true;
            Log.i(TAG, "doDestroy");
            // If we're already discovering, stop it
            if (mBtAdapter != null && isScanning) {
                isScanning = false;
                mBtAdapter.stopLeScan(mLeScanCallback);
            }
            // Close proxy connection after use.
            if (a2dp != null) {
                mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            }
            // Unregister broadcast listeners
            if (isReceiverRegistered) {
                activity.unregisterReceiver(mReceiver);
            }
            // Clear message
            serviceHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        Log.i(TAG, "doDiscovery");
        tvTitle.setText(context.getResources().getString(R.string.device_searching));
        if (!isScanning) {
            // The stop is scheduled before the scan starts. After 30000 ms it stops the scan,
            // resets the title and, if no device row was added, adds the no-new-device text as a
            // row.
            serviceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "doDiscovery finish!!!");
                    isScanning = false;
                    mBtAdapter.stopLeScan(mLeScanCallback);
                    tvTitle.setText(context.getResources().getString(R.string.select_device));
                    // If no devices is found
                    if (mNewDevicesArrayAdapter.getCount() == 0) {
                        String noDevices = context.getResources().getString(R.string.no_new_device);
                        mNewDevicesArrayAdapter.add(noDevices);
                    }
                }
            }, SCAN_PERIOD);
            isScanning = true;
            mBtAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Implements LeScanCallback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Each result is posted through a new Handler before mLeDevices and the adapter are
            // touched. BluetoothDevice equality compares addresses, so contains finds a device
            // that was seen before.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!mLeDevices.contains(device)) {
                        mLeDevices.add(device);
                        // For a device named Speaker at -60 dB the row is "Speaker     RSSI:
                        // -60dB", then a line break, then its MAC address.
                        mNewDevicesArrayAdapter.add(device.getName() + "     RSSI: " + rssi + "dB\n" + device.getAddress());
                        Log.i(TAG, device.getName() + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    /**
     * Invoked when OnItemClickListener is triggered
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Get the device MAC address, which is the last 17 chars in the View
            String info = ((TextView) v).getText().toString();
            // The no-device row names no device, so tapping it connects to nothing.
            if (info.equals(context.getResources().getString(R.string.no_new_device))) {
                return;
            }
            // A MAC address in the usual form has six two-digit hex groups joined by five colons,
            // 6*2+5 = 17 characters, and every device row ends with one.
            String address = info.substring(info.length() - 17);

            // Cancel discovery as we are going to connect to the device
            // Make sure we are in discovery phase
            if (mBtAdapter != null && isScanning) {
                isScanning = false;
                mBtAdapter.stopLeScan(mLeScanCallback);
            }
            if (null != onSearchBTDeviceListener) {
                onSearchBTDeviceListener.connect(address);
            }

            dismiss();
        }
    };

    /**
     * The BroadcastReceiver that listens for the ACL disconnection
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action is registered, but the check keeps other broadcasts from restarting
            // discovery.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.i(TAG, "A2DP Disconnected!");
                // Restart discovery shortly after the ACL is disconnected.
                serviceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMessage(MSG_DO_DISCOVERY);
                    }
                }, 200);
            }
        }
    };

    @Override
    public void dismiss() {
        // doDestroy runs before super.dismiss, so the scan, proxy and receiver are released
        // whichever path closed the dialog.
        doDestroy();
        super.dismiss();
    }

    /**
     * connect receives the 17-character address from the chosen row; cancel is called when the
     * user closes the dialog without choosing.
     */
    public interface OnSearchBTDeviceListener {
        void connect(String address);

        void cancel();
    }
}
