/*
 * Drives the main control screen: four vertical sliders for music, mic A, mic B and effect volume,
 * three input-source buttons, and eight mode buttons split over two radio groups. User actions
 * become command packets built by Utils and are queued on the shared DataThread singleton.
 * updateUi goes the other way: it reads device state from DataBuf and pushes it into the widgets
 * with their listeners detached, so a refresh is never sent back as a command. The widgets are
 * looked up inside a Runnable that init posts to a Handler, so the widget fields stay null until
 * it runs; updateUi, callMode and the slider accessors must only be called after that.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_library.Utils.DataTransformUtil;
import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206_view.View.VerticalSeekBar;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.MainActivity;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面，对应的layout为 R.layout.fragment_mian
 */
public class MainFragment extends BaseFragment {

    /**
     * Shared writer; every command packet this screen produces goes through its write method.
     */
    private DataThread dataThread = DataThread.getSingleton();

    private View view;
    private TextView musicTitleTextView;
    private TextView musicValueTextView;
    private TextView micATitleTextView;
    private TextView micAValueTextView;
    private TextView micBTitleTextView;
    private TextView micBValueTextView;
    private TextView effectTitleTextView;
    private TextView effectValueTextView;

    private VerticalSeekBar musicSeekBar;
    private VerticalSeekBar micASeekBar;
    private VerticalSeekBar micBSeekBar;
    private VerticalSeekBar effectSeekBar;

    private RadioButton radioButtonInputAuto;
    private RadioButton radioButtonInput1;
    private RadioButton radioButtonInput2;

    private RadioGroup radioGroup1;
    private RadioGroup radioGroup2;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private RadioButton radioButton4;
    private RadioButton radioButton5;
    private RadioButton radioButton6;
    private RadioButton radioButton7;
    private RadioButton radioButton8;
    /**
     * Mode buttons in order, so index i holds the button for mode i+1; updateUi finds a button
     * with value - 1, e.g. mode 6 maps to index 5, radioButton6.
     */
    private List<RadioButton> lists = new ArrayList<>();


