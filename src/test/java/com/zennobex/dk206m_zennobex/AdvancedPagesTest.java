/*
 * Drives the ten tabs of the advanced area through the running app. Each page's sliders and EQ
 * controls are moved, and the test waits until the connected DspDevice holds the expected register
 * value. Registers are then set on the device, and reload() makes the app read them all back, so
 * the shown positions and texts can be checked. openPage asks for the password only while the
 * advanced area is hidden, so later calls just switch tabs. Table-driven sliders are checked by
 * index into TabMainUtil, with frequency registers holding FreqToNum of the chosen entry.
 */
package com.zennobex.dk206m_zennobex;

import static com.zennobex.dk206_library.Utils.DataTransformUtil.FreqToNum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennobex.dk206_library.Utils.TabMainUtil;
import com.zennobex.dk206_view.View.NoScrollViewPager;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;

import org.junit.Test;

import standin.Phone;

public class AdvancedPagesTest extends AppTestBase {

    /**
     * Reads the position of a HorizontalSeekBar found by target path; for table-driven sliders
     * that position is the table index.
     */
    private int progress(String bar) {
        return ((HorizontalSeekBar) view(bar)).getProgress();
    }

    private void slide(String bar, int progress) {
        Phone.slide(view(bar), progress);
    }

    @Test
    public void theTabsSwitchTheTenPagesWithoutSwipingAndTheTitleFollows() {
        startApp(Utils.MACHINE_ID);
        openPage(0);
        TabLayout tabs = (TabLayout) view("tl_bottom");
        NoScrollViewPager pager = (NoScrollViewPager) view("vp_contains");
        assertEquals(10, tabs.getTabCount());
        // Walks down from tab 9 so the first select is a real change from the open tab 0, and the
        // pager ends on page 0 for the swipe check below.
        for (int i = 9; i >= 0; i--) {
            tabs.getTabAt(i).select();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(tabs.getTabAt(i).getText(), ((TextView) activity.findViewById(R.id.tv_title)).getText());
        }
        assertEquals("System", tabs.getTabAt(9).getText());
        Phone.touch(pager, MotionEvent.ACTION_DOWN, 10);
        // With swiping off, the pager refuses the move, so a drag cannot change pages and the
        // current item stays 0.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 10, 0)));
        assertEquals(0, pager.getCurrentItem());

        // Detaching and attaching the advanced fragment rebuilds its view; the counts afterwards
        // show the tabs are not added twice and the pager still holds all ten pages as children.
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction().detach(activity.advancedFragment).commitNow();
        fragments.beginTransaction().attach(activity.advancedFragment).commitNow();
        Phone.pause(100);
        assertEquals(10, ((TabLayout) view("tl_bottom")).getTabCount());
        assertEquals(10, ((NoScrollViewPager) view("vp_contains")).getChildCount());
    }

