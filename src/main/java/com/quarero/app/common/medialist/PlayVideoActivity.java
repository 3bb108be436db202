/*
 * Plays one video entry from the list held in MediaState and lets the user move through that list.
 * For each entry resolvePlayUrl picks a downloaded copy in mediaDir, then smallUrl, then url. A
 * popup menu offers edit, save, frame view, download, delete and share, depending on whether a
 * local copy exists. Save always goes through an FFmpeg remux into a temporary cache file; share
 * and frame view do so for non-mp4 sources. Delete and download run through MediaDataAccess, and
 * DeleteCallback and DownloadCallback call back into showCurrent, stopForDownload, showDownloaded
 * and onBackPressed. onCreate must set mediaList, currentIndex, mediaDir and titleView before
 * resolvePlayUrl and initPlayer run.
 */
package com.quarero.app.common.medialist;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaState;
import com.quarero.app.common.medialist.popup.PoiAdapter;
import com.quarero.app.common.medialist.popup.PoiItem;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.lib.ijkplayer.PlaylistNavigator;
import com.quarero.lib.ijkplayer.VideoPlayer;
import com.quarero.mkd.R;

import d.b.a.dialog.LoadingDialog;
import d.b.a.dialog.MsgDialog;
import d.b.a.media.FFmpegRunner;
import d.b.a.media.FfmpegCallback;

import app.helper.FullscreenHelper;
import app.helper.HomeKeyHandler;
import app.helper.MediaUtils;
import app.helper.MessageToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * mediaList, currentIndex, currentItem, cancelRequested and needRefresh come from
 * MediaEntryActivity and are shared with the delete and download callbacks.
 */
public class PlayVideoActivity extends MediaEntryActivity {
    private static final String TAG = "PlayVideoActivity";

    //-----------------------------------------------------------------------------------
    //properties of list
    private MediaConfig mediaHolder;
    /**
     * Taken from MediaState.isLocal(); when true the entry's url is played as is and counted as
     * a local copy.
     */
    private boolean isLocal;

    /**
     * Path or url handed to the player. It is set by resolvePlayUrl, or for local lists from the
     * entry's url, and then adjusted by applyUrlRules.
     */
    String videoUrl;
    //-----------------------------------------------------------------------------------

    private boolean isMp4;
    /**
     * Shows the current entry's name; resolvePlayUrl writes it, so it must be found before the
     * first resolvePlayUrl call.
     */
    private TextView titleView;

    /**
     * Kept so dismissConfirm can close it before a new one is built and again in onDestroy.
     */
    private MsgDialog confirmDialog;
    /**
     * Created in onCreate; passed to both batch callbacks and used for the delayed fullscreen
     * entry.
     */
    private Handler handler;

    /**
     * Stays null until initPlayer runs. The navigator skips its work while it is null, and
     * playCurrent finishes the activity in that case.
     */
    VideoPlayer player = null;
    /**
     * Chooses the popup menu: true gives edit, save, frame view and share; false gives download.
     */
    private boolean hasLocalCopy;
    /**
     * Video folder from MediaConfig, where MediaUtils.getMediaPath looks for a downloaded copy.
     */
    private String mediaDir;
    private View topBar;

    private FullscreenHelper fullscreenHelper;


    /**
     * screenshot listener
     */
    private VideoPlayer.ScreenshotListener screenshotListener = new VideoPlayer.ScreenshotListener() {
        @Override
        public void onScreenshot(Bitmap bitmap) {
            Log.d(TAG, "width:" + (bitmap == null ? "null" : bitmap.getWidth()));
            // Saving runs on its own thread.
            saveScreenshot(bitmap);
        }
    };

