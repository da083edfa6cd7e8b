/*
 * Shows one output channel's EQ, crossover, volume, compressor and delay settings, and sends the
 * user's edits to the device. On creation it inflates the layout and binds the controls in init.
 * It then fills them from the DataBuf value cache in updateUi, turning raw device numbers into
 * display units through DataTransformUtil. Each user edit goes the other way: the value is
 * converted back to a device number, wrapped by Utils.writeCMDPacket with an ADDRESS_ID ordinal as
 * the address, and queued on the shared DataThread singleton.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.zennobex.dk206m_zennobex.View.EqScrollViewLinerLayout;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;

public class SubFragment extends BaseFragment {

    private View view;

    /**
     * show and hide do nothing here, so the controls are refreshed only by init or by an outside
     * call to updateUi.
     */
    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the returned view is what the
        // fragment hands back, and init runs before the return so every field is bound before
        // anything can call updateUi.
        view=inflater.inflate(com.zennobex.dk206m_zennobex.R.layout.fragment_sub, container, false);
        init(view);
        return view;
    }

    /**
     * Stays null until init runs, and updateUi tests this field to skip all work before the
     * controls exist.
     */
    private EqScrollViewLinerLayout eqScrollViewLinerLayout;
    private HorizontalSeekBar hpfSeekBar, lpfSeekBar, musicVolSeekBar, driVolSeekBar, thresholdSeekBar, attackSeekBar, releaseSeekBar, ratioSeekBar;
    private HorizontalSeekBar delaySeekBar;
    private TextView delayDistanceTextView;
    /**
     * Number of EQ bands read in updateUi; band i uses the G, F and Q addresses at the band-1
     * ordinal plus i*4, so bands 0 to 7 are covered.
     */
    private int eqNum = 8;

    /**
     * One writer shared across the app; every edit in this fragment is queued through it rather
     * than sent directly.
     */
    private DataThread dataThread = DataThread.getSingleton();


    /**
     * Each table-backed bar gets its max set to the table length minus one, so the progress it
     * reports is always a valid index into that table in onProgressChanged. The listeners are
     * attached before updateUi runs at the end.
     */
    public void init(View view) {
        eqScrollViewLinerLayout = view.findViewById(com.zennobex.dk206m_zennobex.R.id.esvl_eq);
        eqScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);
        hpfSeekBar = view.findViewById(com.zennobex.dk206m_zennobex.R.id.hsb_hpf_slope);
        hpfSeekBar.setMax(TabMainUtil.TAB_FREQ.length-1);
        // Default before any data is read: HPF at index 0, which is always labelled OFF.
        hpfSeekBar.setProgressRefresh(0);
        hpfSeekBar.setText("OFF");
        hpfSeekBar.setAutoShowValue(false);
        hpfSeekBar.setOnDataChangeListener(onDataChangeListener);
        lpfSeekBar = view.findViewById(com.zennobex.dk206m_zennobex.R.id.hsb_lpf_slope);
        lpfSeekBar.setMax(TabMainUtil.TAB_FREQ.length-1);
        // LPF defaults to the last TAB_FREQ entry, labelled with that frequency.
        lpfSeekBar.setProgressRefresh(TabMainUtil.TAB_FREQ.length-1);
        lpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[TabMainUtil.TAB_FREQ.length-1]));
        lpfSeekBar.setAutoShowValue(false);
        lpfSeekBar.setOnDataChangeListener(onDataChangeListener);
        musicVolSeekBar = view.findViewById(com.zennobex.dk206m_zennobex.R.id.hsb_music_vol);
        musicVolSeekBar.setOnDataChangeListener(onDataChangeListener);
        driVolSeekBar = view.findViewById(com.zennobex.dk206m_zennobex.R.id.hsb_dri_vol);
        driVolSeekBar.setOnDataChangeListener(onDataChangeListener);
        thresholdSeekBar = view.findViewById(com.zennobex.dk206m_zennobex.R.id.hsb_threshold);
        thresholdSeekBar.setAutoShowValue(false);
        thresholdSeekBar.setOnDataChangeListener(onDataChangeListener);
        attackSeekBar = view.findViewById(com.zennobex.dk206m_zennobex.R.id.hsb_attack);
        attackSeekBar.setAutoShowValue(false);
        attackSeekBar.setMax(TabMainUtil.TAB_ATTACK.length - 1);
        attackSeekBar.setOnDataChangeListener(onDataChangeListener);
        releaseSeekBar = view.findViewById(com.zennobex.dk206m_zennobex.R.id.hsb_release);
        releaseSeekBar.setAutoShowValue(false);
        releaseSeekBar.setMax(TabMainUtil.TAB_RELEASE.length - 1);
        releaseSeekBar.setOnDataChangeListener(onDataChangeListener);
        ratioSeekBar = view.findViewById(com.zennobex.dk206m_zennobex.R.id.hsb_ratio);
        ratioSeekBar.setAutoShowValue(false);
        ratioSeekBar.setMax(TabMainUtil.TAB_RATIO.length - 1);
        ratioSeekBar.setOnDataChangeListener(onDataChangeListener);
        delayDistanceTextView = view.findViewById(com.zennobex.dk206m_zennobex.R.id.tv_leftDelay);
        delayDistanceTextView.setText(R.string.delayDistance);
        // Placeholder distance until updateUi writes the value computed from the cached delay.
        delayDistanceTextView.append("0.00M");
        delaySeekBar = view.findViewById(com.zennobex.dk206m_zennobex.R.id.hsb_leftDelay);
        delaySeekBar.setOnDataChangeListener(onDataChangeListener);

        // Called last so every control exists and has its listener before the cached values are
        // applied.
        updateUi();
    }

    /**
     * Only reads DataBuf and sets control state; no packet is built here. Safe to call again
     * whenever the cache changes, once init has run.
     */
    public void updateUi() {
        if (eqScrollViewLinerLayout != null) {
            for (int i = 0; i < eqNum; i++) {
                // The band stride is 4 addresses; for example, band 2's gain is at
                // ID_OUT_SW_IIR1_G.ordinal() + 8, and its freq and Q follow the same offset from
                // their own band-1 ordinals.
                int gainValue = DataBuf.getValue(ADDRESS_ID.ID_OUT_SW_IIR1_G.ordinal() + i * 4);
                float gain = (float) DataTransformUtil.NumToGain(gainValue);
                float frq = (float) DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_OUT_SW_IIR1_F.ordinal() + i * 4));
                float q = (float) DataTransformUtil.NumToQ(DataBuf.getValue(ADDRESS_ID.ID_OUT_SW_IIR1_Q.ordinal() + i * 4));
                eqScrollViewLinerLayout.setGainValue(gain, i);
                eqScrollViewLinerLayout.setFreqValue(frq, i);
                eqScrollViewLinerLayout.setQValue(q, i);
            }

            int hpfFreq=DataBuf.getValue(ADDRESS_ID.ID_OUT_SW_HLPF1_F.ordinal());
            float frq=(float) DataTransformUtil.NumToFreq(hpfFreq);
            // The frequency is snapped to a table index by getTabIndex, and index 0 is shown as
            // OFF, the same as in the seek-bar listener.
            int index= DataTransformUtil.getTabIndex(TabMainUtil.TAB_FREQ, frq);
            hpfSeekBar.setProgressRefresh(index);
            if (index==0){
                hpfSeekBar.setText("OFF");
            }else{
                hpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[index]));
            }
            frq= (float) DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_OUT_SW_HLPF5_F.ordinal()));
            index= DataTransformUtil.getTabIndex(TabMainUtil.TAB_FREQ, frq);
            lpfSeekBar.setProgressRefresh(index);
            lpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[index]));
            int vol=DataBuf.getValue(ADDRESS_ID.ID_MUSIC_TO_OUT_SW_VOL.ordinal());
            // The raw volume carries both a magnitude and a phase flag, split here into progress
            // and setPhase; VolToNum in the listener joins them again.
            musicVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(vol));
            musicVolSeekBar.setPhase(DataTransformUtil.getVolPhase(vol));
            vol=DataBuf.getValue(ADDRESS_ID.ID_MIC_TO_OUT_SW_VOL.ordinal());
            driVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(vol));
            driVolSeekBar.setPhase(DataTransformUtil.getVolPhase(vol));
            // The threshold is shifted by +20 so it fits a non-negative progress; for example, a
            // threshold of -10 becomes progress 10. The listener subtracts 20 again before
            // sending.
            int thresholdValue= (int) (20+DataTransformUtil.NumToThreshold(DataBuf.getValue(ADDRESS_ID.ID_OUT_SW_COMPRESS_Threshold.ordinal())));
            thresholdSeekBar.setProgressRefresh(thresholdValue);
            thresholdSeekBar.setTextWithUnit((thresholdValue-20)+"");
            int attackValue=DataBuf.getValue(ADDRESS_ID.ID_OUT_SW_COMPRESS_Attack.ordinal());
            attackSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_ATTACK, DataTransformUtil.NumToAttack(attackValue)));
            attackSeekBar.setTextWithUnit(String.format("%.1f", DataTransformUtil.NumToAttack(attackValue)));
            int releaseValue=DataBuf.getValue(ADDRESS_ID.ID_OUT_SW_COMPRESS_Decay.ordinal());
            // Release is stored as the table value itself, with no conversion, and the label shows
            // it as a multiple prefixed "Atkx".
            releaseSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_RELEASE, releaseValue));
            releaseSeekBar.setTextWithUnit("Atkx" + releaseValue);
            int ratioValue=DataBuf.getValue(ADDRESS_ID.ID_OUT_SW_COMPRESS_Ratio.ordinal());
            ratioSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_RATIO, DataTransformUtil.NumToRatio(ratioValue)));
            ratioSeekBar.setText(String.format("%.1f", DataTransformUtil.NumToRatio(ratioValue)));
            int delayValue=DataBuf.getValue(ADDRESS_ID.ID_OUT_SW_DELAY.ordinal());
            // The delay progress is the raw cached number; the time label and the distance text
            // are both derived from that same number.
            delaySeekBar.setProgressRefresh(delayValue);
            delaySeekBar.setText(TextFormatUtil.delayFormatMs(DataTransformUtil.NumToTime(delayValue)));
            delayDistanceTextView.setText(R.string.delayDistance);
            delayDistanceTextView.append(String.format("%.2fM", DataTransformUtil.NumToDelayM(delayValue)));
        }
    }

    /**
     * Gain drags are written at once. Frequency and Q taps open an EqSettingDialog, whose second
     * argument is 2 for frequency and 3 for Q, and the write happens only when the dialog reports
     * a value.
     */
    EqScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener = new EqScrollViewLinerLayout.EqValueChangeListener() {

        @Override
        public void gainOnClick(float value, int position) {

        }

        @Override
        public void gainChange(float value, int position) {
            // Uses the same position*4 stride as updateUi, so the band index from the view maps to
            // the matching gain address.
            PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SW_IIR1_G.ordinal() + position * 4, DataTransformUtil.GainToNum(value));
            dataThread.write(packetBean);
        }

        @Override
        public void freqOnClick(float value, final int position) {
            // position is final so the dialog callback, which runs later, still knows which band
            // it edits.
            EqSettingDialog dialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_FRQ);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    // The on-screen band is updated first so the display matches the value being
                    // sent, even before the device answers.
                    eqScrollViewLinerLayout.setFreqValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SW_IIR1_F.ordinal() + position * 4, DataTransformUtil.FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            // The title numbers bands from 1, so position 0 shows as EQ 1.
            String title = getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.freq);
            dialog.setTitleText(title);
            dialog.setValue(value);
            dialog.show();
        }

        @Override
        public void qOnClick(float value, final int position) {
            EqSettingDialog dialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_Q);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setQValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SW_IIR1_Q.ordinal() + position * 4, DataTransformUtil.QToNum(value));
                    dataThread.write(packetBean);
                }
            });
            String title = getActivity().getResources().getString(R.string.eq)+(position+1)+" "+ getActivity().getResources().getString(R.string.qValue);
            dialog.setTitleText(title);
            dialog.setValue(value);
            dialog.show();
        }
    };

    /**
     * One listener serves every seek bar; it dispatches on the view id, and each case updates its
     * own label before queuing the packet.
     */
    HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar seekBar, int progress,boolean isPhase) {
            PacketBean packetBean;
            switch (seekBar.getId()) {
                case R.id.hsb_hpf_slope:
                    // Progress 0 is only labelled OFF; the packet still carries TAB_FREQ[0]
                    // converted by FreqToNum.
                    if(progress==0){
                        seekBar.setText("OFF");
                    }else{
                        seekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[progress]));
                    }
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SW_HLPF1_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_lpf_slope:
                    seekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[progress]));
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SW_HLPF5_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_music_vol:
                    // The phase flag from the bar is passed together with the magnitude, which is
                    // the inverse of the NumToVol and getVolPhase split in updateUi.
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_MUSIC_TO_OUT_SW_VOL.ordinal(), DataTransformUtil.VolToNum(isPhase,progress));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_dri_vol:
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_MIC_TO_OUT_SW_VOL.ordinal(), DataTransformUtil.VolToNum(isPhase,progress));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_threshold:
                    // Undoes the +20 shift from updateUi; for example, progress 0 sends a
                    // threshold of -20.
                    int thresholdValue=progress-20;
                    seekBar.setTextWithUnit(thresholdValue+"");
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SW_COMPRESS_Threshold.ordinal(), DataTransformUtil.ThresholdToNum(thresholdValue));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_attack:
                    double attackValue=TabMainUtil.TAB_ATTACK[progress];
                    seekBar.setTextWithUnit(String.format("%.1f", attackValue));
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SW_COMPRESS_Attack.ordinal(), DataTransformUtil.AttackToNum(attackValue));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_release:
                    // The table value is cast to int and sent raw, matching updateUi, which reads
                    // the release number back without conversion.
                    int releaseValue= (int) TabMainUtil.TAB_RELEASE[progress];
                    seekBar.setTextWithUnit("Atkx" + releaseValue);
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SW_COMPRESS_Decay.ordinal(), releaseValue);
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_ratio:
                    double ratioValue=TabMainUtil.TAB_RATIO[progress];
                    seekBar.setText(ratioValue + "");
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SW_COMPRESS_Ratio.ordinal(), DataTransformUtil.ratioToNum(ratioValue));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_leftDelay:
                    // Progress counts tenths of a millisecond; for example, progress 123 gives
                    // 12.3 ms, and progress 567 gives 56.7, which the branch below truncates to
                    // 56.
                    double t=progress/10.0;
                    if (t>=50){
                        // from 50 ms on, the delay is whole milliseconds only
                        t= (int) t;
                        seekBar.setTextWithUnit((int) t+"");
                    }else{
                        seekBar.setTextWithUnit(t + "");
                    }
                    delayDistanceTextView.setText(R.string.delayDistance);
                    // The distance uses t*10 after truncation, so for progress 567 it is computed
                    // from 560, not 567.
                    delayDistanceTextView.append(String.format("%.2fM",DataTransformUtil.NumToDelayM((int) (t*10))));
                    // TimeToNum receives the delay in milliseconds, already truncated when it is
                    // 50 or more.
                    packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SW_DELAY.ordinal(), DataTransformUtil.TimeToNum(t));
                    dataThread.write(packetBean);
                    break;
            }
        }

        // Empty, so a phase toggle on its own sends nothing; the phase reaches the device only
        // through isPhase on the next progress change.
        @Override
        public void onPhaseChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {

        }
    };
}
