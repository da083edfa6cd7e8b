/*
 * The dialog MainActivity shows while it connects, loads the device's settings or calls a mode: a
 * line of text over a 0..100 progress bar.
 */
package com.zennobex.dk206m_zennobex.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennobex.dk206m_zennobex.R;

public class LoadingDialog extends Dialog {
    private TextView textView;
    private ProgressBar progressBar;

    public LoadingDialog(@NonNull Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_loading);
        textView = findViewById(R.id.tv_loading);
        progressBar = findViewById(R.id.pb_loading);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
