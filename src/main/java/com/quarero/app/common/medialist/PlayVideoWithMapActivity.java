/*
 * onCreate reads the item list, the index and the GPS track from MediaState. Without a track it
 * forwards to the plain player; otherwise it draws the route with its event, start and stop
 * markers and starts the IjkVideoView. While the page is resumed, handler message 1 re-posts
 * itself every 500 ms to move the seek bar, the time text and the car marker, and message 2 hides
 * the controls after a 10 s delay. Frame viewing and sharing first remux non-MP4 sources through
 * FFmpeg into a cache file, and saving to the album always does; each of these reports back
 * through ExportCallback. Deleting hands the current item to MediaDataAccess with a
 * DeleteTaskListener, which edits this activity's list fields before onBackPressed returns them to
 * the caller.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.app.common.medialist.config.MediaState;
import com.quarero.app.common.medialist.poi.PoiInfo;
import com.quarero.app.common.medialist.popup.PoiAdapter;
import com.quarero.app.common.medialist.popup.PoiItem;
import com.quarero.app.common.storage.BaseActivity;
import com.quarero.lib.ijkplayer.IjkVideoView;
import com.quarero.mkd.R;

import d.b.a.dialog.LoadingDialog;
import d.b.a.dialog.MsgDialog;
import d.b.a.media.FfmpegCallback;
import d.b.a.media.FFmpegRunner;
import app.helper.HomeKeyHandler;
import app.helper.MessageToast;
import app.helper.MediaUtils;
import app.helper.VideoPlayerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays one recorded video next to a map of its GPS track and moves a car marker along the track
 * in step with playback. The track comes from MediaState.getTrack() and is indexed one sample per
 * second of video.
 */
public class PlayVideoWithMapActivity extends BaseActivity {
    /**
     * Set to this in onCreate and used as the Context for toasts, sharing and the delete progress
     * dialog.
     */
    Activity activity;
    /**
     * deleteVideo resets deleteCanceled to false before each batch, so an earlier cancel cannot
     * change how a later empty result is reported. DeleteTaskListener sets needRefresh, and
     * onBackPressed returns it as NEED_REFRESH.
     */
    boolean deleteCanceled, needRefresh;

