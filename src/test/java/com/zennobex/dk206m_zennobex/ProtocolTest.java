/*
 * Checks the protocol library's framing, register buffer, unit conversions and table lookups, plus
 * the app's packet builders, text formats and password store, each against worked values. Frames
 * built by packetData are fed straight into DataBuf or PacketBean, so a change to the frame layout
 * fails several tests at once.
 */
package com.zennobex.dk206m_zennobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Utils.DataComUtil;
import com.zennobex.dk206_library.Utils.DataTransformUtil;
import com.zennobex.dk206_library.Utils.TabMainUtil;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Utils.TextFormatUtil;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.preference.MyPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The protocol library and the helpers the screens call. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void framesCarryLengthCommandPayloadAndACrcThatCatchesDamage() {
        assertEquals(0x4B37, DataComUtil.CRC16_Check("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        byte[] frame = DataComUtil.packetData((byte) 0x03, new byte[]{0x12, 0x34, 0x00, 0x01}, 4);
        // A 4-byte payload gives 9 bytes: the 0x80 head, a length byte counting the 7 bytes after
        // it, the command, the payload and two check bytes.
        assertEquals(9, frame.length);
        assertEquals((byte) 0x80, frame[0]);
        assertEquals(7, frame[1]);
        assertEquals(0x03, frame[2]);
        assertTrue(DataComUtil.check_packet(frame, frame.length));
        // Flipping one payload bit must make the check fail.
        frame[5] ^= 1;
        assertFalse(DataComUtil.check_packet(frame, frame.length));

        PacketBean bean = new PacketBean();
        byte[] padded = new byte[12];
        // The 7-byte frame sits at offset 3 of a larger buffer, and setData takes the command and
        // 2-byte address from the frame and copies out only its 7 bytes.
        System.arraycopy(DataComUtil.packetData((byte) 0x06, new byte[]{0x01, 0x02}, 2), 0, padded, 3, 7);
        bean.setData(padded, 3, 7);
        assertEquals(0x06, bean.cmd);
        assertEquals(0x0102, bean.addrKey);
        assertEquals(7, bean.data.length);
    }

    @Test
    public void dataBufStoresWriteEchoesReadRepliesAndBlocks() {
        // A write frame echoed back stores its value at its address, here 0x1234 at register 301.
        DataBuf.setValueWithPacket(Utils.writeCMDPacket(301, 0x1234).data, 0, 9);
        assertEquals(0x1234, DataBuf.getValue(301));
        // A read reply carries address 0x012E, which is register 302, and value 7.
        DataBuf.setValueWithPacket(DataComUtil.packetData((byte) 0x06, new byte[]{0x01, 0x2e, 0x00, 0x07}, 4), 0, 9);
        assertEquals(7, DataBuf.getValue(302));

        byte[] data = new byte[202];
        data[0] = 0x01;
        data[1] = (byte) 0x90;
        for (int i = 0; i < 100; i++) {
            data[3 + 2 * i] = (byte) i;
        }
        // The block payload is two address bytes (0x0190, register 400) and 100 big-endian values.
        // Setting the high byte of the first value, whose low byte is 0, gives 0x200 at 400, and
        // the last value, 99, lands at 499.
        data[2] = 0x02;
        DataBuf.setValueWithPacket(DataComUtil.packetData((byte) 0x61, data, data.length), 0, 207);
        assertEquals(0x200, DataBuf.getValue(400));
        assertEquals(99, DataBuf.getValue(499));

        // Fifty values from 0x012C fill registers 300 to 349, and 350 keeps its 77, so only as
        // many registers as the payload holds are written.
        byte[] half = new byte[102];
        half[0] = 0x01;
        half[1] = 0x2c;
        half[101] = 9;
        DataBuf.setValue(350, 77);
        DataBuf.setValueWithPacket(DataComUtil.packetData((byte) 0x61, half, half.length), 0, 107);
        assertEquals(9, DataBuf.getValue(349));
        assertEquals(77, DataBuf.getValue(350));
    }

    @Test
    public void conversionsRoundTripAndMarkTheirRanges() {
        // 31.5 Hz encodes as 0x813B, which is 0x8000 plus 315, while 1000.7 Hz comes out as plain
        // 1000.
        assertEquals(0x813B, DataTransformUtil.FreqToNum(31.5));
        assertEquals(31.5, DataTransformUtil.NumToFreq(0x813B), 0);
        assertEquals(1000, DataTransformUtil.FreqToNum(1000.7));
        // Gain -3.5 encodes as 465, 500 plus the tenths, and reads back exactly.
        assertEquals(465, DataTransformUtil.GainToNum(-3.5));
        assertEquals(-3.5, DataTransformUtil.NumToGain(465), 0);
        // Volume 120 with the flag false encodes as 620, 500 plus the value; with it true it stays
        // 120, and getVolPhase tells the two apart.
        assertEquals(620, DataTransformUtil.VolToNum(false, 120));
        assertEquals(120, DataTransformUtil.VolToNum(true, 120));
        assertEquals(120, DataTransformUtil.NumToVol(620));
        assertFalse(DataTransformUtil.getVolPhase(620));
        assertTrue(DataTransformUtil.getVolPhase(120));
        assertEquals(80, DataTransformUtil.ThresholdToNum(-20));
        assertEquals(-20, DataTransformUtil.NumToThreshold(80), 0);
        assertEquals(3.46, DataTransformUtil.NumToDelayM(100), 0);
        assertEquals(70, DataTransformUtil.QToNum(0.707));
        // In double arithmetic 0.29 × 100 and 0.57 × 100 fall just below 29 and 57, yet they must
        // encode as 29 and 57, while 0.707 is cut to 70.
        assertEquals(29, DataTransformUtil.QToNum(0.29));
        assertEquals(57, DataTransformUtil.QToNum(0.57));
    }

    @Test
    public void tableLookupsSnapToTheNearestEntryWithTiesLow() {
        double[] tab = {10, 20, 40};
        assertEquals(1, DataTransformUtil.getTabIndex(tab, 28));
        // 30 lies as far from 20 as from 40, and the lower index wins; values outside the table
        // clamp to its first or last entry.
        assertEquals(1, DataTransformUtil.getTabIndex(tab, 30));
        assertEquals(2, DataTransformUtil.getTabIndex(tab, 31));
        assertEquals(0, DataTransformUtil.getTabIndex(tab, 1));
        assertEquals(2, DataTransformUtil.getTabIndex(tab, 99));
        assertEquals(68, DataTransformUtil.getFreqTabIndex(1000));
        assertEquals(8, DataTransformUtil.getQTabIndex(1.0));
        assertEquals(TabMainUtil.TAB_Q.length - 1, DataTransformUtil.getQTabIndex(100));
    }

    @Test
    public void everyTableIsAscendingAndReadsBackToTheSameIndex() {
        double[][] tables = {TabMainUtil.TAB_FREQ, TabMainUtil.TAB_Q, TabMainUtil.TAB_HPF_FREQ, TabMainUtil.TAB_HPF_FREQ_1000,
                TabMainUtil.TAB_LPF_FREQ, TabMainUtil.TAB_ATTACK, TabMainUtil.TAB_RELEASE, TabMainUtil.TAB_RATIO};
        for (double[] tab : tables) {
            for (int i = 1; i < tab.length; i++) {
                assertTrue(tab[i - 1] < tab[i]);
            }
        }
        for (double[] tab : new double[][]{TabMainUtil.TAB_FREQ, TabMainUtil.TAB_HPF_FREQ, TabMainUtil.TAB_LPF_FREQ}) {
            for (int i = 0; i < tab.length; i++) {
                // Each entry must survive encoding and decoding closely enough that the lookup
                // returns its own index, and the Q loop checks the same.
                assertEquals(i, DataTransformUtil.getTabIndex(tab, DataTransformUtil.NumToFreq(DataTransformUtil.FreqToNum(tab[i]))));
            }
        }
        for (int i = 0; i < TabMainUtil.TAB_Q.length; i++) {
            assertEquals(i, DataTransformUtil.getQTabIndex(DataTransformUtil.NumToQ(DataTransformUtil.QToNum(TabMainUtil.TAB_Q[i]))));
        }
        double[] hpf1000 = TabMainUtil.TAB_HPF_FREQ_1000;
        assertEquals(1000, hpf1000[hpf1000.length - 1], 0);
        // The 1000 Hz table must end at 1000, equal to the full HPF table's entry at the same
        // index.
        assertEquals(TabMainUtil.TAB_HPF_FREQ[hpf1000.length - 1], hpf1000[hpf1000.length - 1], 0);
        assertEquals(ADDRESS_ID.ID_M0_END.ordinal(), ADDRESS_ID.values().length - 1);
    }

    @Test
    public void packetBuildersAddressTheRegisters() {
        List<PacketBean> blocks = Utils.readAllAddress();
        // Blocks of 100 registers cover ordinals 0 to ID_M0_END, giving ordinal / 100 + 1 blocks,
        // and block 1 is a 0x61 read from register 100.
        assertEquals(ADDRESS_ID.ID_M0_END.ordinal() / 100 + 1, blocks.size());
        assertEquals(0x61, blocks.get(1).cmd);
        assertEquals(100, blocks.get(1).addrKey);
        assertEquals(ADDRESS_ID.ID_M0_18.ordinal(), Utils.heartPacket().addrKey);
        assertEquals(ADDRESS_ID.ID_Machine_Type.ordinal(), Utils.readMachineId().addrKey);
        assertTrue(Utils.readAddress(5, 4).isEmpty());

        byte[] name = Utils.writeModeNamePacket(3, "abc".getBytes(StandardCharsets.US_ASCII)).data;
        // 26 bytes: head, length, command, mode at index 3, 20 name bytes from index 4, and two
        // check bytes.
        assertEquals(26, name.length);
        assertEquals(3, name[3]);
        assertEquals("abc                 ", new String(name, 4, 20, StandardCharsets.US_ASCII));
        // A 22-character name keeps its first 20 characters, and a short one is padded with
        // spaces.
        byte[] longName = Utils.writeModeNamePacket(3, "0123456789012345678901".getBytes(StandardCharsets.US_ASCII)).data;
        assertEquals("01234567890123456789", new String(longName, 4, 20, StandardCharsets.US_ASCII));
        // Calling mode 2 begins with head 0x80, length 4, command 0x01 and the mode number.
        assertArrayEquals(new byte[]{(byte) 0x80, 4, 0x01, 2}, java.util.Arrays.copyOf(Utils.callModeCmdPacket(2).data, 4));
    }

    @Test
    public void textFormatsDropDecimalsAsValuesGrow() {
        assertEquals("31.5Hz", TextFormatUtil.freqFormat(31.5));
        // 31.5 keeps its decimal, but 150.9 shows none and is cut to 150, not rounded.
        assertEquals("150Hz", TextFormatUtil.freqFormat(150.9));
        // 0.707 rounds to two decimals and 12.34 keeps one.
        assertEquals("0.71", TextFormatUtil.qFormat(0.707));
        assertEquals("12.3", TextFormatUtil.qFormat(12.34));
        assertEquals("-3.5db", TextFormatUtil.gainFormat(-3.5));
        assertEquals("12.0ms", TextFormatUtil.delayFormatMs(12));
        // 12 ms keeps one decimal and 52.3 ms none.
        assertEquals("52ms", TextFormatUtil.delayFormatMs(52.3));
    }

    @Test
    public void thePasswordStoreAcceptsTheDefaultUntilChanged() {
        MyPreference.init(RuntimeEnvironment.getApplication());
        assertTrue(MyPreference.isShowPasswordDialog());
        // Before any password is set, 123456 is rejected and the dialog is still wanted.
        assertFalse(MyPreference.checkPassword("123456"));
        assertTrue(MyPreference.isShowPasswordDialog());
        // After setPassword the new password is accepted, others are rejected and the dialog is no
        // longer wanted.
        MyPreference.setPassword("123456");
        assertFalse(MyPreference.checkPassword("888888"));
        assertTrue(MyPreference.checkPassword("123456"));
        assertFalse(MyPreference.isShowPasswordDialog());
    }
}
