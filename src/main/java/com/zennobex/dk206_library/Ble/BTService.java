/*
 * Runs one BLE link as a bound Android service. It opens a GATT connection to a device address,
 * finds a fixed service with a write characteristic and a notify characteristic, and bridges them
 * to the shared DataThread. GATT callbacks come in on a binder thread, and setMessage turns them
 * into message codes that the Handler replays as calls on the static listener. The required order
 * is onCreate, then btStartService, connection, service discovery and initCharacteristic, and
 * finally MSG_BT_THREAD_START, which starts the DataThread. Notified bytes go through readByte
 * into DataThread.read, and DataThread writes come back through sendData.
 */
package com.zennobex.dk206_library.Ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zennobex.dk206_library.Thread.DataThread;

import java.util.List;
import java.util.UUID;

public class BTService extends Service {

    private static final String TAG = "BTService";

    /**
     * Codes passed through setMessage to serviceHandler, which dispatches on them.
     */
    public static final int MSG_BT_CONNECTING = 0;
    public static final int MSG_BT_CONNECTED = 1;
    public static final int MSG_BT_DISCONNECT = 2;

    public static final int MSG_RELOAD_START = 3;
    public static final int MSG_RELOAD_SUCCESS = 4;

    public static final int MSG_BT_THREAD_START = 5;
    public static final int MSG_SAVE_MODE_SUCCESS = 9;


    private String address;

    private BluetoothAdapter btAdapter = null;
    private BluetoothDevice btDevice = null;
    private BluetoothGatt btGatt = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic readCharacteristic = null;


    private BTBinder btBinder;

    private int revCount = 0;
    /**
     * Static, so one listener is shared by every instance, and doDestroy clears it. It must be set
     * before btStartService posts the first message; a message that is handled after doDestroy
     * reaches no listener.
     */
    private static OnBtServiceListener mListener;

    private static UUID uuidServer = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    private static UUID uuidChar1 = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    private static UUID uuidChar2 = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");

    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor. Writing it is what
     * turns on notifications at the peripheral.
     */
    private static UUID uuidCCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The same DataThread instance the rest of the program gets from getSingleton. Stopping or
     * starting it here affects every user.
     */
    private DataThread dataThread = DataThread.getSingleton();

    public DataThread getDataThread(){
        return dataThread;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // Routes DataThread's outgoing writes and events into this service. It has to happen
        // before the thread is started by MSG_BT_THREAD_START.
        dataThread.setDataListener(dataListener);
        btBinder = new BTBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return btBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        doDestroy();
        super.onDestroy();
    }

    public void doDestroy() {
        btStopService();
        mListener = null;
        Log.i(TAG, "onDestroy");
    }

    public class BTBinder extends Binder {
        public BTService getService() {
            return BTService.this;
        }
    }

    public static void setOnBtServiceListener(OnBtServiceListener onBtServiceListener) {
        mListener = onBtServiceListener;
    }

    public interface OnBtServiceListener {
        public void onConnecting();
        public void onConnectedBle(boolean status);
        public void onThreadStart();
        public void onSaveModeSuccess();
        public void onCallModeSuccess();
        public void load(float progress);
        public void checkIdError();
    }

    public boolean isConnected() {
        return btStatus == BluetoothGatt.STATE_CONNECTED;
    }

    /**
     * Holds a BluetoothProfile state. 0 equals STATE_DISCONNECTED, so a fresh service takes the
     * first-connect branch in btDeviceOpen.
     */
    private int btStatus = 0;

    public void btStartService(String addr) {
        address = addr;
        Log.i(TAG, "btStartService - address: " + address);
        btDeviceOpen();
    }

    /**
     * Picks one of three paths. With no GATT handle and a disconnected state it starts a fresh
     * connectGatt. With an existing handle it reconnects and rediscovers services. Otherwise it
     * posts a disconnect.
     */
    public void btDeviceOpen() {
        setMessage(MSG_BT_CONNECTING);
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();

        // getRemoteDevice throws IllegalArgumentException if address is not a valid Bluetooth
        // address, so btStartService must get a well-formed one.
        btDevice = btAdapter.getRemoteDevice(address);

        // Do not scan for new devices
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }

