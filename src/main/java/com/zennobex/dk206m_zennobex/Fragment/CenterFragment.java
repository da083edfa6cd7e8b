/*
 * Binds the center output channel's controls to the shared parameter buffer and sends the user's
 * edits to the device. onCreateView inflates the layout, and init wires every seek bar and the EQ
 * strip to the two listener fields before calling updateUi. updateUi reads each parameter from
 * DataBuf by its ADDRESS_ID ordinal, decodes it with DataTransformUtil and pushes it into the
 * widgets. In the other direction, the listeners encode widget values, wrap them with
 * Utils.writeCMDPacket at the same addresses and queue them on the DataThread singleton. Both
 * paths must agree on addresses and conversions, so a change to one needs its mirror in the other.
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
 * The show and hide hooks are empty, so all the work happens when the view is created and inside
 * the listeners.
 */
public class CenterFragment extends BaseFragment {
    private View view;
    private EqScrollViewLinerLayout eqScrollViewLinerLayout;
    private HorizontalSeekBar hpfSeekBar;
    private HorizontalSeekBar lpfSeekBar;
    private TextView delayDistanceTextView;
    private HorizontalSeekBar delaySeekBar;
    private HorizontalSeekBar driVolSeekBar;
    private HorizontalSeekBar reverbVolSeekBar;
    private HorizontalSeekBar echoVolSeekBar;
    private HorizontalSeekBar musicVolSeekBar;
    private HorizontalSeekBar thresholdSeekBar;
    private HorizontalSeekBar attackSeekBar;
    private HorizontalSeekBar releaseSeekBar;
    private HorizontalSeekBar ratioSeekBar;
    /**
     * Number of EQ bands read and displayed. Each band takes four consecutive addresses from its
     * IIR1 base id, so band i's gain is at ID_OUT_CEN_IIR1_G.ordinal() + 4*i.
     */
    private int eqNum = 8;
    /**
     * Fetched once when the fragment is constructed. Every listener hands its packets to this one
     * shared instance.
     */
    private DataThread dataThread = DataThread.getSingleton();



    /**
     * Left empty, so showing or hiding the fragment neither refreshes nor releases anything.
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_center,container,false);
        init(view);
        return view;
    }

    /**
     * Looks up each widget and attaches a listener. This must run before updateUi, which
     * dereferences every seek bar assigned here. The listener fields are instance initializers, so
     * they already exist when this runs.
     */
    public void init(View view){
        eqScrollViewLinerLayout = view.findViewById(R.id.esvl_eq);

        eqScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);

        hpfSeekBar = view.findViewById(R.id.hsb_hpf_slope);
        // Progress is an index into TAB_FREQ, so the maximum is the last valid index.
        hpfSeekBar.setMax(TabMainUtil.TAB_FREQ.length-1);
        // Index 0 is shown as OFF rather than as a frequency, here as well as in updateUi and the
        // listener.
        hpfSeekBar.setProgressRefresh(0);
        hpfSeekBar.setText("OFF");
        hpfSeekBar.setAutoShowValue(false);
        hpfSeekBar.setOnDataChangeListener(onDataChangeListener);