    @Test
    public void theOutputPagesWriteEachControlAndShowTheDevicesValues() {
        startConnected();
        openPage(0);
        // The register offsets expected here and on the other pages (band 2 at +4, band 15 at +56,
        // band 3 at +8) put each band four registers after the previous one, counting from band 1.
        Phone.slide(view("esvl_eq/vsb_gain#2"), 150);
        waitForDevice(ADDRESS_ID.ID_OUT_ML_IIR1_G.ordinal() + 4, 530);
        tap("esvl_eq/btn_ch_freq#1");
        ((SeekBar) view("sb_seekBar")).setProgress(60);
        Phone.openDialog().dismiss();
        waitForDevice(ADDRESS_ID.ID_OUT_ML_IIR1_F.ordinal(), FreqToNum(TabMainUtil.TAB_FREQ[60]));
        assertEquals("640Hz", text("esvl_eq/btn_ch_freq#1"));
        // Output filters index TAB_FREQ: position 12 is 40.0 Hz, shown with its decimal because it
        // is below 100 Hz.
        slide("hsb_hpf_slope", 12);
        waitForDevice(ADDRESS_ID.ID_OUT_ML_HLPF1_F, FreqToNum(40.0));
        assertEquals("40.0Hz", text("hsb_hpf_slope/tv_value"));

        slide("hsb_music_vol", 60);
        waitForDevice(ADDRESS_ID.ID_MUSIC_TO_OUT_ML_VOL, 60);
        // Phase adds 500 to the mix register, so volume 60 becomes 560; on reload, 533 reads back
        // as volume 33 with phase on.
        tap("hsb_music_vol/tb_phase");
        waitForDevice(ADDRESS_ID.ID_MUSIC_TO_OUT_ML_VOL, 560);
        // Threshold position 5 is written as 85 and shown as -15dB: register = position + 80, and
        // shown dB = register - 100.
        slide("hsb_threshold", 5);
        assertEquals("-15dB", text("hsb_threshold/tv_value"));
        waitForDevice(ADDRESS_ID.ID_OUT_ML_COMPRESS_Threshold, 85);
        // Release position 2 writes TAB_RELEASE[2], the multiple 6, as it is.
        slide("hsb_release", 2);
        waitForDevice(ADDRESS_ID.ID_OUT_ML_COMPRESS_Decay, 6);
        // Delay position 605 is written as 600 and shown as 60ms; the distance is 60 ms at 346
        // m/s, that is 20.76 m.
        slide("hsb_rightDelay", 605);
        assertEquals("60ms", text("hsb_rightDelay/tv_value"));
        assertEquals("Distance: 20.76M", text("tv_rightDelay"));
        waitForDevice(ADDRESS_ID.ID_OUT_MR_DELAY, 600);

        // Each output page gets a different threshold, so the page switches below prove every page
        // reads its own register: 90, 95, 88 and 85 show as -10, -5, -12 and -15 dB.
        device.setValue(1, ADDRESS_ID.ID_OUT_ML_COMPRESS_Threshold, 90);
        device.setValue(1, ADDRESS_ID.ID_OUT_CEN_COMPRESS_Threshold, 95);
        device.setValue(1, ADDRESS_ID.ID_OUT_SW_COMPRESS_Threshold, 88);
        device.setValue(1, ADDRESS_ID.ID_OUT_SL_COMPRESS_Threshold, 85);
        // Gain 535 is shown as 3.5db, its offset from 500 in tenths of a dB.
        device.setValue(1, ADDRESS_ID.ID_OUT_ML_IIR1_G, 535);
        device.setValue(1, ADDRESS_ID.ID_REV_TO_OUT_ML_VOL, 533);
        // Filter registers hold FreqToNum of a table entry, which the page maps back to its index,
        // 100 and 90, with 6451 Hz shown for index 100.
        device.setValue(1, ADDRESS_ID.ID_OUT_CEN_HLPF5_F, FreqToNum(TabMainUtil.TAB_FREQ[100]));
        device.setValue(1, ADDRESS_ID.ID_OUT_SW_HLPF5_F, FreqToNum(TabMainUtil.TAB_FREQ[90]));
        reload();
        assertEquals(10, progress("hsb_threshold"));
        assertEquals("-10dB", text("hsb_threshold/tv_value"));
        assertEquals("3.5db", text("esvl_eq/btn_ch_gain#1"));
        assertEquals(33, progress("hsb_reverb_vol"));
        assertTrue(((android.widget.ToggleButton) view("hsb_reverb_vol/tb_phase")).isChecked());
        openPage(1);
        assertEquals(100, progress("hsb_lpf_slope"));
        assertEquals("6451Hz", text("hsb_lpf_slope/tv_value"));
        assertEquals("-5dB", text("hsb_threshold/tv_value"));
        openPage(2);
        assertEquals(90, progress("hsb_lpf_slope"));
        assertEquals("-12dB", text("hsb_threshold/tv_value"));
        openPage(3);
        assertEquals("-15dB", text("hsb_threshold/tv_value"));
    }

