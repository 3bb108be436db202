/*
 * Shared base for settings screens. onCreate loads the SettingsLoader and creates the loading
 * dialog and a Handler. Subclasses then use the loading dialog, choice dialogs, a name and
 * password dialog and toasts. Display labels and the values sent both come from the same config.
 * The dialog, handler and config exist only after onCreate, so none of these helpers may be used
 * before it.
 */
package com.quarero.app.common.storage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.setting.config.SettingsLoader;
import com.quarero.mkd.R;

import d.b.a.dialog.LoadingDialog;
import d.b.a.dialog.RadioGroupDialog;
import d.b.a.dialog.WifiSettingDialog;
import app.helper.MessageToast;
import app.helper.ValueLabels;

import java.util.List;

/**
 * Base for settings screens. refresh() runs at the end of onCreate, inside the subclass's
 * super.onCreate call, so it runs before any subclass code after that call.
 */
public abstract class BaseSettingsActivity extends DrStateActivity implements View.OnClickListener {

    /**
     * A single instance per activity, reused by every showLoading, so show and dismiss always act
     * on the same dialog.
     */
    private LoadingDialog progressDialog;
    /**
     * Bound to the looper of the thread running onCreate, which is the main thread, so delayed
     * dismissals run there.
     */
    private Handler handler;
    /**
     * Set to this in onCreate; null before that.
     */
    protected Activity activity;

    /**
     * Null until onCreate loads it. getDisplayValue, getOptions and getOptionValues all read it.
     */
    protected SettingsLoader config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        handler = new Handler();
        progressDialog = new LoadingDialog(this);

        // Loaded before refresh(), so a subclass's refresh can already read config.
        config = SettingsLoader.load(this);

        refresh();
    }

    protected abstract void refresh();

    /**
     * Dismisses the loading dialog, also while finishing, so onDestroy does not leak its window.
     */
    protected void release() {
        progressDialog.dismiss();
    }

    @Override
    protected void onExit(){
        finish();
    }

    public void showLoading(){
        showProgressDialog();
    }

    /**
     * Dismissal waits 500 ms. A showLoading made within that time is still dismissed by the
     * pending call.
     */
    public void hideLoading(){
        // Each call posts its own dismissal, so three hideLoading calls dismiss the dialog three
        // times, 500 ms after each call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                release();
            }
        }, 500);
    }

    /**
     * Maps the stored value to its display label: the option's text (the value itself when no
     * option has that id), labelled the same way as getOptions. A null value gives null.
     */
    public String getDisplayValue(String key, String defaultValue){
        // defaultValue is passed to findText, and it is used again when findText returns null. For
        // example, a key with no stored text and the default "Auto" gives the label for "Auto".
        String text = config.findText(key, defaultValue);
        return ValueLabels.appendLabel(text == null ? defaultValue : text);
    }

    /**
     * Returns the display labels that the choice dialogs show.
     */
    public List<String> getOptions(String key){
        return ValueLabels.appendLabels(config.listTexts(key));
    }

    /**
     * Returns the device values (ids), unchanged and in the order of getOptions; these are sent.
     */
    public List<String> getOptionValues(String key){
        return config.listIds(key);
    }

    /**
     * The first button cancels and calls listener.onCancel. The second requires a non-empty name
     * and a password of at least 8 characters; otherwise it shows a toast and does not call the
     * listener.
     */
    protected void showEditDialog(String ssid, String password, final InputConfirmListener listener) {
        // The first label and listener pair is the cancel button, the second is the modify button.
        // Both receive the name and password currently entered.
        final WifiSettingDialog settingDialog = new WifiSettingDialog(this, ssid, password,
                getString(R.string.dialog_cancel),
                new WifiSettingDialog.OnConfirmListener() {

                    @Override
                    public void onConfirm(DialogInterface dialog, String ssid, String password) {
                        // Cancel ignores the entered text. The code here does not dismiss the
                        // dialog, so that is left to the listener.
                        if(listener != null){
                            listener.onCancel(dialog);
                        }
                    }
                }, getString(R.string.dialog_modify),
                new WifiSettingDialog.OnConfirmListener() {

                    @Override
                    public void onConfirm(DialogInterface dialog, String ssid, String password) {
                        // The name is checked first, so with both fields empty only the name toast
                        // appears.
                        if (TextUtils.isEmpty(ssid)) {
                            showToast(Utils.getApp().getString(R.string.please_enter_wifi_name));
                            return;
                        }
                        // length() counts chars, so "abcdefg" (7) is refused and "abcdefgh" (8)
                        // passes.
                        if (TextUtils.isEmpty(password) || password.length() < 8) {

                            showToast(getString(R.string.setting_input_new_pwd_not_enough));
                            return;
                        }
                        // Both checks have passed; the listener is optional for both buttons.
                        if(listener != null){
                            listener.onConfirm(dialog, ssid, password);
                        }
                    }
                });
        // Applied before show(), so the input fields are restricted before the user can type.
        settingDialog.restrictInputChars();
        settingDialog.show();
    }

    public void showToast(String toast){
        MessageToast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * This is a non-static inner class, so an instance needs an enclosing BaseSettingsActivity,
     * such as one created inside a subclass method.
     */
    public abstract class ListDialogListener {
        public abstract void onSelect(DialogInterface dialog, int i);
    }

    /**
     * listener must not be null. The RadioGroup checkedId is passed through as the selection
     * argument.
     */
    public void showChoiceDialog(String title, List<String> keys, int checkedIndex, int fixLen, final ListDialogListener listener) {
        // fixLen is passed unchanged to RadioGroupDialog; showChoiceDialogDefault passes 0.
        final RadioGroupDialog dialog = new RadioGroupDialog(this, title, keys, checkedIndex, fixLen);
        dialog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The dialog is passed along so the listener can close it after a pick.
                listener.onSelect(dialog, checkedId);
            }
        });
        dialog.show();
    }

    public void showChoiceDialogDefault(String title, List<String> keys, int checkedIndex, final ListDialogListener listener) {
        showChoiceDialog(title, keys, checkedIndex, 0, listener);
    }


    /**
     * Skipped when finishing or already showing, so repeated showLoading calls do not stack
     * dialogs.
     */
    private void showProgressDialog() {
        if (!isFinishing()) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * When onConfirm is called, ssid is non-empty and pwd has at least 8 characters.
     */
    public interface InputConfirmListener {
        void onConfirm(DialogInterface dialog, String ssid, String pwd);
        void onCancel(DialogInterface dialog);
    }
}
