/*
 * Checks the EQ setting dialog opened from the first output page. Its bar spans one table, with
 * the table's last index as max. A tap on + or - moves one step, holding repeats, and both ends
 * clamp. The chosen value shows on the band's button after the dialog is dismissed.
 */
package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.zennobex.dk206_library.Utils.TabMainUtil;
import com.zennobex.dk206m_zennobex.Utils.Utils;

import org.junit.Test;

import standin.Phone;

public class EqSettingDialogTest extends AppTestBase {

    /**
     * A hold of 0 ms acts as one tap; the pause lets repeats and the label settle.
     */
    private void hold(String button, long ms) {
        Phone.hold(view(button), ms);
        Phone.pause(100);
    }

    @Test
    public void theSeekBarAndTheHeldButtonsStepThroughTheTableAndReportTheValue() {
        startApp(Utils.MACHINE_ID);
        openPage(0);
        tap("esvl_eq/btn_ch_q#2");
        SeekBar bar = (SeekBar) view("sb_seekBar");
        assertEquals(TabMainUtil.TAB_Q.length - 1, bar.getMax());
        Phone.slide(bar, 8);
        assertEquals("1.00", text("tv_value"));

        hold("btn_add", 0);
        assertEquals(9, bar.getProgress());
        assertEquals("1.12", text("tv_value"));
        hold("btn_add", 1000);
        // A one-second hold must give at least 12 repeats.
        assertTrue("held + repeats", bar.getProgress() >= 9 + 12);
        // Three seconds of - goes well past 0, so the bar must clamp there.
        hold("btn_sub", 3000);
        assertEquals(0, bar.getProgress());
        assertEquals("0.40", text("tv_value"));
        Phone.openDialog().dismiss();
        assertEquals("0.40", text("esvl_eq/btn_ch_q#2"));

        tap("esvl_eq/btn_ch_freq#2");
        Phone.slide(view("sb_seekBar"), TabMainUtil.TAB_FREQ.length - 1);
        // + at the last index stays on 20000 Hz.
        hold("btn_add", 0);
        assertEquals("20000Hz", text("tv_value"));
        Phone.openDialog().dismiss();
        assertEquals("20000Hz", text("esvl_eq/btn_ch_freq#2"));
    }
}
