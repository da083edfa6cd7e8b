/*
 * Shows a 15-band equaliser and a pair of high-pass and low-pass frequency sliders. It keeps them
 * in step with the device: stored values are read from DataBuf into the views, and user changes
 * are sent back as command packets through the shared DataThread. onCreateView inflates the layout
 * and calls init, which wires the listeners, sets the slider ranges and defaults, and then calls
 * updateUi to load the stored values. Each band's parameters sit at an address offset of 4 times
 * the band index from the IIR1 base ordinals.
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
import com.zennobex.dk206m_zennobex.View.EqScrollViewLinerLayout;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;

public class MusicFragment extends BaseFragment {

    private View view;

    private HorizontalSeekBar hpfSeekBar;
    private HorizontalSeekBar lpfSeekBar;

    private EqScrollViewLinerLayout eqScrollViewLinerLayout;

    /**
     * A single shared writer is used, so every packet this fragment sends goes through the same
     * DataThread instance.
     */
    private DataThread dataThread = DataThread.getSingleton();

    /**
     * Number of bands that updateUi walks. The last band, index 14, reads its gain from the
     * ID_IN_L_IIR1_G ordinal plus 56.
     */
    private int eqNum = 15;
    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_mic, container, false);
        init(view);
        return view;
    }

    public void init(View view){
        eqScrollViewLinerLayout = view.findViewById( R.id.esvl_eq );
        eqScrollViewLinerLayout.setEqValueChangeListener( eqValueChangeListener );
        hpfSeekBar = view.findViewById(R.id.hsb_hpf_slope);
        // Tags let the one shared listener tell the sliders apart: 1 is the HPF slider and 2 is
        // the LPF slider.
        hpfSeekBar.setTag( 1 );
        hpfSeekBar.setOnDataChangeListener( onDataChangeListener );
        hpfSeekBar.setMax(TabMainUtil.TAB_HPF_FREQ.length-1);
        // The HPF default is index 0 and the LPF default is the last index, which are the two
        // positions each slider labels "OFF". updateUi overrides both from DataBuf.
        hpfSeekBar.setProgressRefresh( 0 );
        hpfSeekBar.setText("OFF");

        lpfSeekBar = view.findViewById(R.id.hsb_lpf_slope);
        lpfSeekBar.setTag( 2 );
        lpfSeekBar.setOnDataChangeListener( onDataChangeListener );
        lpfSeekBar.setMax(TabMainUtil.TAB_LPF_FREQ.length-1);
        lpfSeekBar.setProgressRefresh(TabMainUtil.TAB_LPF_FREQ.length-1);
        lpfSeekBar.setText("OFF");
        updateUi();
    }

    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {
            // The tag was stored as a boxed Integer, so this cast unboxes it.
            int tag = (int) seekBar.getTag();
            PacketBean packetBean;
            switch ( tag ){
                case 1:{
                    // For HPF, index 0 is labelled OFF. The packet below is still sent, carrying
                    // TAB_HPF_FREQ[0].
                    if (progress == 0){
                        setPfValue(progress,hpfSeekBar, TabMainUtil.TAB_HPF_FREQ,true);
                    }else {
                        setPfValue(progress,hpfSeekBar, TabMainUtil.TAB_HPF_FREQ,false);
                    }
                    // The slider progress indexes straight into the frequency table. That
                    // frequency is encoded by FreqToNum and written to the HLPF1 frequency
                    // address.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_L_HLPF1_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_HPF_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
                }
                case 2:{
                    // For LPF, the top index is the OFF position. getMax equals
                    // TAB_LPF_FREQ.length-1, as set in init.
                    if (progress == seekBar.getMax()){
                        setPfValue(progress,lpfSeekBar, TabMainUtil.TAB_LPF_FREQ,true);
                    }else {
                        setPfValue(progress,lpfSeekBar, TabMainUtil.TAB_LPF_FREQ,false);
                    }
                    // The LPF value goes to the HLPF5 frequency address, encoded the same way as
                    // the HPF value.
                    packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_L_HLPF5_F.ordinal(), DataTransformUtil.FreqToNum(TabMainUtil.TAB_LPF_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;
                }
            }
        }

        @Override
        public void onPhaseChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {

        }
    };

    /**
     * isOff takes priority over the table value. If pos is not below tab.length and isOff is
     * false, the label is left unchanged.
     */
    private synchronized void setPfValue(int pos,HorizontalSeekBar seekBar,double[] tab,boolean isOff){
        if (isOff){
            seekBar.setText("OFF");
        }else if(pos < tab.length ){
            seekBar.setTextWithUnit(TextFormatUtil.numFormat(tab[pos]));
        }
    }

    EqScrollViewLinerLayout.EqValueChangeListener eqValueChangeListener = new EqScrollViewLinerLayout.EqValueChangeListener() {
        @Override
        public void gainChange(float value, int pos) {
            // Gain is sent as soon as it changes, with no dialog. For example, pos 2 writes to the
            // IIR1_G ordinal plus 8.
            PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_L_IIR1_G.ordinal()+4*pos, DataTransformUtil.GainToNum(value));
            dataThread.write(packetBean);
        }

        @Override
        public void gainOnClick(float value, int pos) {

        }

        @Override
        public void freqOnClick(float value,int position) {
            // The view is updated first and the packet is sent afterwards, both inside the
            // dialog's callback. So nothing is written if the dialog is dismissed without a value
            // change.
            EqSettingDialog dialog = new EqSettingDialog( getActivity() ,EqSettingDialog.TYPE_EQ_FRQ);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setFreqValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_L_IIR1_F.ordinal() + position * 4, DataTransformUtil.FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            // The band number shown is 1-based, so position 0 gives the eq string followed by "1",
            // a space, and the freq string.
            String title = getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.freq);
            dialog.setTitleText(title);
            // The dialog starts from the band's current frequency, as passed in by the EQ layout.
            dialog.setValue((float) value);
            dialog.show();
        }

        @Override
        public void qOnClick(float value,int position) {
            EqSettingDialog dialog = new EqSettingDialog( getActivity() ,EqSettingDialog.TYPE_EQ_Q);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setQValue((float) value, position);
                    // Q follows the same pattern as frequency: the IIR1_Q ordinal plus position*4,
                    // with the value encoded by QToNum.
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_L_IIR1_Q.ordinal() + position * 4, DataTransformUtil.QToNum(value));
                    dataThread.write(packetBean);
                }
            });
            String title = getActivity().getResources().getString(R.string.eq) + (position + 1) + " " + getActivity().getResources().getString(R.string.qValue);
            dialog.setTitleText(title);
            dialog.setValue((float) value);
            dialog.show();
        }
    };

    /**
     * This method is public, and its fields stay null until onCreateView has run. Each block is
     * therefore guarded by a null check, so an earlier call simply does nothing.
     */
    public void updateUi(){
        if (eqScrollViewLinerLayout != null) {
            for ( int i = 0 ; i < eqNum ; i++ ){
                // Reads the raw stored ints for gain, frequency and Q of band i from DataBuf. The
                // NumTo conversions then turn them into display units.
                int n = DataBuf.getValue( ADDRESS_ID.ID_IN_L_IIR1_G.ordinal() + i*4 );
                //n 转换 成分贝
                float gain = (float)( DataTransformUtil.NumToGain( n ) );
                //n 转换 成频率
                float frq = (float)( DataTransformUtil.NumToFreq( DataBuf.getValue( ADDRESS_ID.ID_IN_L_IIR1_F.ordinal() + i*4 ) ) );
                //n转换成 Q值
                float q = (float)( DataTransformUtil.NumToQ( DataBuf.getValue( ADDRESS_ID.ID_IN_L_IIR1_Q.ordinal() + i*4 ) ) );
                eqScrollViewLinerLayout.setGainValue( gain ,i);
                eqScrollViewLinerLayout.setFreqValue( frq ,i);
                eqScrollViewLinerLayout.setQValue( q ,i);
            }
        }
        if (hpfSeekBar != null){
            int value = DataBuf.getValue( ADDRESS_ID.ID_IN_L_HLPF1_F.ordinal() );
            float frq = (float)( DataTransformUtil.NumToFreq(value) );
            // Maps the stored frequency back to a table index, which becomes the slider position.
            // Index 0 is shown as OFF, matching the rule used on user input.
            int progress = DataTransformUtil.getTabIndex( TabMainUtil.TAB_HPF_FREQ , frq );
            hpfSeekBar.setProgressRefresh( progress );
            if ( progress == 0 ){
                setPfValue( progress, hpfSeekBar, TabMainUtil.TAB_HPF_FREQ, true );
            }else {
                setPfValue( progress, hpfSeekBar, TabMainUtil.TAB_HPF_FREQ, false );
            }
        }
        if (lpfSeekBar != null){
            int value = DataBuf.getValue( ADDRESS_ID.ID_IN_L_HLPF5_F.ordinal() );
            float frq = (float)( DataTransformUtil.NumToFreq(value) );
            int progress = DataTransformUtil.getTabIndex( TabMainUtil.TAB_LPF_FREQ , frq );
            lpfSeekBar.setProgressRefresh( progress );
            // The LPF OFF check repeats the one in the listener, so a stored value at the top of
            // the table shows "OFF" rather than a frequency.
            if ( progress == lpfSeekBar.getMax() ){
                setPfValue( progress, lpfSeekBar, TabMainUtil.TAB_LPF_FREQ, true );
            }else {
                setPfValue( progress, lpfSeekBar, TabMainUtil.TAB_LPF_FREQ, false );
            }
        }
    }
}
