/*
 * Binds the rear-output (SL/SR) controls of the fragment_rear layout to the shared parameter
 * buffer and sends every user change to the device. onCreateView inflates the layout and calls
 * init, which finds each control, sets its range and default label, attaches one of two shared
 * listeners, and then calls updateUi to copy the current DataBuf values onto the controls. User
 * edits flow the other way: a listener converts the control's position or the dialog value into a
 * device number and passes a write packet to the DataThread singleton. All addresses are
 * ADDRESS_ID ordinals, and the eight EQ bands use a stride of four ordinals.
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

/**
 * Fragment holding the eight-band EQ, the high-pass and low-pass selectors, four source volumes,
 * compressor settings and the left and right delays.
 */
public class RearFragment extends BaseFragment {
    private View view;

    private EqScrollViewLinerLayout eqScrollViewLinerLayout;

    private HorizontalSeekBar hpfSeekBar;
    private HorizontalSeekBar lpfSeekBar;

    private HorizontalSeekBar driVolSeekBar;
    private HorizontalSeekBar musicVolSeekBar;
    private HorizontalSeekBar reverbVolSeekBar;
    private HorizontalSeekBar echoVolSeekBar;
    private HorizontalSeekBar thresholdSeekBar;

    private HorizontalSeekBar ratioSeekBar;
    private HorizontalSeekBar attackSeekBar;
    private HorizontalSeekBar releaseSeekBar;

    private HorizontalSeekBar leftDelaySeekBar;
    private TextView leftDelayDistanceTextView;
    private HorizontalSeekBar rightDelaySeekBar;
    private TextView rightDelayDistanceTextView;


    /**
     * Number of EQ bands that updateUi reads back. Band i uses the base G, F and Q ordinals plus i
     * * 4, so this value and the stride must match the address layout.
     */
    private int eqNum = 8;

    /**
     * The single DataThread instance that the shared listeners use for every outgoing packet.
     */
    private DataThread dataThread = DataThread.getSingleton();


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is stored in the field and passed straight to init, so every control
        // exists before any listener can fire.
        view = inflater.inflate(R.layout.fragment_rear, container, false);
        init(view);