    /**
     * Last mode requested from this screen, 1 to 8; stays -1 until a mode button is checked, and
     * callMode() sends nothing while it is not positive.
     */
    private int callMode = -1;//当前调用的模式
    /**
     * Assigned from DataBuf in updateUi and from callMode when a request is queued.
     */
    private int currMode = -1;//当前真实模式

//tag 1:music   2:mic A   3:mic B   4:effect
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Only user drags send anything; programmatic setProgress calls from init, updateUi and
        // the set...Progress methods arrive with fromUser false and are ignored, so they do not
        // refresh the percent label here either.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            //判断是手动操作
            if (fromUser) {
                // The tag is the Integer stored in init (1 to 4), unboxed to pick the channel.
                int tag = (int) seekBar.getTag();
                // The label shows the raw 0..100 percent, while the packet carries this value
                // converted by DataTransformUtil.VolToNum.
                int vol = DataTransformUtil.VolToNum(false, progress);
                switch (tag) {
                    case 1:
                        musicValueTextView.setText(progress + "%");
                        // Each channel writes to its own ADDRESS_ID entry, and ordinal() is used
                        // as the address, so reordering that enum changes which address is
                        // written.
                        PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_L_VOL.ordinal(), vol);
                        dataThread.write(packetBean);
                        break;
                    case 2:
                        micAValueTextView.setText(progress + "%");
                        packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_VOL.ordinal(), vol);
                        dataThread.write(packetBean);
                        break;
                    case 3:
                        micBValueTextView.setText(progress + "%");
                        packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC2_VOL.ordinal(), vol);
                        dataThread.write(packetBean);
                        break;
                    case 4:
                        effectValueTextView.setText(progress + "%");
                        packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_EFF_VOL.ordinal(), vol);
                        dataThread.write(packetBean);
                        break;
                    // An unknown tag neither updates a label nor sends a packet.
                    default:
                        break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    CompoundButton.OnCheckedChangeListener inputOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            // Only the newly checked button acts; the button losing its check reports isChecked
            // false and sends nothing, so one tap writes one set of packets.
            if (isChecked) {

                switch (compoundButton.getId()) {
                    case R.id.rb_input_auto: {
                        // Auto writes 1 to ID_M0_10 and leaves ID_M0_8 as it was.
                        PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_10.ordinal(), 1);
                        dataThread.write(packetBean);
                    }
                    break;
                    case R.id.rb_input_1: {
                        // A fixed input writes its source number, 1 or 2, to ID_M0_8 and then 0 to
                        // ID_M0_10; updateUi reads the pair back the same way.
                        PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_8.ordinal(), 1);
                        dataThread.write(packetBean);
                        packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_10.ordinal(), 0);
                        dataThread.write(packetBean);
                    }
                    break;
                    case R.id.rb_input_2: {
                        PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_8.ordinal(), 2);
                        dataThread.write(packetBean);
                        packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_10.ordinal(), 0);
                        dataThread.write(packetBean);
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    };

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Log.i("123", "onCheckedChanged: " + isChecked );
            // A change on buttons 1 to 4 clears radioGroup2, and a change on 5 to 8 clears
            // radioGroup1, so the two groups act as one set of eight.
            switch (compoundButton.getId()) {
                case R.id.rb_dsp_1:
                case R.id.rb_dsp_2:
                case R.id.rb_dsp_3:
                case R.id.rb_dsp_4:
                    radioGroup2.clearCheck();
                    break;
                case R.id.rb_dsp_5:
                case R.id.rb_dsp_6:
                case R.id.rb_dsp_7:
                case R.id.rb_dsp_8:
                    radioGroup1.clearCheck();
                    break;
                default:
                    break;
            }
            // Re-applies this button's own state after the other group was cleared above.
            compoundButton.setChecked(isChecked);
            // Unchecks, including those fired by the clearCheck calls, stop here and request no
            // mode.
            if (isChecked) {
                // Example: checking rb_dsp_7 sets callMode to 7, and callMode(7) then queues the
                // request for mode 7.
                switch (compoundButton.getId()) {
                    case R.id.rb_dsp_1:
                        callMode = 1;
                        break;
                    case R.id.rb_dsp_2:
                        callMode = 2;
                        break;
                    case R.id.rb_dsp_3:
                        callMode = 3;
                        break;
                    case R.id.rb_dsp_4:
                        callMode = 4;
                        break;
                    case R.id.rb_dsp_5:
                        callMode = 5;
                        break;
                    case R.id.rb_dsp_6:
                        callMode = 6;
                        break;
                    case R.id.rb_dsp_7:
                        callMode = 7;
                        break;
                    case R.id.rb_dsp_8:
                        callMode = 8;
                        break;
                    default:
                        break;
                }
                callMode(callMode);
            }
        }
    };


    /**
     * Left empty, so showing the screen triggers no refresh or packet here.
     */
    @Override
    public void show() {

    }

    /**
     * Left empty; hiding the screen keeps all widget state and sends nothing.
     */
    @Override
    public void hide() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // init only posts the lookups, so the returned view's widgets are not yet wired when
        // onCreateView returns.
        view = inflater.inflate(R.layout.fragment_mian, container, false);
        init(view);
        return view;
    }


    /**
     * The Handler is bound to the looper of the calling thread, so the Runnable runs after the
     * current message finishes. All widget fields are assigned only then.
     */
    public void init(final View view) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // getActivity() can be null if the fragment is detached before the Runnable runs;
                // the title is then skipped.
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null)
                    activity.setTitle(activity.getResources().getString(R.string.main));

                // Every channel reuses the same sub-layout, so tv_name, tv_value and track_seekbar
                // are looked up inside that channel's container to get its own copies.
                musicTitleTextView = view.findViewById(R.id.layout_music).findViewById(R.id.tv_name);
                musicTitleTextView.setText(R.string.music);
                musicValueTextView = view.findViewById(R.id.layout_music).findViewById(R.id.tv_value);
                musicSeekBar = view.findViewById(R.id.layout_music).findViewById(R.id.track_seekbar);
                musicSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
                // The tag tells the shared listener which channel moved: 1 music, 2 mic A, 3 mic
                // B, 4 effect.
                musicSeekBar.setTag(1);
                musicSeekBar.setMax(100);
                // Starts at 50 of 100. Because fromUser is false, nothing is sent, and the value
                // label is not set until updateUi or a drag.
                musicSeekBar.setProgress(50);


                micATitleTextView = view.findViewById(R.id.layout_mic_a).findViewById(R.id.tv_name);
                micATitleTextView.setText(R.string.micA);
                micAValueTextView = view.findViewById(R.id.layout_mic_a).findViewById(R.id.tv_value);
                micASeekBar = view.findViewById(R.id.layout_mic_a).findViewById(R.id.track_seekbar);
                micASeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
                micASeekBar.setTag(2);
                micASeekBar.setMax(100);
                micASeekBar.setProgress(50);


                micBTitleTextView = view.findViewById(R.id.layout_mic_b).findViewById(R.id.tv_name);
                micBTitleTextView.setText(R.string.micB);
                micBValueTextView = view.findViewById(R.id.layout_mic_b).findViewById(R.id.tv_value);
                micBSeekBar = view.findViewById(R.id.layout_mic_b).findViewById(R.id.track_seekbar);
                micBSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
                micBSeekBar.setTag(3);
                micBSeekBar.setMax(100);
                micBSeekBar.setProgress(50);

                effectTitleTextView = view.findViewById(R.id.layout_effect).findViewById(R.id.tv_name);
                effectTitleTextView.setText(R.string.eff);
                effectValueTextView = view.findViewById(R.id.layout_effect).findViewById(R.id.tv_value);
                effectSeekBar = view.findViewById(R.id.layout_effect).findViewById(R.id.track_seekbar);
                effectSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
                effectSeekBar.setTag(4);
                effectSeekBar.setMax(100);
                effectSeekBar.setProgress(50);

                radioButtonInputAuto = view.findViewById(R.id.rb_input_auto);
                radioButtonInput1 = view.findViewById(R.id.rb_input_1);
                radioButtonInput2 = view.findViewById(R.id.rb_input_2);

                // All three input buttons share one listener, which branches on the button id.
                radioButtonInputAuto.setOnCheckedChangeListener(inputOnCheckedChangeListener);
                radioButtonInput1.setOnCheckedChangeListener(inputOnCheckedChangeListener);
                radioButtonInput2.setOnCheckedChangeListener(inputOnCheckedChangeListener);

                radioGroup1 = view.findViewById(R.id.rg_mode_1);
                radioGroup2 = view.findViewById(R.id.rg_mode_2);
                radioButton1 = view.findViewById(R.id.rb_dsp_1);
                radioButton2 = view.findViewById(R.id.rb_dsp_2);
                radioButton3 = view.findViewById(R.id.rb_dsp_3);
                radioButton4 = view.findViewById(R.id.rb_dsp_4);
                radioButton5 = view.findViewById(R.id.rb_dsp_5);
                radioButton6 = view.findViewById(R.id.rb_dsp_6);
                radioButton7 = view.findViewById(R.id.rb_dsp_7);
                radioButton8 = view.findViewById(R.id.rb_dsp_8);

                // All eight mode buttons share one listener, which maps the id to a mode number.
                radioButton1.setOnCheckedChangeListener(onCheckedChangeListener);
                radioButton2.setOnCheckedChangeListener(onCheckedChangeListener);
                radioButton3.setOnCheckedChangeListener(onCheckedChangeListener);
                radioButton4.setOnCheckedChangeListener(onCheckedChangeListener);
                radioButton5.setOnCheckedChangeListener(onCheckedChangeListener);
                radioButton6.setOnCheckedChangeListener(onCheckedChangeListener);
                radioButton7.setOnCheckedChangeListener(onCheckedChangeListener);
                radioButton8.setOnCheckedChangeListener(onCheckedChangeListener);

                // Insertion order must match mode number minus one for updateUi's lookup.
                lists.add(radioButton1);
                lists.add(radioButton2);
                lists.add(radioButton3);
                lists.add(radioButton4);
                lists.add(radioButton5);
                lists.add(radioButton6);
                lists.add(radioButton7);
                lists.add(radioButton8);
            }
        });

    }

    /**
     * Mirrors DataBuf into the widgets. Each listener is removed before its widget is set and
     * reattached afterwards; for radio buttons this matters, since setChecked would otherwise fire
     * the listener and write packets.
     */
    public void updateUi() {
        int value, vol;
        value = DataBuf.getValue(ADDRESS_ID.ID_IN_L_VOL.ordinal());
        // Converts the stored device value to the slider's 0..100 percent scale used for both bar
        // and label.
        vol = DataTransformUtil.NumToVol(value);
        musicSeekBar.setOnSeekBarChangeListener(null);
        musicSeekBar.setProgress(vol);
        musicValueTextView.setText(vol + "%");
        musicSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        value = DataBuf.getValue(ADDRESS_ID.ID_IN_MIC_VOL.ordinal());
        vol = DataTransformUtil.NumToVol(value);
        micASeekBar.setOnSeekBarChangeListener(null);
        micASeekBar.setProgress(vol);
        micAValueTextView.setText(vol + "%");
        micASeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        value = DataBuf.getValue(ADDRESS_ID.ID_IN_MIC2_VOL.ordinal());
        vol = DataTransformUtil.NumToVol(value);
        micBSeekBar.setOnSeekBarChangeListener(null);
        micBSeekBar.setProgress(vol);
        micBValueTextView.setText(vol + "%");
        micBSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        value = DataBuf.getValue(ADDRESS_ID.ID_IN_MIC_EFF_VOL.ordinal());
        vol = DataTransformUtil.NumToVol(value);
        effectSeekBar.setOnSeekBarChangeListener(null);
        effectSeekBar.setProgress(vol);
        effectValueTextView.setText(vol + "%");
        effectSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // A nonzero ID_M0_10 means automatic input, matching the 1 the auto button writes; zero
        // means a fixed source chosen by ID_M0_8.
        value = DataBuf.getValue(ADDRESS_ID.ID_M0_10.ordinal());
        if (value == 0) {
            Log.i("123", "updateUi: 输入口：自动"+" value："+ value);
            value = DataBuf.getValue(ADDRESS_ID.ID_M0_8.ordinal());
            Log.i("123", "updateUi: 输入选择口：" + value);
            switch (value) {
                case 1: {
                    radioButtonInput1.setOnCheckedChangeListener(null);
                    radioButtonInput1.setChecked(true);
                    radioButtonInput1.setOnCheckedChangeListener(inputOnCheckedChangeListener);
                }
                break;
                case 2: {
                    radioButtonInput2.setOnCheckedChangeListener(null);
                    radioButtonInput2.setChecked(true);
                    radioButtonInput2.setOnCheckedChangeListener(inputOnCheckedChangeListener);
                }
                break;
                // Values of ID_M0_8 other than 1 or 2 leave the input buttons unchanged.
                default:
                    break;
            }
        } else {
            Log.i("123", "updateUi: 输入口：手动"+" value："+ value);
            radioButtonInputAuto.setOnCheckedChangeListener(null);
            radioButtonInputAuto.setChecked(true);
            radioButtonInputAuto.setOnCheckedChangeListener(inputOnCheckedChangeListener);
        }

        value = DataBuf.getValue(ADDRESS_ID.ID_M0_16.ordinal());
        Log.i("123", "updateUi: 模式："+ value);
        // Only modes 1 to 8 have buttons; 0, negative or larger values leave the mode buttons and
        // currMode unchanged.
        if(value > 0 && value <= 8) {
            // clearCheck runs with listeners still attached; they see isChecked false and request
            // no mode.
            radioGroup1.clearCheck();
            radioGroup2.clearCheck();
            currMode = value;
            // Example: value 3 picks lists.get(2), radioButton3, and checks it without triggering
            // a mode request.
            lists.get(value - 1).setOnCheckedChangeListener(null);
            lists.get(value - 1).setChecked(true);
            lists.get(value - 1).setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    /**
     * The guard tests the callMode field, while the packet is built from the mode argument; the
     * mode listener passes that field, so both agree there. The loading dialog appears only while
     * activity.btService reports a connection, but the packet is queued either way.
     */
    public void callMode(int mode) {
        if (callMode > 0) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity.btService.isConnected())
                activity.showLoadingDialog(getContext().getResources().getString(R.string.calling_mode), -1);
            // Recorded as current as soon as the request is queued, before anything is read back
            // from DataBuf.
            currMode = callMode;
            PacketBean packetBean = Utils.callModeCmdPacket(mode);
            dataThread.write(packetBean);
        }
    }

    /**
     * setProgress from code reaches the slider listener with fromUser false, so this only changes
     * the display and sends no packet; the label is set here because that listener will not set
     * it.
     */
    public void setMusicSeekBarProgress(int progress) {
        musicSeekBar.setProgress(progress);
        musicValueTextView.setText(progress + "%");
    }

    /**
     * In the 0..100 range set by setMax in init.
     */
    public int getMusicSeekBarProgress() {
        return musicSeekBar.getProgress();
    }

    /**
     * Display-only, like setMusicSeekBarProgress: no packet is written for mic A.
     */
    public void setMicASeekBarProgress(int progress) {
        micASeekBar.setProgress(progress);
        micAValueTextView.setText(progress + "%");
    }

    /**
     * Mic A slider position, 0..100.
     */
    public int getMicASeekBarProgress() {
        return micASeekBar.getProgress();
    }

    /**
     * Display-only update of mic B; nothing reaches dataThread.
     */
    public void setMicBSeekBarProgress(int progress) {
        micBSeekBar.setProgress(progress);
        micBValueTextView.setText(progress + "%");
    }

    /**
     * Mic B slider position, 0..100.
     */
    public int getMicBSeekBarProgress() {
        return micBSeekBar.getProgress();
    }

    /**
     * Display-only update of the effect slider and its label; no packet is sent.
     */
    public void setEffectSeekBarProgress(int progress) {
        effectSeekBar.setProgress(progress);
        effectValueTextView.setText(progress + "%");
    }

    /**
     * Effect slider position, 0..100.
     */
    public int getEffectSeekBarProgress() {
        return effectSeekBar.getProgress();
    }

}
