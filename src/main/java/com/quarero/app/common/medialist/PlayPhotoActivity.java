package com.quarero.app.common.medialist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.CancelSignal;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaState;
import com.quarero.app.common.medialist.popup.PoiAdapter;
import com.quarero.app.common.medialist.popup.PoiItem;
import com.quarero.app.common.storage.BaseActivity;
import com.quarero.mkd.R;

import d.b.a.dialog.MsgDialog;
import d.b.a.dialog.ProgressDialog;

import app.helper.HomeKeyHandler;
import app.helper.MediaUtils;
import app.helper.MessageToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one photo of the shared media list and offers download, delete and share on it, as
 * PlayVideoActivity does for videos. MediaState must hold the list and the start index before this
 * screen starts; back hands NEED_REFRESH and LAST_NAME to the caller.
 */
public class PlayPhotoActivity extends BaseActivity {

    Activity activity;
    /**
     * file list
     */
    List<MediaItem> mediaList;
    /**
     * index of current item
     */
    int currentIndex;
    private MediaConfig mediaHolder;
    /**
     * Taken from MediaState.isLooping(); true when the list shows files on the phone.
     */
    private boolean isLocal;

    String photoUrl;
    /**
     * Set after a delete or download succeeds; handed back to the caller as NEED_REFRESH on back.
     */
    boolean needRefresh;
    MediaItem currentItem;

    /**
     * True when the current photo is a file on the phone; it decides which popup menu entries
     * appear.
     */
    private boolean hasLocalCopy;
    private String mediaDir;
    private TextView titleView;
    private ImageView photoView;

    private Dialog popupDialog;
    private MessageToast toast;
    private Handler handler;

    public HomeKeyHandler screenKeeper;

    /**
     * set when the user cancels a delete or download
     */
    boolean cancelRequested = false;

    /**
     * create options for popup menu; the ids are those of PlayVideoActivity
     */
    private List<PoiItem> buildMenuItems() {
        List<PoiItem> items = new ArrayList<>();
        if (hasLocalCopy) {
            if (MediaState.isLoaded()) {
                items.add(new PoiItem(4, getString(R.string.delete)));
            }
            items.add(new PoiItem(5, getString(R.string.share)));
        } else {
            items.add(new PoiItem(3, getString(R.string.download)));
            if (MediaState.isLoaded()) {
                items.add(new PoiItem(4, getString(R.string.delete)));
            }
        }
        return items;
    }

    /**
     * A downloaded copy is shown in place of the remote file.
     */
    private void showCurrent() {
        hasLocalCopy = true;
        if (isLocal) {
            photoUrl = currentItem.url;
        } else {
            photoUrl = MediaUtils.getMediaPath(mediaDir, currentItem);
            if (!new File(photoUrl).exists()) {
                photoUrl = currentItem.url.replaceAll(" ", "%20");
                hasLocalCopy = false;
            }
        }
        titleView.setText(currentItem.name);
        Glide.with(this).load(photoUrl).into(photoView);
    }

