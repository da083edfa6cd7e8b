/*
 * Stand-in for the DSP audio processor, which is a device and is not rebuilt here. It plays the
 * device's side of the Bluetooth LE link over Robolectric's Bluetooth shadows: it advertises to the
 * app's LE scan, accepts the GATT connection, offers the service the app looks for (write
 * characteristic ae01, notify characteristic ae02 with its 0x2902 descriptor), rebuilds frames from
 * the app's 20-byte writes, drops those whose CRC is wrong and answers the rest from its own
 * register memory, one memory and one 20-byte name per mode. It prints each frame it handles.
 * As a Bluetooth stack does, it reports the link's state changes a moment later, and none once the
 * app has closed the link. On request it drops the link or stops answering.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.zennobex.dk206_library.Utils.DataComUtil;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class DspDevice {
    static final UUID SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int MODES = 8;
    static final int NAME_LEN = 20;
    static final int BLOCK = 100;

    public final String name;
    public final String address;
    private final int rssi;
    /** Where the frames are printed; null keeps the device quiet. */
    public PrintStream log = System.out;

    private final int[][] memory = new int[MODES + 1][8192];
    private final byte[][] modeNames = new byte[MODES + 1][NAME_LEN];
    private volatile int mode = 1;
    private volatile boolean answering = true;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt shadowGatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public DspDevice(String name, String address, int rssi, int machineType) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        for (int m = 1; m <= MODES; m++) {
            memory[m][ADDRESS_ID.ID_Machine_Type.ordinal()] = machineType;
            memory[m][ADDRESS_ID.ID_M0_16.ordinal()] = m;
            setModeName(m, "MODE " + m);
        }
    }

    /** Brings the device into range of the phone's adapter: it advertises once a second. */
    public void install() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(device, rssi, new byte[0]);
                }
                main.postDelayed(this, 1000);
            }
        });
    }

    public int getValue(int mode, int address) {
        return memory[mode][address];
    }

    public void setValue(int mode, ADDRESS_ID id, int value) {
        memory[mode][id.ordinal()] = value;
    }

    public int getMode() {
        return mode;
    }

    public String getModeName(int mode) {
        return new String(modeNames[mode], StandardCharsets.US_ASCII);
    }

    public void setModeName(int mode, String name) {
        byte[] bytes = Arrays.copyOf((name + "                    ").getBytes(StandardCharsets.US_ASCII), NAME_LEN);
        modeNames[mode] = bytes;
    }

    /** The link goes down from the device's side, as when it is switched off. */
    public void dropLink() {
        print("drops the link");
        shadowGatt.notifyDisconnection(address);
    }

    /** The device stays connected but answers nothing more until the next connection. */
    public void stopAnswering() {
        print("stops answering");
        answering = false;
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowGatt = Shadow.extract(newGatt);
        app = shadowGatt.getGattCallback();
        answering = true;
        received.reset();

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);

        // The device sees the app's writes through the callback that the shadow reports them to.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // A Bluetooth stack reports the change a moment later, and no longer once the app
                // has closed the link.
                main.post(() -> {
                    if (!((ShadowBluetoothGatt) Shadow.extract(g)).isClosed()) {
                        app.onConnectionStateChange(g, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                receive(characteristic.getValue());
            }
        });
        print("accepts a connection");
        // The link comes up a moment after connectGatt returns, as a radio link does.
        main.postDelayed(() -> shadowGatt.notifyConnection(address), 100);
    }

    private synchronized void receive(byte[] chunk) {
        if (!answering) {
            return;
        }
        received.write(chunk, 0, chunk.length);
        byte[] buf = received.toByteArray();
        int start = 0;
        while (start < buf.length) {
            if (buf[start] != DataComUtil.FRAME_HEAD) {
                start++;
                continue;
            }
            if (buf.length - start < 2) {
                break;
            }
            int total = (buf[start + 1] & 0xff) + 2;
            if (buf.length - start < total) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buf, start, start + total);
            if (total >= 5 && DataComUtil.check_packet(frame, total)) {
                handle(frame);
                start += total;
            } else {
                print("drops a frame with a bad CRC");
                start++;
            }
        }
        received.reset();
        received.write(buf, start, buf.length - start);
    }

    private void handle(byte[] frame) {
        int cmd = frame[2];
        int addr = frame.length >= 7 ? (frame[3] & 0xff) << 8 | frame[4] & 0xff : 0;
        int[] regs = memory[mode];
        switch (cmd) {
            case 0x03: {
                int value = (frame[5] & 0xff) << 8 | frame[6] & 0xff;
                regs[addr] = value;
                print("write " + register(addr) + " = " + value);
                answer(frame);
                break;
            }
            case 0x06:
                print("read " + register(addr) + " -> " + regs[addr]);
                answer(DataComUtil.packetData((byte) 0x06, new byte[]{(byte) (addr >> 8), (byte) addr,
                        (byte) (regs[addr] >> 8), (byte) regs[addr]}, 4));
                break;
            case 0x61: {
                byte[] data = new byte[2 + BLOCK * 2];
                data[0] = (byte) (addr >> 8);
                data[1] = (byte) addr;
                for (int i = 0; i < BLOCK; i++) {
                    data[2 + i * 2] = (byte) (regs[addr + i] >> 8);
                    data[3 + i * 2] = (byte) regs[addr + i];
                }
                print("block read " + register(addr) + " .. " + register(addr + BLOCK - 1));
                answer(DataComUtil.packetData((byte) 0x61, data, data.length));
                break;
            }
            case 0x01: {
                int m = frame[3] & 0xff;
                if (m >= 1 && m <= MODES) {
                    mode = m;
                    memory[m][ADDRESS_ID.ID_M0_16.ordinal()] = m;
                }
                print("call mode " + m);
                answer(DataComUtil.packetData((byte) 0x01, new byte[]{(byte) m}, 1));
                break;
            }
            case 0x04:
            case 0x10: {
                int m = frame[3] & 0xff;
                if (m < 1 || m > MODES) {
                    print("ignores the name of mode " + m);
                    break;
                }
                if (cmd == 0x10) {
                    modeNames[m] = Arrays.copyOfRange(frame, 4, 4 + NAME_LEN);
                    print("write name of mode " + m + " = '" + getModeName(m).trim() + "'");
                } else {
                    print("read name of mode " + m + " -> '" + getModeName(m).trim() + "'");
                }
                byte[] data = new byte[1 + NAME_LEN];
                data[0] = (byte) m;
                System.arraycopy(modeNames[m], 0, data, 1, NAME_LEN);
                answer(DataComUtil.packetData((byte) cmd, data, data.length));
                break;
            }
            default:
                print("ignores command 0x" + Integer.toHexString(cmd & 0xff));
                break;
        }
    }

    /** Notifies the reply in 20-byte pieces, as a BLE notification carries it. */
    private void answer(byte[] reply) {
        for (int i = 0; i < reply.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    private static String register(int addr) {
        ADDRESS_ID[] ids = ADDRESS_ID.values();
        return addr < ids.length ? ids[addr].name() : "#" + addr;
    }

    private void print(String text) {
        if (log != null) {
            log.println("[device] " + text);
        }
    }
}
