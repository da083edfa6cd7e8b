/*
 * Builds and verifies command frames made of a 0x80 head byte, a length byte, a command byte, the
 * payload and a two-byte CRC16 stored high byte first. packetData fills in the header, copies the
 * payload and appends the CRC that CRC16_Check computes over every byte before it. check_packet
 * recomputes that CRC over a received buffer and compares it with the buffer's last two bytes. The
 * constants give field offsets, command codes and per-command lengths for callers that build or
 * parse frames.
 */
package com.zennobex.dk206_library.Utils;

public class DataComUtil {
    //前导码
    public  static final byte FRAME_HEAD = (byte)0x80;

    //帧数据
    public  static final int POS_FRAME_HEAD = 0;//帧头  固定数据 0x80
    public  static final int POS_FRAME_LEN = 1;//帧长度 命令+数据+校验的长度
    public  static final int POS_FRAME_CMD = 2;//命令
    public  static final int POS_FRAME_DAT = 3;//帧数据起始位置

    public  static final int DATA_LEN_MAX = 250;

    //命令类型
    public  static final byte CMD_CHECK_CUSTOM_ID = 0x00;//校验CUSTOM ID
    public  static final int CHECK_CUSTOM_ID_LEN = 6;//校验CUSTOM ID长度

    public  static final byte CMD_CALL_MODE = 0x01;//呼叫模组
    public  static final int CALL_MODE_LEN = 5+1;//呼叫模组长度

    public  static final byte CMD_READ_MODE_NAME = 0x04;//读模式名称
    public  static final int READ_MODE_NAME_LEN = 6;//读模式名称长度
    public static final int POS_FRAME_MODE_NO = 3;//帧数据-模式号
    public static final int POS_FRAME_MODE_NAME = 4;//帧数据-模式名称起始位置

    public  static final byte CMD_READ_DATA = 0x06;//读数据
    public  static final int DATA_READ_LEN_MAX = 12+1+1;

    public  static final byte CMD_WRITE_DATA = 0x03;//写数据
    public  static final int DATA_WRITE_LEN_MAX = 12;

    public  static final byte CMD_WRITE_MODE_NAME = 0x10;//写模式名称
    public  static final int WRITE_MODE_NAME_LEN = 6;//写模式名称长度

    public  static final byte CMD_DOWNLOAD_SECT_MODE = 0x31;//分段下载模式数据
    public  static final int DOWNLOAD_SECT_MODE_GP_MAX = 6;//包数
    public  static final int DOWNLOAD_SECT_MODE_REV_LEN = 7;

    //上传模式数据
    public  static final byte CMD_UPLOAD_MODE = (byte)0xF0;//上传模式数据
    public  static final int UPLOAD_MODE_LEN = 6;
    public  static final byte CMD_UPLOAD_SECT_MODE = 0x61;//分段上传模式数据
    public  static final int UPLOAD_SECT_MODE_LEN = 7;

    //保存模式数据
    public  static final byte CMD_SAVE_MODE = 0x11;//保存模式数据
    public  static final int SAVE_MODE_LEN = 6;

    // CRC16校验
    public static int CRC16_Check(byte[] crc_array,int len)
    {
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;
        int i,j;
        byte dot;

        for(i = 0; i < len; i++)
        {
            int temp = crc_array[i];
            // Java bytes are signed, so (byte)0x80 arrives as -128 and is turned into 128 before
            // it enters the register.
            if(temp < 0){
                temp = temp + 256;
            }
            temp &= 0x000000ff;

            CRC ^= temp;
            for(j = 0; j < 8; j++)
            {
                dot = (byte) (CRC & 0x01);
                CRC >>= 1;
                if(dot == (byte) 0x01)
                { CRC ^= POLYNOMIAL; }
            }
        }
        return CRC;
    }

    // 组包并追加CRC16校验码
    public static byte[] packetData(byte cmd,byte[] data,int len)
    {
        //总包长=包头+包长+命令+数据+CRC校验码
        byte[] packets = new byte[len+5];

        packets[0] = FRAME_HEAD;//包头
        // The length byte counts command, payload and CRC: with len 2 the array is 7 bytes and
        // this stores 5.
        packets[1] = (byte)(packets.length-2);
        packets[2] = cmd;//命令
        System.arraycopy(data,0,packets,3,len);//拷贝数据

        int crc = CRC16_Check(packets,packets.length-2);

        packets[packets.length-2] = (byte)((crc >> 8)&0xff);
        packets[packets.length-1] = (byte)((crc >> 0)&0xff);

        return packets;
    }

    /**
     * True only when the last two of the first len bytes equal the high and low CRC bytes of
     * everything before them; null, a len below 3 or a len past the array give false.
     */
    public static boolean check_packet(byte[] data,int len){
        boolean b = false;

        if((data != null) && (len >= 3) && (len <= data.length)){
            int crc = DataComUtil.CRC16_Check(data,len-2);
            //校验
            if((data[len-2] == (byte)((crc >> 8)&0xff))&&
                    (data[len-1] == (byte)((crc >> 0)&0xff))){
                b = true;
            }
        }

        return b;
    }
}
