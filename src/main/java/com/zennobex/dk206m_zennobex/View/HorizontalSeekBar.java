/*
 * Compound slider row that inflates a title, a SeekBar, a value label and an optional phase
 * toggle, and configures them from XML attributes. Drags are echoed into the value label, with the
 * unit appended, and forwarded to an OnDataChangeListener along with the phase flag; flipping the
 * toggle also reports through onProgressChanged. The programmatic setters detach the inner
 * listener while they change a child, so they never call back into the listener. Every
 * constructor runs init, and every setter needs the children that init inflates.
 */
package com.zennobex.dk206m_zennobex.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zennobex.dk206m_zennobex.R;

public class HorizontalSeekBar extends LinearLayout {
    /**
     * Set to this in init so the anonymous listeners can pass the outer view to
     * OnDataChangeListener.
     */
    private HorizontalSeekBar horizontalSeekBar;
    private SeekBar seekBar;
    private TextView titleTextView;
    private TextView valueTextView;
    private ToggleButton phaseToggleButton;
    /**
     * -1 means "not given": init applies max only when it is above 0 and progress only when it is
     * 0 or more.
     */
    private int progress = -1;
    int max = -1;
    private String title;
    private String unit;
    private boolean isShowPhase = false;
    private boolean isAutoShowValue = true;
    /**
     * Always the inverse of the toggle's checked state: setPhase(true) unchecks the toggle, and a
     * checked toggle sets this to false.
     */
    private boolean isPhase = false;
    private String value;

    /**
     * The third argument is isPhase, both when the slider moves and when the toggle flips.
     */
    public interface OnDataChangeListener {
        void onProgressChanged(HorizontalSeekBar slider, int progress, boolean isPhase);
        void onPhaseChanged(HorizontalSeekBar slider, int progress, boolean isPhase);
    }

    private OnDataChangeListener onDataChangeListener;


    public HorizontalSeekBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public HorizontalSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HorizontalSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        init(context, attrs,defStyleAttr);
    }


    public void setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
        this.onDataChangeListener = onDataChangeListener;
    }

    /**
     * Reads max, show-phase, progress, title, unit and value from the attributes; missing numbers
     * fall back to -1.
     */
    public void init(Context context,AttributeSet attrs,int defStyleAttr){

        horizontalSeekBar = this;
        if(attrs!=null){
            TypedArray typedArray =
                    context.obtainStyledAttributes(attrs,R.styleable.HorizontalSeekBar,defStyleAttr,0);
            max = typedArray.getInteger(R.styleable.HorizontalSeekBar_hsbMax,-1);
            progress = typedArray.getInteger(R.styleable.HorizontalSeekBar_hsbProgress,-1);
            unit = typedArray.getString(R.styleable.HorizontalSeekBar_hsbUnit);
            title = typedArray.getString(R.styleable.HorizontalSeekBar_hsbTitle);
            isShowPhase = typedArray.getBoolean(R.styleable.HorizontalSeekBar_hsbPhaseShow,false);
            value = typedArray.getString(R.styleable.HorizontalSeekBar_hsbValue);
            typedArray.recycle();
        }
        // The layout is inflated without attaching and is only added as the single child once it
        // is fully set up.
        View view = LayoutInflater.from(context).inflate(R.layout.view_horizontal_seek_bar_3,this, false);
        seekBar = view.findViewById(R.id.sb_seekBar);
        titleTextView = view.findViewById(R.id.tv_title);
        valueTextView = view.findViewById(R.id.tv_value);
        phaseToggleButton = view.findViewById(R.id.tb_phase);
        phaseToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        titleTextView.setText(title);
        if (isShowPhase){
            phaseToggleButton.setVisibility(VISIBLE);
        }else {
            phaseToggleButton.setVisibility(GONE);
        }

        if(max>0){
            seekBar.setMax(max);
        }
        // The progress is set before the seek listener is attached, so the starting value never
        // reaches OnDataChangeListener.
        if(progress>=0){
            seekBar.setProgress(progress);
            setTextWithUnit(progress+"");
        }
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        // This runs after the progress text and replaces it: with progress 5, unit "dB" and value
        // "Off", the label reads "Off".
        if(value!=null){
            setText(value);
        }
        // isPhase is still false here, so the toggle starts out checked.
        setPhase(isPhase);

        addView(view);
    }

    /**
     * Copies the tag onto the inner SeekBar so code holding only the SeekBar can tell sliders
     * apart.
     */
    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        seekBar.setTag(tag);
    }

    public void setText(String text) {
        valueTextView.setText(text);
    }
    /**
     * Appends the unit with no separator: "12" with unit "%" shows "12%". With no unit, the text
     * is shown unchanged.
     */
    public void setTextWithUnit(String text) {
        if (unit!=null){
            valueTextView.setText(text+unit);
        }else {
            valueTextView.setText(text);
        }
    }

    /**
     * The listener is removed around setChecked so a programmatic change does not report a toggle
     * event.
     */
    public void setPhase(boolean isPhase){
        this.isPhase = isPhase;
        phaseToggleButton.setOnCheckedChangeListener(null);
        if (isPhase){
            phaseToggleButton.setChecked(false);
        }else {
            phaseToggleButton.setChecked(true);
        }
        phaseToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
    }
    /**
     * SeekBar clamps its progress when max shrinks, and that could fire onProgressChanged;
     * detaching keeps the change silent.
     */
    public void setMax(int max) {
        this.max = max;
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(max);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public int getMax(){
        return seekBar.getMax();
    }
    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Sets the progress without notifying OnDataChangeListener, and refreshes the label only while
     * auto-show is on.
     */
    public void setProgressRefresh(int progress) {
        this.progress = progress;
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(progress);
        if(isAutoShowValue){
            setTextWithUnit(progress+"");
        }
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * fromUser is ignored, so any change made while this is attached is reported, including ones
     * from getSeekBar() callers.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(isAutoShowValue){
                setTextWithUnit(progress+"");
            }
            if(onDataChangeListener!=null){
                onDataChangeListener.onProgressChanged(horizontalSeekBar,progress,isPhase);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    public void setAutoShowValue(boolean autoShowValue){
        isAutoShowValue = autoShowValue;
    }
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isPhase is updated before the callback, so a listener calling back into this view
            // sees the new state.
            isPhase = !isChecked;
            if(onDataChangeListener!=null){
                onDataChangeListener.onProgressChanged(horizontalSeekBar,seekBar.getProgress(),isPhase);
            }
        }
    };
}
