/*
 * Settings screen for a connected audio device: it shows the ranges, noise gate, threshold, key
 * shift and named presets, and sends each change as a packet through the shared DataThread. init
 * finds the views, attaches the listeners, registers the mode-name callback and then calls
 * updateUi. updateUi loads the controls from DataBuf and asks for the name of the selected mode.
 * The device's reply comes back through modeNameListener, which puts the text in the name box on
 * the handler's thread. currMode is shared by the spinner, the call and save buttons and updateUi,
 * so a mode must be picked before any of them act on it.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zennobex.dk206_library.Bean.PacketBean;
import com.zennobex.dk206_library.Data.DataBuf;
import com.zennobex.dk206_library.Thread.DataThread;
import com.zennobex.dk206_library.Utils.DataTransformUtil;
import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206m_zennobex.Address.ADDRESS_ID;
import com.zennobex.dk206m_zennobex.MainActivity;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.Utils;
import com.zennobex.dk206m_zennobex.View.HorizontalSeekBar;

import java.io.UnsupportedEncodingException;

/**
 * Fragment that binds the system-settings layout to device addresses, writing on user input and
 * reading back from DataBuf when refreshed.
 */
public class SystemFragment extends BaseFragment
{

    private View view;
    /**
     * Created with the fragment, so it is bound to the looper of the thread that built it; the
     * DataThread callbacks post view updates here instead of touching views directly.
     */
    private Handler handler = new Handler();

    private CheckBox noiseGateCheckBox;
    private HorizontalSeekBar noiseTimeSeekBar, thresholdSeekBar, shiftSeekBar;
    private HorizontalSeekBar micAStartSeekBar, micAMaxSeekBar;
    private HorizontalSeekBar micBStartSeekBar, micBMaxSeekBar;
    private HorizontalSeekBar musicStartSeekBar, musicMaxSeekBar;
    private HorizontalSeekBar effectStartSeekBar, effectMaxSeekBar;
    private Spinner modeSelectSpinner;
    private EditText modeNameEdit;
    private Button callModeBtn, saveModeBtn;

    /**
     * Process-wide singleton; every packet this screen sends and the mode-name replies it receives
     * go through this one instance.
     */
    private DataThread dataThread = DataThread.getSingleton();

    /**
     * 当前模式（从1开始）
     */
    private int currMode = 0;

    @Override
    public void show() {
        
    }

