/*
 * Message dialog with a main message, an optional sub-message and button rows, all assembled
 * through Builder. The Builder creates the dialog at once. Each setter records its string in the
 * builder and writes it into the matching view. updateVisibility then hides every row whose
 * recorded string is null, and hides the whole button bar when no button string is set. create
 * applies this and shows the dialog.
 */
package d.b.a.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarero.mkd.R;

public class MsgDialog extends Dialog {
    private TextView msgText;
    private LinearLayout subMsgLayout;
    private TextView subMsgText;

    private LinearLayout cancelLayout;
    private TextView cancelText;
    private LinearLayout confirmLayout;
    private TextView confirmText;
    private LinearLayout normalLayout;
    private LinearLayout btnLayout;

    /**
     * Returns the live message view. Text set through it is not recorded by the Builder, so
     * visibility still follows the builder's own message.
     */
    public TextView getMsgText() {
        return msgText;
    }

    /**
     * Only outside taps are disabled. setCancelable is not called, so the back key still cancels,
     * as Dialog does by default.
     */
    private MsgDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.layout_msg_dialog);
        msgText = findViewById(R.id.tvMsg);
        subMsgLayout = findViewById(R.id.llSubMsg);
        subMsgText = findViewById(R.id.tvSubMsg);
        cancelLayout = findViewById(R.id.llCancel);
        cancelText = findViewById(R.id.tvCancel);
        confirmLayout = findViewById(R.id.llConfirm);
        confirmText = findViewById(R.id.tvConfirm);
        normalLayout = findViewById(R.id.llNormal);
        TextView normalText = findViewById(R.id.tvNormal);
        btnLayout = findViewById(R.id.llBtnLayout);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Each Builder owns one dialog, made in its constructor, so every setter and create call acts
     * on that same instance.
     */
    public static class Builder {
        private Context context;
        private String message;
        private MsgDialog dialog;

        private String subMessage;
        private String cancelText;
        private String confirmText;
        private String normalText;

        public Builder(Context context) {
            this.context = context;
            dialog = new MsgDialog(context);
        }

        /**
         * Visibility rests on null checks, not on emptiness, so setMessage("") keeps the row shown
         * with blank text. Example: with only setConfirmButton("OK", l) called, the message,
         * sub-message, cancel and normal rows are hidden, while the confirm row and button bar
         * stay visible. The dialog is returned but not shown.
         */
        public MsgDialog updateVisibility() {
            if (message == null) {
                dialog.msgText.setVisibility(View.GONE);
            } else {
                dialog.msgText.setVisibility(View.VISIBLE);
            }
            if (subMessage == null) {
                dialog.subMsgLayout.setVisibility(View.GONE);
            } else {
                dialog.subMsgLayout.setVisibility(View.VISIBLE);
            }
            if (cancelText == null) {
                dialog.cancelLayout.setVisibility(View.GONE);
            } else {
                dialog.cancelLayout.setVisibility(View.VISIBLE);
            }
            if (confirmText == null) {
                dialog.confirmLayout.setVisibility(View.GONE);
            } else {
                dialog.confirmLayout.setVisibility(View.VISIBLE);
            }
            if (normalText == null) {
                dialog.normalLayout.setVisibility(View.GONE);
            } else {
                dialog.normalLayout.setVisibility(View.VISIBLE);
            }
            if (cancelText == null && confirmText == null && normalText == null) {
                dialog.btnLayout.setVisibility(View.GONE);
            } else {
                dialog.btnLayout.setVisibility(View.VISIBLE);
            }
            return dialog;
        }

        public Builder setMessage(int resId) {
            return setMessage(context.getString(resId));
        }

        public Builder setMessage(String message) {
            this.message = message;
            dialog.msgText.setText(message);
            return this;
        }

        public Builder setCancelButton(int resId, final DialogInterface.OnClickListener clickListener) {
            return setCancelButton(context.getString(resId), clickListener);
        }

        /**
         * The handler is set on the cancel text view. With a listener, a click calls
         * onClick(dialog, 0) and leaves dismissal to the listener. With null, a click just
         * dismisses. 0 is not one of DialogInterface's BUTTON_* values.
         */
        public Builder setCancelButton(String text, final DialogInterface.OnClickListener clickListener) {
            cancelText = text;
            dialog.cancelText.setText(text);
            dialog.cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(dialog, 0);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return this;
        }

        public Builder setConfirmButton(int resId, final DialogInterface.OnClickListener clickListener) {
            return setConfirmButton(context.getString(resId), clickListener);
        }

        /**
         * Same pattern as the cancel button, but the listener receives which = 1.
         */
        public Builder setConfirmButton(String text, final DialogInterface.OnClickListener clickListener) {
            confirmText = text;
            dialog.confirmText.setText(text);
            dialog.confirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(dialog, 1);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return this;
        }

        public Builder setSubMessage(int resId) {
            return setSubMessage(context.getString(resId));
        }

        public Builder setSubMessage(String msg) {
            subMessage = msg;
            dialog.subMsgText.setText(msg);
            return this;
        }

        /**
         * Builds and shows in one step, so callers receive a dialog already on screen.
         */
        public MsgDialog create() {
            MsgDialog dialog = updateVisibility();
            dialog.show();
            return dialog;
        }
    }
}
