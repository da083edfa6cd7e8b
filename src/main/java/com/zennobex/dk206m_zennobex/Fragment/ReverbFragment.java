/*
 * Binds the reverb controls of the screen to device parameters in both directions. `init` wires
 * six tagged `HorizontalSeekBar`s and a three-band EQ layout to shared listeners. Each user change
 * is converted with `DataTransformUtil`, wrapped by `Utils.writeCMDPacket` with an `ADDRESS_ID`
 * ordinal, and queued on the shared `DataThread`. `updateUi` runs the other way, reading cached
 * values from `DataBuf` and converting them back into slider positions and labels. `init` must run
 * before `updateUi` can refresh anything, because every view field stays null until then.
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

/**
 * Fragment whose show and hide hooks do nothing; all work happens when the view is created and
 * when listeners fire.
 */
public class ReverbFragment extends BaseFragment {
    /**
     * EQ View 容器
     */
    private EqNoScrollViewLinerLayout eqLl;
    /**
     * HPF View
     */
    private HorizontalSeekBar hpfSeekBar;
    /**
     * LPF View
     */
    private HorizontalSeekBar lpfSeekBar;
    /**
     * Eff Vol View
     */
    private HorizontalSeekBar effVolSeekBar;
    /**
     * Dri Vol View
     */
    private HorizontalSeekBar driVolSeekBar;
    /**
     * Eff PreDelay View
     */
    private HorizontalSeekBar effPreDelaySeekBar;
    /**
     * Eff Interval Time View
     */
    private HorizontalSeekBar effTimeSeekBar;

