/*
 * Settings screen for one output: an eight-band equalizer plus sliders for high- and low-pass
 * filters, four mix volumes, compressor controls and left/right delay. Each user change becomes a
 * command packet handed to the shared DataThread. Every control maps to an ADDRESS_ID ordinal, a
 * DataTransformUtil helper converts the UI value to a device number, and Utils.writeCMDPacket
 * pairs the two. In the other direction, updateUi reads the stored numbers for the same addresses
 * from DataBuf, converts them back and positions every control. init must run, through
 * onCreateView, before updateUi does anything.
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
 * show and hide are empty, so a refresh from DataBuf happens only through init or an outside call
 * to updateUi.
 */
public class MainOutFragment extends BaseFragment {
    private View view;
    private EqScrollViewLinerLayout eqScrollViewLinerLayout;
    /**
     * Number of equalizer bands read back in updateUi. Band i's gain, frequency and Q addresses
     * sit at the band-0 ordinal plus i*4, so with 8 bands the last gain address is
     * ID_OUT_ML_IIR1_G.ordinal() + 28.
     */
    private int eqNum = 8;
    private HorizontalSeekBar hpfSeekBar;
    private HorizontalSeekBar lpfSeekBar;
    private HorizontalSeekBar musicVolSeekBar;
    private HorizontalSeekBar driVolSeekBar;
    private HorizontalSeekBar echoVolSeekBar;
    private HorizontalSeekBar reverbVolSeekBar;
    private HorizontalSeekBar thresholdSeekBar;
    private HorizontalSeekBar attackSeekBar;
    private HorizontalSeekBar releaseSeekBar;
    private HorizontalSeekBar ratioSeekBar;
    private HorizontalSeekBar leftDelaySeekBar;
    private HorizontalSeekBar rightDelaySeekBar;
    /**
     * Fetched once when the fragment is constructed and used by every listener below to send
     * packets.
     */
    private DataThread dataThread = DataThread.getSingleton();
    private TextView leftDelayDistanceTextView;
    private TextView rightDelayDistanceTextView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container adds the view itself. The view goes to init,
        // which looks up all controls and then fills them from DataBuf.
        view = inflater.inflate(R.layout.fragment_mian_output, container, false);
        init(view);
        return view;
    }

    @Override
    public void show() {

    }

    /**
     * Created as a field initializer, so it exists before onCreateView and init can register it.
     * Position is the zero-based band index reported by the equalizer view.
     */
    EqScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener = new EqScrollViewLinerLayout.EqValueChangeListener() {
        // Holds the last packet built; it is overwritten on each change and only passed on to
        // dataThread.write.
        PacketBean packetBean;

        @Override
        public void gainChange(float value, int position) {
            // Gain writes go to ID_OUT_ML_IIR1_G plus position*4, so position 3 targets the gain
            // ordinal + 12. The view is not updated here because the equalizer view reported the
            // gain itself.
            packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_ML_IIR1_G.ordinal() + position * 4, DataTransformUtil.GainToNum(value));
            dataThread.write(packetBean);
        }

        @Override
        public void gainOnClick(float value, int position) {

        }

        @Override
        public void freqOnClick(float value, final int position) {
            // The dialog opens with the current frequency. The view and the device change only
            // when the dialog reports a value, first on screen and then as a packet to the
            // matching frequency address.
            EqSettingDialog dialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_FRQ);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                PacketBean packetBean;

                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setFreqValue((float) value, position);
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_ML_IIR1_F.ordinal() + position * 4, DataTransformUtil.FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            // The title uses a one-based band number: position 0 gives the eq string, then 1, a
            // space and the freq string.
            String str = getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.freq);
            dialog.setTitleText(str);
            dialog.setValue(value);
            dialog.show();
        }

        @Override
        public void qOnClick(float value, final int position) {
            // Same flow as freqOnClick but for Q: the view is updated with setQValue, and QToNum
            // converts the value before it is written to ID_OUT_ML_IIR1_Q plus position*4.
            EqSettingDialog dialog = new EqSettingDialog(getActivity(), EqSettingDialog.TYPE_EQ_Q);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                PacketBean packetBean;

                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setQValue((float) value, position);
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_ML_IIR1_Q.ordinal() + position * 4, DataTransformUtil.QToNum(value));
                    dataThread.write(packetBean);
                }
            });
            String str = getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.qValue);
            dialog.setTitleText(str);
            dialog.setValue(value);
            dialog.show();
        }
    };
    /**
     * One listener serves every slider and dispatches on the view id, so a slider registered here
     * whose id has no case sends nothing. Most cases set the label by hand, because init turns
     * automatic value display off for those sliders.
     */
    HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {
            PacketBean packetBean;
            switch (seekBar.getId()) {
                case R.id.hsb_music_vol:
                    // VolToNum folds the phase flag and the level into one number; updateUi splits
                    // it again with NumToVol and getVolPhase.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MUSIC_TO_OUT_ML_VOL.ordinal(), DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_dri_vol:
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIC_TO_OUT_ML_VOL.ordinal(), DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_echo_vol:
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_TO_OUT_ML_VOL.ordinal(), DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_reverb_vol:
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_REV_TO_OUT_ML_VOL.ordinal(), DataTransformUtil.VolToNum(isPhase, progress));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_threshold:
                    // The slider value is offset by 20, so progress 0 sends a threshold of -20 and
                    // progress 20 sends 0. updateUi adds the 20 back when restoring.
                    int threshold = progress - 20;
                    seekBar.setTextWithUnit(threshold + "");
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_ML_COMPRESS_Threshold.ordinal(), DataTransformUtil.ThresholdToNum(threshold));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_release:
                    // Progress indexes TAB_RELEASE, and the max set in init keeps it in range. The
                    // table entry is truncated to int and written with no conversion, and updateUi
                    // looks that raw number up in the same table.
                    int release = (int) TabMainUtil.TAB_RELEASE[progress];
                    seekBar.setTextWithUnit("Atkx" + release);
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_ML_COMPRESS_Decay.ordinal(), release);
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_attack:
                    // Attack and ratio follow the table pattern: progress picks a table entry, the
                    // label shows it, and a DataTransformUtil helper converts it for the device.
                    double attack = TabMainUtil.TAB_ATTACK[progress];
                    seekBar.setTextWithUnit(String.format("%.1f", attack));
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_ML_COMPRESS_Attack.ordinal(), DataTransformUtil.AttackToNum(attack));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_ratio:
                    double ratio = TabMainUtil.TAB_RATIO[progress];
                    seekBar.setText(ratio + "");
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_ML_COMPRESS_Ratio.ordinal(), DataTransformUtil.ratioToNum(ratio));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_leftDelay:
                    // Progress is in tenths, so progress 120 gives 12.0 and the label 12.0. From
                    // 50 up the fraction is dropped: progress 523 gives 52.3, then 52, the label
                    // 52, the distance from NumToDelayM(520) and the packet from TimeToNum(52.0).
                    double leftDelay = progress / 10.0;
                    if (leftDelay >= 50) {
                        leftDelay = (int) leftDelay;
                        seekBar.setTextWithUnit((int) leftDelay + "");
                    } else {
                        seekBar.setTextWithUnit(leftDelay + "");
                    }
                    // setText resets the label to the delayDistance string before append adds the
                    // two-decimal distance, so repeated moves never pile up text.
                    leftDelayDistanceTextView.setText(R.string.delayDistance);
                    leftDelayDistanceTextView.append(String.format("%.2fM", DataTransformUtil.NumToDelayM((int) (leftDelay * 10))));
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_ML_DELAY.ordinal(), DataTransformUtil.TimeToNum(leftDelay));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_rightDelay:
                    // Mirrors the left delay case but writes ID_OUT_MR_DELAY and updates the right
                    // distance label.
                    double rightDelay = progress / 10.0;
                    if (rightDelay >= 50) {
                        rightDelay = (int) rightDelay;
                        seekBar.setTextWithUnit((int) rightDelay + "");
                    } else {
                        seekBar.setTextWithUnit(rightDelay + "");
                    }
                    rightDelayDistanceTextView.setText(R.string.delayDistance);
                    rightDelayDistanceTextView.append(String.format("%.2fM", DataTransformUtil.NumToDelayM((int) (rightDelay * 10))));
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_MR_DELAY.ordinal(), DataTransformUtil.TimeToNum(rightDelay));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_hpf_slope:
                    // Index 0 only changes the label to OFF; the packet below is built from
                    // TAB_FREQ[progress] in every case.
                    if (progress == 0) {
                        seekBar.setText("OFF");
                    } else {
                        seekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[progress]));
                    }
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_ML_HLPF1_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
                case R.id.hsb_lpf_slope:
                    // The low-pass slider has no OFF label. Its default, the top table index, is
                    // set in init.
                    seekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[progress]));
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_ML_HLPF5_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
            }
        }

        @Override
        public void onPhaseChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {

        }
    };

    /**
     * Looks up each control and sets each table-backed slider's max to the table length minus one,
     * so progress can always index its table. It also registers the shared listeners. The defaults
     * set here (HPF at 0 showing OFF, LPF at the last table entry, distances 0.00M) are
     * overwritten by the updateUi call at the end.
     */
    public void init(View view) {
        eqScrollViewLinerLayout = view.findViewById(R.id.esvl_eq);
        eqScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);
        hpfSeekBar = view.findViewById(R.id.hsb_hpf_slope);
        hpfSeekBar.setMax(TabMainUtil.TAB_FREQ.length - 1);
        hpfSeekBar.setProgressRefresh(0);
        hpfSeekBar.setText("OFF");
        // Automatic display is off for sliders whose label is text computed in the listener rather
        // than the raw progress.
        hpfSeekBar.setAutoShowValue(false);
        hpfSeekBar.setOnDataChangeListener(onDataChangeListener);
        lpfSeekBar = view.findViewById(R.id.hsb_lpf_slope);
        lpfSeekBar.setMax(TabMainUtil.TAB_FREQ.length - 1);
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
        updateUi();
    }

    @Override
    public void hide() {

    }

    /**
     * Pushes DataBuf state into the controls, reversing each conversion the listeners use. It does
     * nothing until init has set the equalizer view. init assigns every other control before
     * calling here, so once that view is set the rest are set too.
     */
    public void updateUi() {
        if (eqScrollViewLinerLayout != null) {
            for (int i = 0; i < eqNum; i++) {
                // Same i*4 stride as the listeners: band i's gain, frequency and Q are read from
                // the band-0 ordinals plus i*4.
                int value = DataBuf.getValue(ADDRESS_ID.ID_OUT_ML_IIR1_G.ordinal() + i * 4);
                float gain = (float) DataTransformUtil.NumToGain(value);
                float freq = (float) DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_OUT_ML_IIR1_F.ordinal() + i * 4));
                float q = (float) DataTransformUtil.NumToQ(DataBuf.getValue(ADDRESS_ID.ID_OUT_ML_IIR1_Q.ordinal() + i * 4));
                eqScrollViewLinerLayout.setGainValue(gain, i);
                eqScrollViewLinerLayout.setFreqValue(freq, i);
                eqScrollViewLinerLayout.setQValue(q, i);
            }
            int value = DataBuf.getValue(ADDRESS_ID.ID_OUT_ML_HLPF1_F.ordinal());
            float freq = (float) DataTransformUtil.NumToFreq(value);
            // The stored frequency is matched to a TAB_FREQ index with getTabIndex, so the slider
            // lands on a table step. Index 0 shows OFF, the same as in the listener.
            int index = DataTransformUtil.getTabIndex(TabMainUtil.TAB_FREQ, freq);
            hpfSeekBar.setProgressRefresh(index);
            if (index == 0) {
                hpfSeekBar.setText("OFF");
            } else {
                hpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[index]));
            }
            freq = (float) DataTransformUtil.NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_OUT_ML_HLPF5_F.ordinal()));
            // The low-pass frequency is matched to the same table; its label always shows the
            // frequency, never OFF.
            index = DataTransformUtil.getTabIndex(TabMainUtil.TAB_FREQ, freq);
            lpfSeekBar.setProgressRefresh(index);
            lpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[index]));

            value = DataBuf.getValue(ADDRESS_ID.ID_MUSIC_TO_OUT_ML_VOL.ordinal());
            // NumToVol gives the slider level and getVolPhase the phase flag, from the same stored
            // number that VolToNum built.
            musicVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(value));
            musicVolSeekBar.setPhase(DataTransformUtil.getVolPhase(value));

            value = DataBuf.getValue(ADDRESS_ID.ID_MIC_TO_OUT_ML_VOL.ordinal());
            driVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(value));
            driVolSeekBar.setPhase(DataTransformUtil.getVolPhase(value));

            value = DataBuf.getValue(ADDRESS_ID.ID_ECHOL_TO_OUT_ML_VOL.ordinal());
            echoVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(value));
            echoVolSeekBar.setPhase(DataTransformUtil.getVolPhase(value));

            value = DataBuf.getValue(ADDRESS_ID.ID_REV_TO_OUT_ML_VOL.ordinal());
            reverbVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(value));
            reverbVolSeekBar.setPhase(DataTransformUtil.getVolPhase(value));

            // Undoes the -20 offset: a stored threshold of -20 maps back to progress 0.
            value = (int) (DataTransformUtil.NumToThreshold(DataBuf.getValue(ADDRESS_ID.ID_OUT_ML_COMPRESS_Threshold.ordinal())) + 20);
            thresholdSeekBar.setProgressRefresh(value);
            thresholdSeekBar.setTextWithUnit((value - 20) + "");

            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_ML_COMPRESS_Attack.ordinal());
            // The stored attack is converted back with NumToAttack, then matched to the nearest
            // TAB_ATTACK index for the slider position.
            attackSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_ATTACK, DataTransformUtil.NumToAttack(value)));
            attackSeekBar.setTextWithUnit(String.format("%.1f", DataTransformUtil.NumToAttack(value)));

            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_ML_COMPRESS_Decay.ordinal());
            // Release is stored raw, so the number itself is looked up in TAB_RELEASE, and the
            // label prints it after the Atkx prefix.
            releaseSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_RELEASE, value));
            releaseSeekBar.setTextWithUnit("Atkx" + value);

            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_ML_COMPRESS_Ratio.ordinal());
            // The ratio is converted with NumToRatio before the table lookup, and the label is
            // formatted to one decimal.
            ratioSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_RATIO, DataTransformUtil.NumToRatio(value)));
            ratioSeekBar.setText(String.format("%.1f", DataTransformUtil.NumToRatio(value)));

            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_ML_DELAY.ordinal());
            // The stored delay number is used directly as progress. NumToTime and NumToDelayM
            // derive the millisecond label and the distance text from it.
            leftDelaySeekBar.setProgressRefresh(value);
            leftDelaySeekBar.setText(TextFormatUtil.delayFormatMs(DataTransformUtil.NumToTime(value)));
            leftDelayDistanceTextView.setText(R.string.delayDistance);
            leftDelayDistanceTextView.append(String.format("%.2fM", DataTransformUtil.NumToDelayM(value)));

            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_MR_DELAY.ordinal());
            rightDelaySeekBar.setProgressRefresh(value);
            rightDelaySeekBar.setText(TextFormatUtil.delayFormatMs(DataTransformUtil.NumToTime(value)));
            rightDelayDistanceTextView.setText(R.string.delayDistance);
            rightDelayDistanceTextView.append(String.format("%.2fM", DataTransformUtil.NumToDelayM(value)));
        }
    }
}
