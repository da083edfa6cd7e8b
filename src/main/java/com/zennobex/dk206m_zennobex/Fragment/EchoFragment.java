/*
 * Displays and edits the echo effect settings of a connected device: three parametric EQ bands,
 * high-pass and low-pass filter frequencies, echo and direct volumes with phase, pre-delay, echo
 * time and repeat ratio. User changes flow from the seek bars and the EQ layout through the
 * listeners, which encode each value with DataTransformUtil, wrap it with Utils.writeCMDPacket
 * under an ADDRESS_ID ordinal, and queue it on the shared DataThread. The reverse path is
 * updateUi, which reads the same addresses from DataBuf, decodes them and pushes them back into
 * the widgets. init must run after inflation so every widget exists before updateUi touches it.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_library.Utils.DataTransformUtil;
import com.zennobex.dk206_library.Utils.TabMainUtil;
import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Dialog.EqSettingDialog;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.TextFormatUtil;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.View.EqNoScrollViewLinerLayout;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;

public class EchoFragment extends BaseFragment {
    /**
     * One DataThread instance is shared across the app, so packets from this screen are queued
     * alongside those from other screens.
     */
    private DataThread dataThread = DataThread.getSingleton();
    private View view;
    private EqNoScrollViewLinerLayout eqNoScrollViewLinerLayout;


    private HorizontalSeekBar hpfSeekBar;
    private HorizontalSeekBar lpfSeekBar;
    private HorizontalSeekBar echoVolSeekBar;
    private HorizontalSeekBar driVolSeekBar;
    private HorizontalSeekBar echoPreDelaySeekBar;
    private HorizontalSeekBar echoTimeSeekBar;
    private HorizontalSeekBar echoRepeatRatioSeekBar;

    /**
     * Number of EQ bands refreshed by updateUi; each band takes four consecutive address slots
     * starting at its IIR1 address.
     */
    private int eqNum = 3;

    /**
     * Shared by all seven seek bars; the integer tag set in init (1 to 7) is the only thing that
     * tells the bars apart here.
     */
    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {
            // Assumes every bar with this listener was given an Integer tag; a missing tag would
            // fail to unbox.
            int type = (int) seekBar.getTag();
            switch (type) {
                case 1: {
                    // For the high-pass bar, index 0 is shown as "OFF", yet the frequency at that
                    // index is still sent to the device.
                    if (progress == 0)
                        setPfValue(progress, hpfSeekBar, TabMainUtil.TAB_HPF_FREQ_1000, true);
                    else
                        setPfValue(progress, hpfSeekBar, TabMainUtil.TAB_HPF_FREQ_1000, false);


                    // The progress value is used as an index into TAB_HPF_FREQ_1000, so it must
                    // stay within 0 to length - 1, which the max set in init ensures.
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_HLPF1_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_HPF_FREQ_1000[progress]));
                    dataThread.write(packetBean);
                }
                break;
                case 2: {
                    // The low-pass bar is the mirror of the high-pass one: its last index, not its
                    // first, is labelled "OFF".
                    if (progress == seekBar.getMax()) {
                        setPfValue(progress, lpfSeekBar, TabMainUtil.TAB_LPF_FREQ, true);
                    } else {
                        setPfValue(progress, lpfSeekBar, TabMainUtil.TAB_LPF_FREQ, false);
                    }

                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_HLPF5_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_LPF_FREQ[progress]));
                    dataThread.write(packetBean);
                }
                break;
                case 3: {
                    // Volume bars pass isPhase along with progress so VolToNum can build the
                    // value; the same call is repeated in onPhaseChanged.
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_EFF_ECHOL_EFF_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                }
                break;
                case 4: {
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_EFF_ECHOL_DIR_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                }
                break;
                case 5: {
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_EDELAYL.ordinal(),
                            DataTransformUtil.TimeToNum(progress));
                    dataThread.write(packetBean);
                }
                break;
                case 6: {
                    // Echo time and repeat ratio are sent as the raw progress with no conversion,
                    // and updateUi reads them back raw too.
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_DELAYL.ordinal(), progress);
                    dataThread.write(packetBean);
                }
                break;
                case 7: {
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_REPEAT.ordinal(), progress);
                    dataThread.write(packetBean);
                }
            }
        }

        // Only the two volume bars react to phase changes; every other tag falls through the
        // switch and sends nothing.
        @Override
        public void onPhaseChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {
            int type = (int) seekBar.getTag();
            switch (type) {
                case 3: {
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_EFF_ECHOL_EFF_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                }
                break;
                case 4: {
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_EFF_ECHOL_DIR_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                }
            }
        }
    };

    public EchoFragment() {
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in a field, and init is called before returning so the bars
        // are ready before the fragment is shown.
        view = inflater.inflate(R.layout.fragment_echo, container, false);
        init(view);
        return view;
    }


    /**
     * Order matters: each bar gets its tag and listener, then its range and default position and
     * label, and finally updateUi overwrites those defaults with the values in DataBuf.
     */
    public void init(View view) {
        eqNoScrollViewLinerLayout = view.findViewById(R.id.ll_eq);
        eqNoScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);

        hpfSeekBar = view.findViewById(R.id.hsb_hpf_slope);
        hpfSeekBar.setTag(1);
        hpfSeekBar.setOnDataChangeListener(onDataChangeListener);
        // Max is the last table index, so every position maps to a valid frequency entry; for
        // example, a table of 31 entries gives positions 0 to 30.
        hpfSeekBar.setMax(TabMainUtil.TAB_HPF_FREQ_1000.length - 1);
        hpfSeekBar.setProgressRefresh(0);
        hpfSeekBar.setText("OFF");

        lpfSeekBar = view.findViewById(R.id.hsb_lpf_slope);
        lpfSeekBar.setTag(2);
        lpfSeekBar.setOnDataChangeListener(onDataChangeListener);
        lpfSeekBar.setMax(TabMainUtil.TAB_LPF_FREQ.length - 1);
        // Low-pass starts at its top position, which is its "OFF" state, while high-pass starts at
        // 0, its own "OFF" state.
        lpfSeekBar.setProgressRefresh(TabMainUtil.TAB_LPF_FREQ.length - 1);
        lpfSeekBar.setText("OFF");


        echoVolSeekBar = view.findViewById(R.id.hsb_echo_vol);
        echoVolSeekBar.setTag(3);
        echoVolSeekBar.setOnDataChangeListener(onDataChangeListener);
        echoVolSeekBar.setMax(100);
        echoVolSeekBar.setProgressRefresh(0);
        echoVolSeekBar.setTextWithUnit("0");


        driVolSeekBar = view.findViewById(R.id.hsb_dri_vol);
        driVolSeekBar.setTag(4);
        driVolSeekBar.setOnDataChangeListener(onDataChangeListener);
        driVolSeekBar.setMax(100);
        driVolSeekBar.setProgressRefresh(0);
        driVolSeekBar.setTextWithUnit("0");

        echoPreDelaySeekBar = view.findViewById(R.id.hsb_echo_pre_delay);
        echoPreDelaySeekBar.setTag(5);
        echoPreDelaySeekBar.setOnDataChangeListener(onDataChangeListener);
        echoPreDelaySeekBar.setMax(200);
        echoPreDelaySeekBar.setProgressRefresh(0);
        echoPreDelaySeekBar.setTextWithUnit("0");

        echoTimeSeekBar = view.findViewById(R.id.hsb_echo_time);
        echoTimeSeekBar.setTag(6);
        echoTimeSeekBar.setOnDataChangeListener(onDataChangeListener);
        echoTimeSeekBar.setMax(5000);
        echoTimeSeekBar.setProgressRefresh(0);
        echoTimeSeekBar.setTextWithUnit("0");

        echoRepeatRatioSeekBar = view.findViewById(R.id.hsb_echo_repeat_ratio);
        echoRepeatRatioSeekBar.setTag(7);
        echoRepeatRatioSeekBar.setOnDataChangeListener(onDataChangeListener);
        echoRepeatRatioSeekBar.setMax(90);
        echoRepeatRatioSeekBar.setProgressRefresh(0);
        echoRepeatRatioSeekBar.setTextWithUnit("0");

        updateUi();
    }


    /**
     * Bridges the EQ layout to the device: a gain drag sends at once, while a tap on frequency or
     * Q opens a dialog and sends only when the dialog reports a new value.
     */
    private EqNoScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener = new EqNoScrollViewLinerLayout.EqValueChangeListener() {
        @Override
        public void gainChange(float value, int position) {
            // Band addresses are four slots apart, so band position 2 writes to
            // ID_ECHOL_IIR1_G.ordinal() + 8.
            PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_IIR1_G.ordinal() + position * 4, DataTransformUtil.GainToNum(value));
            dataThread.write(packetBean);
        }

        @Override
        public void gainOnClick(float value, int position) {

        }

        @Override
        public void freqOnClick(float value, int position) {
            // The position captured from the outer callback picks which band the dialog result is
            // written to.
            EqSettingDialog dialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_FRQ);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    // The layout is updated before the packet is sent, so the display follows the
                    // dialog value even if the write is still queued.
                    eqNoScrollViewLinerLayout.setFreqValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_IIR1_F.ordinal() + position * 4, DataTransformUtil.FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            // Title shows the band as one-based, so position 0 appears as band 1.
            String s = getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.freq);
            dialog.setTitleText(s);
            dialog.setValue(value);
            dialog.show();

        }

        @Override
        public void qOnClick(float value, int position) {
            EqSettingDialog dialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_Q);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqNoScrollViewLinerLayout.setQValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_IIR1_Q.ordinal() + position * 4, DataTransformUtil.QToNum(value));
                    dataThread.write(packetBean);
                }
            });
            String s = getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.qValue);
            dialog.setTitleText(s);
            dialog.setValue(value);
            dialog.show();
        }
    };


    /**
     * Changes only the label text, never the progress or the device value; the bounds check
     * silently skips labelling when pos is outside the table.
     */
    private synchronized void setPfValue(int pos, HorizontalSeekBar seekBar, double tab[], boolean isOff) {
        if (isOff) {
            seekBar.setText("OFF");
        } else {
            if (pos < tab.length) {
                seekBar.setTextWithUnit(TextFormatUtil.numFormat(tab[pos]));
            }
        }
    }

    /**
     * Reads the cached device state from DataBuf and mirrors it into every widget. The null checks
     * let it run safely before onCreateView, when the widgets have not been created yet.
     */
    public void updateUi() {
        if (eqNoScrollViewLinerLayout != null) {
            for (int i = 0; i < eqNum; i++) {

                // Gain, frequency and Q for band i come from the same four-slot stride used when
                // writing, so reads and writes stay aligned.
                int value = DataBuf.getValue(ADDRESS_ID.ID_ECHOL_IIR1_G.ordinal() + i * 4);

                float gain = (float) DataTransformUtil.NumToGain(value);
                float frq = (float) DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_ECHOL_IIR1_F.ordinal() + i * 4));
                float q = (float) DataTransformUtil.NumToQ(DataBuf.getValue(ADDRESS_ID.ID_ECHOL_IIR1_Q.ordinal() + i * 4));
                eqNoScrollViewLinerLayout.setGainValue(gain, i);
                eqNoScrollViewLinerLayout.setFreqValue(frq, i);
                eqNoScrollViewLinerLayout.setQValue(q, i);
            }
        }

        if (hpfSeekBar != null) {
            int value = DataBuf.getValue(ADDRESS_ID.ID_ECHOL_HLPF1_F.ordinal());
            float frq = (float) DataTransformUtil.NumToFreq(value);
            // The decoded frequency is turned back into a position by looking it up in
            // TAB_HPF_FREQ_1000, the table the listener sends from, with getTabIndex.
            int progress = DataTransformUtil.getTabIndex(TabMainUtil.TAB_HPF_FREQ_1000, frq);
            hpfSeekBar.setProgressRefresh(progress);


            // Same labelling rule as in the listener: position 0 shows "OFF" and any other
            // position shows the table frequency.
            if (progress == 0) {
                setPfValue(progress, hpfSeekBar, TabMainUtil.TAB_HPF_FREQ_1000, true);
            } else {
                setPfValue(progress, hpfSeekBar, TabMainUtil.TAB_HPF_FREQ_1000, false);
            }
        }

        if (lpfSeekBar != null) {
            int value = DataBuf.getValue(ADDRESS_ID.ID_ECHOL_HLPF5_F.ordinal());
            float frq = (float) DataTransformUtil.NumToFreq(value);
            int progress = DataTransformUtil.getTabIndex(TabMainUtil.TAB_LPF_FREQ, frq);
            lpfSeekBar.setProgressRefresh(progress);
            // Compares against the bar's max, which init set to the last TAB_LPF_FREQ index, so
            // the label reads "OFF" only at the top position.
            if (progress == lpfSeekBar.getMax()) {
                setPfValue(progress, lpfSeekBar, TabMainUtil.TAB_LPF_FREQ, true);
            } else {
                setPfValue(progress, lpfSeekBar, TabMainUtil.TAB_LPF_FREQ, false);
            }
        }

        if (echoVolSeekBar != null) {
            int value = DataBuf.getValue(ADDRESS_ID.ID_IN_MIC_EFF_ECHOL_EFF_VOL.ordinal());
            int vol = DataTransformUtil.NumToVol(value);
            // The stored volume word holds both a level and a phase flag, decoded separately, so
            // the bar's slider and its phase display both follow the device.
            boolean phase = DataTransformUtil.getVolPhase(value);
            echoVolSeekBar.setProgressRefresh(vol);
            echoVolSeekBar.setPhase(phase);
        }

        if (driVolSeekBar != null) {
            int value = DataBuf.getValue(ADDRESS_ID.ID_IN_MIC_EFF_ECHOL_DIR_VOL.ordinal());
            int vol = DataTransformUtil.NumToVol(value);
            boolean phase = DataTransformUtil.getVolPhase(value);
            driVolSeekBar.setProgressRefresh(vol);
            driVolSeekBar.setPhase(phase);
        }

        if(echoPreDelaySeekBar != null){
            int value = DataBuf.getValue(ADDRESS_ID.ID_ECHOL_EDELAYL.ordinal());
            // Pre-delay is the only timing value that passes through a conversion on read,
            // matching the TimeToNum used when sending.
            int time = (int) DataTransformUtil.NumToTime(value);
            echoPreDelaySeekBar.setProgressRefresh(time);
        }

        if (echoTimeSeekBar != null){
            int value = DataBuf.getValue(ADDRESS_ID.ID_ECHOL_DELAYL.ordinal());
            // Raw stored value becomes the progress directly, the inverse of the untransformed
            // write in the listener.
            echoTimeSeekBar.setProgressRefresh(value);
        }

        if (echoRepeatRatioSeekBar != null){
            int vale = DataBuf.getValue(ADDRESS_ID.ID_ECHOL_REPEAT.ordinal());
            echoRepeatRatioSeekBar.setProgressRefresh(vale);
        }
    }

}
