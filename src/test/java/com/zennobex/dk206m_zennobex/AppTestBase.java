package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Utils.Utils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.DspDevice;
import standin.Phone;

/** Starts the app with the device stand-in in range, as the README's start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected DspDevice device;
    protected MainActivity activity;

    protected void startApp(int machineType) {
        startApp(machineType, "on");
    }

    protected void startApp(int machineType, String bluetooth) {
        device = new DspDevice("DSP-206", ADDRESS, -60, machineType);
        device.log = null;
        activity = Phone.start(device, bluetooth);
    }

    /** Starts the app and connects to the stand-in through the device list, as a user does. */
    protected void startConnected() {
        startApp(Utils.MACHINE_ID);
        connect(0);
        waitFor(() -> toasted(R.string.reloading_ok), 5000);
    }

    /** Opens the device list and waits until it shows at least the given number of rows. */
    protected ListView openDeviceList(int rows) {
        tap("btn_dev_connect");
        waitFor(() -> ((ListView) view("new_devices")).getCount() >= rows, 3000);
        return (ListView) view("new_devices");
    }

    protected void connect(int row) {
        ListView list = openDeviceList(row + 1);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    protected void enterPassword(String password) {
        tap("btn_advanced_set");
        ((EditText) view("edt_password")).setText(password);
        tap("btn_sure");
    }

    /** Opens the advanced area on the given tab and lets its page lay out. */
    protected void openPage(int tab) {
        if (activity.advancedFragment.isHidden()) {
            enterPassword("888888");
        }
        ((TabLayout) view("tl_bottom")).getTabAt(tab).select();
        Phone.pause(100);
    }

    protected String text(String target) {
        return ((TextView) view(target)).getText().toString();
    }

    @After
    public void stopDataThread() throws InterruptedException {
        DataThread.getSingleton().stop();
        // The data thread's loops notice the stop within half a second.
        Thread.sleep(600);
    }

    protected View view(String target) {
        return Phone.find(activity, target);
    }

    /** The text of a main screen channel's view, whatever dialog is open. */
    protected String channelText(int channel, int id) {
        return ((TextView) activity.findViewById(channel).findViewById(id)).getText().toString();
    }

    protected void tap(String target) {
        view(target).performClick();
        Phone.pause(50);
    }

    protected void waitFor(BooleanSupplier condition, long maxMs) {
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 50) {
            Phone.pause(50);
        }
        assertTrue("condition not met within " + maxMs + " ms", condition.getAsBoolean());
    }

    protected boolean toasted(int resId) {
        return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(resId));
    }

    /** Waits until the device holds value at the register, as after a write from the app. */
    protected void waitForDevice(ADDRESS_ID id, int value) {
        waitForDevice(id.ordinal(), value);
    }

    protected void waitForDevice(int address, int value) {
        waitFor(() -> device.getValue(device.getMode(), address) == value, 3000);
    }

    /** Loads every register again, as after a mode call, and waits until the screens show it. */
    protected void reload() {
        int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        activity.onBtServiceListener.onCallModeSuccess();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() > toasts, 5000);
        Phone.pause(100);
    }
}