    @Override
    public void hide() {
        
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        view = inflater.inflate(R.layout.fragment_system,container,false);
        // All view fields are filled here, so any listener or updateUi call that runs before this
        // point sees null fields.
        init(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The data thread outlives this view, so it no longer hands mode names to it.
        dataThread.setModeNameListener(null);
        super.onDestroyView();
    }

    /**
     * 初始化控件
     */
    public void init(View view)
    {
        modeSelectSpinner = view.findViewById(R.id.sp_select_mode);
        modeNameEdit = view.findViewById(R.id.edt_mode_name);
        callModeBtn = view.findViewById(R.id.btn_call_mode);
        saveModeBtn = view.findViewById(R.id.btn_save_mode);
        noiseGateCheckBox = view.findViewById(R.id.cb_noise_gate);


        callModeBtn.setOnClickListener(onClickListener);
        saveModeBtn.setOnClickListener(onClickListener);
        noiseGateCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // Spinner entries come from the ModeNameArray resource; the position of an entry, not its
        // text, decides the mode number.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_show_item);
        //下拉菜单弹出的内容选项
        String[] level =  getResources().getStringArray(R.array.ModeNameArray);
        for(String aLevel : level)
        {
            adapter.add(aLevel);
        }
        adapter.setDropDownViewResource(R.layout.simple_spinner_drop_down_item);
        modeSelectSpinner.setAdapter(adapter);
        // Set after the adapter, so the first selection event already sees the full list.
        modeSelectSpinner.setOnItemSelectedListener(onItemSelectedListener);

        musicStartSeekBar = view.findViewById(R.id.hsb_music_start);
        musicStartSeekBar.setOnDataChangeListener(onDataChangeListener);

        musicMaxSeekBar = view.findViewById(R.id.hsb_music_max);
        musicMaxSeekBar.setOnDataChangeListener(onDataChangeListener);

        micAStartSeekBar = view.findViewById(R.id.hsb_micA_start);
        micAStartSeekBar.setOnDataChangeListener(onDataChangeListener);

        micAMaxSeekBar = view.findViewById(R.id.hsb_micA_max);
        micAMaxSeekBar.setOnDataChangeListener(onDataChangeListener);

        micBStartSeekBar = view.findViewById(R.id.hsb_micB_start);
        micBStartSeekBar.setOnDataChangeListener(onDataChangeListener);

        micBMaxSeekBar = view.findViewById(R.id.hsb_micB_max);
        micBMaxSeekBar.setOnDataChangeListener(onDataChangeListener);

        effectStartSeekBar = view.findViewById(R.id.hsb_effect_start);
        effectStartSeekBar.setOnDataChangeListener(onDataChangeListener);

        effectMaxSeekBar = view.findViewById(R.id.hsb_effect_max);
        effectMaxSeekBar.setOnDataChangeListener(onDataChangeListener);

        noiseTimeSeekBar = view.findViewById(R.id.hsb_noise_time);
        // Automatic value display is off for noise time, threshold and shift because
        // onProgressChanged writes their labels itself with an offset or a suffix.
        noiseTimeSeekBar.setAutoShowValue(false);
        noiseTimeSeekBar.setOnDataChangeListener(onDataChangeListener);

        thresholdSeekBar = view.findViewById(R.id.hsb_threshold);
        thresholdSeekBar.setAutoShowValue(false);
        thresholdSeekBar.setOnDataChangeListener(onDataChangeListener);

        shiftSeekBar = view.findViewById(R.id.hsb_shift);
        shiftSeekBar.setAutoShowValue(false);
        shiftSeekBar.setOnDataChangeListener(onDataChangeListener);

        //初始化监听器
        dataThread.setModeNameListener(modeNameListener);

        // Runs after the mode-name listener is registered, so the reply to the name request sent
        // from updateUi reaches this fragment.
        updateUi();

    }

    /**
     * 更新UI
     */
    public void updateUi()
    {
        // The musicStartSeekBar check tells whether init has run; with no connection nothing is
        // read from DataBuf and nothing is sent.
        if(musicStartSeekBar != null && ((MainActivity)getActivity()).btService.isConnected()) {
            int value;
            // Each range bar mirrors one DataBuf slot: music uses M0_4/M0_3, mic A M0_2/M0_1, mic
            // B M0_2_2/M0_1_2 and effect M0_6/M0_5 (start/max).
            musicStartSeekBar.setProgressRefresh(DataBuf.getValue(ADDRESS_ID.ID_M0_4.ordinal()));
            musicMaxSeekBar.setProgressRefresh(DataBuf.getValue(ADDRESS_ID.ID_M0_3.ordinal()));
            micAStartSeekBar.setProgressRefresh(DataBuf.getValue(ADDRESS_ID.ID_M0_2.ordinal()));
            micAMaxSeekBar.setProgressRefresh(DataBuf.getValue(ADDRESS_ID.ID_M0_1.ordinal()));
            micBStartSeekBar.setProgressRefresh(DataBuf.getValue(ADDRESS_ID.ID_M0_2_2.ordinal()));
            micBMaxSeekBar.setProgressRefresh(DataBuf.getValue(ADDRESS_ID.ID_M0_1_2.ordinal()));
            effectStartSeekBar.setProgressRefresh(DataBuf.getValue(ADDRESS_ID.ID_M0_6.ordinal()));
            effectMaxSeekBar.setProgressRefresh(DataBuf.getValue(ADDRESS_ID.ID_M0_5.ordinal()));

            if (noiseGateCheckBox != null){
                value = DataBuf.getValue(ADDRESS_ID.ID_M0_9.ordinal());
                // The listener is removed while the box is set from stored data, so the refresh
                // does not write the same value back to the device as a new command.
                noiseGateCheckBox.setOnCheckedChangeListener(null);
                if (value == 0){
                    noiseGateCheckBox.setChecked(false);
                }else {
                    noiseGateCheckBox.setChecked(true);
                }
                noiseGateCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
            }
            // The labels of these three are set here as their listener sets them, because their
            // automatic value display is off.
            if (noiseTimeSeekBar != null){
                // The change handler adds 100 before writing, so a stored 150 puts the bar at 50
                // and shows 150.
                value = DataBuf.getValue(ADDRESS_ID.ID_M0_19.ordinal());
                noiseTimeSeekBar.setProgressRefresh(value - 100);
                noiseTimeSeekBar.setTextWithUnit("" + value);
            }
            if (shiftSeekBar != null){
                value = DataBuf.getValue(ADDRESS_ID.ID_IN_L_KEY.ordinal());
                shiftSeekBar.setProgressRefresh(value);
                setShiftText(shiftSeekBar, value);
            }
            if (thresholdSeekBar != null){
                value = DataBuf.getValue(ADDRESS_ID.ID_M0_24.ordinal());
                thresholdSeekBar.setProgressRefresh(value);
                thresholdSeekBar.setText("" + (value - 100));
            }
            // Only modes 1 to 8 have names; the reply arrives later in
            // modeNameListener.readModeName, not as a return value.
            if(modeNameEdit != null && currMode > 0 && currMode <=8)
            {
                dataThread.write(Utils.readNamePacket(currMode));
            }
        }
    }

    /**
     * 监听器
     */
    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinner positions start at 0 and modes start at 1, so position 0 gives mode 1 and
            // position 8 gives mode 9.
            currMode = position+1;
            // Positions 0 to 7 are nameable modes, so a name request is sent and saving is
            // allowed; higher positions clear the name box and hide the save button.
            if(position < 8)
            {
                saveModeBtn.setVisibility(View.VISIBLE);
                dataThread.write(Utils.readNamePacket(position+1));

            } else {
                modeNameEdit.setText("");
                saveModeBtn.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };


    /**
     * 按钮监听
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_call_mode:
                    // currMode is 0 until the spinner reports a selection, so pressing the button
                    // before that sends nothing.
                    if(currMode > 0) {
                        MainActivity activity = (MainActivity) getActivity();
                        if(activity.btService.isConnected()) {
                            // The loading dialog is shown only when connected, but the call packet
                            // is written either way.
                            activity.showLoadingDialog(getContext().getResources().getString(R.string.calling_mode), -1);
                        }
                        dataThread.write(Utils.callModeCmdPacket(currMode));
                    }
                    break;
                case R.id.btn_save_mode:
                    // Saving is limited to modes 1 to 8, the same range that updateUi and the
                    // spinner treat as nameable.
                    if(currMode > 0 && currMode <= 8) {
                        String s = modeNameEdit.getText().toString();
                        // An empty name is not sent; the user gets a toast instead.
                        if ( ! s.equals("") ) {
                            // The name is sent as US-ASCII bytes; see StringToBytes for characters
                            // outside that set.
                            byte[] data = StringToBytes(s);
                            dataThread.write(Utils.writeModeNamePacket(currMode, data));
                        } else {
                            Toast.makeText(getActivity() , R.string.please_save_mode_name , Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * CheckBox监听
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The device gets 1 for a checked noise gate and 0 for unchecked, the same 0 or
            // non-zero test updateUi uses when reading ID_M0_9 back.
            int value = isChecked ? 1 : 0;
            PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_9.ordinal() ,value);
            dataThread.write(packetBean);
        }
    };

    /**
     * HorizontalSeekBar监听
     */
    HorizontalSeekBar.OnDataChangeListener onDataChangeListener = new HorizontalSeekBar.OnDataChangeListener() {
        @Override
        public void onPhaseChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {

        }

        @Override
        public void onProgressChanged(HorizontalSeekBar seekBar, int progress, boolean isPhase) {

            // Each range has a max bar and a start bar. A new max also pulls down the matching
            // volume on the main fragment and the start bar, while a start at or above its max
            // snaps back to the max.
            switch (seekBar.getId())
            {
                case R.id.hsb_effect_max:
                    // Effect max: if the main screen's effect volume is above the new max, it is
                    // lowered to the max and sent through VolToNum, so the volume never exceeds
                    // the range.
                    int effectVolume = ((MainActivity)getActivity()).mainFragment.getEffectSeekBarProgress();
                    int effectStart = effectStartSeekBar.getProgress();
                    if(effectVolume > progress)
                    {
                        ((MainActivity)getActivity()).mainFragment.setEffectSeekBarProgress(progress);
                        PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_EFF_VOL.ordinal(), DataTransformUtil.VolToNum(false ,progress));
                        dataThread.write(packetBean);
                    }

                    // If the start is above the new max it is lowered to match and written; with
                    // start 50 and a new max of 40, both ID_M0_6 and ID_M0_5 get 40.
                    if(progress < effectStart)
                    {
                        effectStartSeekBar.setProgressRefresh(progress);
                        PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_6.ordinal(), progress);
                        dataThread.write(packetBean);
                    }

                    // The max itself is written on every change, after any volume or start
                    // adjustment.
                    PacketBean packetBean = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_5.ordinal(), progress);
                    dataThread.write(packetBean);

                    break;
                case R.id.hsb_effect_start:
                    // Effect start is written only when it stays below the max; otherwise the bar
                    // is set back to the max and this branch sends nothing. For example, with max
                    // 60, a drag to 70 shows 60.
                    int effectMax = effectMaxSeekBar.getProgress();
                    if(progress < effectMax)
                    {
                        dataThread.write(Utils.writeCMDPacket(ADDRESS_ID.ID_M0_6.ordinal(), progress));
                    } else {
                        seekBar.setProgressRefresh(effectMax);
                    }

                    break;
                case R.id.hsb_micA_max:
                    // Mic A follows the same steps as effect, with ID_IN_MIC_VOL for the main
                    // volume and ID_M0_1/ID_M0_2 for max and start.
                    int micAVolume = ((MainActivity)getActivity()).mainFragment.getMicASeekBarProgress();
                    int micAStart = micAStartSeekBar.getProgress();
                    if(micAVolume > progress)
                    {
                        ((MainActivity)getActivity()).mainFragment.setMicASeekBarProgress(progress);
                        PacketBean packetBean1 = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC_VOL.ordinal(), DataTransformUtil.VolToNum(false ,progress));
                        dataThread.write(packetBean1);
                    }

