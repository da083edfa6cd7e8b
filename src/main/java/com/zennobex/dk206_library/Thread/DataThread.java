/*
 * Runs a request/reply exchange over a byte stream: callers queue PacketBean requests with write,
 * a writer thread sends the queue head through DataListener.writeData, and bytes handed to read
 * are buffered and cut into frames by a reader thread. Each frame that passes check_packet is
 * stored in DataBuf, cancels the matching sent request and may fire listener callbacks. start must
 * come before read or write, since it creates both threads and sets the run flag; stop only clears
 * the flag so both loops end. When the queue is empty a heartbeat packet is sent instead, and an
 * echo of it counts as a reply for the timeout.
 */
package com.zennobex.dk206_library.Thread;

import android.util.Log;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Utils.DataComUtil;

import java.util.LinkedList;
import java.util.List;

public class DataThread {
    private volatile static DataThread singleton;


    /**
     * Shared loop flag for both threads and the gate for write.
     */
    private boolean isRun=false;

    /**
     * Progress of a loadData batch: the sum is the batch size and the count rises on each
     * acknowledged section upload.
     */
    private boolean isLoadData=false;
    private int loadDataSum=0;
    private int loadDataSuccessCount=0;

    /**
     * Pending requests in send order; the head stays queued and is resent until a reply removes
     * it. It is touched only under the DataThread lock.
     */
    private List<PacketBean> listsBuff = new LinkedList<>();

    private ReadThread readThread = null;
    private WriteThread writeThread=null;

    /**
     * Set when a reply arrives so the writer sends the next packet at once instead of waiting for
     * the resend interval.
     */
    private Boolean sendFlag=true;

    private DataListener dataListener=null;
    private ModeNameListener modeNameListener=null;
    private PacketBean heartPacketBean=null;

