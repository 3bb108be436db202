/*
 * Builds a dialog that explains why permissions are needed, with a cancel button and a button that
 * opens this app's system settings page. PermissionDialogBuilder collects the caller, texts,
 * listener and request code, and build passes them to the private constructor, which inflates the
 * layout, fills the message through getRationale and wires both buttons. The settings button
 * launches the details screen through startIntentForResult on the Activity or Fragment given, so
 * the result returns to that caller under the request code; show and dismiss act on the Dialog
 * stored at the end of the constructor.
 */
package permission.request;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarero.mkd.R;

/**
 * 权限说明对话框，引导用户前往设置页。
 * */
public class PermissionDialog {

    private Dialog dialog;

    /**
     * An explicit rationale wins; otherwise the text comes from resources, with a per-permission
     * prompt for a single permission and a generic message for several.
     */
    private String getRationale(Context context, String rationale, String... permissions) {
        String result;
        if (!TextUtils.isEmpty(rationale)) {
            result = rationale;
        } else {
            Resources resources = context.getResources();
            String[] names = resources.getStringArray(R.array.dangerous_permissions);
            String[] prompts = resources.getStringArray(R.array.dangerous_permissions_prompt);
            if (permissions.length == 1) {
                String prompt = "";
                // The two string arrays are read as parallel lists: the prompt at the index whose
                // name equals the permission is used, so a match at names[2] formats prompts[2]
                // into the one-permission template; with no match the prompt stays empty.
                for (int i = 0; i < names.length; ++i) {
                    if (names[i].equals(permissions[0]))
                        prompt = prompts[i];
                }
                result = String.format(
                        resources.getString(R.string.format_rationale_one), prompt);
            } else {
                // Multiple perms
                result = resources.getString(R.string.format_rationale_other);
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startIntentForResult(
            Object object, Intent intent, int requestCode) {
        // Any other caller type starts nothing.
        if (object instanceof Activity)
            ((Activity) object).startActivityForResult(intent, requestCode);
        else if (object instanceof Fragment)
            ((Fragment) object).startActivityForResult(intent, requestCode);
        else if (object instanceof android.app.Fragment)
            ((android.app.Fragment) object).startActivityForResult(intent, requestCode);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

    private PermissionDialog(final Object object, final Context context, String rationale, boolean cancelable,
                             String goSettingText, String cancelText, final View.OnClickListener onCancelClickListener,
                             int requestCode, final String... permissions){
        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(R.layout.permisson_dialog);

        TextView rationaleTv = dialog.findViewById(R.id.rational_message_tv);
        rationaleTv.setText(getRationale(context, rationale, permissions));

        TextView cancelBtn = dialog.findViewById(R.id.cancel_btn);
        cancelBtn.setText(cancelText);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the caller's listener runs.
                dismiss();
                onCancelClickListener.onClick(v);
            }
        });

        TextView confirmBtn = dialog.findViewById(R.id.go_settings_btn);
        confirmBtn.setText(goSettingText);

        // Zero or negative codes, including the builder's default of -1, are replaced by a fixed
        // default code.
        final int code = requestCode <= 0 ? 16061 : requestCode;

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI points the details screen at this app.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                startIntentForResult(object, intent, code);
                dismiss();
            }
        });
        dialog.setCancelable(cancelable);
        // Stored last, after all views are wired; show and dismiss depend on it.
        this.dialog = dialog;
    }

    public static class PermissionDialogBuilder {
        private Object object;
        private Context context;
        private String message;
        /**
         * Stays -1 unless setRequestCode is called, and the constructor then turns it into the
         * default code.
         */
        private int requestCode = -1;
        private boolean cancelable;
        private String cancelText;
        private View.OnClickListener cancelListener;
        private String settingsText;
        private String[] permissions;

        /**
         * The Activity serves both as the caller that starts the settings screen and as the
         * context for resources and the dialog.
         */
        public PermissionDialogBuilder(Activity context, String... permissions) {
            this.object=context;
            this.context=context;
            this.permissions=permissions;
        }

        public PermissionDialog build() {
            return new PermissionDialog(object, context, message, cancelable, settingsText, cancelText,
                    cancelListener, requestCode, permissions);
        }

        public PermissionDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public PermissionDialogBuilder setCancelButton(String cancelText,
                                                       View.OnClickListener cancelListener) {
            this.cancelText = cancelText;
            this.cancelListener = cancelListener;
            return this;
        }

        public PermissionDialogBuilder setSettingsText(String settingsText) {
            this.settingsText = settingsText;
            return this;
        }

        public PermissionDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public PermissionDialogBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }
}
