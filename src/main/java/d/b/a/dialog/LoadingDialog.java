/*
 * Modal loading indicator with an optional message and a close button. The button appears only
 * when a cancel listener is passed in, and a click hands this dialog to that listener instead of
 * dismissing it. Neither the back key nor an outside tap cancels it.
 */
package d.b.a.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quarero.mkd.R;

public class LoadingDialog extends Dialog {
    private OnCancelListener cancelListener;
    private TextView msgText;
    private ImageButton closeButton;

    public interface OnCancelListener {
        public void onCancel(DialogInterface dialog);
    }

    public LoadingDialog(Context context) {
        this(context, null, null);
    }

    /**
     * Null or empty text hides the message view, and any other text shows it. The text is assigned
     * in both cases.
     */
    public void setMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            msgText.setVisibility(View.GONE);
        } else {
            msgText.setVisibility(View.VISIBLE);
        }
        msgText.setText(msg);
    }

    public LoadingDialog(Context context, String msg) {
        this(context, msg, null);
    }

    /**
     * The listener is fixed here and decides two things: whether the close button is visible and
     * what a click on it does.
     */
    public LoadingDialog(Context context, String msg, OnCancelListener listener) {
        super(context, R.style.DialogLoadingTheme);
        cancelListener = listener;
        setContentView(R.layout.layout_loading_dialog);
        msgText = findViewById(R.id.tvMsg);
        closeButton = findViewById(R.id.close_btn);
        if (cancelListener != null) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel(LoadingDialog.this);
                }
            }
        });
        msgText.setText(R.string.dialog_loading);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setMessage(msg);
    }
}
