/*
 * Builds a toast that borrows the view of a standard text toast made from the same text and
 * duration, then sets that text and duration on itself again.
 */
package app.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toast. It carries the platform's standard text toast view, so it shows like one.
 */
public class MessageToast extends Toast {

    public MessageToast(Context context) {
        super(context);
    }

    public static MessageToast makeText(Context context, CharSequence text, int duration) {
        MessageToast toast = new MessageToast(context);
        toast.setView(Toast.makeText(context, text, duration).getView());
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }

    public static MessageToast makeText(Context context, int resId, int duration) {
        // Resolves the string resource to text and passes it on to the CharSequence version, so
        // both overloads build the toast the same way.
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