        lpfSeekBar = view.findViewById(R.id.hsb_lpf_slope);
        lpfSeekBar.setMax(TabMainUtil.TAB_FREQ.length-1);
        // The label is taken from the last TAB_FREQ entry so that it matches the top index until
        // updateUi overwrites both from the buffer.
        lpfSeekBar.setProgressRefresh(TabMainUtil.TAB_FREQ.length-1);/*默认满*/
        lpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[TabMainUtil.TAB_FREQ.length-1]));
        lpfSeekBar.setAutoShowValue(false);
        lpfSeekBar.setOnDataChangeListener(onDataChangeListener);

        // The volume bars keep their default range and automatic value label, so only the callback
        // is set.
        musicVolSeekBar = view.findViewById(R.id.hsb_music_vol);
        musicVolSeekBar.setOnDataChangeListener(onDataChangeListener);

        driVolSeekBar = view.findViewById(R.id.hsb_dri_vol);
        driVolSeekBar.setOnDataChangeListener(onDataChangeListener);


        echoVolSeekBar = view.findViewById(R.id.hsb_echo_vol);
        echoVolSeekBar.setOnDataChangeListener(onDataChangeListener);

        reverbVolSeekBar = view.findViewById(R.id.hsb_reverb_vol);
        reverbVolSeekBar.setOnDataChangeListener(onDataChangeListener);

        // The threshold label is written by hand because its progress carries an offset of 20.
        thresholdSeekBar = view.findViewById(R.id.hsb_threshold);
        thresholdSeekBar.setAutoShowValue(false);
        thresholdSeekBar.setOnDataChangeListener(onDataChangeListener);

        attackSeekBar = view.findViewById(R.id.hsb_attack);
        attackSeekBar.setAutoShowValue(false);
        // The attack, release and ratio bars step through their tables, so progress is a table
        // index and the label is set to the table value instead of the index.
        attackSeekBar.setMax(TabMainUtil.TAB_ATTACK.length-1);
        attackSeekBar.setOnDataChangeListener(onDataChangeListener);

        releaseSeekBar = view.findViewById(R.id.hsb_release);
        releaseSeekBar.setAutoShowValue(false);
        releaseSeekBar.setMax(TabMainUtil.TAB_RELEASE.length-1);
        releaseSeekBar.setOnDataChangeListener(onDataChangeListener);

        ratioSeekBar = view.findViewById(R.id.hsb_ratio);
        ratioSeekBar.setAutoShowValue(false);
        ratioSeekBar.setMax(TabMainUtil.TAB_RATIO.length-1);
        ratioSeekBar.setOnDataChangeListener(onDataChangeListener);

        delayDistanceTextView = view.findViewById(R.id.tv_leftDelay);
        // The label is the string resource with the distance appended. It is rebuilt from setText
        // on every update, because append alone would stack distances.
        delayDistanceTextView.setText(R.string.delayDistance);
        delayDistanceTextView.append("0.00M");

        delaySeekBar = view.findViewById(R.id.hsb_leftDelay);
        delaySeekBar.setOnDataChangeListener(onDataChangeListener);

        // Fills the newly created widgets from the current buffer contents.
        updateUi();

    }

    /**
     * Refreshes every control from DataBuf. The null check makes it do nothing before
     * onCreateView, because eqScrollViewLinerLayout is the first field that init assigns.
     */
    public void updateUi(){

        if(eqScrollViewLinerLayout != null) {
            //eq fg q
            for(int i=0;i<eqNum;i++){
                // Gain, frequency and Q are each read at stride 4 from their IIR1 base ids. For i
                // = 2, the gain comes from ID_OUT_CEN_IIR1_G.ordinal() + 8.
                int value = DataBuf.getValue(ADDRESS_ID.ID_OUT_CEN_IIR1_G.ordinal() + i * 4);
                float gain = (float) DataTransformUtil.NumToGain(value);
                value = DataBuf.getValue(ADDRESS_ID.ID_OUT_CEN_IIR1_F.ordinal() + i * 4);
                float freq = (float) DataTransformUtil.NumToFreq(value);
                value = DataBuf.getValue(ADDRESS_ID.ID_OUT_CEN_IIR1_Q.ordinal() + i * 4);
                float q = (float) DataTransformUtil.NumToQ(value);
                eqScrollViewLinerLayout.setGainValue(gain, i);
                eqScrollViewLinerLayout.setFreqValue(freq, i);
                eqScrollViewLinerLayout.setQValue(q, i);
            }

            //hpf
            int value = DataBuf.getValue(ADDRESS_ID.ID_OUT_CEN_HLPF1_F.ordinal());
            float freq = (float) DataTransformUtil.NumToFreq(value);
            // Snaps the decoded frequency to a table index, because the bar can only stand on
            // table entries.
            int progress = DataTransformUtil.getTabIndex(TabMainUtil.TAB_FREQ,freq);
            hpfSeekBar.setProgressRefresh(progress);
            // Index 0 means OFF, matching init and the listener.
            if(progress == 0){
                hpfSeekBar.setText("OFF");
            }else {
                hpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[progress]));
            }


            //lpf
            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_CEN_HLPF5_F.ordinal());
            // Same decode-and-snap as the high-pass bar, but read from the HLPF5 frequency
            // address.
            freq = (float) DataTransformUtil.NumToFreq(value);
            progress = DataTransformUtil.getTabIndex(TabMainUtil.TAB_FREQ,freq);
            lpfSeekBar.setProgressRefresh(progress);
            lpfSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[progress]));


            // NumToVol gives the bar position and getVolPhase gives the phase, both decoded from
            // the same raw value.
            value = DataBuf.getValue(ADDRESS_ID.ID_MUSIC_TO_OUT_CEN_VOL.ordinal());
            musicVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(value));//volume
            musicVolSeekBar.setPhase(DataTransformUtil.getVolPhase(value));//phase

            value = DataBuf.getValue(ADDRESS_ID.ID_MIC_TO_OUT_CEN_VOL.ordinal());
            driVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(value));//volume
            driVolSeekBar.setPhase(DataTransformUtil.getVolPhase(value));//phase

            value = DataBuf.getValue(ADDRESS_ID.ID_ECHOL_TO_OUT_CEN_VOL.ordinal());
            echoVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(value));//volume
            echoVolSeekBar.setPhase(DataTransformUtil.getVolPhase(value));//phase

            value = DataBuf.getValue(ADDRESS_ID.ID_REV_TO_OUT_CEN_VOL.ordinal());
            reverbVolSeekBar.setProgressRefresh(DataTransformUtil.NumToVol(value));
            reverbVolSeekBar.setPhase(DataTransformUtil.getVolPhase(value));//phase


            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_CEN_COMPRESS_Threshold.ordinal());
            // Adds the same offset of 20 that the listener subtracts, so a decoded threshold of
            // -10 becomes progress 10.
            value = (int) (DataTransformUtil.NumToThreshold(value) + 20);//threshold
            thresholdSeekBar.setProgressRefresh(value);
            thresholdSeekBar.setTextWithUnit((value-20)+"");

            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_CEN_COMPRESS_Attack.ordinal());
            // The attack is decoded and then snapped to its TAB_ATTACK index for the bar, while
            // the label shows the decoded value to one decimal.
            attackSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_ATTACK,DataTransformUtil.NumToAttack(value)));
            attackSeekBar.setTextWithUnit(String.format("%.1f",DataTransformUtil.NumToAttack(value)));

            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_CEN_COMPRESS_Decay.ordinal());
            // The raw release value is used directly, both for the table lookup and in the label.
            releaseSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_RELEASE,value));
            releaseSeekBar.setTextWithUnit("Atkx"+value);

            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_CEN_COMPRESS_Ratio.ordinal());
            ratioSeekBar.setProgressRefresh(DataTransformUtil.getTabIndex(TabMainUtil.TAB_RATIO,DataTransformUtil.NumToRatio(value)));
            ratioSeekBar.setText(String.format("%.1f",DataTransformUtil.NumToRatio(value)));


            // The raw delay value becomes the progress, the label shows it as time through
            // NumToTime, and the distance line shows it through NumToDelayM.
            value = DataBuf.getValue(ADDRESS_ID.ID_OUT_CEN_DELAY.ordinal());
            delaySeekBar.setProgressRefresh(value);
            delaySeekBar.setText(TextFormatUtil.delayFormatMs(DataTransformUtil.NumToTime(value)));
            // Resetting the text before appending keeps distances from stacking up.
            delayDistanceTextView.setText(R.string.delayDistance);
            delayDistanceTextView.append(String.format("%.2fM",DataTransformUtil.NumToDelayM(value)));
        }
    }


    /**
     * Sends EQ edits from the strip. Gain drags are written straight away, while frequency and Q
     * clicks open an EqSettingDialog. All three address the band as position times 4 from the IIR1
     * base id, mirroring updateUi.
     */
    EqScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener = new EqScrollViewLinerLayout.EqValueChangeListener() {
        //单击条
        @Override
        public void gainOnClick(float value, int position) {

        }

        //拖动条
        @Override
        public void gainChange(float value, int position) {
            // Converts the dragged gain back to a raw number with GainToNum and queues the write
            // for band position.
            PacketBean pb = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_CEN_IIR1_G.ordinal()+position*4,
                    DataTransformUtil.GainToNum(value));
            dataThread.write(pb);
        }

        @Override
        public void freqOnClick(float value, final int position) {
            // This dialog is built with TYPE_EQ_FRQ, and the Q dialog with TYPE_EQ_Q. Its callback
            // updates the strip first, then writes the FreqToNum result to the band's frequency
            // address.
            final EqSettingDialog dialog = new EqSettingDialog(getActivity(),EqSettingDialog.TYPE_EQ_FRQ);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setFreqValue((float) value,position);
                    PacketBean pb = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_CEN_IIR1_F.ordinal()+position*4,
                            DataTransformUtil.FreqToNum(value));
                    dataThread.write(pb);
                }
            });
            // The title joins the eq string, the 1-based band number and the freq string, so
            // position 0 appears as band 1.
            String title = getActivity().getResources().getString(R.string.eq)+(position+1)
                    +" "+getActivity().getResources().getString(R.string.freq);
            dialog.setTitleText(title);
            // Seeds the dialog with the strip's current value before showing it.
            dialog.setValue(value);
            dialog.show();
        }

        @Override
        public void qOnClick(float value, final int position) {
            // Same flow as freqOnClick, but for Q: the dialog result updates the strip and is
            // written through QToNum to the band's Q address.
            final EqSettingDialog dialog = new EqSettingDialog(getActivity(),EqSettingDialog.TYPE_EQ_Q);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setQValue((float) value,position);
                    PacketBean pb = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_CEN_IIR1_Q.ordinal()+position*4,
                            DataTransformUtil.QToNum(value));
                    dataThread.write(pb);
                }
            });
            String title = getActivity().getResources().getString(R.string.eq)+(position+1)
                    +" "+getActivity().getResources().getString(R.string.qValue);
            dialog.setTitleText(title);
            dialog.setValue(value);
            dialog.show();
        }
    };


    /**
     * One callback serves every seek bar and dispatches on the view id. Each case turns progress
     * into a raw value, relabels the bar where needed, and queues a packet at the address that
     * updateUi reads the same control from.
     */
    HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {

        @Override
        public void onProgressChanged(HorizontalSeekBar horizontalSeekBar, int progress, boolean isPhase) {
            switch (horizontalSeekBar.getId()){
                case R.id.hsb_dri_vol:
                    // The volume cases pass isPhase into VolToNum along with progress, so the
                    // encoded value carries the bar's phase.
                    PacketBean pb1 = Utils.writeCMDPacket(ADDRESS_ID.ID_MIC_TO_OUT_CEN_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase,progress));
                    dataThread.write(pb1);
                    break;
                case R.id.hsb_echo_vol:
                    PacketBean pb2 = Utils.writeCMDPacket(ADDRESS_ID.ID_ECHOL_TO_OUT_CEN_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase,progress));
                    dataThread.write(pb2);
                    break;
                case R.id.hsb_reverb_vol:
                    PacketBean pb3 = Utils.writeCMDPacket(ADDRESS_ID.ID_REV_TO_OUT_CEN_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase,progress));
                    dataThread.write(pb3);
                    break;
                case R.id.hsb_hpf_slope:
                    // Index 0 is labelled OFF, but TAB_FREQ[0] is still sent as the frequency.
                    if(progress == 0){
                        horizontalSeekBar.setText("OFF");
                    }else {
                        horizontalSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[progress]));
                    }
                    PacketBean pb4 = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_CEN_HLPF1_F.ordinal(),
                            DataTransformUtil.FreqToNum(TabMainUtil.TAB_FREQ[progress]));
                    dataThread.write(pb4);
                    break;
                case R.id.hsb_lpf_slope:
                    // Progress indexes TAB_FREQ for both the label and the frequency written to
                    // the HLPF5 address.
                    horizontalSeekBar.setText(TextFormatUtil.freqFormat(TabMainUtil.TAB_FREQ[progress]));
                    PacketBean pb5 = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_CEN_HLPF5_F.ordinal(),
                            DataTransformUtil.FreqToNum(TabMainUtil.TAB_FREQ[progress]));
                    dataThread.write(pb5);
                    break;
                case R.id.hsb_music_vol:
                    PacketBean pb6 = Utils.writeCMDPacket(ADDRESS_ID.ID_MUSIC_TO_OUT_CEN_VOL.ordinal(),
                            DataTransformUtil.VolToNum(isPhase,progress));
                    dataThread.write(pb6);
                    break;
                case R.id.hsb_threshold:
                    // progress is offset by 20 from the threshold value
                    int threshold = progress-20;
                    horizontalSeekBar.setTextWithUnit(""+threshold);
                    PacketBean pb8 = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_CEN_COMPRESS_Threshold.ordinal(),
                            DataTransformUtil.ThresholdToNum(threshold));
                    dataThread.write(pb8);
                    break;
                case R.id.hsb_attack:
                    // Progress indexes TAB_ATTACK, and the chosen entry is shown to one decimal
                    // and encoded with AttackToNum.
                    double atk = TabMainUtil.TAB_ATTACK[progress];
                   horizontalSeekBar.setTextWithUnit(String.format("%.1f",atk));
                    PacketBean pb9 = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_CEN_COMPRESS_Attack.ordinal(),
                            DataTransformUtil.AttackToNum(atk));
                    dataThread.write(pb9);
                    break;
                case R.id.hsb_release:
                    // The release table entry is truncated to an int and written as is, with no
                    // further conversion.
                    int rls = (int) TabMainUtil.TAB_RELEASE[progress];
                    horizontalSeekBar.setTextWithUnit("Atkx"+rls);
                    PacketBean pb10 = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_CEN_COMPRESS_Decay.ordinal(),rls);
                    dataThread.write(pb10);
                    break;
                case R.id.hsb_ratio:
                    // Progress indexes TAB_RATIO, and the entry is shown through default double
                    // formatting and encoded with ratioToNum.
                    double ratio = TabMainUtil.TAB_RATIO[progress];
                    horizontalSeekBar.setText(ratio+"");
                    PacketBean pb11 = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_CEN_COMPRESS_Ratio.ordinal(),
                            DataTransformUtil.ratioToNum(ratio));
                    dataThread.write(pb11);
                    break;
                case R.id.hsb_leftDelay:
                    // Progress counts tenths, so 123 gives 12.3. From 50 upward the fraction is
                    // dropped, so 505 gives 50 for the label, the distance and the packet alike.
                    double leftDelay = (double) progress/10;
                    if(leftDelay >= 50){
                        leftDelay = (int) leftDelay;
                        horizontalSeekBar.setTextWithUnit((int) leftDelay+"");
                    }else {
                        horizontalSeekBar.setTextWithUnit(leftDelay + "");
                    }
                    delayDistanceTextView.setText(R.string.delayDistance);
                    // The distance takes leftDelay*10 cast back to an int, so after the truncation
                    // above, progress 505 is passed as 500.
                    delayDistanceTextView.append(String.format("%.2fM",DataTransformUtil.NumToDelayM((int) (leftDelay*10))));
                    // TimeToNum gets the possibly truncated leftDelay, not the raw progress.
                    PacketBean pb12 = Utils.writeCMDPacket(ADDRESS_ID.ID_OUT_CEN_DELAY.ordinal(),
                            DataTransformUtil.TimeToNum(leftDelay));
                    dataThread.write(pb12);
                    break;
            }

        }

        // Left empty, so a phase change on a bar sends no packet from this fragment.
        @Override
        public void onPhaseChanged(HorizontalSeekBar horizontalSeekBar, int progress, boolean isPhase) {

        }
    };

}
