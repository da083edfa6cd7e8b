/*
 * Builds a row of EQ strips, one per filter, whose count comes from a layout attribute. Each strip
 * has a channel label, a vertical gain seekbar and gain, frequency and Q buttons, all tagged with
 * the strip index. One shared click listener and one shared seekbar listener use that tag to find
 * the slot in the parallel value arrays. Moving a seekbar converts progress linearly into gain,
 * updates the gain button, and reports user drags only. Setters write the arrays and button texts;
 * setGainValue also clamps the value and moves the seekbar. Any touch on a strip highlights its
 * label.
 */
package com.zennobex.dk206m_zennobex.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennobex.dk206_view.View.VerticalSeekBar;
import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.Utils.TextFormatUtil;

import java.util.ArrayList;
import java.util.List;

public class EqNoScrollViewLinerLayout extends LinearLayout {


    private Context context;
    private List<TextView> tagTextViewLists;                        //通道号列表
    private List<VerticalSeekBar> gainSeekBarLists;                 //增益值滑动控件列表
    private List<Button> gainBtnLists;                              //增益值按钮列表
    private List<Button> freqBtnLists;                              //频段按钮列表
    private List<Button> qBtnLists;                                 //Q值按钮列表

    /**
     * Strip count read in init; it stays 0 when no attributes are given, leaving the layout empty.
     */
    private int num = 0;                                            //滤波器个数
    private TextView currTagTextView = null;                        //选中的通道

    /**
     * Gain bounds for the linear map from seekbar progress 0..max onto minGainValue..maxGainValue;
     * the default span is 36.
     */
    private float maxGainValue = 12;                             //最大增益值
    private float minGainValue = -24;                            //最小增益值
    /**
     * Parallel arrays indexed by strip position, which is the same index stored as the tag on
     * every view in that strip.
     */
    private float gainValues[];                                     //增益值
    private float freqValues[];                                     //频率值
    private float qValues[];                                        //Q 值

    private EqValueChangeListener eqValueChangeListener;

    /**
     * Does not run init, so no strips are built and the lists and arrays stay unset.
     */
    public EqNoScrollViewLinerLayout(Context context) {
        super(context);
        this.context = context;
    }

    public EqNoScrollViewLinerLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs, 0);
    }

    public EqNoScrollViewLinerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context, attrs, defStyleAttr);
    }

    /**
     * 设置界面增益值的最大值
     *
     * @param maxGainValue 增益值的最大值
     */
    public void setMaxGainValue(float maxGainValue) {
        // Only later progress conversions and setGainValue clamping use the new bound; stored
        // gains and seekbar positions are not rescaled.
        this.maxGainValue = maxGainValue;
    }

    /**
     * 设置界面增益值的最小值
     *
     * @param minGainValue 增益值的最小值
     */
    public void setMinGainValue(float minGainValue) {
        // As with the maximum, nothing already shown is recomputed.
        this.minGainValue = minGainValue;
    }

    /**
     * 设置EQ 值变化的监听
     */
    public void setEqValueChangeListener(EqValueChangeListener eqValueChangeListener) {
        this.eqValueChangeListener = eqValueChangeListener;
    }

    /**
     * 初始化数组及界面
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        //读取滤波器个数
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EqScrollViewLinerLayout, defStyleAttr, 0);
            // The EqScrollViewLinerLayout styleable's strip count, defaulting to 0.
            num = typedArray.getInteger(R.styleable.EqScrollViewLinerLayout_eqNum, 0);
            typedArray.recycle();
        }

        gainValues = new float[num];
        freqValues = new float[num];
        qValues = new float[num];

        tagTextViewLists = new ArrayList<>(num);
        gainSeekBarLists = new ArrayList<>(num);
        gainBtnLists = new ArrayList<>(num);
        freqBtnLists = new ArrayList<>(num);
        qBtnLists = new ArrayList<>(num);

        for (int i = 0; i < num; i++) {
            // Inflated without attaching, so the addView call at the end adds it exactly once
            // after its children are wired.
            View view = LayoutInflater.from(context).inflate(R.layout.view_track_seek_bar_2, this, false);
            TextView tagTextView = view.findViewById(R.id.tv_ch_num);
            tagTextView.setText(String.format("%d", i + 1));
            // Each view's tag is its strip index; the shared listeners cast it back to an int to
            // find the array slot.
            tagTextView.setTag(i);
            tagTextView.setOnClickListener(onClickListener);

            VerticalSeekBar gainSeekBar = view.findViewById(R.id.vsb_gain);
            gainSeekBar.setTag(i);
            gainSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

            Button gainBtn = view.findViewById(R.id.btn_ch_gain);
            // The texts are set directly here, while the backing arrays start at 0 until a setter
            // runs.
            gainBtn.setText(String.format("0.0db"));
            gainBtn.setTag(i);
            gainBtn.setOnClickListener(onClickListener);


            Button freqBtn = view.findViewById(R.id.btn_ch_freq);
            freqBtn.setText("0.0Hz");
            freqBtn.setTag(i);
            freqBtn.setOnClickListener(onClickListener);

            Button qBtn = view.findViewById(R.id.btn_ch_q);
            qBtn.setText("1.0");
            qBtn.setTag(i);
            qBtn.setOnClickListener(onClickListener);

            // All five lists are appended in the same order, keeping each list index equal to the
            // tag.
            tagTextViewLists.add(tagTextView);
            gainSeekBarLists.add(gainSeekBar);
            gainBtnLists.add(gainBtn);
            freqBtnLists.add(freqBtn);
            qBtnLists.add(qBtn);

            this.addView(view);
        }
    }

    @SuppressLint("ResourceAsColor")
    private void selectedTag(View view) {
        // Restores the previous label's selector background, then highlights the label of the
        // strip whose tag the view carries. This works for labels, buttons and seekbars alike.
        if (currTagTextView != null)
            currTagTextView.setBackgroundResource(R.drawable.selector_eq_title);

        int pos = (int) view.getTag();
        currTagTextView = tagTextViewLists.get(pos);
        currTagTextView.setBackgroundResource(R.color.color_title_background);
    }

    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every click highlights the strip first; the label's id has no case below, so
            // clicking it only selects the strip.
            selectedTag(v);

            int position = (int) v.getTag();
            switch (v.getId()) {
                case R.id.btn_ch_freq:
                    if (eqValueChangeListener != null)
                        eqValueChangeListener.freqOnClick(freqValues[position], position);
                    break;
                case R.id.btn_ch_gain:
                    if (eqValueChangeListener != null)
                        eqValueChangeListener.gainOnClick(gainValues[position], position);
                    break;
                case R.id.btn_ch_q:
                    if (eqValueChangeListener != null)
                        eqValueChangeListener.qOnClick(qValues[position], position);
                    break;
            }
        }
    };


    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @SuppressLint("DefaultLocale")
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int max = seekBar.getMax();

            // Linear map from progress to gain. With max 100 and the default -24..12 range,
            // progress 50 gives 50 * 36 / 100 - 24 = -6.0.
            float gainValue = (progress * (maxGainValue - minGainValue)) / max + minGainValue;

            int position = (int) seekBar.getTag();

            // Only a drag stores the progress-quantized gain; setGainValue has already stored and
            // shown the exact value it was given.
            if (fromUser) {
                gainValues[position] = gainValue;

                gainBtnLists.get(position).setText(String.format("%.1fdb", gainValue));
            }

            // Only drags report gainChange, so progress moved by setGainValue does not echo back
            // as gainChange.
            if (eqValueChangeListener != null && fromUser)
                eqValueChangeListener.gainChange(gainValues[position], position);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Highlights the strip as soon as a drag begins, before any progress change.
            selectedTag(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    public float getqValue(int position) {
        // A position outside 0..num-1 throws ArrayIndexOutOfBoundsException.
        return qValues[position];
    }

    public float getGainValue(int position) {
        return gainValues[position];
    }

    public float getFreqValue(int position) {
        return freqValues[position];
    }

    public void setQValue(float value, int position) {
        // Stored without range checks and shown through qFormat, so 0.707 shows as "0.71".
        qValues[position] = value;
        qBtnLists.get(position).setText(TextFormatUtil.qFormat(value));
    }

    public void setGainValue(float value, int position) {
        // Clamped into the current gain range before it is stored.
        if (value > maxGainValue)
            value = maxGainValue;
        if (value < minGainValue)
            value = minGainValue;

        gainValues[position] = value;
        gainBtnLists.get(position).setText(TextFormatUtil.gainFormat(value));

        VerticalSeekBar seekBar = gainSeekBarLists.get(position);
        int max = seekBar.getMax();
        float gainSize = value - minGainValue;
        // Inverse of the progress map, truncated. With max 100, -5.9 gives 18.1 / 36 * 100 =
        // 50.27, so progress 50, while the stored gain and its text stay -5.9.
        int percent = (int) (gainSize / (maxGainValue - minGainValue) * max);
        gainSeekBarLists.get(position).setProgress(percent);
    }

    public void setFreqValue(float value, int position) {
        // No range check; 63.5 shows as "63.5Hz" and 1000 as "1000Hz".
        freqValues[position] = value;
        freqBtnLists.get(position).setText(TextFormatUtil.freqFormat(value));
    }

    /**
     * Every callback gets the strip index. gainChange fires only on user drags, and the OnClick
     * methods fire on button taps with the stored value.
     */
    public interface EqValueChangeListener {
        //增益值改变的监听
        void gainChange(float gain, int position);

        //增益值的点击回调
        void gainOnClick(float gain, int position);

        //频率的点击改变量回调
        void freqOnClick(float freq, int position);

        //单个Q值的点击改变量回调
        void qOnClick(float q, int position);
    }
}
