/*
 * Asks for a password, checks it with MyPreference.checkPassword when the confirm button is
 * pressed, and reports the result through OnCheckPasswordListener. The dialog closes after every
 * check, and the cancel button closes it without calling the listener.
 */
package com.zennobex.dk206m_zennobex.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;

import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.preference.MyPreference;

public class PasswordDialog extends Dialog {

    private EditText passwordEdit;

    public PasswordDialog(@NonNull Context context) {
        super(context, R.style.dialog);
    }


    private OnCheckPasswordListener onCheckPasswordListener = null;

    public void setOnCheckPasswordListener(OnCheckPasswordListener onCheckPasswordListener) {
        this.onCheckPasswordListener = onCheckPasswordListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_password);
        init();
    }

    /**
     * Looks up views, so it must run after setContentView, as onCreate does; before that
     * findViewById finds nothing in an empty dialog.
     */
    public void init() {
        passwordEdit = findViewById(R.id.edt_password);
        findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);
        findViewById(R.id.btn_sure).setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    dismiss();
                    break;
                case R.id.btn_sure:
                    // The text is checked exactly as typed, so leading or trailing spaces count as
                    // part of the password.
                    String psw = passwordEdit.getText().toString();
                    // Check Password
                    if (MyPreference.checkPassword(psw)) {
                        if (null != onCheckPasswordListener) {
                            onCheckPasswordListener.checkPasswordSuccess();
                        }
                    } else {
                        if (null != onCheckPasswordListener) {
                            onCheckPasswordListener.checkPasswordFail();
                        }
                    }
                    // The dialog closes after either outcome, so retrying after a failure means
                    // showing it again.
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Exactly one of these methods is called per confirm press, and neither is called on cancel.
     */
    public interface OnCheckPasswordListener {
        void checkPasswordSuccess();
        void checkPasswordFail();
    }
}
