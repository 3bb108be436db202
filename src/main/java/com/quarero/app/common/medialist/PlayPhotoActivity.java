/*
 * Shows one photo of the shared list. onCreate reads the list, index and local flag from
 * MediaState and the photo folder from MediaConfig. showCurrent then picks either the phone copy
 * or the device URL and loads it with Glide. The top-right button opens a popup menu built from
 * hasLocalCopy and MediaState.canDelete, whose entries start a download, a confirmed delete or a
 * share. Delete and download run through MediaDataAccess with DeleteCallback and DownloadCallback,
 * which receive the handler made in onCreate.
 */
package com.quarero.app.common.medialist;

import android.app.Dialog;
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

import com.bumptech.glide.Glide;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaState;
import com.quarero.app.common.medialist.popup.PoiAdapter;
import com.quarero.app.common.medialist.popup.PoiItem;
import com.quarero.mkd.R;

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
public class PlayPhotoActivity extends MediaEntryActivity {

    private MediaConfig mediaHolder;
    /**
     * Taken from MediaState.isLocal(); true when the list shows files on the phone.
     */
    private boolean isLocal;

    /**
     * Holds either a local file path or the device URL with its spaces encoded. shareFile treats
     * it as a file path, and the menu offers share only while hasLocalCopy is true.
     */
    String photoUrl;

    /**
     * True when the current photo is a file on the phone; it decides which popup menu entries
     * appear.
     */
    private boolean hasLocalCopy;
    /**
     * Folder of downloaded photos, from MediaConfig.getPhotoPath. showCurrent looks for a copy of
     * the current item there.
     */
    private String mediaDir;
    private TextView titleView;
    private ImageView photoView;

    /**
     * Created in onCreate before any delete or download can start. Both callbacks receive it.
     */
    private Handler handler;

    /**
     * create options for popup menu; the ids are those of PlayVideoActivity
     */
    private List<PoiItem> buildMenuItems() {
        List<PoiItem> items = new ArrayList<>();
        // For example, a device photo not yet downloaded gets Download, plus Delete if allowed.
        // Once a local copy exists it gets Delete if allowed, plus Share.
        if (hasLocalCopy) {
            if (MediaState.canDelete()) {
                items.add(new PoiItem(4, getString(R.string.delete)));
            }
            items.add(new PoiItem(5, getString(R.string.share)));
        } else {
            items.add(new PoiItem(3, getString(R.string.download)));
            if (MediaState.canDelete()) {
                items.add(new PoiItem(4, getString(R.string.delete)));
            }
        }
        return items;
    }

    /**
     * A downloaded copy is shown in place of the remote file.
     */
    @Override
    void showCurrent() {
        // Starts true and drops to false only when a device item has no downloaded copy.
        hasLocalCopy = true;
        if (isLocal) {
            photoUrl = currentItem.url;
        } else {
            // For a device list, a copy already in mediaDir is shown in place of the device URL.
            photoUrl = MediaUtils.getMediaPath(mediaDir, currentItem);
            if (!new File(photoUrl).exists()) {
                // Only spaces are encoded, as %20. Other characters pass unchanged.
                photoUrl = currentItem.url.replaceAll(" ", "%20");
                hasLocalCopy = false;
            }
        }
        titleView.setText(currentItem.name);
        // Glide accepts both the local path and the URL, and loads either asynchronously into the
        // view.
        Glide.with(this).load(photoUrl).into(photoView);
    }

    private void confirmDelete() {
        if (currentItem == null) {
            return;
        }
        // The message depends on whether the list shows phone downloads or files on the device.
        confirmDelete(getString(isLocal ? R.string.delete_download_files : R.string.delete_dvr_files));
    }

    /**
     * On success the photo that took the deleted one's place is shown, or the screen closes when
     * none is left.
     */
    @Override
    void deleteCurrent() {
        List<MediaItem> selectedItems = new ArrayList<>();
        selectedItems.add(currentItem);
        // Reset so a cancel from an earlier request does not carry over to this one.
        cancelRequested = false;
        MediaDataAccess.getInstance().deleteItems(0, isLocal, selectedItems, new DeleteCallback(this, handler));
    }

    /**
     * download the current photo into the album's photo folder; the downloaded copy is shown when
     * it ends
     */
    private void downloadCurrent() {
        List<MediaItem> selectedItems = new ArrayList<>();
        selectedItems.add(currentItem);
        cancelRequested = false;
        // Relies on the base DownloadCallback for everything except progress, which is forwarded
        // only when a total is known.
        MediaDataAccess.getInstance().downloadItems(selectedItems, false, new DownloadCallback(this, handler) {
            @Override
            public void onProgress(long completeCount, long totalCount) {
                // The total is -1 when the device sends no length.
                if (totalCount > 0) {
                    super.onProgress(completeCount, totalCount);
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------------
    //UI event handling
    //-----------------------------------------------------------------------------------------------

    public synchronized void clickMore(View view) {
        showPopupMenu(view);
    }

    /**
     * The menu opens under the top-right button, 146 dp wide.
     */
    public void showPopupMenu(View view) {
        // Any open popup is closed first, so popupDialog tracks the only one.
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
                        // share the photo file on the phone
                        shareFile(new File(photoUrl), "image/*");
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
        // With TOP|RIGHT gravity, x counts from the right edge and y from the top. For example, a
        // 48 px button with a 28 px margin puts the menu 52 px from the right and 76 px down.
        lp.x = view.getWidth() / 2 + margin;
        lp.y = view.getHeight() + margin;
        lp.width = dpToPx(146);
        popupDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the layout, so onPause, onResume and back always find it.
        homeKeyHandler = HomeKeyHandler.create(this);
        setContentViewWithStatusColor(R.layout.activity_play_photo, 0xFF000000);
        titleView = (TextView) findViewById(R.id.tv_title);
        photoView = (ImageView) findViewById(R.id.iv_photo);
        activity = this;
        mediaList = MediaState.getMediaItems();
        currentIndex = MediaState.getIndex();

        // Closes at once when there is no list or the index is -1.
        if (mediaList == null || mediaList.size() == 0 || currentIndex == -1) {
            MessageToast.makeText(this, getString(R.string.no_data_right_now), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        handler = new Handler();
        mediaHolder = MediaConfig.getInstance();
        // Without MediaConfig the photo folder is unknown, so the screen closes without a message.
        if (mediaHolder == null) {
            finish();
            return;
        }
        isLocal = MediaState.isLocal();
        mediaDir = mediaHolder.getPhotoPath();
        // currentIndex must lie inside the list. Only -1 is rejected above.
        currentItem = mediaList.get(currentIndex);
        showCurrent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes an open popup so its window isn't left attached to a destroyed activity.
        dismissPopup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (homeKeyHandler != null) {
            homeKeyHandler.pauseByHome();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (homeKeyHandler != null) {
            // Turned on again on every resume. MediaEntryActivity.onBackPressed turns it off.
            homeKeyHandler.setEnabled(true);
        }
    }
}
