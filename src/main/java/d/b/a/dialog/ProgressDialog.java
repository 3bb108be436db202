/*
 * Percentage progress dialog. setProgress updates a "N%" label and a SeekBar that the user cannot
 * drag. The message view stays hidden until a non-empty message is set. The close button stays
 * hidden until setOnCloseListener is called.
 */
package d.b.a.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarero.mkd.R;

public class ProgressDialog extends Dialog {
    private TextView progressText;
    private TextView messageText;
    private SeekBar progressBar;
    private ImageView closeButton;
    /**
     * Kept to resolve string resource ids in setMessage(int).
     */
    private Context context;

    public ProgressDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(R.layout.layout_progress_dialog);
        progressText = findViewById(R.id.tvProgress);
        messageText = findViewById(R.id.tvMsg);
        progressBar = findViewById(R.id.seekBar);
        closeButton = findViewById(R.id.ivClose);
        messageText.setVisibility(View.GONE);
        this.context = context;
        setCanceledOnTouchOutside(false);
        blockSeekBarTouch();
    }

    public ProgressDialog(Context context, String msg) {
        this(context);
        setMessage(msg);
    }

    /**
     * Returning true consumes every touch, so the SeekBar only displays progress. The close button
     * also starts out hidden here.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void blockSeekBarTouch() {
        closeButton.setVisibility(View.GONE);
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Clicks reach the listener with which = 0 and the dialog is not dismissed here. The listener
     * must not be null.
     */
    public void setOnCloseListener(final DialogInterface.OnClickListener listener) {
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ProgressDialog.this, 0);
            }
        });
    }

    public void setMessage(int resId) {
        setMessage(context.getString(resId));
    }

    public void setMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setVisibility(View.VISIBLE);
        }
        messageText.setText(msg);
    }

    /**
     * %% prints a literal percent sign, so 42 becomes "42%". The SeekBar clamps values to its
     * range, while the label shows the raw number.
     */
    public void setProgress(int progress) {
        progressText.setText(String.format("%s%%", progress));
        progressBar.setProgress(progress);
    }
}