        return view;
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }


    /**
     * The listener fields are set by instance initializers when the fragment is constructed, so
     * they are already non-null when this method attaches them.
     */
    public void init(View view) {
        eqScrollViewLinerLayout = view.findViewById(R.id.esvl_eq);
        eqScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);

        hpfSeekBar = view.findViewById(R.id.hsb_hpf_slope);
        // The filter bars step through the TAB_FREQ index, not a frequency. The range runs from 0
        // to the last index, and the listener uses progress directly as a table index.
        hpfSeekBar.setMax(TabMainUtil.TAB_FREQ.length - 1);
        hpfSeekBar.setProgressRefresh(0);
        hpfSeekBar.setText("OFF");
        hpfSeekBar.setAutoShowValue(false);
        hpfSeekBar.setOnDataChangeListener(onDataChangeListener);

        lpfSeekBar = view.findViewById(R.id.hsb_lpf_slope);
        lpfSeekBar.setMax(TabMainUtil.TAB_FREQ.length - 1);
        // The low-pass bar starts at the highest table frequency, while the high-pass bar starts
        // at index 0, which is labelled OFF.
        lpfSeekBar.setProgressRefresh(TabMainUtil.TAB_FREQ.length - 1);
        lpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[TabMainUtil.TAB_FREQ.length - 1]));
        lpfSeekBar.setAutoShowValue(false);
        lpfSeekBar.setOnDataChangeListener(onDataChangeListener);

        musicVolSeekBar = view.findViewById(R.id.hsb_music_vol);
        musicVolSeekBar.setOnDataChangeListener(onDataChangeListener);

        driVolSeekBar = view.findViewById(R.id.hsb_dri_vol);
        driVolSeekBar.setOnDataChangeListener(onDataChangeListener);

        echoVolSeekBar = view.findViewById(R.id.hsb_echo_vol);
        echoVolSeekBar.setOnDataChangeListener(onDataChangeListener);

        reverbVolSeekBar = view.findViewById(R.id.hsb_reverb_vol);
        reverbVolSeekBar.setOnDataChangeListener(onDataChangeListener);

        thresholdSeekBar = view.findViewById(R.id.hsb_threshold);
        // With auto-show off, the bar's label comes only from the setText or setTextWithUnit calls
        // in updateUi and the listener.
        thresholdSeekBar.setAutoShowValue(false);
        thresholdSeekBar.setOnDataChangeListener(onDataChangeListener);

        attackSeekBar = view.findViewById(R.id.hsb_attack);
        attackSeekBar.setAutoShowValue(false);
        attackSeekBar.setMax(TabMainUtil.TAB_ATTACK.length - 1);
        attackSeekBar.setOnDataChangeListener(onDataChangeListener);

        releaseSeekBar = view.findViewById(R.id.hsb_release);
        releaseSeekBar.setAutoShowValue(false);
        releaseSeekBar.setMax(TabMainUtil.TAB_RELEASE.length - 1);
        releaseSeekBar.setOnDataChangeListener(onDataChangeListener);

        ratioSeekBar = view.findViewById(R.id.hsb_ratio);
        ratioSeekBar.setAutoShowValue(false);
        ratioSeekBar.setMax(TabMainUtil.TAB_RATIO.length - 1);
        ratioSeekBar.setOnDataChangeListener(onDataChangeListener);

        // Each distance label is rebuilt as the delayDistance string resource plus a metre suffix.
        // It starts at 0.00M until updateUi or a delay change rewrites it.
        leftDelayDistanceTextView = view.findViewById(R.id.tv_leftDelay);
        leftDelayDistanceTextView.setText(R.string.delayDistance);
        leftDelayDistanceTextView.append("0.00M");
        leftDelaySeekBar = view.findViewById(R.id.hsb_leftDelay);
        leftDelaySeekBar.setOnDataChangeListener(onDataChangeListener);

        rightDelayDistanceTextView = view.findViewById(R.id.tv_rightDelay);
        rightDelayDistanceTextView.setText(R.string.delayDistance);
        rightDelayDistanceTextView.append("0.00M");
        rightDelaySeekBar = view.findViewById(R.id.hsb_rightDelay);
        rightDelaySeekBar.setOnDataChangeListener(onDataChangeListener);

        // Called last so that every control looked up above already exists when updateUi writes
        // buffer values into it.
        updateUi();
    }

    /**
     * Copies the buffered device values onto the controls. It is also public for callers outside
     * this class. Each block reads one address, converts it with DataTransformUtil, sets the bar
     * position with setProgressRefresh and rewrites the label.
     */
    public void updateUi() {
        // The EQ layout is assigned only in init, so a call made before the view exists does
        // nothing and no control is touched.
        if (eqScrollViewLinerLayout != null) {
            for (int i = 0; i < eqNum; i++) {
                // For band i the gain, frequency and Q addresses are i * 4 past the band-1
                // ordinals. For example, band 3 (i = 2) reads ID_OUT_SL_IIR1_G.ordinal() + 8.
                int num = DataBuf.getValue(ADDRESS_ID.ID_OUT_SL_IIR1_G.ordinal() + i * 4);
                float gain = (float) DataTransformUtil.NumToGain(num);
                float frq = (float) DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_OUT_SL_IIR1_F.ordinal() + i * 4));
                float q = (float) DataTransformUtil.NumToQ(DataBuf.getValue(ADDRESS_ID.ID_OUT_SL_IIR1_Q.ordinal() + i * 4));
                eqScrollViewLinerLayout.setGainValue(gain, i);
                eqScrollViewLinerLayout.setFreqValue(frq, i);
                eqScrollViewLinerLayout.setQValue(q, i);
            }

            int num = DataBuf.getValue(ADDRESS_ID.ID_OUT_SL_HLPF1_F.ordinal());
            float fre = (float) DataTransformUtil.NumToFreq(num);
            // The stored frequency is matched back to an index in TAB_FREQ. That index positions
            // the bar and picks the label, which keeps the bar and the listener on the same table.
            int index = DataTransformUtil.getTabIndex(TabMainUtil.TAB_FREQ, fre);
            hpfSeekBar.setProgressRefresh(index);
            // Index 0 is shown as OFF rather than as a frequency, which matches the same rule in
            // the listener.
            if (index == 0) {
                hpfSeekBar.setText("OFF");
            } else {
                hpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[index]));
            }

            // The low-pass bar reads HLPF5, while the high-pass bar uses HLPF1. Both use the same
            // frequency table, and the low-pass bar has no OFF label.
            fre = (float) DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_OUT_SL_HLPF5_F.ordinal()));
            index = DataTransformUtil.getTabIndex(TabMainUtil.TAB_FREQ, fre);
            lpfSeekBar.setProgressRefresh(index);
            lpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[index]));

            num = DataBuf.getValue(ADDRESS_ID.ID_MUSIC_TO_OUT_SL_VOL.ordinal());
            // The stored volume number holds both a level and a phase. NumToVol gives the bar
            // position and getVolPhase gives the phase flag, which VolToNum takes back in the
            // listener.
            musicVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(num));
            musicVolSeekBar.setPhase(DataTransformUtil.getVolPhase(num));

            num = DataBuf.getValue(ADDRESS_ID.ID_MIC_TO_OUT_SL_VOL.ordinal());
            driVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(num));
            driVolSeekBar.setPhase(DataTransformUtil.getVolPhase(num));

            num = DataBuf.getValue(ADDRESS_ID.ID_ECHOL_TO_OUT_SL_VOL.ordinal());
            echoVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(num));
            echoVolSeekBar.setPhase(DataTransformUtil.getVolPhase(num));

            num = DataBuf.getValue(ADDRESS_ID.ID_REV_TO_OUT_SL_VOL.ordinal());
            reverbVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(num));
            reverbVolSeekBar.setPhase(DataTransformUtil.getVolPhase(num));

            // Threshold seek bar progress is offset by 20 from the dB value
            num = (int) (DataTransformUtil.NumToThreshold(DataBuf.getValue(ADDRESS_ID.ID_OUT_SL_COMPRESS_Threshold.ordinal()))+20.0);
            // A threshold of -10 becomes progress 10 here, and the label shows -10, as the
            // listener does; the listener subtracts the 20 again before it converts.
            thresholdSeekBar.setProgressRefresh(num);
            thresholdSeekBar.setTextWithUnit((num-20)+"");

            num = DataBuf.getValue(ADDRESS_ID.ID_OUT_SL_COMPRESS_Attack.ordinal());
            // The attack is converted to a time, matched to the nearest TAB_ATTACK index for the
            // bar, and shown with one decimal place.
            attackSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_ATTACK, DataTransformUtil.NumToAttack(num)));
            attackSeekBar.setTextWithUnit(String.format("%.1f", DataTransformUtil.NumToAttack(num)));

            num = DataBuf.getValue(ADDRESS_ID.ID_OUT_SL_COMPRESS_Decay.ordinal());
            // The release value is stored raw, with no conversion. It is looked up directly in
            // TAB_RELEASE and shown as Atkx followed by the number.
            releaseSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_RELEASE, num));
            releaseSeekBar.setTextWithUnit("Atkx" + num);

            num = DataBuf.getValue(ADDRESS_ID.ID_OUT_SL_COMPRESS_Ratio.ordinal());
            // The ratio goes through NumToRatio for both the table lookup and the one-decimal
            // label. The listener, by contrast, labels it with the table value's default double
            // text.
            ratioSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_RATIO, DataTransformUtil.NumToRatio(num)));
            ratioSeekBar.setText(String.format("%.1f", DataTransformUtil.NumToRatio(num)));


            num = DataBuf.getValue(ADDRESS_ID.ID_OUT_SL_DELAY.ordinal());
            // The raw stored delay number is used directly as the bar position. NumToTime formats
            // the millisecond label and NumToDelayM gives the distance in metres.
            leftDelaySeekBar.setProgressRefresh(num);
            leftDelaySeekBar.setText(TextFormatUtil.delayFormatMs(DataTransformUtil.NumToTime(num)));
            leftDelayDistanceTextView.setText(R.string.delayDistance);
            leftDelayDistanceTextView.append(String.format("%.2fM", DataTransformUtil.NumToDelayM(num)));

            num = DataBuf.getValue(ADDRESS_ID.ID_OUT_SR_DELAY.ordinal());
            rightDelaySeekBar.setProgressRefresh(num);
            rightDelaySeekBar.setText(TextFormatUtil.delayFormatMs(DataTransformUtil.NumToTime(num)));
            rightDelayDistanceTextView.setText(R.string.delayDistance);
            rightDelayDistanceTextView.append(String.format("%.2fM", DataTransformUtil.NumToDelayM(num)));

        }
    }

    /**
     * Handles edits from the EQ layout. Gain changes are written at once, and frequency or Q
     * clicks open an EqSettingDialog whose result is written for the same band.
     */
    EqScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener = new EqScrollViewLinerLayout.EqValueChangeListener() {
        @Override
        public void gainChange(float gain, int position) {
            // Only sends the packet. The band address is the gain base plus position * 4, the same
            // layout that updateUi reads.
            PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SL_IIR1_G.ordinal() + position * 4, DataTransformUtil.GainToNum(gain));
            dataThread.write(packetBean);
        }

        @Override
        public void gainOnClick(float gain, int position) {
        }

        @Override
        public void freqOnClick(float freq, int position) {
            // The dialog's type argument and the type passed back to valueChange are not used to
            // choose an address here, because each dialog's callback always writes frequency or Q
            // as fixed here.
            EqSettingDialog dialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_FRQ);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    // The layout is updated before the packet is sent, so the band shows the
                    // dialog value even though DataBuf is not read again.
                    eqScrollViewLinerLayout.setFreqValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SL_IIR1_F.ordinal() + position * 4,
                            DataTransformUtil.FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            // The title is 1-based: position 0 gives the eq string followed by 1, a space and the
            // freq string.
            String titleText = getActivity().getResources().getString(R.string.eq) + (position + 1) + " " +
                    getActivity().getResources().getString(R.string.freq);
            dialog.setTitleText(titleText);
            dialog.setValue(freq);
            dialog.show();
        }

        @Override
        public void qOnClick(float q, int position) {
            EqSettingDialog dialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_Q);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setQValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SL_IIR1_Q.ordinal() + position * 4, DataTransformUtil.QToNum(value));
                    dataThread.write(packetBean);
                }
            });
            String titleText = getActivity().getResources().getString(R.string.eq) + (position + 1) + " " +
                    getActivity().getResources().getString(R.string.qValue);
            dialog.setTitleText(titleText);
            dialog.setValue(q);
            dialog.show();
        }
    };

    /**
     * A single listener serves all thirteen bars and dispatches on the view id. An id with no case
     * leaves packetBean null and writes nothing.
     */
    HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {

        @Override
        public void onProgressChanged(HorizontalSeekBar horizontalSeekBar, int progress, boolean isPhase) {
            PacketBean packetBean = null;
            switch (horizontalSeekBar.getId()) {
                case R.id.hsb_hpf_slope:
                    // Progress is a TAB_FREQ index. Index 0 is labelled OFF, but the table
                    // frequency at index 0 is still converted and sent.
                    if (progress == 0) {
                        horizontalSeekBar.setText("OFF");
                    } else {
                        horizontalSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[progress]));
                    }
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SL_HLPF1_F.ordinal(),
                            DataTransformUtil.FreqToNum(TabMainUtil.TAB_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;

                case R.id.hsb_lpf_slope:
                    horizontalSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[progress]));
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SL_HLPF5_F.ordinal(),
                            DataTransformUtil.FreqToNum(TabMainUtil.TAB_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;

                case R.id.hsb_music_vol:
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MUSIC_TO_OUT_SL_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                    break;

                case R.id.hsb_dri_vol:
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIC_TO_OUT_SL_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                    break;

                case R.id.hsb_echo_vol:
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_TO_OUT_SL_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                    break;

                case R.id.hsb_reverb_vol:
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_REV_TO_OUT_SL_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                    break;

                case R.id.hsb_threshold:
                    // Reverses the +20 offset used by updateUi. For example, progress 5 shows -15
                    // and sends ThresholdToNum(-15).
                    int tmp = progress - 20;
                    horizontalSeekBar.setTextWithUnit(tmp + "");
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SL_COMPRESS_Threshold.ordinal(),
                            DataTransformUtil.ThresholdToNum(tmp));
                    dataThread.write(packetBean);
                    break;

                case R.id.hsb_attack:
                    double attack = TabMainUtil.TAB_ATTACK[progress];
                    horizontalSeekBar.setTextWithUnit(String.format("%.1f", attack));
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SL_COMPRESS_Attack.ordinal(),
                            DataTransformUtil.AttackToNum(attack));
                    dataThread.write(packetBean);
                    break;

                case R.id.hsb_release:
                    // The table entry is truncated to int and sent as the raw value with no
                    // conversion, which matches how updateUi reads it back.
                    int release = (int) TabMainUtil.TAB_RELEASE[progress];
                    horizontalSeekBar.setTextWithUnit("Atkx" + release);
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SL_COMPRESS_Decay.ordinal(),
                            release);
                    dataThread.write(packetBean);
                    break;

                case R.id.hsb_ratio:
                    double ratio = TabMainUtil.TAB_RATIO[progress];
                    // The label uses Java's default double text, for example 2.0, not the %.1f
                    // format used in updateUi.
                    horizontalSeekBar.setText(ratio + "");
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SL_COMPRESS_Ratio.ordinal(),
                            DataTransformUtil.ratioToNum(ratio));
                    dataThread.write(packetBean);
                    break;

                case R.id.hsb_leftDelay:
                    // Progress is in tenths: progress 123 gives 12.3, which is shown with its
                    // decimal.
                    double leftTime = progress / 10.0;
                    // From 50 upwards the delay is shown without a fractional part
                    if (leftTime >= 50) {
                        // Progress 507 gives 50.7, which is cut to 50 here. The label, the
                        // distance (from 500) and the value sent all use 50, so the tenth is
                        // dropped for every output.
                        leftTime = (int) leftTime;
                        horizontalSeekBar.setTextWithUnit((int) leftTime + "");
                    } else {
                        horizontalSeekBar.setTextWithUnit(leftTime + "");
                    }
                    leftDelayDistanceTextView.setText(R.string.delayDistance);
                    // The time is multiplied back to tenths so NumToDelayM gets the same scale as
                    // a bar position. After truncation above 50 this is a multiple of 10.
                    leftDelayDistanceTextView.append(String.format("%.2fM",
                            DataTransformUtil.NumToDelayM((int) (leftTime * 10))));
                    // The value sent is TimeToNum of the time in this unit, not the raw progress
                    // that updateUi places on the bar.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SL_DELAY.ordinal(), DataTransformUtil.TimeToNum(leftTime));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_rightDelay:
                    // Mirrors the left-delay case using the SR delay address and the right
                    // distance label. The same tenths scale and truncation at 50 apply.
                    double rightTime = progress / 10.0;
                    if (rightTime >= 50) {
                        rightTime = (int) rightTime;
                        horizontalSeekBar.setTextWithUnit((int) rightTime + "");
                    } else {
                        horizontalSeekBar.setTextWithUnit(rightTime + "");
                    }
                    rightDelayDistanceTextView.setText(R.string.delayDistance);
                    rightDelayDistanceTextView.append(String.format("%.2fM",
                            DataTransformUtil.NumToDelayM((int) (rightTime * 10))));
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_SR_DELAY.ordinal(), DataTransformUtil.TimeToNum(rightTime));
                    dataThread.write(packetBean);
                    break;
            }
        }

        // Phase changes send nothing here. The volume phase reaches the device only as the isPhase
        // flag that the volume cases pass to VolToNum.
        @Override
        public void onPhaseChanged(HorizontalSeekBar horizontalSeekBar, int progress, boolean isPhase) {
        }
    };
}
