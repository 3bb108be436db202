/*
 * Shows short toasts through MessageToast using the application context. The show methods run on
 * the caller's thread, while the post methods hand their work to the main looper so they can be
 * called from any thread. postToastCancelingPrevious keeps the last toast it showed so the next
 * call can cancel it first.
 */
package app.helper;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only inside runnables on the main thread, so it needs no locking.
     */
    private static MessageToast currentToast;

    public static void showToastRes(final int messageId) {
        MessageToast.makeText(AppHolder.getApplication(), messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(CharSequence message) {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(message)) {
            MessageToast.makeText(AppHolder.getApplication(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void postToastRes(final int messageId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageToast.makeText(AppHolder.getApplication(), messageId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void postToast(final CharSequence message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(message)) {
                    MessageToast.makeText(AppHolder.getApplication(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void postToastCancelingPrevious(final CharSequence message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The old toast is cancelled even when the new message is empty, so an empty
                // message only clears the previous toast.
                if (currentToast != null) {
                    currentToast.cancel();
                }

                if (!TextUtils.isEmpty(message)) {
                    currentToast = MessageToast.makeText(AppHolder.getApplication(), message, Toast.LENGTH_SHORT);
                    currentToast.show();
                }
            }
        });
    }
}
