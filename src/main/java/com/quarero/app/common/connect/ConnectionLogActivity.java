/*
 * Shows the device's connection log and send log from DeviceManager on one screen, next to a fixed
 * text of common steps. If either log is empty, a fixed string resource is shown in its place.
 * onCreate fills the three views and keeps the combined shown text in logText. The copy button
 * puts that text on the clipboard, and the back button just finishes the activity.
 */
package com.quarero.app.common.connect;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quarero.app.common.storage.BaseActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import app.helper.MessageToast;

public class ConnectionLogActivity extends BaseActivity {
    /**
     * Set in onCreate to the connection text followed by the result text, so clickCopy copies what
     * onCreate put on screen.
     */
    private String logText;

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null here, and then only the failure toast is shown.
        if (clipboard != null) {
            // The same text is passed as both the clip label and the clip content.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
            MessageToast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
            return;
        }
        MessageToast.makeText(this, R.string.copy_failed, Toast.LENGTH_SHORT).show();
    }

    public void clickBack(View view) {
        finish();
    }

    public void clickCopy(View view) {
        copyToClipboard(this.logText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_log);
        TextView txtConnectMsg = findViewById(R.id.tv_connect_msg);
        TextView txtResultMsg = findViewById(R.id.tv_result_msg);
        TextView txtCommonMsg = findViewById(R.id.tv_common_msg);
        String connectMsg = DeviceManager.getLog();
        if (TextUtils.isEmpty(connectMsg)) {
            connectMsg = getString(R.string.no_connect_log);
        }
        txtConnectMsg.setText(connectMsg);
        String resultMsg = DeviceManager.getSendLog();
        if (TextUtils.isEmpty(resultMsg)) {
            resultMsg = getString(R.string.see_common_steps);
        }
        txtResultMsg.setText(resultMsg);
        // Built from the displayed values, so the copied text includes the placeholder strings
        // when a log was empty.
        this.logText = connectMsg + resultMsg;
        txtCommonMsg.setText(R.string.connect_common_steps_des);
    }
}
