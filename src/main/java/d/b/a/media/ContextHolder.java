/*
 * Holds whichever UI owner a load started from and reports whether that owner is still usable.
 * isAttached checks in a fixed order: the activity field, a support Fragment, a framework
 * Fragment, then a context that is an Activity. Any other context always counts as attached.
 */
package d.b.a.media;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public class ContextHolder {
    public Context context;
    public Activity activity;
    public android.app.Fragment fragment;
    public androidx.fragment.app.Fragment supportFragment;

    public ContextHolder(Context context) {
        this.context = context;
    }

    public ContextHolder(Activity activity) {
        this.context = activity;
    }

    public ContextHolder(androidx.fragment.app.Fragment fragment) {
        this.supportFragment = fragment;
        context = fragment.getContext();
    }

    public boolean isAttached() {
        if (activity != null) {
            return !activity.isFinishing();
        }
        if (supportFragment != null) {
            return supportFragment.isAdded();
        }
        if (fragment != null) {
            return fragment.isAdded();
        }
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }
        return true;
    }
}