    private void confirmDelete() {
        if (currentItem == null) {
            return;
        }
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(isLocal ? R.string.delete_download_files : R.string.delete_dvr_files);
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrent();
                dialog.dismiss();
            }
        });
        MsgDialog dialog = builder.updateVisibility();
        dialog.show();
    }

    /**
     * On success the photo that took the deleted one's place is shown, or the screen closes when
     * none is left.
     */
    private void deleteCurrent() {
        final List<MediaItem> selectedItems = new ArrayList<>();
        selectedItems.add(currentItem);
        cancelRequested = false;
        MediaDataAccess.getInstance().deleteItems(0, isLocal, selectedItems, new MediaDataAccess.BatchCallback(handler) {
            MsgDialog deleteDialog;
            TextView messageView;

            @Override
            public void onStart(List<MediaItem> items, final CancelSignal cancelSignal) {
                MsgDialog.Builder builder = new MsgDialog.Builder(activity);
                builder.setMessage(getString(R.string.deleting_files));
                builder.setConfirmButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelRequested = true;
                        cancelSignal.cancel();
                        messageView.setText(getString(R.string.canceling));
                    }
                });
                deleteDialog = builder.updateVisibility();
                messageView = deleteDialog.getMsgText();
                deleteDialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> totalItems) {
                messageView.setText(getString(R.string.deleting_files));
            }

            @Override
            public void onSuccess(List<MediaItem> successItems) {
                showToast(getString(R.string.delete_succeed));
                mediaList.removeAll(selectedItems);
                needRefresh = true;
                int size = mediaList.size();
                if (size > 0) {
                    if (currentIndex >= size) {
                        currentIndex = 0;
                    }
                    currentItem = mediaList.get(currentIndex);
                    showCurrent();
                } else {
                    onBackPressed();
                }
            }

            @Override
            public void onPartial(List<MediaItem> failedItems, List<MediaItem> completedItems, String errorMsg) {
                if (completedItems.size() == 0) {
                    if (cancelRequested) {
                        showToast(getString(R.string.delete_canceled));
                    } else {
                        showToast(getString(R.string.delete_failed));
                    }
                } else {
                    onSuccess(completedItems);
                }
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * download the current photo into the album's photo folder
     */
    private void downloadCurrent() {
        List<MediaItem> selectedItems = new ArrayList<>();
        selectedItems.add(currentItem);
        cancelRequested = false;
        MediaDataAccess.getInstance().downloadItems(selectedItems, false, new MediaDataAccess.BatchCallback(handler) {
            ProgressDialog progressDialog;

            @Override
            public void onStart(List<MediaItem> items, final CancelSignal cancelSignal) {
                progressDialog = new ProgressDialog(activity, getString(R.string.downloading_files));
                progressDialog.setCancelable(false);
                progressDialog.setOnCloseListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelRequested = true;
                        cancelSignal.cancel();
                        progressDialog.setMessage(getString(R.string.canceling));
                    }
                });
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> totalItems) {
                progressDialog.setMessage(getString(R.string.downloading_files_,
                        totalItems.indexOf(item) + 1, totalItems.size()));
                progressDialog.setProgress(0);
            }

            @Override
            public void onProgress(long completeCount, long totalCount) {
                // The total is -1 when the device sends no length.
                if (totalCount > 0) {
                    progressDialog.setProgress((int) (completeCount * 100f / totalCount));
                }
            }

            @Override
            public void onSuccess(List<MediaItem> successItems) {
                needRefresh = true;
                showToast(getString(R.string.download_succeed));
            }

            @Override
            public void onPartial(List<MediaItem> failedItems, List<MediaItem> completedItems, String errorMsg) {
                if (completedItems.size() == 0) {
                    if (cancelRequested) {
                        showToast(getString(R.string.download_canceled));
                    } else {
                        showToast(errorMsg);
                    }
                } else {
                    onSuccess(completedItems);
                }
            }

            @Override
            public void onFinish() {
                if (isFinishing()) {
                    return;
                }
                progressDialog.dismiss();
                // Shows the downloaded copy, which also turns the menu to delete/share.
                showCurrent();
            }
        });
    }

    /**
     * share the photo file on the phone
     */
    private void sharePhoto() {
        // The authority must match a FileProvider declared by the app. The read grant lets the
        // receiving app open the content URI.
        Uri uri = FileProvider.getUriForFile(activity, "com.quarero.mkd", new File(photoUrl));
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
        intentBuilder.setType("image/*");
        intentBuilder.setStream(uri);
        Intent intent = intentBuilder.createChooserIntent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    private synchronized void dismissPopup() {
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
            popupDialog = null;
        }
    }

    final void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = MessageToast.makeText(PlayPhotoActivity.this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    //-----------------------------------------------------------------------------------------------
    //UI event handling
    //-----------------------------------------------------------------------------------------------

    public void clickBack(View view) {
        onBackPressed();
    }

    public synchronized void clickMore(View view) {
        showPopupMenu(view);
    }

    /**
     * The menu opens under the top-right button, 146 dp wide.
     */
    public void showPopupMenu(View view) {
        dismissPopup();
        ListView listView = new ListView(this);
        listView.setAdapter(new PoiAdapter(buildMenuItems()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissPopup();
                // Matches the ids given in buildMenuItems.
                switch ((int) id) {
                    case 3:
                        downloadCurrent();
                        break;
                    case 4:
                        confirmDelete();
                        break;
                    case 5:
                        sharePhoto();
                        break;
                }
            }
        });
        popupDialog = new Dialog(this);
        popupDialog.setContentView(listView);
        Window window = popupDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int margin = dpToPx(10);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.x = view.getWidth() / 2 + margin;
        lp.y = view.getHeight() + margin;
        lp.width = dpToPx(146);
        popupDialog.show();
    }

    @Override
    public void onBackPressed() {
        if (screenKeeper != null) {
            screenKeeper.setEnabled(false);
        }
        Intent intent = new Intent();
        intent.putExtra("NEED_REFRESH", needRefresh);
        intent.putExtra("LAST_NAME", currentItem.name);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenKeeper = HomeKeyHandler.create(this);
        setContentViewWithStatusColor(R.layout.activity_play_photo, 0xFF000000);
        titleView = (TextView) findViewById(R.id.tv_title);
        photoView = (ImageView) findViewById(R.id.iv_photo);
        activity = this;
        mediaList = MediaState.getMediaItems();
        currentIndex = MediaState.getCount();

        // Closes at once when there is no list or the index is -1.
        if (mediaList == null || mediaList.size() == 0 || currentIndex == -1) {
            MessageToast.makeText(this, getString(R.string.no_data_right_now), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        handler = new Handler();
        mediaHolder = MediaConfig.getInstance();
        if (mediaHolder == null) {
            finish();
            return;
        }
        isLocal = MediaState.isLooping();
        mediaDir = mediaHolder.getPhotoPath();
        currentItem = mediaList.get(currentIndex);
        showCurrent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissPopup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (screenKeeper != null) {
            screenKeeper.pauseByHome();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screenKeeper != null) {
            screenKeeper.setEnabled(true);
        }
    }
}
