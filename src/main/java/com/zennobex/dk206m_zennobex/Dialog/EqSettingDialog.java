/*
 * Lets the user pick an equaliser value, either a frequency or a Q, from a fixed table in
 * TabMainUtil, using a seek bar or plus and minus buttons. The dialog keeps an index into TAB_FREQ
 * or TAB_Q, chosen by type. setIndex turns that index into value, refreshes the label and reports
 * value and type to OnEqChangeListener. setValue may be called before or after the views exist,
 * because init applies the stored value and index. Holding a button takes one step at once, then
 * repeats every 50 ms after a 200 ms wait, until the finger lifts or the dialog is dismissed.
 */
package com.zennobex.dk206m_zennobex.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennobex.dk206_library.Utils.DataTransformUtil;
import com.zennobex.dk206_library.Utils.TabMainUtil;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.TextFormatUtil;

public class EqSettingDialog extends Dialog {

    public static final int TYPE_EQ_FRQ = 2;
    public static final int TYPE_EQ_Q = 3;

    /**
     * Selects the table, seek bar range and label format; the constructor fixes it.
     */
    private int type = TYPE_EQ_FRQ;
    private Context context;
    private Button addBtn, subBtn;
    private TextView titleText, valueText;
    private SeekBar seekBar;

    /**
     * Position in the selected table, kept between 0 and the table length minus one by add, sub
     * and the seek bar maximum.
     */
    private int index = 0;
    private double value = 0;
    private String text = "";

    private Handler handler = new Handler();
    /**
     * Shared by both repeat runnables and, being static, by every instance. It is set on
     * ACTION_DOWN, cleared on ACTION_UP, ACTION_CANCEL and dismiss, and checked before each
     * repeated step.
     */
    private static boolean pressFlag = false;

    /**
     * Clears the flag and the queued runnables, so no step runs and no change is reported after
     * the dialog closes.
     */
    @Override
    public void dismiss() {
        Log.i("123", "dismiss: ");
        pressFlag = false;
        handler.removeCallbacks(addRunnable);
        handler.removeCallbacks(subRunnable);
        super.dismiss();
    }

    public void setTitleText(String text) {
        this.text = text;
    }

    /**
     * Maps the value to a table index with DataTransformUtil. Before onCreate the views are null,
     * so only the fields are stored and init shows them. After onCreate the label and seek bar
     * follow, and nothing is reported.
     */
    public void setValue(double value) {
        this.value = value;
        switch (type) {
            case TYPE_EQ_FRQ:
                index = DataTransformUtil.getFreqTabIndex(value);
                if (null != valueText) {
                    valueText.setText(TextFormatUtil.freqFormat(value));
                }
                if (null != seekBar) {
                    seekBar.setProgress(index);
                }
                break;
            case TYPE_EQ_Q:
                index = DataTransformUtil.getQTabIndex(value);
                if (null != valueText) {
                    valueText.setText(TextFormatUtil.qFormat(value));
                }
                if (null != seekBar) {
                    seekBar.setProgress(index);
                }
                break;
        }
    }

    private OnEqChangeListener onEqChangeListener = null;

    public void setOnEqChangeListener(OnEqChangeListener onEqChangeListener) {
        this.onEqChangeListener = onEqChangeListener;
    }

    public EqSettingDialog(@NonNull Context context, int type) {
        super(context, R.style.dialog);
        this.context = context;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_eq_setting);