    /**
     * Root view inflated in `onCreateView`, kept so `init` can look up the child controls.
     */
    private View view;
    /**
     * Shared writer singleton; every control change here ends in a `write` call on it.
     */
    private DataThread dataThread = DataThread.getSingleton();
    /**
     * Number of EQ bands read back in `updateUi`; each band occupies four consecutive address ids.
     */
    private int eqNum = 3;

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_reverb,container,false);
        init(view);
        return view;
    }
    /**
     * Assigns each slider a tag from 1 to 6, a range and a start state, then syncs everything from
     * the device cache. `onDataChangeListener` depends on these exact tag numbers to decide which
     * parameter a slider writes.
     */
    public void init(View v){
        eqLl=v.findViewById(R.id.ll_eq);
        eqLl.setEqValueChangeListener(eqValueChangeListener);
        hpfSeekBar = v.findViewById(R.id.hsb_hpf_slope);
        hpfSeekBar.setTag(1);
        hpfSeekBar.setOnDataChangeListener(onDataChangeListener);
        hpfSeekBar.setMax(TabMainUtil.TAB_HPF_FREQ_1000.length-1);
        // HPF starts at index 0, which the listener and `updateUi` both treat as OFF.
        hpfSeekBar.setProgressRefresh(0);
        hpfSeekBar.setText("OFF");
        lpfSeekBar =v.findViewById(R.id.hsb_lpf_slope);
        lpfSeekBar.setTag(2);
        lpfSeekBar.setOnDataChangeListener(onDataChangeListener);
        lpfSeekBar.setMax(TabMainUtil.TAB_LPF_FREQ.length-1);
        // LPF starts at its last index, which is its OFF position, so the label below matches.
        lpfSeekBar.setProgressRefresh(TabMainUtil.TAB_LPF_FREQ.length-1);
        lpfSeekBar.setText("OFF");
        effVolSeekBar=v.findViewById(R.id.hsb_eff_vol);
        effVolSeekBar.setTag(3);
        effVolSeekBar.setOnDataChangeListener(onDataChangeListener);
        effVolSeekBar.setMax(100);
        effVolSeekBar.setProgressRefresh(0);
        effVolSeekBar.setTextWithUnit("0");
        driVolSeekBar=v.findViewById(R.id.hsb_dri_vol);
        driVolSeekBar.setTag(4);
        driVolSeekBar.setOnDataChangeListener(onDataChangeListener);
        driVolSeekBar.setMax(100);
        driVolSeekBar.setProgressRefresh(0);
        driVolSeekBar.setTextWithUnit("0");
        effPreDelaySeekBar=v.findViewById(R.id.hsb_eff_pre_delay);
        effPreDelaySeekBar.setTag(5);
        effPreDelaySeekBar.setOnDataChangeListener(onDataChangeListener);
        effPreDelaySeekBar.setMax(200);
        effPreDelaySeekBar.setProgressRefresh(0);
        effPreDelaySeekBar.setTextWithUnit("0");
        effTimeSeekBar=v.findViewById(R.id.hsb_eff_time);
        effTimeSeekBar.setTag(6);
        effTimeSeekBar.setOnDataChangeListener(onDataChangeListener);
        // The reverb time slider is sent and read back as a raw number with no conversion, so its
        // 0–5000 range is also the value written.
        effTimeSeekBar.setMax(5000);
        effTimeSeekBar.setProgressRefresh(0);
        effTimeSeekBar.setTextWithUnit("0");
        // Called last so that every slider exists and the cached device state overrides the
        // defaults set above.
        updateUi();
    }

    /**
     * One listener shared by all six sliders; the `Integer` tag set in `init` selects the
     * parameter.
     */
    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener=new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar v, int progress, boolean isPhase) {
            PacketBean packetBean;
            // Unboxing fails if a slider registered here has no tag set.
            int tag=(int)v.getTag();
            switch(tag){
                case 1:
                    // Index 0 shows OFF, but the frequency at table index 0 is still sent, so the
                    // device receives the table's lowest entry.
                    if (progress == 0) {
                        setPfValue(progress, hpfSeekBar, TabMainUtil.TAB_HPF_FREQ_1000, true);
                    } else {
                        setPfValue(progress, hpfSeekBar, TabMainUtil.TAB_HPF_FREQ_1000, false);
                    }
                    // The progress value indexes the frequency table directly, so it must stay
                    // within the slider max set in `init`.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_REV_HLPF1_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_HPF_FREQ_1000[progress]));
                    dataThread.write(packetBean);
                    break;
                case 2:
                    // LPF is OFF at the top end instead; for example, with an N-entry table,
                    // progress N−1 shows OFF and sends the last table frequency.
                    if (progress == v.getMax()) {
                        setPfValue(progress, lpfSeekBar, TabMainUtil.TAB_LPF_FREQ, true);
                    } else {
                        setPfValue(progress, lpfSeekBar, TabMainUtil.TAB_LPF_FREQ, false);
                    }
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_REV_HLPF5_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_LPF_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
                case 3:
                    // The phase flag and the level are packed into one number by `VolToNum`;
                    // `updateUi` splits them again with `NumToVol` and `getVolPhase`.
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_EFF_REV_EFF_VOL.ordinal(),DataTransformUtil.VolToNum(isPhase,progress));
                    dataThread.write(packetBean);
                    break;
                case 4:
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_EFF_REV_DIR_VOL.ordinal(),DataTransformUtil.VolToNum(isPhase,progress));
                    dataThread.write(packetBean);
                    break;
                case 5:
                    // Pre-delay slider steps (0–200) become device units through `TimeToNum`.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_REV_EDELAY.ordinal(), DataTransformUtil.TimeToNum(progress));
                    dataThread.write(packetBean);
                    break;
                case 6:
                    // The progress is written unchanged as the parameter value.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_Rev_DELAY.ordinal(), progress);
                    dataThread.write(packetBean);
                    break;
            }

        }

        @Override
        public void onPhaseChanged(HorizontalSeekBar v, int progress, boolean isPhase) {
            PacketBean packetBean;
            int tag=(int)v.getTag();
            switch(tag){
                case 3:
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_EFF_REV_EFF_VOL.ordinal(),DataTransformUtil.VolToNum(isPhase,progress));
                    dataThread.write(packetBean);
                    break;
                case 4:
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_EFF_REV_DIR_VOL.ordinal(),DataTransformUtil.VolToNum(isPhase,progress));
                    dataThread.write(packetBean);
                    break;
            }


        }
    };
    /**
     * EQ 数值变化及点击的回调
     */
    private EqNoScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener=new EqNoScrollViewLinerLayout.EqValueChangeListener(){

        @Override
        public void gainChange(float gain, int position) {
            // Band addresses are offset from band 1 by four per band; for example, position 2
            // writes gain to `ID_REV_IIR1_G.ordinal()+8`.
            PacketBean packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_REV_IIR1_G.ordinal()+position*4, DataTransformUtil.GainToNum(gain));
            dataThread.write(packetBean);
        }

        @Override
        public void gainOnClick(float gain, int position) {

        }

        @Override
        public void freqOnClick(float freq, final int position) {
            // Dialog type TYPE_EQ_FRQ is used for frequency entry here, and `qOnClick` uses
            // TYPE_EQ_Q for Q. The callback updates the EQ view first and then sends the converted
            // value to the device.
            final EqSettingDialog dialog=new EqSettingDialog(getActivity(),EqSettingDialog.TYPE_EQ_FRQ);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    // `position` is captured as final, so the dialog result always goes to the
                    // band that was tapped.
                    eqLl.setFreqValue((float)value,position);
                    PacketBean packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_REV_IIR1_F.ordinal()+position*4, DataTransformUtil.FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            String title=getActivity().getResources().getString(R.string.eq)+(position+1)+" "+getActivity().getResources().getString(R.string.freq);
            dialog.setTitleText(title);
            // The current value from the tapped control pre-fills the dialog.
            dialog.setValue(freq);
            dialog.show();
        }

        @Override
        public void qOnClick(float q, final int position) {
            // Same flow as the frequency dialog, but the Q address offset (`ID_REV_IIR1_Q` + 4 ×
            // position) and `QToNum` are used.
            final EqSettingDialog dialog=new EqSettingDialog(getActivity(),EqSettingDialog.TYPE_EQ_Q);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqLl.setQValue((float)value,position);
                    PacketBean packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_REV_IIR1_Q.ordinal()+position*4, DataTransformUtil.QToNum(value));
                    dataThread.write(packetBean);
                }
            });
            String title=getActivity().getResources().getString(R.string.eq)+(position+1)+" "+getActivity().getResources().getString(R.string.qValue);
            dialog.setTitleText(title);
            dialog.setValue(q);
            dialog.show();
        }
    };
    /**
     * Sets the label for a filter slider: "OFF" when flagged; otherwise the table frequency,
     * formatted and shown with its unit.
     */
    private synchronized void setPfValue(int pos,HorizontalSeekBar v,double[] tab,boolean isOff){
        if(isOff){
            v.setText("OFF");
        }else {
            // An index beyond the table leaves the label unchanged instead of throwing.
            if(pos<tab.length){
                v.setTextWithUnit(TextFormatUtil.numFormat(tab[pos]));

            }
        }
    }
    /**
     * 刷新UI
     */
    public void updateUi(){
        // Each block checks its view for null, so calling this before `init` does nothing.
        if(eqLl!=null) {
            int num;
            for (int i = 0; i < eqNum; i++) {
                // Reads gain, frequency and Q for band i using the same four-per-band offsets used
                // by the write paths.
                num = DataBuf.getValue(ADDRESS_ID.ID_REV_IIR1_G.ordinal() + i*4);
                float gain = (float) DataTransformUtil.NumToGain(num);
                num = DataBuf.getValue(ADDRESS_ID.ID_REV_IIR1_F.ordinal() + i*4);
                float frq = (float) DataTransformUtil.NumToFreq(num);
                num = DataBuf.getValue(ADDRESS_ID.ID_REV_IIR1_Q.ordinal() + i*4);
                float q = (float) DataTransformUtil.NumToQ(num);
                eqLl.setGainValue(gain, i);
                eqLl.setFreqValue(frq, i);
                eqLl.setQValue(q, i);
            }
        }

        int num;
        int temp;
        if(hpfSeekBar!=null) {
            num = DataBuf.getValue(ADDRESS_ID.ID_REV_HLPF1_F.ordinal());
            float frq = (float) DataTransformUtil.NumToFreq(num);
            // The cached frequency is mapped back to the nearest index of the table the listener
            // sends from. The same index rules as the listener then choose between OFF and a
            // frequency label.
            temp = DataTransformUtil.getTabIndex(TabMainUtil.TAB_HPF_FREQ_1000, frq);
            hpfSeekBar.setProgressRefresh(temp);
            if (temp == 0) {
                setPfValue(temp, hpfSeekBar, TabMainUtil.TAB_HPF_FREQ_1000, true);
            } else {
                setPfValue(temp, hpfSeekBar, TabMainUtil.TAB_HPF_FREQ_1000, false);
            }
        }
        if(lpfSeekBar!=null) {
            num = DataBuf.getValue(ADDRESS_ID.ID_REV_HLPF5_F.ordinal());
            float frq = (float) DataTransformUtil.NumToFreq(num);
            temp = DataTransformUtil.getTabIndex(TabMainUtil.TAB_LPF_FREQ, frq);
            lpfSeekBar.setProgressRefresh(temp);
            // Comparing against the slider max works only because `init` set that max to the last
            // LPF table index.
            if (temp == lpfSeekBar.getMax()) {
                setPfValue(temp, lpfSeekBar, TabMainUtil.TAB_LPF_FREQ, true);
            } else {
                setPfValue(temp, lpfSeekBar, TabMainUtil.TAB_LPF_FREQ, false);
            }
        }
        if(effVolSeekBar!=null) {
            num = DataBuf.getValue(ADDRESS_ID.ID_IN_MIC_EFF_REV_EFF_VOL.ordinal());
            temp = DataTransformUtil.NumToVol(num);
            // The phase flag is taken from the same cached number as the level and applied after
            // the progress.
            boolean phase = DataTransformUtil.getVolPhase(num);
            effVolSeekBar.setProgressRefresh(temp);
            effVolSeekBar.setPhase(phase);
        }
        if(driVolSeekBar!=null) {
            num = DataBuf.getValue(ADDRESS_ID.ID_IN_MIC_EFF_REV_DIR_VOL.ordinal());
            temp = DataTransformUtil.NumToVol(num);
            boolean phase = DataTransformUtil.getVolPhase(num);
            driVolSeekBar.setProgressRefresh(temp);
            driVolSeekBar.setPhase(phase);
        }
        if(effPreDelaySeekBar!=null) {
            num = DataBuf.getValue(ADDRESS_ID.ID_REV_EDELAY.ordinal());
            // The time conversion may return a fraction; the cast truncates it to a whole slider
            // step.
            temp = (int) DataTransformUtil.NumToTime(num);
            effPreDelaySeekBar.setProgressRefresh(temp);
        }
        if(effTimeSeekBar!=null) {
            num = DataBuf.getValue(ADDRESS_ID.ID_Rev_DELAY.ordinal());
            // The raw cached number is used directly as the progress, matching the unconverted
            // write in tag 6.
            effTimeSeekBar.setProgressRefresh(num);
        }
    }
}