    /**
     * media navigator
     */
    private PlaylistNavigator navigator = new PlaylistNavigator() {
        // Clamps currentIndex into 0..size-1 before reading, e.g. size 3 and index 5 gives 2. On
        // an empty list it returns null and leaves currentItem and videoUrl unchanged. Also
        // refreshes videoUrl, the title and the share name through resolvePlayUrl.
        private synchronized MediaItem loadCurrent() {
            int size = mediaList.size();
            if (size == 0) {
                return null;
            }
            if (currentIndex < 0) {
                currentIndex = 0;
            } else if (currentIndex > size - 1) {
                currentIndex = size - 1;
            }
            // Stores the clamped entry so the delete callback and the menu actions work on what is
            // playing.
            currentItem = mediaList.get(currentIndex);
            resolvePlayUrl();
            return currentItem;
        }

        // Wraps forward: at the last index or beyond it goes to 0, e.g. size 3 at index 2 gives 0.
        private synchronized MediaItem moveNext() {
            int size = mediaList.size();
            if (currentIndex >= size - 1) {
                currentIndex = 0;
            } else {
                currentIndex++;
            }
            return loadCurrent();
        }

        // Wraps backward: at index 0 it goes to size - 1, e.g. size 3 at index 0 gives 2. On an
        // empty list this sets -1, and loadCurrent returns null before clamping.
        private synchronized MediaItem movePrevious() {
            int size = mediaList.size();
            if (currentIndex <= 0) {
                currentIndex = size - 1;
            } else {
                currentIndex--;
            }
            return loadCurrent();
        }

        @Override
        public void playPrevious() {
            // The moved-to entry is not checked; on an empty list videoUrl keeps its old value and
            // playCurrent plays that again.
            if (player != null) {
                player.reset();
                movePrevious();
                playCurrent();
            }
        }

        @Override
        public void playNext() {
            if (player != null) {
                player.reset();
                moveNext();
                playCurrent();
            }
        }
    };

    /**
     * create and configure the player
     */
    private void initPlayer() {
        // Needs videoUrl to be set already: canPlayLocally and playCurrent both read it, and
        // playCurrent at the end starts playback.
        player = new VideoPlayer(this);

        // Device play options are applied only when canPlayLocally holds.
        if (canPlayLocally()) {
            player.setPlayOptions(DeviceManager.getInstance().getPlayOptions(videoUrl));
        }

        //ui settings for player
        player.setControlsEnabled(true);
        player.initViews();

        //set screenshot listener
        player.setScreenshotListener(screenshotListener);

        //set navigator
        player.setNavigator(navigator);

        //player status listener
        player.setPlayStateListener(new VideoPlayer.PlayStateListener() {
            @Override
            public void onControlsVisibilityChanged(boolean shown) {
                // The top bar follows the player's controls.
                setTopBarVisible(shown);
            }
        });

        //prepare listener
        player.setPreparedAction(new Runnable() {
            @Override
            public void run() {
            }
        });

        //info listener
        player.setInfoListener(new VideoPlayer.InfoListener() {
            // Lives as long as this listener, which is installed once per player, so the hint
            // shows at most three times in total, not three times per entry.
            int retryCount = 0;

            @Override
            public void onInfo(int what, int extra) {
                // Reacts only to info code 701, and only for http or rtsp urls, compared
                // case-insensitively.
                if (what == 701) {
                    String lowerUrl = videoUrl.toLowerCase();
                    if (lowerUrl.startsWith("http:")
                            || lowerUrl.startsWith("rtsp:")) {
                        // the download hint is shown at most three times
                        if (retryCount < 3) {
                            retryCount++;
                            showToast(getString(R.string.download_to_mobile_phone_to_watch_more_smoothly));
                        }
                    }
                }
            }
        });

        //error listener
        player.setErrorListener(new VideoPlayer.ErrorListener() {
            @Override
            public void onError(int what, int extra) {
            }
        });

        // Plays the url resolved in onCreate.
        playCurrent();
    }