        if (btGatt == null && btStatus == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, "try to connect with connectGatt");
            // autoConnect is false, so the stack tries a direct connection once rather than
            // waiting for the device to appear. The result arrives later in
            // onConnectionStateChange.
            btGatt = btDevice.connectGatt(this, false, btGattCallback);
            btStatus = BluetoothProfile.STATE_CONNECTING;
        } else if (btGatt != null) { // previously connected device.
            Log.i(TAG, "try to re-connect with connectGatt");
            btGatt.connect();
            btGatt.discoverServices();
        } else {
            Log.i(TAG, "status error!");
            setMessage(MSG_BT_DISCONNECT);
        }
    }


    /**
     * Drops both characteristics, disconnects a link that is up or coming up and releases the GATT
     * handle. It also stops the DataThread so no further writes reach sendData, then forces the
     * state back to disconnected so a later btDeviceOpen takes the fresh-connection path.
     */
    public void btDeviceClose() {
        Log.i(TAG, "设备关闭中...");
        if (writeCharacteristic != null) {
            writeCharacteristic = null;
        }
        if (readCharacteristic != null) {
            readCharacteristic = null;
        }
        if (btGatt != null) {
            if (btStatus != BluetoothProfile.STATE_DISCONNECTING && btStatus != BluetoothProfile.STATE_DISCONNECTED) {
                btGatt.disconnect();
            }
            btGatt.close();
            // Nulling the handle is what lets btDeviceOpen call connectGatt again instead of
            // reusing a closed object.
            btGatt = null;
        }
        dataThread.stop();
        btStatus = BluetoothGatt.STATE_DISCONNECTED;
    }


    public void btStopService() {
        Log.i(TAG, "btStopService");
        btDeviceClose();
    }

    /**
     * Called from onServicesDiscovered, so btGatt is non-null and its service list is filled. It
     * returns true only when the fixed service and both characteristics exist. Notification setup
     * does not affect the result.
     */
    public boolean initCharacteristic() {
        boolean result = false;
        List<BluetoothGattService> gattServices = btGatt.getServices();
        Log.i(TAG, gattServices.toString());

        displayGattServices(gattServices);
        // 获取蓝牙gatt服务和相应的特征

        BluetoothGattService gattService = btGatt.getService(uuidServer);
        // A device without this service cannot be used. Returning false makes the caller post a
        // disconnect.
        if (gattService == null) {
            return false;
        }


        writeCharacteristic = gattService.getCharacteristic(uuidChar1);
        readCharacteristic = gattService.getCharacteristic(uuidChar2);
        if (writeCharacteristic != null && readCharacteristic != null) {

            Log.i(TAG, "writeCharacteristic UUID: " + writeCharacteristic.getUuid());
            Log.i(TAG, "readCharacteristic UUID: " + readCharacteristic.getUuid());
            result = true;
            // Only the notify characteristic gets notifications. Incoming data then arrives
            // through onCharacteristicChanged.
            setCharacteristicNotification(readCharacteristic, true);
        }
        return result;
    }

    private void displayGattServices(List<BluetoothGattService> gattServices) {
        String uuid;

        // Loops through available GATT Services
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
            Log.i(TAG, "Service ID: " + gattService.getInstanceId() + " String: " + uuid);

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // Loops through available Characteristics
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                uuid = gattCharacteristic.getUuid().toString();
                Log.i(TAG, "Characteristic ID: " + gattCharacteristic.getInstanceId() + " String: " + uuid);
            }
        }
    }


    /**
     * Runs on a binder thread, not the main thread. Every state change that the listener must see
     * is therefore routed through setMessage.
     */
    BluetoothGattCallback btGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Only the connected and disconnected states update btStatus. Transitional states
            // leave it as it was.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                btStatus = newState;
                setMessage(MSG_BT_CONNECTED);

                // Service discovery is asynchronous. Its outcome arrives in onServicesDiscovered,
                // which decides whether the data thread starts.
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" +
                        btGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                btStatus = newState;
                setMessage(MSG_BT_DISCONNECT);
                Log.i(TAG, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {


                // Success is reported only after both characteristics are bound. That keeps
                // DataThread from starting while writeCharacteristic is still null.
                if (initCharacteristic()) {
                    setMessage(MSG_BT_THREAD_START);
                    Log.i(TAG, "onServicesDiscovered Success");
                } else {
                    setMessage(MSG_BT_DISCONNECT);
                    Log.i(TAG, "initCharacteristic Fail!");
                }
            } else {
                setMessage(MSG_BT_DISCONNECT);
                Log.i(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            switch (status){
                case BluetoothGatt.GATT_SUCCESS:
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    Log.i(TAG, "Gatt Write Fail!");
                    break;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    break;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    Log.i(TAG, "Gatt Write Not Permitted!");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Every notified packet is passed on whole. Framing across packets is left to
            // DataThread.read.
            readByte(characteristic.getValue());
        }


    };


    /**
     * Enabling notifications takes two steps: registering locally with btGatt, then writing
     * ENABLE_NOTIFICATION_VALUE to the CCCD on the device. A missing descriptor posts a
     * disconnect, but initCharacteristic's return value stays the same.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        boolean result = btGatt.setCharacteristicNotification(characteristic, enabled);
        if (result) {
            Log.i(TAG, "设置通知成功！");
        } else {
            Log.i(TAG, "设置通知失败！");
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuidCCCD);
        Log.i(TAG, "descriptor: " + descriptor);
        if (descriptor != null) {

            Log.i(TAG, "write descriptor: " + descriptor.getUuid().toString());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            btGatt.writeDescriptor(descriptor);
        } else {
            setMessage(MSG_BT_DISCONNECT);
        }

    }

    /**
     * Synchronized because it is called both from GATT callbacks and from service methods.
     * Message.obtain takes a pooled message rather than allocating one.
     */
    private synchronized void setMessage(int msg) {
        Message message = Message.obtain();
        message.what = msg;
        serviceHandler.sendMessage(message);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the service, which
     * for a Service is the main thread. So listener calls made here run on the main thread.
     */
    private Handler serviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BT_CONNECTING:
                    if (mListener != null) {
                        mListener.onConnecting();
                    }
                    break;
                case MSG_BT_CONNECTED:
                    if (mListener != null) {
                        mListener.onConnectedBle(true);
                    }
                    break;
                case MSG_BT_DISCONNECT:
                    if (mListener != null) {
                        mListener.onConnectedBle(false);
                    }
                    btConnect(msg.what);
                    break;
                case MSG_BT_THREAD_START:
                    // Starts the shared thread only once the characteristics are ready, since its
                    // writes go straight to sendData.
                    dataThread.start();
                    if (mListener != null) {
                        mListener.onThreadStart();
                    }
                    break;
                case MSG_SAVE_MODE_SUCCESS:
                    if (mListener != null) {
                        mListener.onSaveModeSuccess();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * DataThread's callbacks. Unlike the handler path, these call the listener directly on
     * whatever thread DataThread uses, and they check for null first.
     */
    private DataThread.DataListener dataListener = new DataThread.DataListener() {
        public void writeData(byte[] data, int num) {
            // Every DataThread write ends up in sendData, which drops it unless the link is
            // connected.
            sendData(data, num);
        }

        public void readData(byte[] data, int num) {
        }

        public void load(float loadProgress) {
            if (mListener!=null) {
                mListener.load(loadProgress);
            }
        }

        public void timeOut() {
            // A DataThread timeout tears down the whole link, stopping the thread itself, then
            // reports disconnected without going through serviceHandler.
            btDeviceClose();
            if (mListener!=null){
                mListener.onConnectedBle(false);
            }
        }

        @Override
        public void saveModeSuccess(int mode) {
            if (mListener!=null){
                mListener.onSaveModeSuccess();
            }
        }

        @Override
        public void callModeSuccess(int mode) {
            if (mListener!=null){
                mListener.onCallModeSuccess();
            }
        }

        @Override
        public void checkIdError() {
            if (mListener!=null) {
                mListener.checkIdError();
            }
        }
    };

    /**
     * Runs on MSG_BT_DISCONNECT: closes the stale link and stops the data thread, so the next
     * btStartService opens a fresh connection to the address it is given.
     */
    public void btConnect(int n) {
        btDeviceClose();
    }

    /**
     * Builds a hex dump purely for logging, then hands the full notification buffer to
     * DataThread.read from offset 0.
     */
    private void readByte(byte[] buffer) {
        String Stemp = "";
        for (int i = 0; i < buffer.length; i++) {
            Stemp = Stemp + String.format("0x%x ", buffer[i]);

        }
        Log.i(TAG, "readByte: " + Stemp);

        dataThread.read(buffer, 0, buffer.length);
    }

    /**
     * Writes the first count bytes of buffer as a sequence of characteristic writes of at most 20
     * bytes each. When the link is not connected the data is logged and discarded.
     */
    public void sendData(byte[] buffer, int count) {
        String Stemp = "";
        for (int i = 0; i < count; i++) {
            Stemp = Stemp + String.format("0x%x ", buffer[i]);
        }
        Log.i(TAG, "sendData: " + Stemp);

        if (btStatus == BluetoothProfile.STATE_CONNECTED) {
            // Split into 20-byte chunks for the BLE characteristic
            int num = 0;
            // Ceiling division. Count 45 gives num 3 (chunks of 20, 20, 5), count 40 gives 2 full
            // chunks, and count 0 gives 0, so nothing is written.
            if (count % 20 == 0) {
                num = count / 20;
            } else {
                num = count / 20 + 1;
            }
            byte[] charBuffer = null;
            for (int i = 0; i < num; i++) {
                if (i > 0) {
                    try {
                        // Pauses 50 ms between chunks instead of waiting for
                        // onCharacteristicWrite. This blocks the calling thread, so a 45-byte send
                        // takes at least 100 ms.
                        Thread.currentThread().sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only the last chunk can be short, and only when count is not a multiple of 20.
                // For count 45 the final write copies bytes 40 to 44.
                if ((i == num - 1) && (count % 20 > 0)) {
                    charBuffer = new byte[count % 20];
                    System.arraycopy(buffer, i * 20, charBuffer, 0, count % 20);
                    Log.i(TAG, "sendBuffer len: " + (count % 20));
                    writeCharacteristic.setValue(charBuffer);
                    btGatt.writeCharacteristic(writeCharacteristic);
                } else {
                    charBuffer = new byte[20];
                    System.arraycopy(buffer, i * 20, charBuffer, 0, 20);
                    Log.i(TAG, "sendBuffer len: 20" );
                    writeCharacteristic.setValue(charBuffer);
                    btGatt.writeCharacteristic(writeCharacteristic);
                }
            }
        }
    }

}
