/*
 * Base for screens that show one item of a media list. Subclasses implement deleteCurrent and
 * showCurrent and may override stopForDownload and showDownloaded. This class holds the list,
 * index and current item that those callbacks update. It also provides the delete confirmation,
 * file sharing, a single replaceable toast and popup dismissal. Back always returns RESULT_OK with
 * the refresh flag and the last item's name.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.storage.BaseActivity;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;

import app.helper.HomeKeyHandler;
import app.helper.MessageToast;

import java.io.File;
import java.util.List;

/**
 * One entry of the shared media list on screen, as PlayVideoActivity and PlayPhotoActivity show
 * it: the state DeleteCallback and DownloadCallback work on, the delete confirmation, sharing, the
 * toast, the popup menu's dialog, and back, which hands NEED_REFRESH and LAST_NAME to the caller.
 */
public abstract class MediaEntryActivity extends BaseActivity {
    /**
     * context
     */
    Activity activity;
    /**
     * file list
     */
    List<MediaItem> mediaList;
    /**
     * index of current item
     */
    int currentIndex;
    /**
     * Set after a delete or download succeeds; handed back to the caller as NEED_REFRESH on back.
     */
    boolean needRefresh;
    /**
     * onBackPressed reads its name, so a subclass sets it before the screen can be left with back.
     */
    MediaItem currentItem;

    /**
     * At most one popup is tracked. dismissPopup forgets it after dismissing it.
     */
    Dialog popupDialog;
    /**
     * Only the latest toast is kept, so a new message can cancel the one still showing.
     */
    private MessageToast toast;

    public HomeKeyHandler homeKeyHandler;

    /**
     * set when the user cancels a delete or download
     */
    boolean cancelRequested = false;

    /**
     * Deletes currentItem, once the user has confirmed it.
     */
    abstract void deleteCurrent();

    /**
     * Shows currentItem after a delete has moved it on to the entry that took the deleted one's
     * place.
     */
    abstract void showCurrent();

    /**
     * Runs before currentItem is downloaded and returns the playback position to come back to.
     * Nothing plays here.
     */
    int stopForDownload() {
        return 0;
    }

    /**
     * Runs after the download of currentItem ends; position is what stopForDownload returned, or 0
     * after a success.
     */
    void showDownloaded(int position) {
        // The base ignores position and simply shows the current item again.
        showCurrent();
    }

    /**
     * delete current item, once confirmed
     */
    void confirmDelete(String message) {
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete starts before the dialog closes. The cancel button only closes the
                // dialog.
                deleteCurrent();
                dialog.dismiss();
            }
        });
        MsgDialog dialog = builder.updateVisibility();
        dialog.show();
    }

    /**
     * open a file for sharing
     *
     * @param file file
     * @param type its MIME type, e.g. "video/*"
     */
    void shareFile(File file, String type) {
        // The authority must match a FileProvider declared by the app. The read grant lets the
        // receiving app open the content URI.
        Uri uri = FileProvider.getUriForFile(activity, "com.quarero.mkd", file);
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
        intentBuilder.setType(type);
        intentBuilder.setStream(uri);
        Intent intent = intentBuilder.createChooserIntent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * convert dp to px
     *
     * @param dp size in dp
     * @return size in px
     */
    int dpToPx(int dp) {
        // Rounds to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5 + 0.5,
        // truncated to 28 px.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * dismiss the popdialog
     */
    synchronized void dismissPopup() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
            popupDialog = null;
        }
    }

    /**
     * show the processing information into the toast
     *
     * @param message message
     */
    final void showToast(final String message) {
        // Posted to the UI thread, so background callbacks can call this too.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    // The earlier toast is cancelled so messages replace each other instead of
                    // queueing.
                    toast.cancel();
                    toast = null;
                }
                toast = MessageToast.makeText(MediaEntryActivity.this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (homeKeyHandler != null) {
            // PlayPhotoActivity turns the handler on again in onResume.
            homeKeyHandler.setEnabled(false);
        }
        Intent intent = new Intent();
        intent.putExtra("NEED_REFRESH", needRefresh);
        intent.putExtra("LAST_NAME", currentItem.name);
        // RESULT_OK is sent every time, even when nothing changed. The caller tells the cases
        // apart through NEED_REFRESH.
        setResult(RESULT_OK, intent);
        finish();
    }
}
