/*
 * Lays out one EQ strip per filter, with the count taken from the EqScrollViewLinerLayout
 * styleable. Each strip holds a channel label, a vertical gain seekbar and gain, frequency and Q
 * buttons, and every view is tagged with its strip index. Shared listeners read that tag to reach
 * the parallel gain, frequency and Q arrays. Seekbar progress becomes gain on a linear scale
 * between minGainValue and maxGainValue, and only user drags reach gainChange. Setters update
 * arrays and texts through TextFormatUtil; setGainValue also clamps and repositions the seekbar.
 * Touching any strip highlights its label.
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

public class EqScrollViewLinerLayout extends LinearLayout {
    private Context context;
    private List<TextView> tagTextViewLists;                        //通道号列表
    private List<VerticalSeekBar> gainSeekBarLists;                 //增益值滑动控件列表
    private List<Button> gainBtnLists;                              //增益值按钮列表
    private List<Button> freqBtnLists;                              //频段按钮列表
    private List<Button> qBtnLists;                                 //Q值按钮列表

    /**
     * Set only by init from attributes; it remains 0 without them, so no strips exist.
     */
    private int num = 0;                                            //滤波器个数
    private TextView currTagTextView = null;                        //选中的通道

    /**
     * Progress 0 maps to minGainValue and the seekbar's max maps to maxGainValue; the defaults
     * span 36.
     */
    private float maxGainValue = 12;                             //最大增益值
    private float minGainValue = -24;                            //最小增益值
    /**
     * One slot per strip, indexed by the integer tag on that strip's views.
     */
    private float gainValues[];                                     //增益值
    private float freqValues[];                                     //频率值
    private float qValues[];                                        //Q 值

    private EqValueChangeListener eqValueChangeListener;

    /**
     * Skips init, so the strip lists and value arrays remain unset.
     */
    public EqScrollViewLinerLayout(Context context) {
        super(context);
        this.context = context;
    }

    public EqScrollViewLinerLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs, 0);
    }

    public EqScrollViewLinerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        // Affects only later conversions and clamping; current gains and seekbar positions keep
        // their old values.
        this.maxGainValue = maxGainValue;
    }

    /**
     * 设置界面增益值的最小值
     *
     * @param minGainValue 增益值的最小值
     */
    public void setMinGainValue(float minGainValue) {
        // Nothing already displayed is recomputed when this changes.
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
            // The filter count, with 0 as the default when it is absent.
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
            // Inflated with attachToRoot false and added explicitly at the end of each pass.
            View view = LayoutInflater.from(context).inflate(R.layout.view_track_seek_bar, this, false);
            TextView tagTextView = view.findViewById(R.id.tv_ch_num);
            tagTextView.setText(String.format("%d", i + 1));
            // The strip index stored as a tag is what the shared listeners use to find the right
            // array slot.
            tagTextView.setTag(i);
            tagTextView.setOnClickListener(onClickListener);

            VerticalSeekBar gainSeekBar = view.findViewById(R.id.vsb_gain);
            gainSeekBar.setTag(i);
            gainSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

            Button gainBtn = view.findViewById(R.id.btn_ch_gain);
            // Initial texts come from the formatters applied to 0: "0.0db", "0.0Hz" and "0.00",
            // matching the arrays' zero start.
            gainBtn.setText(TextFormatUtil.gainFormat(0));
            gainBtn.setTag(i);
            gainBtn.setOnClickListener(onClickListener);


            Button freqBtn = view.findViewById(R.id.btn_ch_freq);
            freqBtn.setText(TextFormatUtil.freqFormat(0));
            freqBtn.setTag(i);
            freqBtn.setOnClickListener(onClickListener);

            Button qBtn = view.findViewById(R.id.btn_ch_q);
            qBtn.setText(TextFormatUtil.qFormat(0));
            qBtn.setTag(i);
            qBtn.setOnClickListener(onClickListener);

            // Appending in loop order keeps each list index equal to the views' tag.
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
        // Resets the old label to its selector drawable, then colors the label whose index the
        // touched view carries.
        if (currTagTextView != null)
            currTagTextView.setBackgroundResource(R.drawable.selector_eq_title);

        int pos = (int) view.getTag();
        currTagTextView = tagTextViewLists.get(pos);
        currTagTextView.setBackgroundResource(R.color.color_title_background);
    }

    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selection happens for every click; a label click falls through the switch with no
            // callback.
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

            // Progress scaled onto the gain range. With max 200 and -24..12, progress 150 gives
            // 150 * 36 / 200 - 24 = 3.0.
            float gainValue = (progress * (maxGainValue - minGainValue)) / max + minGainValue;

            int position = (int) seekBar.getTag();

            // Only a drag stores the quantized gain; setGainValue has already stored and shown the
            // exact value.
            if (fromUser) {
                gainValues[position] = gainValue;

                gainBtnLists.get(position).setText(TextFormatUtil.gainFormat( gainValue));
            }

            // Code-driven moves have fromUser false, so setGainValue never triggers gainChange.
            if (eqValueChangeListener != null && fromUser)
                eqValueChangeListener.gainChange(gainValues[position], position);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Selects the strip when a drag starts.
            selectedTag(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    public float getqValue(int position) {
        // Out-of-range positions raise ArrayIndexOutOfBoundsException.
        return qValues[position];
    }

    public float getGainValue(int position) {
        return gainValues[position];
    }

    public float getFreqValue(int position) {
        return freqValues[position];
    }

    public void setQValue(float value, int position) {
        // Not range-checked; 12.34 shows as "12.3".
        qValues[position] = value;
        qBtnLists.get(position).setText(TextFormatUtil.qFormat(value));
    }

    public void setGainValue(float value, int position) {
        // Keeps the value inside minGainValue..maxGainValue, so 20 becomes 12 by default.
        if (value > maxGainValue)
            value = maxGainValue;
        if (value < minGainValue)
            value = minGainValue;

        gainValues[position] = value;
        gainBtnLists.get(position).setText(TextFormatUtil.gainFormat(value));

        VerticalSeekBar seekBar = gainSeekBarLists.get(position);
        int max = seekBar.getMax();
        float gainSize = value - minGainValue;
        // Truncating inverse of the progress map. With max 200, 3.05 gives 27.05 / 36 * 200 =
        // 150.27, so progress 150, while the stored gain and its text stay 3.05.
        int percent = (int) (gainSize / (maxGainValue - minGainValue) * max);
        gainSeekBarLists.get(position).setProgress(percent);
    }

    public void setFreqValue(float value, int position) {
        // Stored as is; 99.95 shows as "100.0Hz" via %.1f, while 100 shows as "100Hz".
        freqValues[position] = value;
        freqBtnLists.get(position).setText(TextFormatUtil.freqFormat(value));
    }

    /**
     * gainChange is sent only for user drags; the three OnClick callbacks carry the tapped strip's
     * stored value and index.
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
