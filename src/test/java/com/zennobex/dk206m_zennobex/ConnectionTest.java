/*
 * Checks the running app's connection flow against a DspDevice: the start screen, scanning through
 * the device list, and connecting and loading every register. It also covers each way a link ends
 * (the toggle, a refused machine type, a dropped link, a silent device) and the heartbeat on an
 * idle link. Link state is read from the connect toggle and btService.isConnected(). Loaded data
 * is read from DataBuf and from the music channel's percent text, which shows IN_L_VOL minus 500,
 * so 570 appears as 70%.
 */
package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import standin.DspDevice;
import standin.Phone;

public class ConnectionTest extends AppTestBase {

    /**
     * Counts the failure toasts shown so far, reading each toast's text from its shadow by
     * reflection; comparing counts around a reconnect shows whether a new failure was reported.
     */
    private long failureToasts() {
        String fail = activity.getString(R.string.dev_connect_fail);
        return shadowOf(activity.getApplication()).getShownToasts().stream()
                .filter(t -> fail.equals(ReflectionHelpers.getField(shadowOf(t), "text"))).count();
    }

    private boolean toggleOn() {
        return ((ToggleButton) activity.findViewById(R.id.btn_dev_connect)).isChecked();
    }

    @Test
    public void startShowsTheMainScreenAndAsksForLocation() {
        startApp(Utils.MACHINE_ID);
        assertEquals("DSP Control", ((TextView) view("tv_title")).getText().toString());
        assertEquals("Music", ((TextView) view("layout_music/tv_name")).getText().toString());
        assertEquals("Effect", ((TextView) view("layout_effect/tv_name")).getText().toString());
        assertNotNull(view("rb_input_auto"));
        assertNotNull(view("rb_dsp_8"));
        assertTrue(activity.advancedFragment.isAdded());
        assertTrue(activity.advancedFragment.isHidden());
        assertNotNull(activity.btService);
        // Android returns Bluetooth discovery results only to apps holding location permission, so
        // the app asks for it at start.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @Test
    public void connectListsTheDeviceOnceThenLoadsAndShowsItsValues() {
        startApp(Utils.MACHINE_ID);
        // Values set before connecting must arrive through the full load: 123 into DataBuf, and
        // 570 as 70% on the music channel.
        device.setValue(1, ADDRESS_ID.ID_IN_L_VOL, 570);
        device.setValue(1, ADDRESS_ID.ID_OUT_SR_DELAY, 123);
        ListView list = openDeviceList(1);
        // Waiting past repeated discovery reports makes a count of 1 show the device is listed
        // once.
        Phone.pause(2500);
        assertEquals(1, list.getCount());
        assertEquals("DSP-206     RSSI: -60dB\n" + ADDRESS, list.getAdapter().getItem(0));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> toasted(R.string.reloading_ok), 5000);
        assertTrue(toasted(R.string.dev_connect_ok));
        assertTrue(toggleOn());
        assertEquals(100, ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.pb_loading)).getProgress());
        assertEquals(123, DataBuf.getValue(ADDRESS_ID.ID_OUT_SR_DELAY.ordinal()));
        assertEquals("70%", channelText(R.id.layout_music, R.id.tv_value));
    }

    @Test
    public void aScanThatFindsNothingShowsTheNoDeviceRowWhichConnectsToNothing() {
        // An install that does nothing keeps this device out of range, so the scan finds nothing.
        device = new DspDevice("DSP-206", ADDRESS, -60, Utils.MACHINE_ID) {
            @Override
            public void install() {
            }
        };
        activity = Phone.start(device, "on");
        tap("btn_dev_connect");
        // Thirty-one seconds lets the scan run out, leaving the list on its no-device row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        ListView list = (ListView) view("new_devices");
        assertEquals(activity.getString(R.string.no_new_device), list.getAdapter().getItem(0));
        // Clicking that row leaves the list open and starts no connection.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Phone.pause(50);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.btService.isConnected());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndARefusalTurnsTheToggleOff() {
        startApp(Utils.MACHINE_ID, "off");
        tap("btn_dev_connect");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Refusing the enable request must end with the failure toast and the toggle off.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Phone.pause(50);
        assertTrue(toasted(R.string.bt_open_fail));
        assertFalse(toggleOn());
    }

    @Test
    public void cancellingTheDeviceListTurnsTheToggleOff() {
        startApp(Utils.MACHINE_ID);
        tap("btn_dev_connect");
        tap("button_cancel");
        assertFalse(toggleOn());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDeviceOfAnotherMachineTypeIsRefused() {
        // A device reporting a machine type other than Utils.MACHINE_ID is refused after the list
        // click; the pause lets the closing settle.
        startApp(1234);
        connect(0);
        waitFor(() -> toasted(R.string.dev_connect_fail), 5000);
        Phone.pause(200);
        assertFalse(toggleOn());
        assertFalse(activity.btService.isConnected());
    }

    @Test
    public void theToggleClosesTheLink() {
        startConnected();
        tap("btn_dev_connect");
        assertFalse(toggleOn());
        assertFalse(activity.btService.isConnected());
    }

    @Test
    public void aDroppedLinkTurnsTheToggleOffAndTheNextConnectionGoesToThePickedDevice() {
        startConnected();
        DspDevice other = new DspDevice("DSP-B", "66:77:88:99:AA:BB", -70, Utils.MACHINE_ID);
        other.log = null;
        other.setValue(1, ADDRESS_ID.ID_IN_L_VOL, 530);
        other.install();
        device.dropLink();
        Phone.pause(100);
        assertFalse(toggleOn());
        assertTrue(toasted(R.string.dev_connect_fail));

        long failures = failureToasts();
        ListView list = openDeviceList(2);
        // The list order of the two devices is not fixed, so the row is picked by address.
        int row = list.getAdapter().getItem(0).toString().endsWith(other.address) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Phone.pause(6000);
        assertTrue(toggleOn());
        // 30% comes from the second device's 530, showing the new link reached it; an unchanged
        // failure count shows no further failure was reported.
        assertEquals("30%", channelText(R.id.layout_music, R.id.tv_value));
        assertEquals(failures, failureToasts());
    }

    @Test
    public void aDropReportedAfterTheServiceIsDestroyedReachesNoListener() {
        startConnected();
        device.dropLink();
        // The stack reports the drop, and the service queues its disconnect message.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Destroying the service before that queued message is handled checks that the drop then
        // reaches no listener and the link ends closed.
        activity.btService.onDestroy();
        Phone.pause(100);
        assertFalse(activity.btService.isConnected());
    }

    @Test
    public void aSilentDeviceTimesOutAndANewConnectionWorks() {
        startConnected();
        device.stopAnswering();
        // After 4 s the link still counts as up; the timeout ends it within 8 s more and shows the
        // failure toast.
        Phone.pause(4000);
        assertTrue(toggleOn());
        waitFor(() -> !toggleOn(), 8000);
        assertTrue(toasted(R.string.dev_connect_fail));

        // A new value on the device proves the second connection loaded afresh.
        device.setValue(1, ADDRESS_ID.ID_IN_L_VOL, 520);
        connect(0);
        waitFor(() -> "20%".equals(channelText(R.id.layout_music, R.id.tv_value)), 5000);
        assertTrue(toggleOn());
    }

    @Test
    public void theHeartbeatKeepsAnIdleLinkAlive() {
        startConnected();
        // Zeroing M0_18 and finding 1 there 6.5 s later shows the app wrote it in the meantime
        // while the link stayed up.
        device.setValue(1, ADDRESS_ID.ID_M0_18, 0);
        Phone.pause(6500);
        assertTrue(toggleOn());
        assertTrue(activity.btService.isConnected());
        assertEquals(1, device.getValue(1, ADDRESS_ID.ID_M0_18.ordinal()));
    }
}