        init();
    }

    private void init() {
        addBtn = findViewById(R.id.btn_add);
        addBtn.setOnTouchListener(onTouchListener);
        subBtn = findViewById(R.id.btn_sub);
        subBtn.setOnTouchListener(onTouchListener);
        titleText = findViewById(R.id.tv_title);
        titleText.setText(text);
        valueText = findViewById(R.id.tv_value);
        seekBar = findViewById(R.id.sb_seekBar);

        switch (type) {
            case TYPE_EQ_FRQ:
                // The maximum is the last table index, so every progress value is a valid index
                // into TAB_FREQ.
                seekBar.setMax(TabMainUtil.TAB_FREQ.length - 1);
                valueText.setText(TextFormatUtil.freqFormat(value));
                // Progress is set before the listener is attached at the end of init, so showing
                // the first value does not report a change.
                seekBar.setProgress(index);
                break;
            case TYPE_EQ_Q:
                seekBar.setMax(TabMainUtil.TAB_Q.length - 1);
                valueText.setText(TextFormatUtil.qFormat(value));
                seekBar.setProgress(index);
                break;
        }
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A progress that already equals index came from setIndex or setValue, which report
            // the change themselves or need none.
            if (progress != index) {
                setIndex(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * index is stored before setProgress, so the listener skips the progress change this makes
     * and the change is reported once. The index must lie within the table, which add, sub and the
     * seek bar maximum ensure.
     */
    private void setIndex(int index) {
        this.index = index;
        seekBar.setProgress(index);
        switch (type) {
            case TYPE_EQ_FRQ:
                value = TabMainUtil.TAB_FREQ[index];
                valueText.setText(TextFormatUtil.freqFormat(value));
                break;
            case TYPE_EQ_Q:
                value = TabMainUtil.TAB_Q[index];
                valueText.setText(TextFormatUtil.qFormat(value));
                break;
        }
        if (null != onEqChangeListener) {
            onEqChangeListener.valueChange(value, type);
        }
    }

    /**
     * Steps up one entry unless already at the last one; at that end a held button keeps repeating
     * but changes nothing.
     */
    private void add() {
        switch (type) {
            case TYPE_EQ_FRQ:
                if (index < TabMainUtil.TAB_FREQ.length - 1) {
                    index++;
                    setIndex(index);
                }
                break;
            case TYPE_EQ_Q:
                if (index < TabMainUtil.TAB_Q.length - 1) {
                    index++;
                    setIndex(index);
                }
                break;
        }
    }

    /**
     * Steps down one entry unless already at index 0, mirroring add.
     */
    private void sub() {
        switch (type) {
            case TYPE_EQ_FRQ:
                if (index > 0) {
                    index--;
                    setIndex(index);
                }
                break;
            case TYPE_EQ_Q:
                if (index > 0) {
                    index--;
                    setIndex(index);
                }
                break;
        }
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.i("123", "onTouch: ACTION_DOWN");
                    switch (v.getId()) {
                        case R.id.btn_add:
                            // One step happens immediately and the first repeat follows 200 ms
                            // later. A 1 second hold gives one step at 0 ms plus steps at 200, 250
                            // and so on up to 1000 ms, 17 more and 18 in all, unless the table end
                            // is reached.
                            add();
                            pressFlag = true;
                            handler.postDelayed(addRunnable, 200);
                            break;
                        case R.id.btn_sub:
                            sub();
                            pressFlag = true;
                            handler.postDelayed(subRunnable, 200);
                            break;
                        default:
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting the finger, or the system taking the touch away, ends the repeat for
                    // whichever button was held.
                    pressFlag = false;
                    switch (v.getId()) {
                        case R.id.btn_add:
                            handler.removeCallbacks(addRunnable);
                            break;
                        case R.id.btn_sub:
                            handler.removeCallbacks(subRunnable);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Returning true consumes every touch, so this listener is the only action the buttons
            // have.
            return true;
        }
    };

    /**
     * Reschedules itself every 50 ms while pressFlag holds; ACTION_UP and dismiss both clear the
     * flag and remove it.
     */
    private Runnable addRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressFlag) {
                add();
                handler.postDelayed(this, 50);
            }
        }
    };
    private Runnable subRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressFlag) {
                sub();
                handler.postDelayed(this, 50);
            }
        }
    };

    /**
     * value is the table entry that was chosen, and type is TYPE_EQ_FRQ or TYPE_EQ_Q, telling the
     * receiver which one changed.
     */
    public interface OnEqChangeListener {
        void valueChange(double value, int type);
    }
}
