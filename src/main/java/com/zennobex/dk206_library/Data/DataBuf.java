/*
 * Keeps a table of 8192 int registers addressed by index, filled from received reply frames and
 * read back one address at a time. setValueWithPacket decodes a frame by its command byte: a
 * section upload gives a start address followed by consecutive 16-bit values, while read and write
 * replies give address/value pairs. Every access locks on the class, so the reader thread's writes
 * and callers' reads never interleave.
 */
package com.zennobex.dk206_library.Data;

import com.zennobex.dk206_library.Utils.DataComUtil;

/**
 * 保存数据的缓存区
 */
public class DataBuf {

    private  static final int ADDRESS_LEN=8192*1;
    private static final int[] datas = new int[ADDRESS_LEN];  //每个元素代表一个地址,地址的存放连续性
    private static final byte[][] modeNameBytes=new byte[9][20];

    public static int getValue(int address) {
        synchronized (DataBuf.class) {
            return datas[address];
        }
    }
    public static void setValue(int address, int val) {
        synchronized (DataBuf.class) {
            // Addresses outside 0..8191 are dropped silently rather than throwing.
            if (address < 0 || address >= ADDRESS_LEN) {
                return;
            }
            datas[address] = val;
        }
    }
    private static synchronized void setValue(int address, int[] values,int valuesLen) {
        synchronized (DataBuf.class) {
            if (values==null){
                return;
            }
            if (address < 0 || address >= ADDRESS_LEN) {
                return;
            }
            // The copy is cut at the table end, e.g. address 8190 with 5 values gives min(5, 2) =
            // 2, so only 8190 and 8191 are written.
            int copyLen = Math.min(Math.min(valuesLen, values.length), ADDRESS_LEN - address);
            if (copyLen <= 0) {
                return;
            }
            System.arraycopy(values,0,datas,address,copyLen);
        }
    }
    private static byte[] getModeName(int mode){
        synchronized (DataBuf.class) {
            return modeNameBytes[mode-1];
        }
    }
    public static synchronized void setValueWithPacket(byte[] buf, int offSet, int dataLen){
        synchronized (DataBuf.class) {
            int lenData=0,i,address,value;
            switch (buf[DataComUtil.POS_FRAME_CMD]) {
                case DataComUtil.CMD_UPLOAD_SECT_MODE://读取多个寄存器的值
                    // The length byte counts command, address and CRC (5 bytes) besides the values.
                    lenData=(buf[DataComUtil.POS_FRAME_LEN]&0xff)-5;
                    // The start address is big-endian in bytes 3 and 4, and the values follow from
                    // byte 5, two bytes each, high byte first; a length byte of 9 gives 4 data
                    // bytes, so two values.
                    address=(buf[3]&0xff)<<8 | buf[4]&0xff;
                    int[]values=new int[lenData/2];
                    for ( i=0;i<lenData/2;i++){
                        values[i]=(buf[i*2+3+2]&0xff)<<8|(buf[i*2+3+3]&0xff);
                    }
                    setValue(address, values,values.length);
                    break;
                case DataComUtil.CMD_READ_DATA:
                case DataComUtil.CMD_WRITE_DATA:
                    // The 0xfc mask rounds the length down to a multiple of 4, one pair per 4
                    // bytes (address high/low, value high/low) from byte 3; a length of 9 yields
                    // 8, so two pairs.
                    lenData=buf[DataComUtil.POS_FRAME_LEN]&0xfc;
                    for ( i=0;i<lenData;i+=4){
                        address=(buf[i+3]&0xff)<<8 | buf[i+3+1]&0xff;
                        value=(buf[i+3+2]&0xff)<<8 | buf[i+3+3]&0xff;
                        setValue(address, value);
                    }
                    break;

            }

        }
    }

}