    /**
     * When a read reply for machineAddress carries a value other than machineId, checkIdError is
     * raised.
     */
    private int machineId=0;
    private int machineAddress=0;
    public void setMachineAddress(int machineAddress) {
        this.machineAddress = machineAddress;
    }

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }


    private DataThread() {
    }

    /**
     * Double-checked locking on a volatile field, so at most one instance is built even when first
     * called from several threads.
     */
    public static DataThread getSingleton() {
        if (singleton == null) {
            synchronized (DataThread.class) {
                if (singleton == null) {
                    singleton = new DataThread();
                }
            }
        }
        return singleton;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public  void setHeartPacketBean(PacketBean heartPacketBean) {
        this.heartPacketBean = heartPacketBean;
    }
    public void setModeNameListener(ModeNameListener modeNameListener) {
        this.modeNameListener = modeNameListener;
    }

    /**
     * Each call clears the queue and makes fresh threads; ReadThread.start also resets its buffer.
     */
    public void start(){
        isRun=true;
        listsBuff.clear();
        readThread=new ReadThread();
        writeThread=new WriteThread();
        readThread.start();
        writeThread.start();

    }
    public void stop(){
        isRun=false;
    }

    public void read(byte[] buf,int offSet,int dataLen){
        readThread.read(buf,offSet,dataLen);
    }
    /**
     * A queued write for the same addrKey is replaced, the new one going to the tail, e.g. [W10=1,
     * R20] plus W10=2 gives [R20, W10=2].
     */
    public synchronized void write(PacketBean packetBean) {
        if (!isRun){
            return;
        }
        if (packetBean.cmd==DataComUtil.CMD_WRITE_DATA){
            int position=-1;
            for (int i=0;i<listsBuff.size();i++){
                PacketBean pb=listsBuff.get(i);
                if (pb.cmd==packetBean.cmd && pb.addrKey==packetBean.addrKey){
                    position=i;
                    break;
                }
            }
            if (position>=0){
                listsBuff.remove(position);
            }
        }
        listsBuff.add(packetBean);
    }
    /**
     * Called by the reader with one checked frame at offset 0. A byte-exact heartbeat echo only
     * wakes the writer and resets the timeout; other frames are stored, matched and then
     * dispatched by command.
     */
    private synchronized void parsedPacket(byte[] buf,int offSet,int dataLen){
        int addr=0,value;
        if (heartPacketBean!=null && bytesEquals(buf,offSet,dataLen,heartPacketBean.data,0,heartPacketBean.data.length)){
            sendFlag=true;
            writeThread.resetTime();
            return;
        }
        DataBuf.setValueWithPacket(buf,offSet,dataLen);
        removeSendSuccessPacket(buf,offSet,dataLen);
        int strLen;
        int mode=0;
        byte[] bytes;
        switch (buf[DataComUtil.POS_FRAME_CMD]){
            case DataComUtil.CMD_CALL_MODE:
                try {
                    // The DataThread lock is held while sleeping, so write calls and the writer's
                    // queue access wait as well.
                    Thread.currentThread().sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mode=buf[DataComUtil.POS_FRAME_MODE_NO]&0xff;
                if (dataListener !=null){
                    dataListener.callModeSuccess(mode);
                }
                break;
            case DataComUtil.CMD_READ_DATA:
                // Read replies carry the address in bytes 3-4 and the value in 5-6, big-endian.
                addr = (buf[3] & 0xff) << 8 | buf[4] & 0xff;
                value = (buf[5] & 0xff) << 8 | buf[6] & 0xff;
                Log.i("123", "parsedPacket: address:"+addr+"  value:"+value);

                if (addr== machineAddress ){
                    if (value!=machineId) {
                        if (dataListener !=null){
                            dataListener.checkIdError();
                        }
                    }
                }
                break;
            case DataComUtil.CMD_READ_MODE_NAME://读取模式名称
                mode=buf[DataComUtil.POS_FRAME_MODE_NO]&0xff;
                // The length byte minus 4 gives the name size, e.g. length 12 gives 8 name bytes
                // copied from POS_FRAME_MODE_NAME.
                strLen= (buf[DataComUtil.POS_FRAME_LEN]&0xff)-4;
                bytes=new byte[strLen];
                System.arraycopy(buf,offSet+DataComUtil.POS_FRAME_MODE_NAME,bytes,0,strLen);
                if (modeNameListener !=null){
                    modeNameListener.readModeName(mode,bytes);
                }
                break;
            case DataComUtil.CMD_WRITE_MODE_NAME:
                try {
                    Thread.currentThread().sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mode=buf[DataComUtil.POS_FRAME_MODE_NO]&0xff;
                strLen= (buf[DataComUtil.POS_FRAME_LEN]&0xff)-4;
                bytes=new byte[strLen];
                System.arraycopy(buf,offSet+DataComUtil.POS_FRAME_MODE_NAME,bytes,0,strLen);
                if (modeNameListener !=null){
                    modeNameListener.writeModeNameSuccess(mode,bytes);
                }
                break;
        }
    }

    /**
     * Finds the first queued request already sent that the reply answers: reads and section
     * uploads match on command and address, writes also need the reply to equal the sent bytes,
     * and other commands match on command alone. Requiring isSent keeps a reply from cancelling a
     * request not yet transmitted.
     */
    private void removeSendSuccessPacket(byte[] buf, int offSet, int dataLen){
        int position=-1;
        int addr=0;
        switch (buf[DataComUtil.POS_FRAME_CMD]){
            case DataComUtil.CMD_READ_DATA:
                for (int i=0;i<listsBuff.size();i++){
                    PacketBean packetBean=listsBuff.get(i);

                    if (packetBean.cmd==DataComUtil.CMD_READ_DATA){
                        addr=(buf[3]&0xff)<<8 | buf[4]&0xff;
                        if (packetBean.addrKey==addr){
                            if (packetBean.isSent) {
                                position=i;
                                break;
                            }
                        }
                    }
                }
                break;
            case DataComUtil.CMD_UPLOAD_SECT_MODE:
                for (int i=0;i<listsBuff.size();i++){
                    PacketBean packetBean=listsBuff.get(i);

                    if (packetBean.cmd==buf[DataComUtil.POS_FRAME_CMD]){
                        addr=(buf[3]&0xff)<<8 | buf[4]&0xff;
                        if (packetBean.addrKey==addr){
                            if (packetBean.isSent) {
                                position=i;
                                break;
                            }
                        }
                    }
                }
                // With loadDataSum 4, the third acknowledgement reports 0.75 and the fourth
                // reports 1.0 and ends the batch.
                if (position>=0 && isLoadData) {
                    loadDataSuccessCount++;
                    if (loadDataSuccessCount>=loadDataSum){
                        isLoadData=false;
                    }
                    if (dataListener!=null){
                        dataListener.load((float) loadDataSuccessCount/(float)loadDataSum);
                    }
                }
                break;
            case DataComUtil.CMD_WRITE_DATA:
                for (int i = 0; i < listsBuff.size(); i++) {
                    PacketBean packetBean = listsBuff.get(i);
                    if (packetBean.cmd == DataComUtil.CMD_WRITE_DATA) {
                        addr = (buf[3] & 0xff) << 8 | buf[4] & 0xff;
                        if (packetBean.addrKey == addr) {
                            if (packetBean.isSent && bytesEquals(buf, offSet, dataLen, packetBean.data, 0, packetBean.data.length)) {
                                position = i;
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                for (int i=0;i<listsBuff.size();i++){
                    PacketBean packetBean=listsBuff.get(i);
                    if (packetBean.cmd==buf[DataComUtil.POS_FRAME_CMD]){
                        if (packetBean.isSent) {
                            position=i;
                            break;
                        }
                    }
                }
                break;
        }

        // A removal lets the writer send the next head immediately and restarts the timeout count.
        if (position>=0){
            listsBuff.remove(position);
            sendFlag=true;
            writeThread.resetTime();
        }
    }

    /**
     * Logs len bytes from offSet in hex, one "0x.." per byte.
     */
    private void testLog(byte[] toPacket,int offSet,int len){
        String str="";
        if (len>0) {
            for (int i=0;i<len;i++){
                str+=String.format("0x%x ",toPacket[i+offSet]);
            }
            Log.i("123", "数据: "+str);

        }

    }
    /**
     * Offsets only shift where bytes are read; the spans match when their lengths agree and each
     * byte is equal.
     */
    private boolean bytesEquals(byte[] a,int offSetA,int aLen,byte[]b,int offSetB,int bLen){
        if (a==b)
            return true;
        if (a==null || b==null)
            return false;
        if (bLen!=aLen)
            return false;
        for (int i=0;i<aLen;i++){
            if (a[i+offSetA]!=b[i+offSetB])
                return false;
        }
        return true;
    }


    /**
     * Resets the counters before queueing, so progress reported by section-upload replies is
     * measured against this batch.
     */
    public void loadData(List<PacketBean> packetBeanList){
        if (packetBeanList==null || packetBeanList.isEmpty()){
            return;
        }
        loadDataSum=packetBeanList.size();
        loadDataSuccessCount=0;
        isLoadData=true;
        Log.i("123", "loadData: 加载数据包的数量："+loadDataSum);
        for (PacketBean packetBean:packetBeanList){
            write(packetBean);
        }


    }

    /**
     * Accumulates incoming bytes in readBuf; run handles at most one frame step per pass and
     * sleeps 100 ms, so a backlog of 3 frames takes about 300 ms.
     */
    class ReadThread extends Thread {
        final int BUF_SIZE =1024*10;
        byte[] readBuf = null;
        int len = 0;
        @Override
        public synchronized void start() {
            readBuf = new byte[BUF_SIZE];
            len = 0;
            super.start();
        }

        synchronized void read(byte[] buf,int offSet,int dataLen){
            if (buf == null || dataLen <= 0 || offSet < 0 || offSet + dataLen > buf.length) {
                return;
            }
            // An oversized chunk keeps only its last 10240 bytes.
            if (dataLen > BUF_SIZE) {
                offSet += dataLen - BUF_SIZE;
                dataLen = BUF_SIZE;
            }
            // On overflow the oldest bytes are discarded, e.g. len 10000 plus 500 drops 260 from
            // the front.
            if (len + dataLen > BUF_SIZE) {
                int drop = len + dataLen - BUF_SIZE;
                len -= drop;
                System.arraycopy(readBuf, drop, readBuf, 0, len);
            }
            System.arraycopy(buf,offSet,readBuf,len,dataLen);
            len+=dataLen;
        }
        @Override
        public void run() {
            while (isRun) {
                dataParsed();
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * 对收到的返回数据进行解析
         * Holds the lock that read takes, since read appends to the same buffer from the
         * Bluetooth callback thread.
         */
        private synchronized void dataParsed() {

            // Bytes before the first head byte are discarded; if there is no head at all the
            // buffer is emptied.
            int head_pos = -1;
            for (int i = 0; i < len; i++) {
                if (readBuf[i] == DataComUtil.FRAME_HEAD) {
                    head_pos = i;
                    break;
                }
            }
            if (len>0) {
                if (head_pos < 0) {
                    len = 0;
                } else {
                    if (head_pos > 0) {
                        len -= head_pos;
                        System.arraycopy(readBuf, head_pos, readBuf, 0, len);
                    }
                    // A frame spans its length byte plus 2, e.g. length 10 needs 12 buffered
                    // bytes; shorter data waits for the next read.
                    if (len >= 5) {
                        int needLen = 0;
                        needLen = readBuf[DataComUtil.POS_FRAME_LEN] & 0xff;
                        // An impossible length drops 2 bytes so the search restarts past this
                        // head.
                        if (needLen > DataComUtil.DATA_LEN_MAX) {
                            len -= 2;
                            System.arraycopy(readBuf, 2, readBuf, 0, len);
                        } else if (needLen <= len - 2) {
                            if (DataComUtil.check_packet(readBuf, needLen + 2)) {
                                parsedPacket(readBuf, 0, needLen + 2);
                                len -= (needLen + 2);
                                System.arraycopy(readBuf, (needLen + 2), readBuf, 0, len);
                            }else{
                                // A failed check drops one byte so the next pass looks for a later
                                // head.
                                len-=1;
                                System.arraycopy(readBuf, 1, readBuf, 0, len);
                            }

                        }

                    }

                }

            }
        }

    }

    /**
     * Times are in ms but counted by adding sleepTime per sleep, not read from a clock. The head
     * is resent whenever the count is a multiple of 1000 or sendFlag is set, and timeOut fires
     * once the count reaches 5000 without a reset.
     */
    class WriteThread extends Thread{
        int timeOut=5000;

        int timeCount =0;
        int reSendTime=1000;
        int sleepTime=10;
        public void resetTime() {
            this.timeCount = 0;
        }

        @Override
        public void run() {
                // Starting with sendFlag set makes the first loop pass send at once.
                sendFlag=true;
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            while (isRun) {

                if (dataListener!=null){
                    if (timeCount%reSendTime==0 || sendFlag){
                        sendFlag=false;
                        // The read thread removes answered packets, so the head is taken under
                        // the lock that write and parsedPacket hold; the send runs outside it.
                        PacketBean packetBean=null;
                        synchronized (DataThread.this){
                            if (!listsBuff.isEmpty()){
                                packetBean=listsBuff.get(0);
                                // Marking the head sent lets a reply to it be matched and removed.
                                packetBean.isSent=true;
                            }
                        }
                        if (packetBean!=null){
                            dataListener.writeData(packetBean.data, packetBean.data.length);
                        }else{
                            // The 500 ms pause after a heartbeat adds only 10 to timeCount.
                            if (heartPacketBean !=null){
                                dataListener.writeData(heartPacketBean.data, heartPacketBean.data.length);
                            }

                               try {
                                timeCount+=sleepTime;
                                   sleep(sleepTime*50);
                               } catch (InterruptedException e) {
                                   e.printStackTrace();
                               }

                        }

                    }
                }
                try {
                    timeCount+=sleepTime;
                    sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Once reached, timeOut is raised on every pass until a reply resets the count.
                if (timeCount>=timeOut && dataListener!=null){
                    dataListener.timeOut();
                }
            }
        }
    }

    /**
     * writeData and timeOut are called on the writer thread; callModeSuccess, load and
     * checkIdError on the reader thread.
     */
    public interface DataListener{
        void readData(byte[] bufData, int dataLen);

        void writeData(byte[] requestData, int dataLen);

        void saveModeSuccess(int mode);
        void callModeSuccess(int mode);

        void load(float load);
        void timeOut();
        void checkIdError();
    }
    /**
     * Both methods are called on the reader thread with the name bytes copied out of the reply
     * frame.
     */
    public interface ModeNameListener{
        void readModeName(int mode,byte[] modeName);
        void writeModeNameSuccess(int mode,byte[] modeName);
        void callModeSuccess(int mode);
    }
}