                    if(progress < micAStart)
                    {
                        micAStartSeekBar.setProgressRefresh(progress);
                        PacketBean packetBean1 = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_2.ordinal(), progress);
                        dataThread.write(packetBean1);
                    }

                    PacketBean packetBean1 = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_1.ordinal(), progress);
                    dataThread.write(packetBean1);
                    break;
                case R.id.hsb_micA_start:
                    // Mic A start: below the max it is written to ID_M0_2; at or above the max the
                    // bar is set back to the max.
                    int micAMax = micAMaxSeekBar.getProgress();
                    if(progress < micAMax) {
                        dataThread.write(Utils.writeCMDPacket(ADDRESS_ID.ID_M0_2.ordinal(), progress));
                    } else {
                        seekBar.setProgressRefresh(micAMax);
                    }

                    break;
                case R.id.hsb_micB_max:
                    // Mic B follows the same steps, using the main fragment's mic B bar,
                    // ID_IN_MIC2_VOL and ID_M0_1_2/ID_M0_2_2.
                    int micBVolume = ((MainActivity)getActivity()).mainFragment.getMicBSeekBarProgress();
                    int micBStart = micBStartSeekBar.getProgress();
                    if(micBVolume > progress)
                    {
                        ((MainActivity)getActivity()).mainFragment.setMicBSeekBarProgress(progress);
                        PacketBean packetBean2 = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_MIC2_VOL.ordinal(), DataTransformUtil.VolToNum(false ,progress));
                        dataThread.write(packetBean2);
                    }

                    if(progress < micBStart)
                    {
                        micBStartSeekBar.setProgressRefresh(progress);
                        PacketBean packetBean2 = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_2_2.ordinal(), progress);
                        dataThread.write(packetBean2);
                    }

                    PacketBean packetBean2 = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_1_2.ordinal(), progress);
                    dataThread.write(packetBean2);
                    break;
                case R.id.hsb_micB_start:
                    int micBMax = micBMaxSeekBar.getProgress();
                    if(progress < micBMax)
                    {
                        dataThread.write(Utils.writeCMDPacket(ADDRESS_ID.ID_M0_2_2.ordinal(), progress));
                    }else {
                        seekBar.setProgressRefresh(micBMax);
                    }

                    break;
                case R.id.hsb_music_max:
                    // Music follows the same steps, limiting the main fragment's music bar and
                    // sending it as ID_IN_L_VOL, with ID_M0_3/ID_M0_4 for max and start.
                    int musicVolume = ((MainActivity)getActivity()).mainFragment.getMusicSeekBarProgress();
                    int musicStart = musicStartSeekBar.getProgress();
                    if(musicVolume > progress)
                    {
                        ((MainActivity)getActivity()).mainFragment.setMusicSeekBarProgress(progress);
                        PacketBean packetBean3 = Utils.writeCMDPacket(ADDRESS_ID.ID_IN_L_VOL.ordinal(), DataTransformUtil.VolToNum(false ,progress));
                        dataThread.write(packetBean3);
                    }

                    if(progress < musicStart)
                    {
                        musicStartSeekBar.setProgressRefresh(progress);
                        PacketBean packetBean3 = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_4.ordinal(), progress);
                        dataThread.write(packetBean3);
                    }

                    PacketBean packetBean3 = Utils.writeCMDPacket(ADDRESS_ID.ID_M0_3.ordinal(), progress);
                    dataThread.write(packetBean3);
                    break;
                case R.id.hsb_music_start:
                    // Music start uses the same strict-below rule as the other start bars, so a
                    // start equal to the max is also set back and not sent.
                    int musicMax = musicMaxSeekBar.getProgress();
                    if(progress < musicMax)
                    {
                        dataThread.write(Utils.writeCMDPacket(ADDRESS_ID.ID_M0_4.ordinal(), progress));
                    } else {
                        seekBar.setProgressRefresh(musicMax);
                    }

                    break;
                case R.id.hsb_noise_time:
                    // The label and the device value are both progress plus 100, so progress 0
                    // shows and sends 100 and progress 50 sends 150.
                    seekBar.setTextWithUnit(""+(progress + 100));
                    dataThread.write(Utils.writeCMDPacket(ADDRESS_ID.ID_M0_19.ordinal() ,progress + 100));
                    break;
                case R.id.hsb_threshold:
                    // Only the label is shifted: progress 70 shows -30, while the raw 70 is what
                    // gets written to ID_M0_24.
                    seekBar.setText(""+(progress - 100));
                    dataThread.write(Utils.writeCMDPacket(ADDRESS_ID.ID_M0_24.ordinal() , progress));
                    break;
                case R.id.hsb_shift:
                    // The raw progress is sent whatever the label shows.
                    setShiftText(seekBar, progress);
                    dataThread.write(Utils.writeCMDPacket(ADDRESS_ID.ID_IN_L_KEY.ordinal() , progress));
                    break;
            }
        }
    };


    /**
     * Below the middle of the bar the label is 8 minus progress with "b", at the middle it is 0,
     * and above it is progress minus 8 with "#". With a max of 16, progress 5 shows 3b and 11
     * shows 3#.
     */
    private void setShiftText(HorizontalSeekBar seekBar, int progress) {
        int max = seekBar.getMax();
        int mid = max/2;
        if (progress < mid){
            seekBar.setText((8-progress) + "b");
        }else if (progress == mid){
            seekBar.setText("" + 0);
        }else if (progress > mid) {
            seekBar.setText((progress-8) + "#");
        }
    }

    /**
     * DataThread监听器
     */
    DataThread.ModeNameListener modeNameListener = new DataThread.ModeNameListener() {
        @Override
        public void readModeName(int mode, byte[] modeName) {
            // The whole byte array is converted, so padding bytes in the reply end up in the text
            // as well.
            final String name = bytesToString(modeName, modeName.length);
            // The text is built on the calling thread, and only the setText call is posted to the
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    modeNameEdit.setText(name);
                }
            });
        }

        @Override
        public void writeModeNameSuccess(int mode, byte[] modeName) {

            // The toast is posted through the handler for the same reason as the name update; mode
            // and modeName are not used.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity() , R.string.save_mode_success , Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void callModeSuccess(int mode) {

        }
    };


    /**
     * 将数组转换成字符串
     */
    public String bytesToString(byte[] bytes, int len) {
        Log.i("123", "bytesToString: 长度：" + len);
        StringBuffer tStringBuf = new StringBuffer();
        byte[] tBytes = bytes;
        // Each byte becomes one char by a plain cast, with no charset. ASCII bytes come through
        // unchanged, but bytes of 0x80 and above are sign-extended into chars from U+FF80 to
        // U+FFFF.
        char[] tChars = new char[len];
        for (int i = 0; i < len; i++) {
            // len must not exceed bytes.length, or this index throws
            // ArrayIndexOutOfBoundsException; the listener passes the array's own length.
            tChars[i] = (char) tBytes[i];
        }
        tStringBuf.append(tChars);
        return tStringBuf.toString();
    }


    /**
     * 将字符串转换为数组
     */
    public byte[] StringToBytes(String str) {
        byte[] tBytes = null;
        try {
            // US-ASCII encoding gives one byte per character, and characters outside ASCII are
            // replaced with '?', so the device gets the same number of bytes as the string has
            // chars.
            tBytes = str.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // This is null only if the runtime lacks US-ASCII, in which case the stack trace is
        // printed and null goes back to the caller.
        return tBytes;
    }

}
