package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Utils.Utils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

public class MainScreenTest extends AppTestBase {

    /**
     * Throws ClassCastException when the named view is not a RadioButton.
     */
    private boolean checked(String target) {
        return ((RadioButton) view(target)).isChecked();
    }

    /**
     * Sends the back key straight to the activity, then lets 50 ms pass on both clocks so the
     * messages it posts have run before the next assertion.
     */
    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Phone.pause(50);
    }

    @Test
    public void aRecreatedActivityHoldsOneOfEachScreenAndShowsTheDevicesValues() {
        startConnected();
        // Robolectric keeps the activity's controller in a private shadow field, and recreating
        // through it destroys the activity and restores it from saved state.
        ActivityController<MainActivity> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        activity = controller.recreate().get();
        Phone.pause(100);
        // Two fragments means the restored state added no second copy of either screen.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        // Register value 90 must read as -10dB, which matches ThresholdToNum(-20) = 80 in
        // ProtocolTest, an offset of 100.
        device.setValue(1, ADDRESS_ID.ID_OUT_ML_COMPRESS_Threshold, 90);
        openPage(0);
        reload();
        assertEquals("-10dB", text("hsb_threshold/tv_value"));
    }

    @Test
    public void draggingEachSliderShowsItsPercentAndWritesIt() {
        startConnected();
        // Progress 40, 50, 60 and 70 must land as 540, 550, 560 and 570, the percent plus 500, as
        // VolToNum(false, x) builds it.
        String[] channels = {"layout_music", "layout_mic_a", "layout_mic_b", "layout_effect"};
        ADDRESS_ID[] registers = {ADDRESS_ID.ID_IN_L_VOL, ADDRESS_ID.ID_IN_MIC_VOL, ADDRESS_ID.ID_IN_MIC2_VOL, ADDRESS_ID.ID_IN_MIC_EFF_VOL};
        for (int i = 0; i < channels.length; i++) {
            Phone.slide(view(channels[i] + "/track_seekbar"), 40 + i * 10);
            assertEquals((40 + i * 10) + "%", ((TextView) view(channels[i] + "/tv_value")).getText().toString());
            waitForDevice(registers[i], 500 + 40 + i * 10);
        }
    }

    @Test
    public void theInputButtonsWriteTheSourceAndAReloadShowsTheDevicesOne() {
        startConnected();
        tap("rb_input_2");
        // Input 2 writes ID_M0_8 = 2 and clears ID_M0_10, while the auto button only sets ID_M0_10
        // to 1.
        waitForDevice(ADDRESS_ID.ID_M0_8, 2);
        waitForDevice(ADDRESS_ID.ID_M0_10, 0);
        tap("rb_input_auto");
        waitForDevice(ADDRESS_ID.ID_M0_10, 1);

        // With ID_M0_10 at 0 the screen follows ID_M0_8, so input 1 is checked and auto is not.
        device.setValue(1, ADDRESS_ID.ID_M0_10, 0);
        device.setValue(1, ADDRESS_ID.ID_M0_8, 1);
        reload();
        assertTrue(checked("rb_input_1"));
        assertFalse(checked("rb_input_auto"));
    }

    @Test
    public void aModeButtonCallsTheModeAndTheScreensShowItsValues() {
        startConnected();
        // Mode 3 holds 545, so after the switch the Mic A slider must show 45%.
        device.setValue(3, ADDRESS_ID.ID_IN_MIC_VOL, 545);
        tap("rb_dsp_3");
        assertEquals(activity.getString(R.string.calling_mode), ((TextView) view("tv_loading")).getText().toString());
        waitFor(() -> device.getMode() == 3, 3000);
        waitFor(() -> "45%".equals(channelText(R.id.layout_mic_a, R.id.tv_value)), 6000);
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_dsp_3)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.rb_dsp_1)).isChecked());
    }

    @Test
    public void thePasswordGuardsTheAdvancedAreaAndBackReturns() {
        startApp(Utils.MACHINE_ID);
        enterPassword("123456");
        assertEquals(activity.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.advancedFragment.isHidden());

        tap("btn_advanced_set");
        tap("btn_cancel");
        // Cancel closes the password dialog without opening the advanced area.
        assertTrue(Phone.openDialog() == null);
        assertTrue(activity.advancedFragment.isHidden());

        enterPassword("888888");
        assertFalse(activity.advancedFragment.isHidden());
        assertTrue(activity.mainFragment.isHidden());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_advanced_set).getVisibility());
        assertEquals(activity.getString(R.string.mainOut), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

        back();
        assertTrue(activity.advancedFragment.isHidden());
        assertEquals(activity.getString(R.string.main), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        tap("btn_advanced_set");
        // Once the right password has been given, the button opens the advanced area again without
        // a dialog.
        assertTrue(Phone.openDialog() == null);
        assertFalse(activity.advancedFragment.isHidden());

        back();
        // The first back leaves the advanced area, and the second, on the main screen, raises the
        // exit warning.
        back();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(activity.getString(R.string.exit_warn), org.robolectric.Shadows.shadowOf(exit).getMessage().toString());
    }
}
