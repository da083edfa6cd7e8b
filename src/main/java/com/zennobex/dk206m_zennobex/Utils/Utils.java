/*
 * Builds outgoing command packets as PacketBean objects. Each method packs its arguments into a
 * small big-endian byte array and passes it with a one-byte code to DataComUtil.packetData. The
 * result is wrapped in a new PacketBean that spans the whole array. Register addresses are
 * ADDRESS_ID ordinals, so the enum's declaration order fixes the address sent. Bulk reads are
 * split into one request per block of 100 addresses.
 */
package com.zennobex.dk206m_zennobex.Utils;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Utils.DataComUtil;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    public static int MACHINE_ID = 3100;

    public static PacketBean heartPacket() {
        // Writes value 1 to the address given by ID_M0_18's ordinal.
        return writeCMDPacket(ADDRESS_ID.ID_M0_18.ordinal(), 0x01);
    }

    public static List<PacketBean> readAllAddress() {
        // Reads ordinals 0 through ID_M0_END inclusive, giving one packet per started block of
        // 100.
        return readAddress(0, ADDRESS_ID.ID_M0_END.ordinal());
    }

    public static PacketBean readMachineId() {
        // High byte, then low byte, of the ordinal; only its low 16 bits are kept.
        byte[] addrs = {(byte) (ADDRESS_ID.ID_Machine_Type.ordinal() >> 8 & 0xff), (byte) (ADDRESS_ID.ID_Machine_Type.ordinal() & 0xff)};

        byte[] data = DataComUtil.packetData(DataComUtil.CMD_READ_DATA, addrs, addrs.length);

        PacketBean packetBean = new PacketBean();
        packetBean.setData(data, 0, data.length);

        return packetBean;
    }

    public static List<PacketBean> readAddress(int startAddress, int endAddress) {
        List<PacketBean> list = new ArrayList<>();
        list.clear();
        // Inclusive count, rounded up to blocks of 100. For example, start 0 and end 250 give 251
        // addresses; 251 % 100 = 51, so three packets are built, starting at 0, 100 and 200. An
        // end below the start gives a count of 0 or less and an empty list.
        int addrSum = endAddress - startAddress + 1;
        int sum;
        if (addrSum % 100 > 0) {
            sum = (addrSum / 100 + 1);
        } else {
            sum = (addrSum / 100);
        }
        for (int i = 0; i < sum; i++) {
            // Each packet carries only its block's start address as two bytes, not a length.
            byte[] addrs = {(byte) (((i * 100) + startAddress) >> 8 & 0xff), (byte) (((i * 100) + startAddress) & 0xff)};
            byte[] data = DataComUtil.packetData(DataComUtil.CMD_UPLOAD_SECT_MODE, addrs, addrs.length);
            PacketBean packetBean = new PacketBean();
            packetBean.setData(data, 0, data.length);
            list.add(packetBean);
        }
        return list;
    }


    /**
     * 将数字化成两个字节，用于数据包data的组包
     *
     * @param address 数字
     * @param value   值
     * @see DataComUtil#packetData(byte, byte[], int)
     */
    public static PacketBean writeCMDPacket(int address, int value) {

        // Address, then value, each as two big-endian bytes: address 0x1234 with value 1 becomes
        // 12 34 00 01.
        byte[] data = {(byte) (address >> 8 & 0xff), (byte) (address & 0xff), (byte) (value >> 8 & 0xff), (byte) (value & 0xff)};

        byte[] packetData = DataComUtil.packetData(DataComUtil.CMD_WRITE_DATA, data, data.length);

        PacketBean packetBean = new PacketBean();
        packetBean.setData(packetData, 0, packetData.length);

        return packetBean;
    }

    /**
     * 组装切换模式的命令包
     *
     * @param iMode 要切换的模式
     */
    public static PacketBean callModeCmdPacket(int iMode) {
        // Only the low byte of iMode is sent, so 256 goes out as 0.
        byte[] data = new byte[]{(byte) iMode};
        byte[] packetData = DataComUtil.packetData(DataComUtil.CMD_CALL_MODE, data, data.length);

        PacketBean packetBean = new PacketBean();
        packetBean.setData(packetData, 0, packetData.length);

        return packetBean;
    }

    /**
     * 组装读取模式名字的命令包
     *
     * @param iModeIndex 读取要查询名字的模式
     */
    public static PacketBean readNamePacket(int iModeIndex) {
        byte[] data = new byte[]{(byte) iModeIndex};

        byte[] packetData = DataComUtil.packetData(DataComUtil.CMD_READ_MODE_NAME, data, data.length);

        PacketBean packetBean = new PacketBean();
        packetBean.setData(packetData, 0, packetData.length);

        return packetBean;
    }

    /**
     * 组装写入模式名字的命令包，名字最多20字节，不足部分以空格填充
     *
     * @param iModeIndex 要写入名字的模式
     * @param nameStr    名字字节
     */
    public static PacketBean writeModeNamePacket(int iModeIndex, byte[] nameStr) {
        // One index byte plus a fixed 20-byte name field pre-filled with spaces. Longer names are
        // cut at 20 bytes and shorter ones keep trailing spaces, so "abc" leaves 17 spaces.
        byte[] data = new byte[1 + 20];
        data[0] = (byte) iModeIndex;
        for (int i = 1; i < data.length; i++)
            data[i] = ' ';
        if (nameStr.length > 20)
            System.arraycopy(nameStr, 0, data, 1, 20);
        else
            System.arraycopy(nameStr, 0, data, 1, nameStr.length);

        byte[] packetData = DataComUtil.packetData(DataComUtil.CMD_WRITE_MODE_NAME, data, data.length);

        PacketBean packetBean = new PacketBean();
        packetBean.setData(packetData, 0, packetData.length);

        return packetBean;
    }
}
