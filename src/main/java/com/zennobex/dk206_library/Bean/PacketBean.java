/*
 * Wraps one frame. setData copies len bytes out of a larger buffer and reads a command byte and a
 * big-endian 16-bit address key from fixed offsets. The other public fields start as not sent, not
 * successful and zero send time.
 */
package com.zennobex.dk206_library.Bean;

import android.util.Log;

public class PacketBean {
    public byte[] data = null;
    public boolean isSendSuccess = false;

    public boolean isSent = false;
    public int sendTime = 0;

    public byte cmd = 0;

    public int addrKey = -1;

    public void setData(byte[] data, int offset, int len) {
        cmd = data[offset + 2];//type

        // Example: bytes 0x12 0x34 at offset+3 and offset+4 give addrKey 0x1234 (4660). The 0xff
        // masks stop negative bytes from sign-extending, and the method needs len of at least 5.
        addrKey = (data[offset + 3] & 0xff) << 8 | (data[offset + 3 + 1] & 0xff); //address

        // Frames longer than 8 bytes also carry a second 16-bit word at offset+5. Here it is only
        // logged, not stored.
        if (len > 8) {
            int v = (data[offset + 3 + 2] & 0xff) << 8 | (data[offset + 3 + 1 + 2] & 0xff);  //value
            Log.i("v", "setData: " + String.format("addr:%d %d   addr:%04x %04x", addrKey, v, addrKey, v));
        }

        this.data = new byte[len];
        System.arraycopy(data, offset, this.data, 0, len);
    }
}
