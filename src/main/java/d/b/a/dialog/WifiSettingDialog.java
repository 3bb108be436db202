/*
 * Dialog for editing an SSID and a password. Both fields are prefilled, and the window asks for
 * the soft keyboard when shown. Each of the two buttons passes the current field text to its own
 * OnConfirmListener. Neither button dismisses the dialog, so the listeners must do it.
 * restrictInputChars takes effect only when called separately after construction.
 */
package d.b.a.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quarero.mkd.R;

public class WifiSettingDialog extends Dialog {
    private TextView tvCancel;
    private TextView tvConfirm;
    private EditText etSSID;
    private EditText etPWD;

    public interface OnConfirmListener {
        public void onConfirm(DialogInterface dialog, String ssid, String password);
    }

    /**
     * Limits key input in both fields to ASCII letters, digits, '_' and '-'. It works through
     * NumberKeyListener's accepted-character set.
     */
    public void restrictInputChars() {
        etSSID.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";
                return chars.toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });

        etPWD.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";
                return chars.toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT;
            }
        });
    }

    /**
     * Common setup for the public constructor. Outside taps don't dismiss the dialog.
     */
    private WifiSettingDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.layout_wifi_setting_dialog);
        TextView tvTitle = findViewById(R.id.tvTitle);
        etSSID = findViewById(R.id.etSSID);
        etPWD = findViewById(R.id.etPWD);
        tvCancel = findViewById(R.id.tvCancel);
        tvConfirm = findViewById(R.id.tvConfirm);

        setCanceledOnTouchOutside(false);
        // getWindow() can return null, hence the check. SOFT_INPUT_STATE_VISIBLE opens the
        // keyboard when the window gains focus.
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * The cancel action reuses OnConfirmListener, so it also receives the edited SSID and
     * password. A null listener leaves its button with no effect.
     */
    public WifiSettingDialog(Context context, String ssid, String password, String cancel, final OnConfirmListener cancelListener, String confirm, final OnConfirmListener confirmListener) {
        this(context);
        etSSID.setText(ssid);
        etPWD.setText(password);
        tvCancel.setText(cancel);
        tvConfirm.setText(confirm);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) {
                    cancelListener.onConfirm(WifiSettingDialog.this, etSSID.getText().toString(), etPWD.getText().toString());
                }
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmListener != null) {
                    confirmListener.onConfirm(WifiSettingDialog.this, etSSID.getText().toString(), etPWD.getText().toString());
                }
            }
        });
    }
}
