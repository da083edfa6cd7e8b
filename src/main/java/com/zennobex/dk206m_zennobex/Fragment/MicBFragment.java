/*
 * Mirrors the first microphone page for a second channel, driving the ID_MIC2_* addresses from a
 * 15-band EQ strip, high-pass and low-pass sliders and a selector spinner. Each edit is converted
 * with DataTransformUtil and sent as one command packet through the shared DataThread. updateUi
 * reads DataBuf back into the widgets. The spinner writes ID_FBC, the same address the
 * first-channel page uses, so both pages show and change one shared value. init has to run from
 * onCreateView before updateUi can fill anything, since unset widget fields are skipped.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.Dialog.EqSettingDialog;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.TextFormatUtil;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.View.EqScrollViewLinerLayout;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;

import static com.zennobex.dk206_library.Utils.DataTransformUtil.FreqToNum;
import static com.zennobex.dk206_library.Utils.DataTransformUtil.GainToNum;
import static com.zennobex.dk206_library.Utils.DataTransformUtil.NumToFreq;
import static com.zennobex.dk206_library.Utils.DataTransformUtil.NumToGain;
import static com.zennobex.dk206_library.Utils.DataTransformUtil.NumToQ;
import static com.zennobex.dk206_library.Utils.DataTransformUtil.QToNum;
import static com.zennobex.dk206_library.Utils.DataTransformUtil.getTabIndex;
import static com.zennobex.dk206_library.Utils.TabMainUtil.TAB_HPF_FREQ;
import static com.zennobex.dk206_library.Utils.TabMainUtil.TAB_LPF_FREQ;

public class MicBFragment extends BaseFragment{
    private View view;
    /**
     * Count of EQ bands refreshed by updateUi. Per-band addresses step by 4, so the last band, i =
     * 14, sits at the base ordinal + 56.
     */
    private int eqNum = 15;
    private EqScrollViewLinerLayout eqScrollViewLinerLayout;
    /**
     * Process-wide singleton writer; every packet from this fragment goes through it.
     */
    private DataThread dataThread = DataThread.getSingleton();

    private HorizontalSeekBar hpfSeekBar;
    private HorizontalSeekBar lpfSeekBar;

    private Spinner micFbeSpinner;

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_mic_b,container,false);
        init(view);
        return view;
    }

    public void init(final View view){
        eqScrollViewLinerLayout= view.findViewById(R.id.esvl_eq);
        eqScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);

        hpfSeekBar= view.findViewById(R.id.hsb_hpf_slope);
        // The tag lets one onDataChangeListener tell the sliders apart: 1 is high-pass, 2 is
        // low-pass.
        hpfSeekBar.setTag(1);
        hpfSeekBar.setOnDataChangeListener(onDataChangeListener);
        // The max is the last table index, so slider progress can index TAB_HPF_FREQ without
        // bounds checks.
        hpfSeekBar.setMax(TAB_HPF_FREQ.length-1);
        hpfSeekBar.setProgressRefresh(0);
        hpfSeekBar.setText("OFF");

        lpfSeekBar= view.findViewById(R.id.hsb_lpf_slope);
        lpfSeekBar.setTag(2);
        lpfSeekBar.setOnDataChangeListener(onDataChangeListener);
        lpfSeekBar.setMax(TAB_LPF_FREQ.length-1);
        // The low-pass begins at its highest position, which this page labels OFF.
        lpfSeekBar.setProgressRefresh(TAB_LPF_FREQ.length-1);
        lpfSeekBar.setText("OFF");

        micFbeSpinner= view.findViewById(R.id.sp_mic_fbe);
        ArrayAdapter<String> adapter
                =new ArrayAdapter<String>(getActivity(),R.layout.simple_spinner_show_item);
        String[] level=getResources().getStringArray(R.array.micFbeNameArray);
        for(String aLevel : level){
            adapter.add(aLevel);
        }
        adapter.setDropDownViewResource(R.layout.simple_spinner_drop_down_item);
        micFbeSpinner.setAdapter(adapter);
        micFbeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writing DataBuf before sending keeps the stored selection in step with the
                // device, so updateUi on either microphone page restores it.
                DataBuf.setValue(ADDRESS_ID.ID_FBC.ordinal(),position);
                PacketBean packetBean= Utils.writeCMDPacket(ADDRESS_ID.ID_FBC.ordinal(),position);
                dataThread.write(packetBean);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Refreshes the new widgets from DataBuf once all listeners and ranges are in place.
        updateUi();
    }

    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener=new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {
            // Relies on the Integer tags set in init; an untagged slider would fail here.
            int tag= (int) seekBar.getTag();
            switch (tag){
                case 1:
                    // High-pass position 0 shows OFF, yet the packet below still carries
                    // TAB_HPF_FREQ[0] converted with FreqToNum.
                    if(progress==0){
                        setPfValue(progress,hpfSeekBar, TAB_HPF_FREQ,true);
                    }else{
                        setPfValue(progress,hpfSeekBar, TAB_HPF_FREQ,false);
                    }
                    // Bounded by setMax, progress is always a valid table index here.
                    PacketBean packetBean=Utils.writeCMDPacket(ADDRESS_ID.ID_MIC2_HLPF1_F.ordinal(),
                            FreqToNum(TAB_HPF_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;

                case 2:
                    // Low-pass OFF is the maximum position: with a 12-entry table, progress 11
                    // shows OFF.
                    if(progress==seekBar.getMax()){
                        setPfValue(progress,lpfSeekBar,TAB_LPF_FREQ,true);
                    }else {
                        setPfValue(progress,lpfSeekBar,TAB_LPF_FREQ,false);
                    }
                    PacketBean packetBean1=Utils.writeCMDPacket(ADDRESS_ID.ID_MIC2_HLPF5_F.ordinal(),
                            FreqToNum(TAB_LPF_FREQ[progress]));
                    dataThread.write(packetBean1);
                    break;
            }
        }

        @Override
        public void onPhaseChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {

        }
    };

    EqScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener
            =new EqScrollViewLinerLayout.EqValueChangeListener() {
        @Override
        public void gainChange(float gain, final int position) {
            // Band addresses step by 4 from the first gain ordinal: position 2 writes
            // ID_MIC2_IIR1_G.ordinal() + 8.
            PacketBean packetBean= Utils.writeCMDPacket(ADDRESS_ID.ID_MIC2_IIR1_G.ordinal()+position*4,
                    GainToNum(gain));
            dataThread.write(packetBean);
        }

        @Override
        public void gainOnClick(float gain, int position) {

        }

        @Override
        public void freqOnClick(float frequency, final int position) {
            // The strip and device change only when the dialog reports a value through
            // valueChange.
            EqSettingDialog dialog = new EqSettingDialog(getActivity(),EqSettingDialog.TYPE_EQ_FRQ);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    // Updates the strip before sending so display and device receive the same
                    // value; the frequency address uses the stride of 4 per band.
                    eqScrollViewLinerLayout.setFreqValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIC2_IIR1_F.ordinal() + position * 4,
                            FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            // The title numbers bands from 1, so position 4 is shown as 5.
            String title=getActivity().getResources().getString(R.string.eq)+
                    (position+1)+" "+getActivity().getResources().getString(R.string.freq);
            dialog.setTitleText(title);
            dialog.setValue(frequency);
            dialog.show();
        }

        @Override
        public void qOnClick(float q, final int position) {
            // Same path as the frequency dialog, but the value goes through QToNum to the band's Q
            // address.
            EqSettingDialog dialog = new EqSettingDialog(getActivity(),EqSettingDialog.TYPE_EQ_Q);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setQValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIC2_IIR1_Q.ordinal() + position * 4,
                            QToNum(value));
                    dataThread.write(packetBean);
                }
            });
            String title=getActivity().getResources().getString(R.string.eq)+
                    (position+1)+" "+getActivity().getResources().getString(R.string.qValue);
            dialog.setTitleText(title);
            dialog.setValue(q);
            dialog.show();
        }
    };

    /**
     * Sets OFF when isOff is true, otherwise the formatted frequency at pos. An out-of-range pos
     * leaves the text as it was.
     */
    private synchronized void setPfValue(int pos, HorizontalSeekBar seekBar, double[] tab, boolean isOff) {
        if (isOff) {
            seekBar.setText("OFF");
        } else if (pos < tab.length) {
            seekBar.setTextWithUnit(TextFormatUtil.numFormat(tab[pos]));
        }
    }

    public void updateUi(){
        if (eqScrollViewLinerLayout != null) {
            for (int i = 0; i < eqNum; i++) {
                // For each band, the gain, frequency and Q stored in DataBuf are converted to
                // display units and applied to the strip.
                int value = DataBuf.getValue(ADDRESS_ID.ID_MIC2_IIR1_G.ordinal() + i * 4);
                float gain = (float) NumToGain(value);
                float frq = (float) NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_MIC2_IIR1_F.ordinal() + i * 4));
                float q = (float) NumToQ(DataBuf.getValue(ADDRESS_ID.ID_MIC2_IIR1_Q.ordinal() + i * 4));
                eqScrollViewLinerLayout.setGainValue(gain, i);
                eqScrollViewLinerLayout.setFreqValue(frq, i);
                eqScrollViewLinerLayout.setQValue(q, i);
            }
        }
        if(hpfSeekBar!=null){
            int value=DataBuf.getValue(ADDRESS_ID.ID_MIC2_HLPF1_F.ordinal());
            float frq=(float)NumToFreq(value);
            // Finds the slider position for the stored frequency in TAB_HPF_FREQ, then labels it
            // with the same OFF rule as the listener.
            int progress=getTabIndex(TAB_HPF_FREQ,frq);
            hpfSeekBar.setProgressRefresh(progress);
            if(progress==0){
                setPfValue(progress,hpfSeekBar,TAB_HPF_FREQ,true);
            }else{
                setPfValue(progress,hpfSeekBar,TAB_HPF_FREQ,false);
            }
        }

        if(lpfSeekBar!=null){
            int value=DataBuf.getValue(ADDRESS_ID.ID_MIC2_HLPF5_F.ordinal());
            float frq=(float)NumToFreq(value);
            int progress=getTabIndex(TAB_LPF_FREQ,frq);
            lpfSeekBar.setProgressRefresh(progress);
            // Top position means OFF for the low-pass, matching the listener's check.
            if(progress==lpfSeekBar.getMax()){
                setPfValue(progress,lpfSeekBar,TAB_LPF_FREQ,true);
            }else{
                setPfValue(progress,lpfSeekBar,TAB_LPF_FREQ,false);
            }
        }

        if(micFbeSpinner!=null){
            // Uses the shared ID_FBC value as the spinner index, so it must be a valid position in
            // micFbeNameArray.
            micFbeSpinner.setSelection(DataBuf.getValue(ADDRESS_ID.ID_FBC.ordinal()));
        }
    }
}