    @Test
    public void theInputPagesWriteTheirEqAndFiltersWithOff() {
        startConnected();
        openPage(4);
        Phone.slide(view("esvl_eq/vsb_gain#15"), 200);
        waitForDevice(ADDRESS_ID.ID_IN_L_IIR1_G.ordinal() + 56, 620);
        // Input HPF indexes TAB_HPF_FREQ: position 5 is 63.0 Hz, and position 0 shows OFF.
        slide("hsb_hpf_slope", 5);
        assertEquals("63.0Hz", text("hsb_hpf_slope/tv_value"));
        waitForDevice(ADDRESS_ID.ID_IN_L_HLPF1_F, FreqToNum(63.0));
        slide("hsb_hpf_slope", 0);
        assertEquals("OFF", text("hsb_hpf_slope/tv_value"));
        // Input LPF indexes TAB_LPF_FREQ: position 3 is 2000 Hz, written as 2000, and its last
        // position shows OFF.
        slide("hsb_lpf_slope", 3);
        assertEquals("2000Hz", text("hsb_lpf_slope/tv_value"));
        waitForDevice(ADDRESS_ID.ID_IN_L_HLPF5_F, 2000);
        slide("hsb_lpf_slope", TabMainUtil.TAB_LPF_FREQ.length - 1);
        assertEquals("OFF", text("hsb_lpf_slope/tv_value"));

        openPage(6);
        ((Spinner) view("sp_mic_fbe")).setSelection(2);
        // Lets the spinner's selection callback run before waiting for the FBC register to hold 2.
        Phone.pause(50);
        waitForDevice(ADDRESS_ID.ID_FBC, 2);
        // A register value of 100 reads back as TAB_HPF_FREQ index 7, 100 Hz.
        device.setValue(1, ADDRESS_ID.ID_MIC2_HLPF1_F, 100);
        reload();
        assertEquals(7, progress("hsb_hpf_slope"));
        assertEquals("100Hz", text("hsb_hpf_slope/tv_value"));
    }

    @Test
    public void theEchoAndReverbPagesWriteTheirControls() {
        startConnected();
        openPage(7);
        Phone.slide(view("ll_eq/vsb_gain#3"), 50);
        waitForDevice(ADDRESS_ID.ID_ECHOL_IIR1_G.ordinal() + 8, 440);
        // The echo high-pass uses TAB_HPF_FREQ_1000, whose top position 17 is 1000 Hz.
        slide("hsb_hpf_slope", 17);
        assertEquals("1000Hz", text("hsb_hpf_slope/tv_value"));
        waitForDevice(ADDRESS_ID.ID_ECHOL_HLPF1_F, 1000);
        slide("hsb_echo_vol", 40);
        waitForDevice(ADDRESS_ID.ID_IN_MIC_EFF_ECHOL_EFF_VOL, 40);
        // Echo pre-delay is stored at ten times the position, so 120 becomes 1200; reverb
        // pre-delay 800 below reads back as 80.
        slide("hsb_echo_pre_delay", 120);
        waitForDevice(ADDRESS_ID.ID_ECHOL_EDELAYL, 1200);
        slide("hsb_echo_repeat_ratio", 45);
        waitForDevice(ADDRESS_ID.ID_ECHOL_REPEAT, 45);

        openPage(8);
        slide("hsb_eff_time", 2500);
        waitForDevice(ADDRESS_ID.ID_Rev_DELAY, 2500);
        device.setValue(1, ADDRESS_ID.ID_REV_EDELAY, 800);
        device.setValue(1, ADDRESS_ID.ID_REV_HLPF1_F, FreqToNum(400));
        // 1600 Hz lies past the top of TAB_HPF_FREQ_1000, and the echo page shows it at its last
        // position, 1000 Hz; 441 below is -5.9 dB from 500.
        device.setValue(1, ADDRESS_ID.ID_ECHOL_HLPF1_F, FreqToNum(1600));
        device.setValue(1, ADDRESS_ID.ID_ECHOL_IIR1_G, 441);
        reload();
        assertEquals(80, progress("hsb_eff_pre_delay"));
        assertEquals(13, progress("hsb_hpf_slope"));
        assertEquals("400Hz", text("hsb_hpf_slope/tv_value"));
        openPage(7);
        assertEquals(17, progress("hsb_hpf_slope"));
        assertEquals("1000Hz", text("hsb_hpf_slope/tv_value"));
        assertEquals("-5.9db", text("ll_eq/btn_ch_gain#1"));
    }