    /**
     * create options for popup menu
     *
     * @return menu list
     */
    private List<PoiItem> buildMenuItems() {
        // Ids 0 to 5 match the switch in showPopupMenu, and id 4 appears only when
        // MediaState.canDelete() is true. E.g. with a local copy and deletion allowed the menu is
        // 0, 1, 2, 4, 5; without a local copy it is 3, plus 4 when allowed.
        List<PoiItem> items = new ArrayList<>();
        if (hasLocalCopy) {
            items.add(new PoiItem(0, getString(R.string.edit)));
            items.add(new PoiItem(1, getString(R.string.save_to_phone)));
            items.add(new PoiItem(2, getString(R.string.frame_by_frame)));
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
     * delete current item
     */
    private void confirmDelete() {
        if (currentItem == null) {
            return;
        }
        // The wording depends on whether the list is local or on the recorder.
        String message = (isLocal
                ? getString(R.string.delete_video_from_phone)
                : getString(R.string.delete_video_from_recorder)) + "？";
        // Hands off to the one-argument overload from MediaEntryActivity.
        confirmDelete(message);
    }

    /**
     * delete current
     */
    @Override
    void deleteCurrent() {
        // Leaves fullscreen and stops playback before the delete starts; DeleteCallback later
        // calls showCurrent, or onBackPressed when the list is empty.
        if (player != null) {
            player.exitFullscreen();
            player.stopPlayback();
        }
        List selectedItems = new ArrayList<MediaItem>();
        selectedItems.add(currentItem);
        // Reset before each request, because DeleteCallback's onPartial reads it to tell a cancel
        // from a failure and CancelDeleteListener sets it.
        cancelRequested = false;
        // Deletes only the current entry.
        MediaDataAccess.getInstance().deleteItems(0, isLocal, selectedItems, new DeleteCallback(this, handler));
    }

    /**
     * start playing
     */
    private void playCurrent() {
        // Without a player the activity shows the empty-url toast and closes.
        if (player != null) {
            player.play(videoUrl);
        } else {
            MessageToast.makeText(this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * After a delete: plays the entry that took the deleted one's place.
     */
    @Override
    void showCurrent() {
        // Called by DeleteCallback after currentIndex and currentItem are updated; it assumes the
        // player exists and swaps its source without a new player.
        resolvePlayUrl();
        player.changeSource(videoUrl);
    }

    /**
     * Before a download: stops playback and returns where it was.
     */
    @Override
    int stopForDownload() {
        // DownloadCallback keeps this position and passes it back to showDownloaded.
        int position = player.getCurrentPosition();
        player.stopPlayback();
        return position;
    }

    /**
     * After a download: plays the entry again from position, from the downloaded copy when there
     * is one.
     */
    @Override
    void showDownloaded(int position) {
        // resolvePlayUrl runs first, so a file just saved into mediaDir becomes videoUrl and the
        // menu switches to the local-copy set.
        resolvePlayUrl();
        player.playFrom(videoUrl, position);
    }

    /**
     * file name used when sharing or saving the video
     */
    private String shareName;

    /**
     * download the current media file
     */
    private void downloadCurrent() {
        // Downloads only the current entry; DownloadCallback stops playback when it starts and
        // resumes it when it finishes.
        List selectedItems = new ArrayList<MediaItem>();
        selectedItems.add(currentItem);
        MediaDataAccess.getInstance().downloadItems(selectedItems, true, new DownloadCallback(this, handler));
    }

    /**
     * edit current video
     */
    private void openEditor() {
        // Passes videoUrl straight to the editor, without the FFmpeg copy used by save, share and
        // frame view.
        openActivity(videoUrl, true);
    }

    /**
     * loading dialog
     */
    private LoadingDialog loadingDialog;

    /**
     * dismiss the loading dialog
     */
    private void dismissLoading() {
        // Does nothing while the activity is finishing, so no dialog on a closing activity is
        // touched.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void dismissConfirm() {
        // Clears the field after dismissing, so a second call finds nothing to close.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * convert video to a more common format
     *
     * @param inputPath  input path
     * @param outputPath output
     * @param callback   callback
     */
    private void convertVideo(String inputPath, String outputPath, FfmpegCallback callback) {
        // The video stream is always copied, and audio is re-encoded to AAC only for .mov sources,
        // e.g. clip.mov gives -acodec aac and clip.avi gives -acodec copy. The extension is read
        // from videoUrl, which is the inputPath prepareTempCopy passes. "-y" lets ffmpeg overwrite
        // outputPath.
        String extension = FilenameUtils.getExtension(videoUrl);
        String audioFormat = extension.equalsIgnoreCase("mov") ? "aac" : "copy";
        FFmpegRunner.execute(
                new String[]{"-i", inputPath, "-vcodec", "copy", "-acodec", audioFormat, outputPath, "-y"},
                callback);
    }

    /**
     * open another window to handle the play
     *
     * @param path path of video
     */
    private void openActivity(String path, boolean share) {
        // share true opens VideoEditorActivity with the path under DIRECT_SHARE_VIDEO plus
        // DISPLAY_TO_SHARE; false opens VideoFrameActivity with the path under CHECK_FRAME_VIDEO.
        Intent intent = new Intent();
        if (share) {
            intent.setComponent(new ComponentName(this, VideoEditorActivity.class));
            intent.putExtra("DIRECT_SHARE_VIDEO", path);
            intent.putExtra("DISPLAY_TO_SHARE", true);
        } else {
            intent.setComponent(new ComponentName(this, VideoFrameActivity.class));
            intent.putExtra("CHECK_FRAME_VIDEO", path);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Empties and recreates cache/share, the parent of temp_cache.mp4 and of shared copies; a
     * failure is only logged.
     */
    private void resetShareDir() {
        try {
            File shareDir = FileUtils.getFile(getCacheDir().getAbsolutePath() + File.separator + "share");
            FileUtils.deleteDirectory(shareDir);
            FileUtils.forceMkdir(shareDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for each entry played, once videoUrl is chosen, so share and save follow that entry.
     */
    private void applyUrlRules() {
        if (videoUrl.startsWith("http")) {
            videoUrl = videoUrl.replaceAll(" ", "%20");
        }
        String extension = FilenameUtils.getExtension(videoUrl);
        // isMp4 decides whether share and frame view can use videoUrl directly or need the FFmpeg
        // copy.
        isMp4 = extension.equalsIgnoreCase("mp4");
        shareName = FilenameUtils.getBaseName(videoUrl) + ".mp4";
    }

    /**
     * fetch the url for playing
     */
    final void resolvePlayUrl() {
        //check for local
        try {
            // Cleared first so a local copy of the previous entry does not carry over to this one.
            hasLocalCopy = false;
            String localPath = MediaUtils.getMediaPath(mediaDir, currentItem);
            File checkFile = new File(localPath);
            // Precedence is an existing file in mediaDir, then url when smallUrl is empty,
            // otherwise smallUrl. Any exception during the lookup falls back to url.
            if (checkFile.exists()) {
                videoUrl = localPath;
                hasLocalCopy = true;
            } else if (TextUtils.isEmpty(currentItem.smallUrl)) {
                videoUrl = currentItem.url;
            } else {
                videoUrl = currentItem.smallUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
            videoUrl = currentItem.url;
        }
        // Updating the title here keeps it in step for navigator moves, deletes and downloads.
        titleView.setText(currentItem.name);
        applyUrlRules();
    }

    /**
     * copy the current file from serve to album
     */
    private void saveToAlbum() {
        // Always uses the FFmpeg temp copy, even for mp4, then copies it to DCIM/MKD/Videos under
        // shareName and asks the media scanner to index it.
        prepareTempCopy(new FileReadyCallback() {
            @Override
            public void onReady(boolean success, String path) {
                if (success) {
                    try {
                        File sharePath = FileUtils.getFile(path);
                        File saveFile = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
                                + "/MKD/Videos/" + shareName);
                        FileUtils.copyFile(sharePath, saveFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));
                        showConfirm(getString(R.string.video_saved_to_phone_album)
                                + "：\n" + saveFile.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        showToast(getString(R.string.handle_video_exception));
                    }
                } else {
                    showToast(getString(R.string.handle_video_exception));
                }
            }
        });
    }

    /**
     * save screenshot
     *
     * @param bitmap bitmap
     */
    private void saveScreenshot(final Bitmap bitmap) {
        // File work runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //get current date
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    Date date = new Date(System.currentTimeMillis());
                    String formatString = simpleDateFormat.format(date);
                    // The name is MKD_, the time formatted as yyyyMMddHHmmss, then .png.
                    String fileName = "MKD" + "_" + formatString + ".png";

                    //save
                    File file = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
                            + "/MKD/Images" + "/" + fileName);
                    // Creates DCIM/MKD/Images when it is missing.
                    FileUtils.forceMkdirParent(file);

                    // The stream is closed on every path before the result is reported.
                    boolean saved;
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // compress returning false is reported as a failure; a null bitmap throws
                        // here and reaches the catch below.
                        saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    if (saved) {
                        MediaUtils.scanFile(PlayVideoActivity.this, file);
                        showToast(getString(R.string.screenshot_has_been_saved_to_the_phone_album));
                    } else {
                        showToast(getString(R.string.screenshot_saving_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(getString(R.string.screenshot_saving_failed));
                }
            }
        }).start();
    }

    interface FileReadyCallback {
        /**
         * ready false comes with a null path.
         */
        void onReady(boolean ready, String path);
    }

    /**
     * share current video
     */
    private void shareVideo() {
        // mp4 files are shared from videoUrl; other formats are remuxed, then copied to
        // cache/share under shareName before sharing.
        if (!isMp4) {
            prepareTempCopy(new FileReadyCallback() {
                @Override
                public void onReady(boolean success, String file) {
                    if (success) {
                        try {
                            File saveFile = FileUtils.getFile(getCacheDir().getAbsolutePath() + File.separator + "share" + File.separator + shareName);
                            File sharePath = FileUtils.getFile(file);
                            FileUtils.copyFile(sharePath, saveFile);
                            shareFile(saveFile, "video/*");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast(getString(R.string.handle_video_exception));
                    }
                }
            });
        } else {
            shareFile(new File(videoUrl), "video/*");
        }
    }

    /**
     * @return true if the device settings apply, or the video is an existing local mp4 or ts file
     */
    private boolean canPlayLocally() {
        if (DeviceManager.getInstance().isOptionsForced()) {
            return true;
        }
        // http urls are ruled out before any file check, and the suffix test ignores case, e.g.
        // "/x/A.MP4" qualifies and "/x/a.mov" does not.
        if (!videoUrl.startsWith("http") && new File(videoUrl).exists()) {
            String lowerVideoUrl = videoUrl.toLowerCase();
            if (lowerVideoUrl.endsWith(".mp4")
                    || lowerVideoUrl.endsWith(".ts")) {
                return true;
            }
        }
        return false;
    }

    /**
     * convert the current video into a temporary copy in the share cache
     */
    private void prepareTempCopy(final FileReadyCallback callback) {
        // Every conversion writes to this one path, and it is deleted first so a failed run leaves
        // no earlier output behind.
        final String tempCache = getCacheDir().getAbsolutePath() + File.separator + "share/temp_cache.mp4";
        FileUtils.deleteQuietly(FileUtils.getFile(tempCache));
        convertVideo(videoUrl, tempCache, new FfmpegCallback() {

            @Override
            public void onFailure(String s) {
                Log.d(TAG, "SUCCESS with output : " + s);
                // A failed conversion reports not ready with a null path.
                callback.onReady(false, null);
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish");
                dismissLoading();
            }

            @Override
            public void onStart() {
                Log.d(TAG, "onStart");
                // The loading dialog spans the conversion and is dismissed in onFinish.
                showLoading();
            }

            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "SUCCESS with output : " + s);
                // Success hands the temp file path to the caller.
                callback.onReady(true, tempCache);
            }
        });
    }

    /**
     * start to show loading
     */
    private void showLoading() {
        if (isFinishing()) {
            return;
        }

        // Created once on first use and then reused.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, null);
        }
        loadingDialog.show();
    }


    /**
     * show confirm dialog
     *
     * @param content content
     */
    private void showConfirm(String content) {
        // Closes any earlier confirm dialog first; the new one is kept in confirmDialog so it can
        // be closed later.
        dismissConfirm();
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(content);
        builder.setConfirmButton(getString(R.string.confirm), null);
        confirmDialog = builder.create();
    }

    /**
     * set the state of top bar
     *
     * @param visible visibility
     */
    private void setTopBarVisible(final boolean visible) {
        // Posted to the UI thread, so the visibility change happens there whichever thread the
        // player calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * open frame activity for viewing
     */
    private void openFrameViewer() {
        // Same split as shareVideo: mp4 opens directly, and other formats open the converted temp
        // copy.
        if (!isMp4) {
            prepareTempCopy(new FileReadyCallback() {
                @Override
                public void onReady(boolean success, String file) {
                    if (success) {
                        openActivity(file, false);
                    } else {
                        showToast(getString(R.string.handle_video_exception));
                    }
                }
            });
        } else {
            openActivity(videoUrl, false);
        }
    }

    //-----------------------------------------------------------------------------------------------
    //UI event handling
    //-----------------------------------------------------------------------------------------------

    public synchronized void clickMore(View view) {
        try {
            // Any exception while building the menu is only logged.
            showPopupMenu(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPopupMenu(View view) {
        // Closes any popup that is already open.
        dismissPopup();
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_view, null);
        ListView listView = (ListView) contentView.findViewById(R.id.popup_list);
        List<PoiItem> items = buildMenuItems();
        PoiAdapter adapter = new PoiAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissPopup();
                // Switches on the adapter's row id, and the cases match the numbers given to
                // PoiItem in buildMenuItems.
                switch ((int) id) {
                    case 0:
                        openEditor();
                        break;
                    case 1:
                        saveToAlbum();
                        break;
                    case 2:
                        openFrameViewer();
                        break;
                    case 3:
                        downloadCurrent();
                        break;
                    case 4:
                        confirmDelete();
                        break;
                    case 5:
                        shareVideo();
                        break;
                }
            }
        });
        popupDialog = new Dialog(this);
        popupDialog.setContentView(contentView);
        Window window = popupDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is non-focusable while it is shown and copies the activity's system UI flags,
        // so showing the popup keeps the activity's bar state; focus is allowed again after show.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
        int margin = dpToPx(10);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        // Anchored top-right with x = half the anchor's width + 10dp and y = the anchor's height +
        // 10dp, e.g. a 48px button with 10dp = 30px gives x 54 and y 78.
        lp.x = view.getWidth() / 2 + margin;
        lp.y = view.getHeight() + margin;
        lp.width = dpToPx(146);
        popupDialog.show();
        popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onBackPressed() {
        // In portrait, back first tries to leave player fullscreen; the activity goes back only
        // when exitFullscreen returns false. DeleteCallback's empty-list path arrives here too.
        if (FullscreenHelper.isPortrait() && player != null && player.exitFullscreen()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * the listener for screen orientation
     *
     * @param newConfig new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

        // The helper follows the new orientation before the player is told about it.
        if (portrait) {
            if (fullscreenHelper != null) {
                fullscreenHelper.exitFullscreen();
            }
        } else {
            if (fullscreenHelper != null) {
                fullscreenHelper.enterFullscreen();
            }
        }
        if (player != null) {
            player.onOrientationChanged(portrait);
        }
        // The popup is closed on every orientation change.
        dismissPopup();
    }

    /**
     * event of the creation
     *
     * @param savedInstanceState state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeKeyHandler = HomeKeyHandler.create(this);
        setContentViewWithStatusColor(R.layout.activity_media_play_video, 0xFF000000);
        topBar = findViewById(R.id.top_bar_layout);
        titleView = (TextView) findViewById(R.id.tv_title);
        activity = this;
        mediaList = MediaState.getMediaItems();
        currentIndex = MediaState.getIndex();

        // Ends early when MediaState has no list, an empty list or index -1.
        if (mediaList == null || mediaList.size() == 0 || currentIndex == -1) {
            MessageToast.makeText(this, getString(R.string.no_video_information), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // cache/share is emptied each time the screen opens.
        resetShareDir();
        handler = new Handler();
        mediaHolder = MediaConfig.getInstance();
        // Closes when no MediaConfig is available, since mediaDir comes from it.
        if (mediaHolder == null) {
            finish();
            return;
        }
        isLocal = MediaState.isLocal();
        mediaDir = mediaHolder.getVideoPath();
        currentItem = mediaList.get(currentIndex);
        // Local lists play the entry's url as it is, with no lookup in mediaDir, and always get
        // the local-copy menu.
        if (isLocal) {
            videoUrl = currentItem.url;
            hasLocalCopy = true;
            applyUrlRules();
        } else {
            resolvePlayUrl();
        }
        fullscreenHelper = FullscreenHelper.createDefault(this);
        // Runs after videoUrl is set, because the player starts on it at once.
        initPlayer();
        // Needed for the local branch, which does not go through resolvePlayUrl.
        titleView.setText(currentItem.name);
    }

    /**
     * release all resources
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissConfirm();
        if (player != null) {
            // The player is released only after the confirm dialog is closed.
            player.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // The player is paused when the screen leaves the foreground, and the home-key handler
            // is informed.
            player.pause();
        }
        if (homeKeyHandler != null) {
            homeKeyHandler.pauseByHome();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            // Playback and home-key handling resume together.
            player.resume();
        }
        if (homeKeyHandler != null) {
            homeKeyHandler.setEnabled(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Landscape enters fullscreen 300 ms later through handler; portrait leaves fullscreen
            // at once.
            if (fullscreenHelper.isCurrentlyLandscape()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fullscreenHelper.enterFullscreen();
                    }
                }, 300);
            } else {
                fullscreenHelper.exitFullscreen();
            }
        }
    }
}