    /**
     * Handles taps in the "more" menu. The cases follow the numbers used in buildMenuItems.
     */
    final class OnPopupClick implements AdapterView.OnItemClickListener {
        OnPopupClick() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PlayVideoWithMapActivity.this.dismissPopup();
            // The switch uses the id, not the position. When buildMenuItems leaves out item 3,
            // Share moves up to position 3 but keeps the number 4. Any other id does nothing.
            switch ((int) id) {
                case 0:
                    PlayVideoWithMapActivity.this.openVideoEditor();
                    return;
                case 1:
                    PlayVideoWithMapActivity.this.saveToAlbum();
                    return;
                case 2:
                    PlayVideoWithMapActivity.this.editVideoFrames();
                    return;
                case 3:
                    PlayVideoWithMapActivity.this.showDeleteConfirm();
                    return;
                case 4:
                    PlayVideoWithMapActivity.this.shareVideo();
                    return;
                default:
                    return;
            }
        }
    }

    private void editVideoFrames() {
        ExportCallback exportCallback = new ExportCallback() {
            @Override
            public void onResult(boolean succeed, String mp4File) {
                if (succeed) {
                    PlayVideoWithMapActivity.this.startVideoActivity(mp4File, false);
                } else {
                    PlayVideoWithMapActivity.this.showToast(PlayVideoWithMapActivity.this.getText(R.string.handle_video_exception).toString());
                }
            }
        };
        // An MP4 opens the frame viewer directly on videoUrl. Other containers are first remuxed,
        // and the viewer then gets the cache file.
        if (!this.isMp4) {
            prepareMp4Copy(exportCallback);
        } else {
            startVideoActivity(this.videoUrl, false);
        }
    }

    /**
     * Remuxes videoUrl into share/temp_cache.mp4 in the cache dir and reports through cb. A
     * leftover file from an earlier export is deleted first. The callback gets the cache path from
     * onSuccess.
     */
    private void prepareMp4Copy(final ExportCallback cb) {
        // All three export paths share this one file under the share directory that onCreate
        // recreates. Each new export therefore replaces the previous one, and FFmpeg's -y also
        // allows overwriting.
        String cacheFile = getCacheDir().getAbsolutePath() + File.separator + "share/temp_cache.mp4";
        File file = FileUtils.getFile(cacheFile);
        FileUtils.deleteQuietly(file);
        // The FFmpeg callbacks drive the loading dialog, showing it on onStart and hiding it on
        // onFinish. The outcome reaches cb only through onSuccess or onFailure.
        runFfmpeg(this.videoUrl, cacheFile, new FfmpegCallback() {
            @Override
            public void onFailure(String output) {
                Log.d("VideoMapActivity", "FAILURE with output : " + output);
                cb.onResult(false, null);
            }

            @Override
            public void onFinish() {
                Log.d("VideoMapActivity", "onFinish");
                PlayVideoWithMapActivity.this.dismissLoading();
            }

            @Override
            public void onStart() {
                Log.d("VideoMapActivity", "onStart");
                PlayVideoWithMapActivity.this.showLoading();
            }

            @Override
            public void onSuccess(String output) {
                Log.d("VideoMapActivity", "SUCCESS with output : " + output);
                cb.onResult(true, cacheFile);
            }
        });
    }

    /**
     * Menu ids are the numbers given to PoiItem here. Delete is offered only when
     * MediaState.canDelete().
     */
    private List<PoiItem> buildMenuItems() {
        List<PoiItem> items = new ArrayList<>();
        items.add(new PoiItem(0, getText(R.string.edit).toString()));
        items.add(new PoiItem(1, getText(R.string.save_to_phone).toString()));
        items.add(new PoiItem(2, getText(R.string.frame_by_frame).toString()));
        if (MediaState.canDelete()) {
            items.add(new PoiItem(3, getText(R.string.delete).toString()));
        }
        items.add(new PoiItem(4, getText(R.string.share).toString()));
        return items;
    }

    private void showDeleteConfirm() {
        if (this.currentItem == null) {
            return;
        }
        // Nothing happens without a current item. The wording depends on whether MediaState marks
        // the media as local or as stored on the recorder.
        String dialogMessage = getText(MediaState.isLocal() ? R.string.delete_video_from_phone : R.string.delete_video_from_recorder).toString();
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(dialogMessage);
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlayVideoWithMapActivity.this.deleteVideo();
                dialog.dismiss();
            }
        });
        builder.updateVisibility().show();
    }

    private void runFfmpeg(String source, String target, FfmpegCallback callback) {
        String ext = FilenameUtils.getExtension(this.videoUrl);
        // Video is copied without re-encoding. Audio is also copied, except when the extension is
        // mov, where it is encoded to AAC. The extension is read from videoUrl rather than from
        // source; in this file the two are always the same.
        FFmpegRunner.execute(new String[]{"-i", source, "-vcodec", "copy", "-acodec", ext.equalsIgnoreCase("mov") ? "aac" : "copy", target, "-y"}, callback);
    }

    private void deleteVideo() {
        // Playback is paused before the batch starts so the file is not being read while it is
        // removed.
        if (this.videoView.isPlaying()) {
            this.videoView.pause();
        }
        List<MediaItem> deleteList = new ArrayList<>();
        // The batch holds only the item currently shown. DeleteTaskListener gets the handler that
        // was created in onCreate.
        deleteList.add(this.currentItem);
        this.deleteCanceled = false;
        MediaDataAccess mda = MediaDataAccess.getInstance();
        mda.deleteItems(0, MediaState.isLocal(), deleteList, new DeleteTaskListener(this, this.handler));
    }

    private void updateSeekProgress() {
        // The seek bar runs from 0 to 100. Example: 30000 ms into a 120000 ms video gives 25.
        int progress = (int) ((this.videoView.getCurrentPosition() * 100.0f) / ((float) this.duration));
        this.seekBar.setProgress(progress);
    }

    /**
     * Called by the 500 ms handler tick when not seeking. It maps the playback position to one
     * track sample per second and places the car marker there, or part of the way to the next
     * sample.
     */
    private void updateCarPosition() {
        if (this.points == null) {
            return;
        }
        // The options are created once and reused for every update. The centre anchor makes the
        // icon turn around its middle.
        if (this.carMarkerOptions == null) {
            this.carMarkerOptions = new MarkerOptions();
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_car_pos);
            this.carMarkerOptions.icon(descriptor);
            this.carMarkerOptions.anchor(0.5f, 0.5f);
        }
        int currentMs = this.videoView.getCurrentPosition();
        // Rounding maps 1499 ms to 1 and 1500 ms to 2, and 0 ms stays 0. Any position strictly
        // between 0 and 1000 ms, such as 300 ms, is forced to 1 instead of rounding to 0.
        int currentSeconds = (currentMs <= 0 || currentMs >= 1000) ? Math.round(currentMs / 1000.0f) : 1;
        LatLng carPos = null;
        float carAngle = 0.0f;
        float carSpeed = 0.0f;
        Log.d("VideoMapActivity", "pos:" + currentSeconds);
        // A second outside the track, or an inactive sample, leaves the marker, the dashboards and
        // lastSegment unchanged.
        if (currentSeconds >= 0 && currentSeconds < this.points.size()) {
            PoiInfo poi = this.points.get(currentSeconds);
            if (!poi.active) {
                return;
            }
            // Still on the same sample while playing: step the car half-way towards the next sample per tick
            if (this.lastSegment == currentSeconds) {
                int segmentIndex = currentSeconds + 1;
                if (segmentIndex < this.points.size() && this.videoView.isPlaying()) {
                    this.stepCount++;
                    // Both ends are converted from GPS into the map's coordinate system, as every
                    // point drawn on this map is.
                    LatLng fromLatLng = this.coordConverter.from(CoordinateConverter.CoordType.GPS).coord(new LatLng(poi.latitude, poi.longitude)).convert();
                    PoiInfo nextPoi = this.points.get(segmentIndex);
                    if (!nextPoi.active) {
                        return;
                    }
                    LatLng toLatLng = this.coordConverter.from(CoordinateConverter.CoordType.GPS).coord(new LatLng(nextPoi.latitude, nextPoi.longitude)).convert();
                    // Trace: the first tick in a new second takes the fallback below and sets
                    // stepCount to 0. The next tick in that second raises stepCount to 1, giving
                    // fraction 0.5, which is the midpoint. A third tick gives 1.0, which is the
                    // next sample, and the clamp holds it there. Because lastSegment starts at -1,
                    // the very first call always takes the fallback.
                    double fraction = this.stepCount * 0.5f;
                    if (fraction >= 1.0d) {
                        fraction = 1.0d;
                    } else if (fraction <= -1.0d) {
                        fraction = -1.0d;
                    }
                    double latAddNum = (toLatLng.latitude - fromLatLng.latitude) * fraction;
                    double lngAddNum = (toLatLng.longitude - fromLatLng.longitude) * fraction;
                    double latVal = fromLatLng.latitude + latAddNum;
                    double lngVal = fromLatLng.longitude + lngAddNum;
                    carPos = new LatLng(latVal, lngVal);
                    // The heading is the mean of both samples, subtracted from 360. Example: 80
                    // and 100 average to 90, giving a rotation of 270. Speed is averaged the same
                    // way.
                    carAngle = 360.0f - ((poi.angle + nextPoi.angle) * 0.5f);
                    carSpeed = (poi.speed + nextPoi.speed) * 0.5f;
                }
            }
            // The car sits exactly on the sample whenever no interpolation happened: on a new
            // second, while paused, or on the last sample.
            if (carPos == null) {
                carPos = this.coordConverter.from(CoordinateConverter.CoordType.GPS).coord(new LatLng(poi.latitude, poi.longitude)).convert();
                carAngle = 360.0f - poi.angle;
                carSpeed = poi.speed;
                this.stepCount = 0;
            }
            this.lastSegment = currentSeconds;
            this.carMarkerOptions.position(carPos);
            this.carMarkerOptions.rotateAngle(carAngle);
            // The marker is added to the map only once. After that, its options are replaced in
            // place.
            if (this.carMarker == null) {
                this.carMarker = this.aMap.addMarker(this.carMarkerOptions);
            } else {
                this.carMarker.setMarkerOptions(this.carMarkerOptions);
            }
            // The speed dial gets the interpolated speed. The time label and the compass use only
            // the current sample, and the compass gets the raw angle rather than 360 minus it.
            this.speedDashboard.setTargetSpeed(carSpeed);
            this.mapTimeLabel.setText(poi.date);
            this.compressDashboard.setAngle(poi.angle);
        }
    }

    private void updateTimeText() {
        this.currentTimeView.setText(formatTime(this.videoView.getCurrentPosition()));
    }

    private void shareFile(File file) {
        // The authority string has to match the FileProvider that the app declares; otherwise
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this.activity, "com.quarero.mkd", file);
        ShareCompat.IntentBuilder intent = ShareCompat.IntentBuilder.from(this.activity);
        intent.setType("video/*");
        intent.setStream(uri);
        // The receiving app can read the content URI.
        startActivity(intent.createChooserIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private int dpToPx(int dp) {
        // Adding 0.5 rounds to the nearest pixel. Example: density 2.75 and 10 dp give 27.5 + 0.5,
        // which truncates to 28.
        return (int) ((getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    private void openVideoEditor() {
        startVideoActivity(this.videoUrl, true);
    }

    private String formatTime(long pos) {
        // Hours are shown only when present. Example: 3725000 ms gives 01:02:05, and 125000 ms
        // gives 02:05. A negative duration such as -1 divides to 0 and shows 00:00.
        int seconds = (int) (pos / 1000);
        int sec = seconds % 60;
        int min = (seconds / 60) % 60;
        int hour = seconds / 3600;
        return hour > 0 ? String.format("%02d:%02d:%02d", hour, min, sec) : String.format("%02d:%02d", min, sec);
    }

    private byte[] readAsset(String name) {
        try {
            InputStream is = getResources().getAssets().open(name);
            // The buffer is sized from available(). On an IOException the method returns an empty
            // array, which loadMapStyle treats as a missing style.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    private void hideControls() {
        // Any pending auto-hide message is dropped, so a hide that was already scheduled cannot
        // fire later.
        this.handler.removeMessages(2);
        // The views keep their layout space, so nothing reflows.
        this.controlBar.setVisibility(View.INVISIBLE);
        this.dashboardIcon.setVisibility(View.INVISIBLE);
        this.snapshotIcon.setVisibility(View.INVISIBLE);
    }

    private void hideDashboards() {
        this.speedDashboard.setVisibility(View.INVISIBLE);
        this.compressDashboard.setVisibility(View.INVISIBLE);
        this.timeView.setVisibility(View.INVISIBLE);
    }

    private void dismissLoading() {
        // Does nothing once the activity is finishing. This matches showLoading, since FFmpeg
        // callbacks may arrive after the page has closed.
        if (isFinishing()) {
            return;
        }
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * The reference is cleared after dismissal, so showPopupMenu always builds a fresh dialog.
     */
    private synchronized void dismissPopup() {
        if (this.popupDialog != null && this.popupDialog.isShowing()) {
            this.popupDialog.dismiss();
            this.popupDialog = null;
        }
    }

    private void dismissInfoDialog() {
        if (this.infoDialog != null && this.infoDialog.isShowing()) {
            this.infoDialog.dismiss();
            this.infoDialog = null;
        }
    }

    /**
     * Only the speed dial's visibility counts. showDashboards and hideDashboards always switch
     * both dials together.
     */
    private boolean isDashboardShown() {
        return this.speedDashboard.getVisibility() == View.VISIBLE;
    }

    /**
     * share=true opens the editor in direct-share mode, and false opens the frame viewer.
     */
    private void startVideoActivity(String videoFile, boolean share) {
        Intent intent = new Intent();
        if (share) {
            intent.setClass(this, VideoEditorActivity.class);
            intent.putExtra("DIRECT_SHARE_VIDEO", videoFile);
            intent.putExtra("DISPLAY_TO_SHARE", true);
        } else {
            intent.setClass(this, VideoFrameActivity.class);
            intent.putExtra("CHECK_FRAME_VIDEO", videoFile);
        }
        // NEW_TASK lets the editor or frame viewer start even when called from the FFmpeg result
        // callback.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void resetShareDir() {
        try {
            // The share directory is emptied and recreated on every launch, so share copies and
            // the temp cache do not build up. Failures are only logged.
            File cacheDir = FileUtils.getFile(getCacheDir().getAbsolutePath() + File.separator + "share");
            FileUtils.deleteDirectory(cacheDir);
            FileUtils.forceMkdir(cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void addStartEndMarkers() {
        // The start and stop markers use the raw first and last samples, whether active or not.
        // The loop in onCreate only changes which values it reads, not the list itself.
        PoiInfo startPoi = this.points.get(0);
        MarkerOptions options = new MarkerOptions();
        LatLng startPos = this.coordConverter.from(CoordinateConverter.CoordType.GPS).coord(new LatLng(startPoi.latitude, startPoi.longitude)).convert();
        options.position(startPos);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_start));
        options.anchor(0.5f, 0.5f);
        this.aMap.addMarker(options);
        PoiInfo stopPoi = this.points.get(this.points.size() - 1);
        MarkerOptions options2 = new MarkerOptions();
        LatLng stopPos = this.coordConverter.from(CoordinateConverter.CoordType.GPS).coord(new LatLng(stopPoi.latitude, stopPoi.longitude)).convert();
        options2.position(stopPos);
        options2.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_stop));
        options2.anchor(0.5f, 0.5f);
        this.aMap.addMarker(options2);
    }

    interface ExportCallback {
        void onResult(boolean succeed, String mp4File);
    }

    /**
     * The video's base name with an .mp4 extension, for example clip.mov becomes clip.mp4. It
     * names both the share copy and the album copy.
     */
    private String shareFileName;
    List<MediaItem> mediaItems;
    MediaItem currentItem;
    int currentIndex;
    /**
     * One sample per second of video, taken from MediaState. It is handed back to MediaState
     * before fullscreen starts.
     */
    private List<PoiInfo> points;
    MarkerOptions carMarkerOptions;
    Marker carMarker;
    private CoordinateConverter coordConverter;
    private boolean isMp4;
    private MapView mapView;
    private AMap aMap;
    private IjkVideoView videoView;
    private View controlLayout;
    private View controlBar;
    private SpeedDashboard speedDashboard;
    private CompressDashboard compressDashboard;
    private View dashboardIcon;
    private ImageButton playPauseButton;
    private TextView titleText;
    private TextView mapTimeLabel;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View snapshotIcon;
    private View timeView;
    private View snapAnimView;
    private View snapLayout;
    private ImageView snapImage;
    private Animation snapAnimation;
    public HomeKeyHandler homeKeyHandler;
    private Handler handler;
    private boolean paused = false;
    private boolean seeking = false;
    /**
     * Starts at 1, so progress and seek arithmetic never divide by zero before onPrepared sets the
     * real length.
     */
    private long duration = 1;
    /**
     * The event marker whose info window was last opened. A tap on the map closes that window.
     */
    private Marker selectedMarker;
    /**
     * Covers every drawn track point. clickMapReset reuses it to re-fit the camera.
     */
    private LatLngBounds bounds;
    private String videoUrl;
    private String videoName;
    private LoadingDialog loadingDialog;
    private MessageToast toast;
    private Dialog popupDialog;
    private MsgDialog infoDialog;
    /**
     * Interpolation state for updateCarPosition: lastSegment is the second placed on the previous
     * tick, and stepCount counts ticks spent within it.
     */
    private int lastSegment = -1;
    private int stepCount = 1;
    /**
     * Posted 2 s after the snapshot flash ends to hide the thumbnail.
     */
    private Runnable hideSnapRunnable = new Runnable() {
        @Override
        public void run() {
            PlayVideoWithMapActivity.this.snapLayout.setVisibility(View.GONE);
        }
    };

    private void loadMapStyle() {
        byte[] styleData = readAsset("style.data");
        byte[] styleExtraData = readAsset("style_extra.data");
        // The custom style is applied only when both assets were read and are non-empty. Otherwise
        // the default style stays.
        if (styleData.length != 0 && styleExtraData.length != 0) {
            CustomMapStyleOptions mapStyleOptions = new CustomMapStyleOptions();
            mapStyleOptions.setEnable(true);
            mapStyleOptions.setStyleData(styleData);
            mapStyleOptions.setStyleExtraData(styleExtraData);
            this.aMap.setCustomMapStyle(mapStyleOptions);
        }
    }

    private void shareVideo() {
        ExportCallback exportCallback = new ExportCallback() {
            @Override
            public void onResult(boolean succeed, String mp4File) {
                if (succeed) {
                    try {
                        // The converted cache file is copied to share/<shareFileName>, so the
                        // receiving app sees the source's base name with .mp4. A copy failure is
                        // only logged.
                        File shareFile = FileUtils.getFile(PlayVideoWithMapActivity.this.getCacheDir().getAbsolutePath() + File.separator + "share" + File.separator + PlayVideoWithMapActivity.this.shareFileName);
                        FileUtils.copyFile(FileUtils.getFile(mp4File), shareFile);
                        PlayVideoWithMapActivity.this.shareFile(shareFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    PlayVideoWithMapActivity.this.showToast(PlayVideoWithMapActivity.this.getText(R.string.handle_video_exception).toString());
                }
            }
        };
        if (!this.isMp4) {
            prepareMp4Copy(exportCallback);
        } else {
            // An MP4 is shared straight from videoUrl, with no copy.
            shareFile(new File(this.videoUrl));
        }
    }

    private void showControlsTemporarily() {
        showControls();
        // showControls first removes any pending hide, so repeated calls restart the 10 s
        // countdown instead of stacking timers.
        this.handler.sendEmptyMessageDelayed(2, 10000L);
    }

    private void showControls() {
        this.handler.removeMessages(2);
        this.controlBar.setVisibility(View.VISIBLE);
        this.dashboardIcon.setVisibility(View.VISIBLE);
        this.snapshotIcon.setVisibility(View.VISIBLE);
    }

    private void showDashboards() {
        this.speedDashboard.setVisibility(View.VISIBLE);
        this.compressDashboard.setVisibility(View.VISIBLE);
        this.timeView.setVisibility(View.INVISIBLE);
    }

    private void showLoading() {
        if (isFinishing()) {
            return;
        }
        if (this.loadingDialog == null) {
            // Created once and then reused for each FFmpeg run.
            this.loadingDialog = new LoadingDialog(this, null);
        }
        this.loadingDialog.show();
    }

    private void showPopupMenu(View anchor) {
        dismissPopup();
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_view, null);
        ListView list = (ListView) contentView.findViewById(R.id.popup_list);
        List<PoiItem> items = buildMenuItems();
        list.setAdapter(new PoiAdapter(items));
        list.setOnItemClickListener(new OnPopupClick());
        this.popupDialog = new Dialog(this);
        this.popupDialog.setContentView(contentView);
        Window window = this.popupDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With the copied system UI flags, FLAG_NOT_FOCUSABLE lets the dialog appear
        // without changing the activity's system bars. The flag is cleared after show so the list
        // can take input.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
        // x and y are offsets from the top-right corner.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        // Example: on a 96 px wide anchor at density 2, x is 48 + 20 = 68 px and y is the anchor
        // height + 20 px.
        params.x = (anchor.getWidth() / 2) + dpToPx(10);
        params.y = anchor.getHeight() + dpToPx(10);
        params.width = dpToPx(146);
        this.popupDialog.show();
        this.popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void showInfoDialog(String info) {
        // Any previous info dialog is dismissed and replaced, so infoDialog holds at most one.
        dismissInfoDialog();
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(info);
        builder.setConfirmButton(getText(R.string.confirm).toString(), null);
        this.infoDialog = builder.create();
    }

    final void showToast(final String text) {
        // Called from the snapshot worker thread and from delete callbacks, so the work is moved
        // to the UI thread. The previous toast is cancelled so a new message replaces it at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (PlayVideoWithMapActivity.this.toast != null) {
                    PlayVideoWithMapActivity.this.toast.cancel();
                    PlayVideoWithMapActivity.this.toast = null;
                }
                PlayVideoWithMapActivity.this.toast = MessageToast.makeText(PlayVideoWithMapActivity.this.activity, text, Toast.LENGTH_SHORT);
                PlayVideoWithMapActivity.this.toast.show();
            }
        });
    }

    private void takeSnapshot() {
        // The frame is captured and saved on a worker thread. If no frame comes back, compress
        // fails inside saveScreenshot and the failure toast is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = PlayVideoWithMapActivity.this.videoView.captureFrame();
                if (bitmap != null) {
                    PlayVideoWithMapActivity.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlayVideoWithMapActivity.this.snapImage.setImageBitmap(bitmap);
                        }
                    });
                }
                PlayVideoWithMapActivity.this.saveScreenshot(bitmap);
            }
        }).start();
    }

    private void saveToAlbum() {
        ExportCallback exportCallback = new ExportCallback() {
            @Override
            public void onResult(boolean succeed, String mp4File) {
                if (succeed) {
                    try {
                        File srcFile = FileUtils.getFile(mp4File);
                        // The video is always remuxed to the cache first, even when it is already
                        // MP4. It is then copied into DCIM/MKD/Videos under shareFileName.
                        File cacheFile = FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/MKD/Videos/" + PlayVideoWithMapActivity.this.shareFileName);
                        FileUtils.copyFile(srcFile, cacheFile);
                        Uri uri = Uri.fromFile(cacheFile);
                        // The scanner broadcast makes the new file appear in gallery apps.
                        PlayVideoWithMapActivity.this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                        PlayVideoWithMapActivity.this.showInfoDialog(PlayVideoWithMapActivity.this.getText(R.string.video_saved_to_phone_album) + "：\n" + cacheFile.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        PlayVideoWithMapActivity.this.showToast(PlayVideoWithMapActivity.this.getText(R.string.handle_video_exception).toString());
                    }
                } else {
                    PlayVideoWithMapActivity.this.showToast(PlayVideoWithMapActivity.this.getText(R.string.handle_video_exception).toString());
                }
            }
        };
        prepareMp4Copy(exportCallback);
    }

    private void saveScreenshot(Bitmap bmp) {
        try {
            // The name has a 14-digit timestamp down to the second. Two snapshots taken in the
            // same second share a name, and the second one overwrites the first.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            Date nowTime = new Date(System.currentTimeMillis());
            String timeString = format.format(nowTime);
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/MKD/Images/" + ("MKD_" + timeString + ".png");
            File file = FileUtils.getFile(filePath);
            FileUtils.forceMkdirParent(file);
            // The stream is closed on every path before the result is reported.
            boolean saved;
            try (FileOutputStream out = new FileOutputStream(file)) {
                saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (saved) {
                MediaUtils.scanFile(this, file);
                showToast(getText(R.string.screenshot_has_been_saved_to_the_phone_album).toString());
            } else {
                showToast(getText(R.string.screenshot_saving_failed).toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showToast(getText(R.string.screenshot_saving_failed).toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code from clickFullscreen. The landscape player returns whether
        // dashboards were shown and where playback stopped; it returns no data when it had no url.
        if (requestCode == 100 && data != null) {
            // Without "dash" the dashboards are shown. Without "pos" the position stays where it
            // was.
            boolean fullScreenDashboard = data.getBooleanExtra("dash", true);
            if (fullScreenDashboard) {
                showDashboards();
            } else {
                hideDashboards();
            }
            int fullScreenPosition = data.getIntExtra("pos", -1);
            if (fullScreenPosition != -1) {
                this.videoView.seekTo(fullScreenPosition);
                showControlsTemporarily();
            }
        }
    }

    public void clickFullscreen(View view) {
        // The intent carries only the url, the position and the dashboard state. The track goes
        // through MediaState.setTrack, and request code 100 is matched in onActivityResult.
        Intent intent = new Intent(PlayVideoWithMapActivity.this, PlayVideoLandActivity.class);
        intent.putExtra("url", PlayVideoWithMapActivity.this.videoUrl);
        intent.putExtra("pos", PlayVideoWithMapActivity.this.videoView.getCurrentPosition());
        intent.putExtra("dash", PlayVideoWithMapActivity.this.isDashboardShown());
        MediaState.setTrack(PlayVideoWithMapActivity.this.points);
        PlayVideoWithMapActivity.this.startActivityForResult(intent, 100);
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickMapReset(View view) {
        if (this.bounds != null) {
            // The bearing is animated back to north, and the camera is then moved to fit the route
            // with 50 px padding.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(this.bounds, 50);
            this.aMap.animateCamera(CameraUpdateFactory.changeBearing(0.0f));
            this.aMap.moveCamera(update);
        }
    }

    public void clickPlayPause(View view) {
        ImageView imageView = (ImageView) view;
        // The icon shows the action available next: the play icon while paused, the stop icon
        // while playing.
        if (PlayVideoWithMapActivity.this.videoView.isPlaying()) {
            imageView.setImageResource(R.drawable.map_play_icon);
            PlayVideoWithMapActivity.this.videoView.pause();
        } else {
            imageView.setImageResource(R.drawable.map_stop_icon);
            PlayVideoWithMapActivity.this.videoView.start();
        }
        showControlsTemporarily();
    }

    public void clickDashboard(View view) {
        if (isDashboardShown()) {
            hideDashboards();
        } else {
            PlayVideoWithMapActivity.this.showDashboards();
        }
    }

    public void clickSnapshot(View view) {
        PlayVideoWithMapActivity.this.takeSnapshot();
        // The flash view is shown before the animation starts. SnapAnimationListener hides it
        // again when the animation ends.
        PlayVideoWithMapActivity.this.snapAnimView.setVisibility(View.VISIBLE);
        PlayVideoWithMapActivity.this.snapAnimView.startAnimation(PlayVideoWithMapActivity.this.snapAnimation);
    }

    public void clickMore(View view) {
        // Errors while building the popup are logged, and the tap is ignored.
        try {
            PlayVideoWithMapActivity.this.showPopupMenu(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class SnapAnimationListener implements Animation.AnimationListener {
        SnapAnimationListener() {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            PlayVideoWithMapActivity.this.snapLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            PlayVideoWithMapActivity.this.snapAnimView.setAnimation(null);
            PlayVideoWithMapActivity.this.snapAnimView.setVisibility(View.GONE);
            // Earlier hide callbacks are removed first, so each new snapshot keeps its thumbnail
            // for a full 2 s.
            PlayVideoWithMapActivity.this.handler.removeCallbacks(PlayVideoWithMapActivity.this.hideSnapRunnable);
            PlayVideoWithMapActivity.this.handler.postDelayed(PlayVideoWithMapActivity.this.hideSnapRunnable, 2000L);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    class ControlLayoutListener implements View.OnClickListener {
        ControlLayoutListener() {
        }

        @Override
        public void onClick(View v) {
            // A tap shows hidden controls for 10 s, otherwise it hides them.
            if (View.INVISIBLE == PlayVideoWithMapActivity.this.controlBar.getVisibility()) {
                PlayVideoWithMapActivity.this.showControlsTemporarily();
            } else {
                PlayVideoWithMapActivity.this.hideControls();
            }
        }
    }

    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        boolean wasPlaying = false;

        SeekBarChangeListener() {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                Log.d("VideoMapActivity", "OnPregress changed:" + progress + ", fromUser:" + fromUser);
                // Example: progress 25 on a 120000 ms video seeks to 30000 ms.
                int pos = (int) (((seekBar.getProgress() + 0.0f) / 100.0f) * ((float) PlayVideoWithMapActivity.this.duration));
                PlayVideoWithMapActivity.this.videoView.seekTo(pos);
                PlayVideoWithMapActivity.this.updateTimeText();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            PlayVideoWithMapActivity.this.showControls();
            // seeking stops the tick from overwriting the bar and the car while the user drags.
            // Playback is paused and wasPlaying remembers whether to restart it.
            PlayVideoWithMapActivity.this.seeking = true;
            if (PlayVideoWithMapActivity.this.videoView.isPlaying()) {
                this.wasPlaying = true;
                PlayVideoWithMapActivity.this.videoView.pause();
                PlayVideoWithMapActivity.this.playPauseButton.setImageResource(R.drawable.map_play_icon);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            PlayVideoWithMapActivity.this.showControlsTemporarily();
            PlayVideoWithMapActivity.this.seeking = false;
            // The final seek is repeated from the bar's position. Playback resumes only if it was
            // running when the drag began.
            int pos = (int) (((seekBar.getProgress() + 0.0f) / 100.0f) * ((float) PlayVideoWithMapActivity.this.duration));
            PlayVideoWithMapActivity.this.videoView.seekTo(pos);
            PlayVideoWithMapActivity.this.updateTimeText();
            if (this.wasPlaying) {
                this.wasPlaying = false;
                PlayVideoWithMapActivity.this.videoView.start();
                PlayVideoWithMapActivity.this.playPauseButton.setImageResource(R.drawable.map_stop_icon);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.homeKeyHandler = HomeKeyHandler.create(this);
        setContentViewWithStatusColor(R.layout.activity_play_video_with_map, Color.BLACK);
        this.activity = this;
        this.mediaItems = MediaState.getMediaItems();
        // With no items the page closes at once, before any view or handler is set up.
        if (this.mediaItems == null || this.mediaItems.size() == 0) {
            MessageToast.makeText(this, getText(R.string.no_video_information), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        resetShareDir();
        this.points = MediaState.getTrack();
        // MediaState.getIndex() is used as the index of the item to play in mediaItems.
        this.currentIndex = MediaState.getIndex();
        this.currentItem = this.mediaItems.get(this.currentIndex);
        this.videoUrl = this.currentItem.url;
        this.videoName = this.currentItem.name;
        String ext = FilenameUtils.getExtension(this.videoUrl);
        this.isMp4 = ext.equalsIgnoreCase("mp4");
        // The export name keeps the base name and forces .mp4, whatever the source extension.
        this.shareFileName = FilenameUtils.getBaseName(this.videoUrl) + ".mp4";
        // Without GPS samples the plain player is opened instead, and its result goes to this
        // page's caller. The 0,0 transition hides the switch.
        if (this.points == null || this.points.size() == 0) {
            Intent intent = new Intent(this, PlayVideoActivity.class);
            intent.putExtra("url", this.videoUrl);
            intent.putExtra("name", this.videoName);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        this.coordConverter = new CoordinateConverter(this);
        // Message 1 is the 500 ms progress tick, and message 2 auto-hides the controls.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // While paused, the tick is not re-posted; onResume restarts it. During a
                        // seek only the time text is refreshed.
                        if (!PlayVideoWithMapActivity.this.paused) {
                            if (!PlayVideoWithMapActivity.this.seeking) {
                                PlayVideoWithMapActivity.this.updateSeekProgress();
                                PlayVideoWithMapActivity.this.updateCarPosition();
                            }
                            PlayVideoWithMapActivity.this.updateTimeText();
                            PlayVideoWithMapActivity.this.handler.sendEmptyMessageDelayed(1, 500L);
                            break;
                        } else {
                            return false;
                        }
                    case 2:
                        if (PlayVideoWithMapActivity.this.controlBar.getVisibility() == View.VISIBLE) {
                            PlayVideoWithMapActivity.this.hideControls();
                            break;
                        }
                        break;
                }
                return false;
            }
        });
        this.timeView = findViewById(R.id.time_view);
        this.mapTimeLabel = (TextView) findViewById(R.id.map_time_label);
        this.videoView = (IjkVideoView) findViewById(R.id.video_view);
        this.videoView.initVideoView();
        this.controlLayout = findViewById(R.id.ctl_view);
        this.controlBar = findViewById(R.id.control_bar);
        this.speedDashboard = (SpeedDashboard) findViewById(R.id.speed_dashboard);
        this.compressDashboard = (CompressDashboard) findViewById(R.id.compress_dashboard);
        this.dashboardIcon = findViewById(R.id.dashboard_icon);
        this.playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);
        this.titleText = (TextView) findViewById(R.id.map_title_name);
        this.titleText.setText(this.videoName);
        this.currentTimeView = (TextView) findViewById(R.id.current_time);
        this.seekBar = (SeekBar) findViewById(R.id.map_video_seekbar);
        this.totalTimeView = (TextView) findViewById(R.id.total_time);
        this.snapshotIcon = findViewById(R.id.snapshot_icon);
        this.snapAnimView = findViewById(R.id.snap_anim);
        this.snapLayout = findViewById(R.id.snap_layout);
        this.snapImage = (ImageView) findViewById(R.id.snap_image);
        this.snapAnimation = new AlphaAnimation(0.95f, 0.0f);
        this.snapAnimation.setFillAfter(true);
        this.snapAnimation.setDuration(800L);
        this.snapAnimation.setAnimationListener(new SnapAnimationListener());
        this.controlLayout.setOnClickListener(new ControlLayoutListener());
        this.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
        this.videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // A reported length of 0 becomes -1, so it is never used as a zero divisor.
                PlayVideoWithMapActivity.this.duration = mp.getDuration();
                if (PlayVideoWithMapActivity.this.duration == 0) {
                    PlayVideoWithMapActivity.this.duration = -1;
                }
                String durationText = PlayVideoWithMapActivity.this.formatTime(PlayVideoWithMapActivity.this.duration);
                PlayVideoWithMapActivity.this.totalTimeView.setText(durationText);
                PlayVideoWithMapActivity.this.videoView.start();
                PlayVideoWithMapActivity.this.playPauseButton.setImageResource(R.drawable.map_stop_icon);
                // Playback starts as soon as the player is prepared. The controls then show for 10
                // s.
                PlayVideoWithMapActivity.this.showControlsTemporarily();
            }
        });
        this.videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer player) {
                PlayVideoWithMapActivity.this.playPauseButton.setImageResource(R.drawable.map_play_icon);
                PlayVideoWithMapActivity.this.showControls();
            }
        });
        this.videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer player, int what, int extra) {
                MessageToast.makeText(PlayVideoWithMapActivity.this, PlayVideoWithMapActivity.this.getText(R.string.playback_encountered_an_error) + "！", Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled by this listener.
                return true;
            }
        });
        this.mapView = (MapView) findViewById(R.id.map_view);
        this.mapView.onCreate(savedInstanceState);
        this.aMap = this.mapView.getMap();
        this.aMap.setMapType(1);
        this.aMap.getUiSettings().setZoomControlsEnabled(false);
        loadMapStyle();
        PolylineOptions lp = new PolylineOptions();
        // Every sample becomes a polyline point, and every point widens the camera bounds.
        lp.color(Color.parseColor("#FF9539"));
        lp.width(20.0f);
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        BitmapDescriptor eventIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_event);
        // Inactive points reuse the last active point, whose event marker is then not drawn again
        PoiInfo lastActivePoi = null;
        for (PoiInfo poi : this.points) {
            if (poi.active) {
                lastActivePoi = poi;
            } else if (lastActivePoi != null) {
                poi = lastActivePoi;
                poi.event = false;
            }
            LatLng latLng = this.coordConverter.from(CoordinateConverter.CoordType.GPS).coord(new LatLng(poi.latitude, poi.longitude)).convert();
            boundsBuilder.include(latLng);
            lp.add(latLng);
            // An event marker shows its sample's coordinates, angle, speed and time in the info
            // window.
            if (poi.event) {
                MarkerOptions markerLp = new MarkerOptions();
                markerLp.icon(eventIcon);
                markerLp.anchor(0.5f, 1.0f);
                markerLp.position(latLng);
                markerLp.title(getText(R.string.detailed_information).toString()).snippet(getText(R.string.longitude) + "：" + poi.longitude + "\n" + getText(R.string.latitude) + "：" + poi.latitude + "\n" + getText(R.string.angle) + "：" + poi.angle + "\n" + getText(R.string.speed) + "：" + poi.speed + "km/h\n" + getText(R.string.time) + "：" + poi.date);
                this.aMap.addMarker(markerLp);
            }
        }
        this.aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                PlayVideoWithMapActivity.this.selectedMarker = marker;
                if (marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                    return true;
                }
                marker.showInfoWindow();
                return true;
            }
        });
        this.aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                if (PlayVideoWithMapActivity.this.selectedMarker != null && PlayVideoWithMapActivity.this.selectedMarker.isInfoWindowShown()) {
                    PlayVideoWithMapActivity.this.selectedMarker.hideInfoWindow();
                    PlayVideoWithMapActivity.this.selectedMarker = null;
                }
            }
        });
        this.aMap.addPolyline(lp);
        addStartEndMarkers();
        this.bounds = boundsBuilder.build();
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(this.bounds, 50);
        this.aMap.moveCamera(update);
        // The player helper is applied before the path is set, and preparation then leads to
        // onPrepared.
        VideoPlayerHelper.setupPlayer(this.videoView, this.videoUrl);
        this.videoView.setVideoPath(this.videoUrl);
        Log.d("VideoMapActivity", "Playing URL:" + this.videoUrl);
    }

    @Override
    protected void onDestroy() {
        // videoView and mapView may be null because onCreate can finish early.
        super.onDestroy();
        dismissInfoDialog();
        if (this.videoView != null) {
            this.videoView.stopPlayback();
            this.videoView.release(true);
        }
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }

    private boolean resumeOnStart = false;

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
        if (this.videoView != null && this.videoView.isPlaying()) {
            this.videoView.pause();
            // resumeOnStart records that playback was running, so onResume restarts only video
            // that the pause interrupted.
            this.resumeOnStart = true;
        }
        if (this.mapView != null) {
            this.mapView.onPause();
        }
        // Removing message 1 stops the tick while the page is hidden.
        this.handler.removeMessages(1);
        if (this.homeKeyHandler != null) {
            this.homeKeyHandler.pauseByHome();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
        if (this.resumeOnStart) {
            if (this.videoView != null) {
                this.videoView.start();
            }
            this.resumeOnStart = false;
        }
        if (this.mapView != null) {
            this.mapView.onResume();
        }
        // The tick restarts immediately and then re-posts itself every 500 ms.
        this.handler.sendEmptyMessage(1);
        if (this.homeKeyHandler != null) {
            this.homeKeyHandler.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (this.homeKeyHandler != null) {
            this.homeKeyHandler.setEnabled(false);
        }
        Intent data = new Intent();
        data.putExtra("NEED_REFRESH", this.needRefresh);
        // currentItem is whatever DeleteTaskListener left. After a delete it is the item at the
        // adjusted index, or the deleted item if the list is empty.
        data.putExtra("LAST_NAME", this.currentItem.name);
        setResult(RESULT_OK, data);
        finish();
    }
}
