/*
 * Mode picker row with a title, a spinner filled from a string-array resource, a name field, and
 * call and save buttons. A spinner selection stores its index in currPosition and reports it. The
 * call and save buttons later report that stored index, and save adds the name field's current
 * text. Every callback goes to one optional OnModeListener and passes this layout as the view, so
 * one listener can serve several pickers and tell them apart.
 */
package com.zennobex.dk206m_zennobex.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennobex.dk206m_zennobex.R;

public class ModeSelectLinerLayout extends LinearLayout {

    private Spinner modeSelectSpinner;
    private EditText modeNameEdit;
    private View mview;
    private TextView titleTextView;
    /**
     * Starts at 0, matching the spinner's first entry, so the buttons report a valid index even
     * before any selection callback.
     */
    private int currPosition = 0;
    /**
     * Every method receives this layout, not the clicked child, as its view argument.
     */
    public interface OnModeListener {
        void onModeSelect(View view, int position);
        void callMode(View view, int position);
        void saveMode(View view, int position, String modeName);
    }
    private OnModeListener onModeListener = null;

    public ModeSelectLinerLayout(Context context) {
        super(context);
    }

    public ModeSelectLinerLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs,0);
    }


    public ModeSelectLinerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs,defStyleAttr);
    }

    public void setOnModeListener(OnModeListener onModeListener) {
        this.onModeListener = onModeListener;
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    public void init(Context context, AttributeSet attrs, int defStyleAttr){

        // Held so the anonymous listeners can report the outer layout rather than the widget that
        // fired.
        mview = this;
        String titleStr = "";
        // The layout must supply the entries attribute as a string-array resource; this default
        // is passed to getStringArray unchanged.
        int levelId = 0;
        if(attrs!=null){
            TypedArray typedArray =
                    context.obtainStyledAttributes(attrs,R.styleable.ModeSelectLinerLayout,defStyleAttr,0);
            titleStr = typedArray.getString(R.styleable.ModeSelectLinerLayout_modeTitle);
            levelId = typedArray.getResourceId(R.styleable.ModeSelectLinerLayout_modeEntries,0);
            typedArray.recycle();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.view_mode_select,this, false);

        titleTextView = view.findViewById(R.id.tv_title);
        titleTextView.setText(titleStr);

        modeSelectSpinner = view.findViewById(R.id.sp_select_mode);
        modeNameEdit = view.findViewById(R.id.edt_mode_name);
        Button callModeBtn = view.findViewById(R.id.btn_call_mode);
        Button saveModeBtn = view.findViewById(R.id.btn_save_mode);
        callModeBtn.setOnClickListener(onClickListener);
        saveModeBtn.setOnClickListener(onClickListener);

        // Entries are added in array order, so spinner position i always maps to level[i] for the
        // listener.
        String level[] = getResources().getStringArray(levelId);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,R.layout.simple_spinner_show_item);
        for (int i = 0;i<level.length;i++){
            adapter.add(level[i]);
        }
        adapter.setDropDownViewResource(R.layout.simple_spinner_drop_down_item);
        modeSelectSpinner.setAdapter(adapter);
        //监听选择的值
        modeSelectSpinner.setOnItemSelectedListener(onItemSelectedListener);
        addView(view);
    }

    public void setModeName(String name){
        modeNameEdit.setText(name);
    }
    /**
     * Spinner also reports its first selection once the adapter is set, so onModeSelect can arrive
     * for position 0 with no user action.
     */
    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            currPosition = position;
            if (onModeListener!=null) {
                onModeListener.onModeSelect(mview, position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * One handler serves both buttons and tells them apart by view id; clicks from any other view
     * are ignored.
     */
    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.btn_call_mode:
                    if(onModeListener!=null){
                        onModeListener.callMode(mview,currPosition);
                    }
                    break;
                case R.id.btn_save_mode:
                    if(onModeListener!=null){
                        // The name is read at click time, so an empty field is passed as an empty
                        // string, never null.
                        onModeListener.saveMode(mview,currPosition,modeNameEdit.getText().toString());
                    }
                    break;
                default:
                    break;
            }

        }
    };
}
