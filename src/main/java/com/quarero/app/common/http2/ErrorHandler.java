/*
 * Turns a numeric device result code into side effects and a user notice. Negative codes pick a
 * localized error string. Codes -100, -8, 1 and 2 also set the DeviceManager record state, 4 and 5
 * set its status flag, and 3, 6 and 7 send a local disconnect broadcast. Any other code goes to
 * DeviceManager.handleCommand. Unless a branch sets bStop, DrNotifier.broadcastNotify finally gets
 * the success flag and the message, which is null when no string was chosen.
 */
package com.quarero.app.common.http2;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import app.helper.AppHolder;
import app.helper.DrNotifier;
import app.helper.ToastUtil;

public class ErrorHandler {

    public static void showError(int code) {
        String error = null;
        // success stays true only for -100, -8, 1 and 2, so -100 and -8 are notified as success
        // even though they carry an error text.
        boolean success = true;
        boolean bStop = false;
        Context context = AppHolder.getApplication();
        switch (code) {
            case -100:
                DeviceManager.getInstance().setRecordState(0);
                error = context.getString(R.string.ret_no_sd_card);
                break;
            case -5:
                error = context.getString(R.string.ret_file_error);
                success = false;
                break;
            case -7:
                error = context.getString(R.string.ret_movie_full);
                success = false;
                break;
            case -8:
                DeviceManager.getInstance().setRecordState(0);
                error = context.getString(R.string.ret_movie_wr_error);
                break;
            case -9:
                error = context.getString(R.string.ret_movie_slow);
                success = false;
                break;
            case -10:
                error = context.getString(R.string.ret_battery_low);
                success = false;
                break;
            case -11:
                error = context.getString(R.string.ret_storage_full);
                success = false;
                break;
            case -12:
                error = context.getString(R.string.ret_folder_full);
                success = false;
                break;
            case 1:
                DeviceManager.getInstance().setRecordState(1);
                break;
            case 2:
                DeviceManager.getInstance().setRecordState(0);
                break;
            case 3:
            case 6: {
                // Codes 3 and 6 add the "direct" extra; code 7 sends the same action without it
                // and shows a toast instead.
                Intent intent = new Intent("DrHelper.ACTION_DISCONNECT");
                intent.putExtra("direct", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                bStop = true;
            }
            break;
            case 7: {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DrHelper.ACTION_DISCONNECT"));
                ToastUtil.postToastRes(R.string.ert_new_user_connect_to_dvr);
                bStop = true;
                break;
            }
            case 4:
                DeviceManager.getInstance().setStatusFlag("1");
                bStop = true;
                break;
            case 5:
                DeviceManager.getInstance().setStatusFlag("0");
                bStop = true;
                break;
            default:
                // The value handleCommand returns decides whether the notice is skipped; a
                // notified unknown code always counts as a failure with a null message.
                bStop = DeviceManager.getInstance().handleCommand(code);
                success = false;
                break;
        }
        // For example, -7 arrives here with bStop false, success false and the movie-full string,
        // while 4 sets the flag and returns without any notice.
        if (!bStop) {
            DrNotifier.broadcastNotify(success, error);
        }
    }

}