    @Test
    public void theSystemPageSetsRangesGateShiftAndModeNames() {
        startConnected();
        // The main music slider is set to 80 first, so lowering the maximum to 50 must pull it
        // down: M0_3 holds 50, the input volume 550 (500 plus the percent) and the slider 50.
        Phone.slide(view("layout_music/track_seekbar"), 80);
        openPage(9);
        slide("hsb_music_max", 50);
        waitForDevice(ADDRESS_ID.ID_M0_3, 50);
        waitForDevice(ADDRESS_ID.ID_IN_L_VOL, 550);
        assertEquals(50, activity.mainFragment.getMusicSeekBarProgress());
        // The start level cannot pass the maximum, so sliding it to 60 leaves it at 50.
        slide("hsb_music_start", 60);
        assertEquals(50, progress("hsb_music_start"));
        tap("cb_noise_gate");
        waitForDevice(ADDRESS_ID.ID_M0_9, 1);
        // Noise time is shown and written as position + 100 ms, so 50 becomes 150, and 300 reads
        // back as position 200.
        slide("hsb_noise_time", 50);
        assertEquals("150ms", text("hsb_noise_time/tv_value"));
        waitForDevice(ADDRESS_ID.ID_M0_19, 150);
        // Shift position 5 writes 5 and shows "3b"; on reload, register 12 shows "4#".
        slide("hsb_shift", 5);
        assertEquals("3b", text("hsb_shift/tv_value"));
        waitForDevice(ADDRESS_ID.ID_IN_L_KEY, 5);

        device.setValue(1, ADDRESS_ID.ID_M0_19, 300);
        // M0_24 holding 40 shows the gate threshold as -60.
        device.setValue(1, ADDRESS_ID.ID_M0_24, 40);
        device.setValue(1, ADDRESS_ID.ID_IN_L_KEY, 12);
        reload();
        assertEquals(200, progress("hsb_noise_time"));
        assertEquals("300ms", text("hsb_noise_time/tv_value"));
        assertEquals("-60", text("hsb_threshold/tv_value"));
        assertEquals("4#", text("hsb_shift/tv_value"));
        assertTrue(((CheckBox) view("cb_noise_gate")).isChecked());

        ((Spinner) view("sp_select_mode")).setSelection(2);
        // Selection 2 is mode 3; the name field fills from the device, so the wait polls until it
        // starts with MODE 3.
        waitFor(() -> text("edt_mode_name").startsWith("MODE 3"), 3000);
        tap("btn_call_mode");
        // The call is done once the device reports mode 3 and the loading dialog is gone.
        waitFor(() -> device.getMode() == 3 && Phone.openDialog() == null, 6000);
        ((TextView) view("edt_mode_name")).setText("");
        tap("btn_save_mode");
        // An empty name is refused with a toast instead of being saved.
        assertTrue(toasted(R.string.please_save_mode_name));
        ((TextView) view("edt_mode_name")).setText("Stage");
        tap("btn_save_mode");
        waitFor(() -> toasted(R.string.save_mode_success), 3000);
        // The device keeps the name padded, so it is trimmed before comparing.
        assertEquals("Stage", device.getModeName(3).trim());
    }
}
