/*
 * Binds the first microphone channel's controls to the shared DataBuf parameter store and the
 * DataThread packet writer. Those controls are a 15-band EQ strip, high-pass and low-pass
 * frequency sliders, and a selector spinner. User edits pass through listeners that convert each
 * value with DataTransformUtil and send one command packet per change to the ID_MIC_* addresses.
 * updateUi runs the reverse path, reading DataBuf and pushing converted values back into the
 * widgets. onCreateView must inflate the layout and run init before updateUi can refresh anything,
 * because each widget block is skipped while its field is still null.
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

public class MicAFragment extends BaseFragment {
    private View view;
    /**
     * Number of EQ bands updateUi walks. Each band's gain, frequency and Q addresses sit 4
     * ordinals apart, so band 14 reads ID_MIC_IIR1_G.ordinal() + 56.
     */
    private int eqNum = 15;
    private EqScrollViewLinerLayout eqScrollViewLinerLayout;
    /**
     * One writer shared across the process; every listener in this fragment queues its packets on
     * this instance.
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
        view = inflater.inflate(R.layout.fragment_mic_a, container, false);
        init(view);
        return view;
    }

    public void init(final View view) {
        eqScrollViewLinerLayout = view.findViewById(R.id.esvl_eq);
        eqScrollViewLinerLayout.setEqValueChangeListener(eqValueChangeListener);

        hpfSeekBar = view.findViewById(R.id.hsb_hpf_slope);
        // The tag tells the shared onDataChangeListener which slider moved: 1 for high-pass, 2 for
        // low-pass.
        hpfSeekBar.setTag(1);
        // Slider positions index TAB_HPF_FREQ directly, so the max is the last valid index;
        // position 0 is the one shown as OFF.
        hpfSeekBar.setMax(TAB_HPF_FREQ.length - 1);
        hpfSeekBar.setProgressRefresh(0);
        hpfSeekBar.setText("OFF");
        hpfSeekBar.setOnDataChangeListener(onDataChangeListener);

        lpfSeekBar = view.findViewById(R.id.hsb_lpf_slope);
        lpfSeekBar.setTag(2);
        lpfSeekBar.setMax(TAB_LPF_FREQ.length - 1);
        // The low-pass starts at the top of its table, the position treated as OFF, mirroring the
        // high-pass starting at 0.
        lpfSeekBar.setProgressRefresh(TAB_LPF_FREQ.length - 1);
        lpfSeekBar.setText("OFF");
        lpfSeekBar.setOnDataChangeListener(onDataChangeListener);

        micFbeSpinner = view.findViewById(R.id.sp_mic_fbe);
        ArrayAdapter<String> adapter
                = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_show_item);
        String[] level = getResources().getStringArray(R.array.micFbeNameArray);
        for (String aLevel : level) {
            adapter.add(aLevel);
        }
        adapter.setDropDownViewResource(R.layout.simple_spinner_drop_down_item);
        micFbeSpinner.setAdapter(adapter);
        micFbeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored in DataBuf first so a later updateUi restores this
                // selection, then the same value goes out as a command packet.
                DataBuf.setValue(ADDRESS_ID.ID_FBC.ordinal(), position);
                PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_FBC.ordinal(), position);
                dataThread.write(packetBean);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Runs once the widgets exist so they show the values already held in DataBuf instead of
        // the defaults set above.
        updateUi();
    }

    private HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {
            // The tag was set in init; a slider without an Integer tag would fail this cast.
            int tag = (int) seekBar.getTag();
            switch (tag) {
                case 1:
                    // Position 0 only changes the label to OFF; a packet is still sent below,
                    // carrying the frequency at table index 0.
                    if (progress == 0) {
                        setPfValue(progress, hpfSeekBar, TAB_HPF_FREQ, true);
                    } else {
                        setPfValue(progress, hpfSeekBar, TAB_HPF_FREQ, false);
                    }
                    // progress can index the table directly because setMax limited it to length -
                    // 1.
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIC_HLPF1_F.ordinal(),
                            FreqToNum(TAB_HPF_FREQ[progress]));
                    dataThread.write(packetBean);
                    break;

                case 2:
                    // For the low-pass the OFF label belongs to the highest position: with a
                    // 10-entry table, progress 9 reads OFF.
                    if (progress == seekBar.getMax()) {
                        setPfValue(progress, lpfSeekBar, TAB_LPF_FREQ, true);
                    } else {
                        setPfValue(progress, lpfSeekBar, TAB_LPF_FREQ, false);
                    }
                    PacketBean packetBean1 = Utils.writeCMDPacket(ADDRESS_ID.ID_MIC_HLPF5_F.ordinal(),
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
            = new EqScrollViewLinerLayout.EqValueChangeListener() {
        @Override
        public void gainChange(float gain, final int position) {
            // A band's gain address is the first band's gain ordinal plus 4 per band, so position
            // 3 writes ID_MIC_IIR1_G.ordinal() + 12.
            PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIC_IIR1_G.ordinal() + position * 4,
                    GainToNum(gain));
            dataThread.write(packetBean);
        }

        @Override
        public void gainOnClick(float gain, int position) {

        }

        @Override
        public void freqOnClick(float frequency, final int position) {
            // Nothing changes until the dialog calls valueChange; only then are the strip updated
            // and the packet sent.
            EqSettingDialog dialog = new EqSettingDialog(getActivity(),EqSettingDialog.TYPE_EQ_FRQ);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    // The view is set before sending so the strip shows the value that goes out;
                    // the address uses the same stride of 4 per band as gain.
                    eqScrollViewLinerLayout.setFreqValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIC_IIR1_F.ordinal() + position * 4,
                            FreqToNum(value));
                    dataThread.write(packetBean);
                }
            });
            // The band number is shown 1-based: position 0 puts 1 between the eq and freq strings.
            String title=getActivity().getResources().getString(R.string.eq)+
                    (position+1)+" "+getActivity().getResources().getString(R.string.freq);
            dialog.setTitleText(title);
            dialog.setValue(frequency);
            dialog.show();
        }

        @Override
        public void qOnClick(float q, final int position) {
            // Same flow as freqOnClick but for Q, converted with QToNum and written at the band's
            // Q address.
            EqSettingDialog dialog = new EqSettingDialog(getActivity(),EqSettingDialog.TYPE_EQ_Q);
            dialog.setOnEqChangeListener(new EqSettingDialog.OnEqChangeListener() {
                @Override
                public void valueChange(double value, int type) {
                    eqScrollViewLinerLayout.setQValue((float) value, position);
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_MIC_IIR1_Q.ordinal() + position * 4,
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
     * Picks the slider label: OFF when the caller asks, otherwise the formatted table frequency. A
     * pos past the table end leaves the label unchanged. Synchronized on the fragment instance.
     */
    private synchronized void setPfValue(int pos, HorizontalSeekBar seekBar, double[] tab, boolean isOff) {
        if (isOff) {
            seekBar.setText("OFF");
        } else if (pos < tab.length) {
            seekBar.setTextWithUnit(TextFormatUtil.numFormat(tab[pos]));
        }
    }

    public void updateUi() {
        if (eqScrollViewLinerLayout != null) {
            for (int i = 0; i < eqNum; i++) {
                // Reads band i's three stored values from DataBuf and converts each back into
                // display units before handing them to the strip.
                int value = DataBuf.getValue(ADDRESS_ID.ID_MIC_IIR1_G.ordinal() + i * 4);
                float gain = (float) NumToGain(value);
                float frq = (float) NumToFreq(DataBuf.getValue(ADDRESS_ID.ID_MIC_IIR1_F.ordinal() + i * 4));
                float q = (float) NumToQ(DataBuf.getValue(ADDRESS_ID.ID_MIC_IIR1_Q.ordinal() + i * 4));
                eqScrollViewLinerLayout.setGainValue(gain, i);
                eqScrollViewLinerLayout.setFreqValue(frq, i);
                eqScrollViewLinerLayout.setQValue(q, i);
            }
        }
        if (hpfSeekBar != null) {
            int value = DataBuf.getValue(ADDRESS_ID.ID_MIC_HLPF1_F.ordinal());
            float frq = (float) NumToFreq(value);
            // getTabIndex maps the stored frequency to a position in TAB_HPF_FREQ. The same OFF
            // rule as the listener then follows, so the label matches a change the user made.
            int progress = getTabIndex(TAB_HPF_FREQ, frq);
            hpfSeekBar.setProgressRefresh(progress);
            if (progress == 0) {
                setPfValue(progress, hpfSeekBar, TAB_HPF_FREQ, true);
            } else {
                setPfValue(progress, hpfSeekBar, TAB_HPF_FREQ, false);
            }
        }

        if (lpfSeekBar != null) {
            int value = DataBuf.getValue(ADDRESS_ID.ID_MIC_HLPF5_F.ordinal());
            float frq = (float) NumToFreq(value);
            int progress = getTabIndex(TAB_LPF_FREQ, frq);
            lpfSeekBar.setProgressRefresh(progress);
            // Low-pass OFF is the top position, checked against the max that init set to
            // TAB_LPF_FREQ.length - 1.
            if (progress == lpfSeekBar.getMax()) {
                setPfValue(progress, lpfSeekBar, TAB_LPF_FREQ, true);
            } else {
                setPfValue(progress, lpfSeekBar, TAB_LPF_FREQ, false);
            }
        }

        if (micFbeSpinner != null) {
            // The stored ID_FBC value is used directly as the spinner index, so it must fall
            // within the micFbeNameArray entries.
            micFbeSpinner.setSelection(DataBuf.getValue(ADDRESS_ID.ID_FBC.ordinal()));
        }

    }
}
