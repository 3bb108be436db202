/*
 * Drives a live-preview screen for a connected recorder device. It plays the device's live stream
 * in a VideoPlayer, offers record, photo, camera-switch, gallery and settings actions, and keeps
 * the on-screen record, mic and camera indicators in step with DeviceManager. Device requests go
 * through DeviceManager with Callback objects whose results may arrive off the UI thread, so view
 * work is posted back with runOnUiThread. Lifecycle methods tell the device the app entered or
 * left, and resumeRecordFlag decides whether leaving restarts recording in onPause or releases the
 * connection in onDestroy. A shared loading dialog is shown before each device request and hidden,
 * usually after a 500 ms delay, when the request ends.
 */
package com.quarero.app.common.play;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.storage.DrStateActivity;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.common.storage.DeviceManager.Callback;
import com.quarero.lib.ijkplayer.IjkVideoView;
import com.quarero.lib.ijkplayer.VideoPlayer;
import com.quarero.lib.views.aspectration.AspectRatioLayout;
import com.quarero.mkd.R;

import d.b.a.dialog.LoadingDialog;
import d.b.a.dialog.MsgDialog;
import analytics.event.UsageEvent;
import lib.core.app.stats.analytics.Analytics;
import app.helper.DeviceUtil;
import app.helper.FullscreenHelper;
import app.helper.MessageToast;
import app.helper.ToastUtil;

/**
 * Acts as the click listener for every action button registered in initViews; onClick picks the
 * action by view id, so a new button needs both a listener registration and an id branch.
 */
public class PlayActivity extends DrStateActivity implements View.OnClickListener {

    /**
     * Set true on every onResume and cleared before opening the device media list, the local
     * gallery or device settings. While true, onPause tells the device the app left and then
     * starts recording again, and onDestroy skips the exit and release step; while false,
     * onDestroy sends the exit notice and releases the connection.
     */
    private boolean resumeRecordFlag = false;
    private IjkVideoView videoView;// 视图
    private LoadingDialog loadingDialog;

    private BroadcastReceiver pauseByHomeReceiver;
    private AspectRatioLayout playerArea;
    private ImageButton recordTrigger;
    private ImageButton recordTriggerLand;
    private View mainTitleBar;
    private View liveController;
    private View liveControllerLand;
    private View liveControllerButtonsLand;
    private ImageButton cameraSwitch;
    private ImageButton cameraSwitchLand;
    private ImageButton appVideoFinish;
    private ImageButton settingsIcon;
    private ImageButton drGalleryLand;
    private ImageView micFlag;
    private ImageView recordFlag;
    private ImageView recordFlagLand;
    private View preLiveView;
    private FullscreenHelper screenHelper;
    private MediaPlayer mediaPlayer;
    private MessageToast toastDialog;
    /**
     * Set by a long press on the video and cleared only by tapping the placeholder. onResume and
     * startAutoPreviewIfNeeded check it, so a preview the user stopped stays stopped across
     * resumes.
     */
    private boolean previewStopped = false;
    /**
     * onCreate already calls onPlayResumed, so this flag makes the first onResume skip a second
     * call; later resumes each make the call.
     */
    private boolean firstResume = false;
    private PlayerControls liveControls;
    private VideoPlayer livePlayer;
    private Animation blinkAnimation;
    private Animation blinkAnimationLand;
    /**
     * Text of the notice dialog now on screen. A broadcast with the same text is ignored until the
     * OK button clears it, so repeated notices do not stack identical dialogs.
     */
    private String lastNotice;
    private BroadcastReceiver drNotifyReceiver;

    /**
     * Disconnects only when DeviceManager reports connected or connecting; the activity finishes
     * in every case.
     */
    private void exitPlayer() {
        if (DeviceManager.getInstance().isConnected() || DeviceManager.getInstance().isConnecting()) {
            DeviceManager.getInstance().disconnect();
        }
        finish();
    }

    private void dismissLoading() {
        try {
            // Nothing is dismissed once the activity is destroyed; a finishing one still takes
            // its dialog down. Errors while dismissing are only logged.
            if (isDestroyed()) {
                return;
            }
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转到行车记录仪媒体页面
     */
    private void openDrMediaList() {
        // The preview is stopped before entering the media list, and it is restarted here only
        // when entering fails.
        stopLivePreview();
        showLoadingAsync();
        DeviceManager.getInstance().enterMediaList(new Callback() {
            @Override
            public void onFailure(String msg) {
                delayedHideLoading();
                restartPreview();
                Log.d("PlayActivity", "openDrMediaList::onFailure>msg:" + msg);
            }

            @Override
            public void onSuccess() {
                DeviceManager.getInstance().openMediaListActivity(PlayActivity.this);
                delayedHideLoading();
            }
        });
    }

    /**
     * The loading dialog shown here is not hidden in this method: startRecording hides it when its
     * request ends, and the auto preview check runs after startRecording has been called.
     */
    private void doEnterPlay() {
        showLoadingAsync();
        DeviceManager.getInstance().enterPlay(new Callback(this) {
            @Override
            public void onDone() {
                Log.d("PlayActivity", "doEnterPlay done");
                startRecording();
                startAutoPreviewIfNeeded();
            }
        });
    }

    /**
     * 应用处于后台
     */
    private void pauseDvrConnection() {
        DeviceManager.getInstance().pauseConnection();
    }

    /**
     * 检查状态，开启录制
     */
    private void startRecording() {
        // Both outcomes do the same UI work: the indicators are redrawn from DeviceManager's
        // recording state and the loading dialog is hidden, so the screen shows the real state
        // whether or not the start succeeded.
        DeviceManager.getInstance().startRecord(new Callback() {

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshUi();
                        delayedHideLoading();
                    }
                });
            }

            @Override
            public void onFailure(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshUi();
                        delayedHideLoading();
                    }
                });
            }
        });
    }

    /**
     * Undoes showLiveControls: hides the exit button and the landscape button bar, and clears the
     * bar's dimmed background.
     */
    private void hideLiveControls() {
        appVideoFinish.setVisibility(View.GONE);
        liveControllerButtonsLand.setVisibility(View.INVISIBLE);
        liveControllerLand.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Must run after setContentView, since it looks up every view this activity later
     * dereferences; most later methods assume these fields are non-null.
     */
    private void initViews() {
        playerArea = (AspectRatioLayout) findViewById(R.id.player_area);
        videoView = (IjkVideoView) findViewById(R.id.video_view);// 播放视图

        videoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press stops the preview until the placeholder is tapped. onResume and
                // startAutoPreviewIfNeeded both check this flag before starting the preview.
                previewStopped = true;
                showPreLive();
                showToast(R.string.live_preview_stoped);
                return false;
            }
        });

        preLiveView = findViewById(R.id.img_pre_live);
        appVideoFinish = (ImageButton) findViewById(R.id.app_video_finish);
        settingsIcon = (ImageButton) findViewById(R.id.settings_icon);
        drGalleryLand = (ImageButton) findViewById(R.id.btn_dr_gallery_land);

        recordTrigger = (ImageButton) findViewById(R.id.btn_record_trigger);
        recordTriggerLand = (ImageButton) findViewById(R.id.im_record_trigger_land);
        micFlag = (ImageView) findViewById(R.id.im_audio_flag);
        recordFlag = (ImageView) findViewById(R.id.iv_record_flag);
        recordFlagLand = (ImageView) findViewById(R.id.iv_record_flag_land);

        mainTitleBar = findViewById(R.id.main_title_bar);
        liveController = findViewById(R.id.live_controller);
        liveControllerLand = findViewById(R.id.live_controller_land);
        liveControllerButtonsLand = findViewById(R.id.live_controller_buttons_land);

        cameraSwitch = (ImageButton) findViewById(R.id.im_camera_switch);
        cameraSwitchLand = (ImageButton) findViewById(R.id.im_camera_switch_land);

        // preLiveView is registered with the buttons, so tapping the placeholder reaches onClick
        // and restarts the preview.
        setOnClickListeners(recordTrigger, recordTriggerLand, cameraSwitch, cameraSwitchLand, appVideoFinish,
                findViewById(R.id.btn_take_photo), findViewById(R.id.im_take_photo_land),
                findViewById(R.id.im_orientation_switch), findViewById(R.id.btn_local_gallery),
                findViewById(R.id.btn_dr_gallery), findViewById(R.id.btn_dr_gallery_land), preLiveView);

        // INVISIBLE rather than GONE keeps the button's space in the layout when the device cannot
        // switch cameras; refreshUi applies the same rule on each refresh.
        cameraSwitch.setVisibility(DeviceManager.getInstance().supportsCameraSwitch() ? View.VISIBLE : View.INVISIBLE);
        cameraSwitchLand.setVisibility(DeviceManager.getInstance().supportsCameraSwitch() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * @return true - on, false - off, null - unknown
     */
    private Boolean getMicEnabled() {
        // Boxed Boolean so the unknown state survives as null; refreshUi hides the mic icon in
        // that case.
        return DeviceManager.getInstance().isMicEnabled();
    }

    /**
     * The preview counts as active whenever the placeholder is not VISIBLE, so GONE and INVISIBLE
     * both mean the stream is meant to be playing.
     */
    private boolean isPreLiveHidden() {
        return !(preLiveView.getVisibility() == View.VISIBLE);
    }

    private boolean isRecording() {
        return DeviceManager.getInstance().isRecording();
    }

    /**
     * Dr 相册
     */
    private void openDrGallery() {

        Analytics.track(UsageEvent.WIFI_TACHOGRAPH_VIDEO_LIST);

        // resumeRecordFlag is cleared before leaving, so the onPause that follows does not ask the
        // device to record again while the media list is open.
        if (DeviceManager.getInstance().canOpenMediaList()) {
            this.resumeRecordFlag = false;
            openDrMediaList();
        } else {
            showToast(R.string.stop_recording_to_take_picture);
        }
    }

    /**
     * Refuses only when the device needs recording for preview, the placeholder is showing and
     * recording is off. If the placeholder is showing in any other case, it is hidden and the
     * stream started before the player toggles fullscreen, so switching orientation from the
     * placeholder also starts the preview.
     */
    private void showLiveOrientation() {
        if (DeviceManager.getInstance().needsRecordForPreview() && !isPreLiveHidden()
                && !DeviceManager.getInstance().isRecording()) {
            showToast(R.string.start_record_first);
            return;
        }
        if (!isPreLiveHidden())
        {
            preLiveView.setVisibility(View.GONE);
            startLivePreview();
        }
        livePlayer.toggleFullscreen();
    }


    /**
     * 手机系统图库
     */
    private void openLocalGallery() {
        // Cleared so that onPause does not restart recording while the phone's gallery is in
        // front.
        resumeRecordFlag = false;
        DeviceManager.getInstance().openLocalGallery(PlayActivity.this);
    }

    /**
     * Dr 设置
     */
    private void openSettings() {
        // Three cases by settings status. While the status is still loading, a polling thread
        // waits and then calls this method again, which now sees DONE or ERROR. DONE loads the
        // settings and opens the settings screen on success. ERROR only shows a toast. The
        // re-entry from waitForSettings runs on the polling thread, which is why only the posting
        // helpers showToast and showLoadingAsync touch the UI here.
        switch (DeviceManager.getInstance().getSettingsStatus()) {
            case SETTINGS_STATUS_ING:
                waitForSettings(new Runnable() {

                    @Override
                    public void run() {
                        if (!isFinishing())
                            openSettings();
                    }
                });
                break;
            case SETTINGS_STATUS_DONE:
                // canOpenSettings is checked again here because a settings load may have been
                // waited on since clickSettings checked it.
                if (DeviceManager.getInstance().canOpenSettings()) {
                    resumeRecordFlag = false;
                    showLoadingAsync();
                    DeviceManager.getInstance().loadSettings(new Callback() {

                        @Override
                        public void onSuccess() {
                            DeviceManager.getInstance().openSettingsActivity(PlayActivity.this);
                            delayedHideLoading();
                        }

                        @Override
                        public void onFailure(String msg) {
                            showToast(R.string.open_settings_failed);
                            delayedHideLoading();
                        }
                    });
                } else {
                    showToast(R.string.stop_recording_to_take_picture);
                }
                break;
            case SETTINGS_STATUS_ERROR:
                showToast(R.string.getting_dvr_info_failed_reconnect_dvr);
                break;
        }
    }

    /**
     * The null check makes a second call harmless, and clearing the field lets
     * registerPauseReceiver build a fresh receiver later.
     */
    private void unregisterPauseReceiver() {
        if (pauseByHomeReceiver != null) {
            LocalBroadcastManager
                    .getInstance(this)
                    .unregisterReceiver(pauseByHomeReceiver);
            pauseByHomeReceiver = null;
        }
    }

    private void registerPauseReceiver() {
        // Registers once per instance. The receiver acts only when DeviceManager reports a pause
        // by the home key; it then sends the exit notice and, once that is done, starts recording
        // and refreshes the indicators.
        if (pauseByHomeReceiver == null) {
            pauseByHomeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DeviceManager.getInstance().isPausedByHome()) {
                        Log.d("PlayActivity", "pausedByHomeOn>>onReceive>>pauseToPlayActivity");
                        DeviceManager.getInstance().notifyDvrAppExit(new Callback(PlayActivity.this) {
                            @Override
                            public void onDone() {
                                Log.d("PlayActivity", "pausedByHomeOn, startRecord:notifyDvrAppExit done");
                                DeviceManager.getInstance().startRecord(new Callback(PlayActivity.this) {
                                    @Override
                                    public void onDone() {
                                        Log.d("PlayActivity", "startRecord done");
                                        refreshUi();
                                    }
                                });
                            }
                        });
                    }

                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    pauseByHomeReceiver, new IntentFilter("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME"));
        }
    }

    /**
     * Any earlier clip is stopped and released first, so only one MediaPlayer is held at a time.
     * MediaPlayer.create returns null when the resource cannot be prepared, so playback is skipped
     * in that case.
     */
    private void playSound(int id) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = MediaPlayer.create(this, id);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Leaves recording on when exiting. If the device is already recording it exits at once;
     * otherwise it starts recording and exits on either outcome. This is reached from a dialog
     * button on the UI thread, so showLoading is called directly.
     */
    private void exitAfterDisconnect() {
        if (DeviceManager.getInstance().isRecording()) {
            exitPlayer();
        } else {
            showLoading();
            DeviceManager.getInstance().startRecord(new Callback() {

                @Override
                public void onSuccess() {
                    hideLoading();
                    exitPlayer();
                }

                @Override
                public void onFailure(String msg) {
                    hideLoading();
                    // TODO: How do we know whether the recording have stopped
                    // when start recording failed?
                    exitPlayer();
                }
            });
        }
    }

    /**
     * Acts only when the preview is meant to be active (placeholder hidden). The stream is stopped
     * before playing so play always starts from a stopped player. If the start fails,
     * startLivePreview has already shown the placeholder, and the player is stopped again.
     */
    private void restartPreview() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPreLiveHidden()) {
                    stopLivePreview();
                    if (startLivePreview()) {
                        preLiveView.setVisibility(View.GONE);
                    } else {
                        stopLivePreview();
                    }
                }
            }
        });
    }

    /**
     * Stops the stream, pauses the player and shows the placeholder; the preview then restarts
     * only when the placeholder is tapped or the orientation switch is used.
     */
    private void showPreLive() {
        stopLivePreview();
        if (livePlayer != null) {
            livePlayer.pausePlayback();
        }
        preLiveView.setVisibility(View.VISIBLE);
    }

    private void showLiveControls() {
        appVideoFinish.setVisibility(View.VISIBLE);
        liveControllerButtonsLand.setVisibility(View.VISIBLE);
        liveControllerLand.setBackgroundColor(0x8d000000);
    }

    /**
     * A null message, or one equal to the notice already showing, is dropped. Example: two
     * broadcasts both carrying "X" open one dialog; after OK clears lastNotice, a third "X" opens
     * a new one.
     */
    private void showNotice(String msg) {
        if (msg == null || msg.equals(lastNotice)) {
            return;
        }
        lastNotice = msg;
        MsgDialog.Builder builder = new MsgDialog.Builder(this);
        builder.setMessage(R.string.setting_dialog_title_note);
        builder.setSubMessage(msg);
        builder.setConfirmButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                lastNotice = null;
            }
        });
        builder.create();
    }

    /**
     * Must run on the UI thread; showLoadingAsync posts it there. Nothing is shown once the
     * activity is finishing, and a dialog that is already showing is left alone.
     */
    private void showLoading() {
        if (isFinishing()) {
            return;
        }
        if (!loadingDialog.isShowing()) {
            try {
                // The dialog window is made non-focusable and given the activity's system UI flags
                // before show, so showing it does not bring the hidden system bars back in
                // fullscreen; focusability is restored right after show.
                loadingDialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                loadingDialog
                        .getWindow()
                        .getDecorView()
                        .setSystemUiVisibility(
                                this
                                        .getWindow()
                                        .getDecorView()
                                        .getSystemUiVisibility());
                loadingDialog.show();
                loadingDialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterDvrReceiver() {
        if (drNotifyReceiver != null) {
            LocalBroadcastManager
                    .getInstance(this)
                    .unregisterReceiver(drNotifyReceiver);
            drNotifyReceiver = null;
        }
    }

    /**
     * Returns early when already registered, so each instance holds one receiver. A broadcast may
     * carry an optional notice text and a refresh flag; the notice goes through showNotice's
     * duplicate check, and the indicators are redrawn only when the flag is true.
     */
    private void registerDvrReceiver() {
        if (drNotifyReceiver != null) {
            return;
        }
        drNotifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean refresh = intent.getBooleanExtra("notify_refresh",
                        false);
                String msg = intent.getStringExtra("notify_msg");
                showNotice(msg);
                if (refresh) {
                    refreshUi();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(drNotifyReceiver,
                new IntentFilter("DrHelper.ACTION_DR_NOTIFY"));
    }

    /**
     * Clears any running blink, then starts both trigger animations after 500 ms. refreshUi calls
     * this on every refresh while recording, so each refresh restarts the blink from the
     * beginning.
     */
    private void startBlink() {
        stopBlink();
        recordTrigger.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordTrigger.startAnimation(blinkAnimation);
                recordTriggerLand.startAnimation(blinkAnimationLand);
            }
        }, 500);
    }

    //========================================= 等待Settings =========================================
    private void waitForSettings(final Runnable action) {
        // Shows the loading dialog, then polls the settings status on a new thread every 500 ms
        // until it leaves the loading state or the activity finishes. On DONE or ERROR the dialog
        // is hidden and the action runs on the polling thread. An interrupt is printed and polling
        // continues.
        showLoading();
        new Thread() {
            public void run() {
                while (!isFinishing()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    switch (DeviceManager.getInstance().getSettingsStatus()) {
                        case SETTINGS_STATUS_ING:
                            // do nothing
                            break;
                        case SETTINGS_STATUS_DONE:
                        case SETTINGS_STATUS_ERROR:
                            hideLoading();
                            action.run();
                            return;
                    }
                }
            }

        }.start();
    }

    /**
     * Returns true only when the live URL is non-empty, a player exists and the player reports
     * support. Every false path shows the placeholder, so the user can tap to retry. Synchronized
     * with the other player methods, so start, stop, init and release do not interleave.
     */
    private synchronized boolean startLivePreview() {

        Analytics.track(UsageEvent.WIFI_TACHOGRAPH_PREVIEW);

        String url = DeviceManager.getInstance().getLiveUrl();

        if (TextUtils.isEmpty(url)) {
            ToastUtil.postToastRes(R.string.invalid_url);
            preLiveView.setVisibility(View.VISIBLE);
            return false;
        }
        if (livePlayer != null) {
            if (!livePlayer.isSupported()) {
                showToast(R.string.not_support);
                preLiveView.setVisibility(View.VISIBLE);
                return false;
            }
            livePlayer.play(url);
            DeviceManager.getInstance().setPreviewing(true);
            return true;
        } else {
            preLiveView.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Refuses, with a toast, when the device needs recording for preview and is not recording.
     * Otherwise it hides the placeholder at once and starts the stream after 800 ms when delay is
     * true, or 0 ms when it is false. The Handler is built inside the UI runnable so it posts to
     * the main thread. Auto preview uses the 800 ms delay; a tap on the placeholder uses 0 ms.
     */
    private synchronized void restartPreviewDelayed(final boolean delay) {
        if (DeviceManager.getInstance().needsRecordForPreview() && !DeviceManager.getInstance().isRecording()) {
            showToast(R.string.start_record_first);
            return;
        }
        preLiveView.setVisibility(View.GONE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLivePreview();
                    }
                }, delay ? 800 : 0);
            }
        });
    }

    private void stopBlink() {
        recordTrigger.clearAnimation();
        recordTriggerLand.clearAnimation();
    }

    /**
     * Does nothing when no player exists; otherwise stops playback and clears DeviceManager's
     * previewing flag, which startLivePreview sets again.
     */
    private synchronized void stopLivePreview() {
        if (livePlayer != null) {
            livePlayer.stopPlayer();
            DeviceManager.getInstance().setPreviewing(false);
        }
    }

    /**
     * 切换镜头
     */
    private void switchCamera() {
        // Needs recording first on devices that require it, and a running preview (placeholder
        // hidden). Both outcomes hide the loading dialog, restart the stream when the device
        // reports it must be restarted, and redraw the indicators so the camera icon matches the
        // device.
        if (DeviceManager.getInstance().needsRecordForPreview()
                && !DeviceManager.getInstance().isRecording()) {
            showToast(R.string.start_record_first);
            return;
        }
        if (!isPreLiveHidden()) {
            showToast(R.string.start_live_preview_first);
        } else {
            showLoadingAsync();

            DeviceManager.getInstance().switchCamera(new Callback() {

                @Override
                public void onSuccess() {
                    showToast(R.string.switch_camera_success);
                    delayedHideLoading();
                    if (DeviceManager.getInstance().needsPreviewRestart()) {
                        restartPreview();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshUi();
                        }
                    });
                }

                @Override
                public void onFailure(String msg) {
                    showToast(R.string.switch_camera_fail);
                    delayedHideLoading();
                    if (DeviceManager.getInstance().needsPreviewRestart()) {
                        restartPreview();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshUi();
                        }
                    });
                }
            });
        }
    }

    /**
     * 开始/结束录制
     */
    private void toggleRecord() {

        // Both the analytics event and the sound are chosen from the recording state before the
        // toggle. For example, while recording, the stop event is sent, rec_stop plays and
        // stopRecord is called.
        Analytics.track(isRecording()
                ? UsageEvent.T_E_WIFI_TACHOGRAPH_STOP_RECORDING
                : UsageEvent.T_E_WIFI_TACHOGRAPH_START_RECORDING);

        // Shared by start and stop. Either outcome restarts any preview stopped for recording and
        // redraws the indicators; a failure also shows a retry toast.
        final Callback proc = new Callback() {
            @Override
            public void onSuccess() {
                runOnUiThread(createRefreshTask());
            }

            @Override
            public void onFailure(String msg) {
                runOnUiThread(createRefreshTask());
                Log.d("PlayActivity", "switchRecord::onFailure" + msg);
                ToastUtil.postToastRes(R.string.action_failed_try_again);
            }
        };

        // Some devices need the stream stopped before recording changes. createRefreshTask starts
        // it again afterwards if the placeholder is still hidden.
        if (DeviceManager.getInstance().needsPreviewStopForRecord()) {
            stopLivePreview();
        }

        showLoadingAsync();
        playSound(isRecording()
                ? R.raw.rec_stop
                : R.raw.rec_start);
        if (isRecording()) {
            DeviceManager.getInstance().stopRecord(proc);
        } else {
            DeviceManager.getInstance().startRecord(proc);
        }
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // The device may ask to pause and resume the stream around the capture. The resume
        // restarts playback only when the placeholder is hidden, so a preview the user stopped
        // stays stopped. A failure shows the device's message when it is non-empty and the generic
        // failure text otherwise.
        Analytics.track(UsageEvent.WIFI_TACHOGRAPH_IMG);
        showLoadingAsync();
        playSound(R.raw.shutter_v2);
        DeviceManager.getInstance().takePhoto(new Callback() {
            @Override
            public void onSuccess() {
                showToast(R.string.take_picture_success);
                delayedHideLoading();
            }

            @Override
            public void onPausePreview() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopLivePreview();
                    }
                });
            }

            @Override
            public void onResumePreview() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isPreLiveHidden())
                            startLivePreview();
                    }
                });
            }

            @Override
            public void onFailure(final String msg) {
                Log.d("PlayActivity", "takePhoto::onFailure>msg:" + msg);
                delayedHideLoading();
                showToastText(TextUtils.isEmpty(msg) ? getString(R.string.take_picture_fail) : msg);
            }
        });
    }

    /**
     * When connected, asks before disconnecting and sends OK through exitAfterDisconnect; when not
     * connected, the activity simply finishes.
     */
    private void confirmExit() {
        if (DeviceManager.getInstance().isConnected()) {
            MsgDialog.Builder builder = new MsgDialog.Builder(PlayActivity.this);
            builder.setMessage(R.string.disconnect_and_exit_note);
            builder.setCancelButton(R.string.dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setConfirmButton(R.string.dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            exitAfterDisconnect();
                        }
                    });
            builder.create().show();
        } else {
            finish();
        }
    }

    /**
     * Fullscreen hides the title bar and the portrait controller and shows the landscape controls.
     * The settings and device gallery buttons appear only when the screen is both fullscreen and
     * landscape. Long press is turned off in fullscreen, so the long-press preview stop works only
     * in portrait.
     */
    private void setFullscreen(boolean isFull) {
        mainTitleBar.setVisibility(isFull ? View.GONE : View.VISIBLE);
        appVideoFinish.setVisibility(isFull ? View.VISIBLE : View.GONE);
        liveController.setVisibility(isFull ? View.GONE : View.VISIBLE);

        if (isFull) {
            showLiveControls();
        } else {
            hideLiveControls();
        }

        if (isFull && FullscreenHelper.isLandscape()) {
            settingsIcon.setVisibility(View.VISIBLE);
            drGalleryLand.setVisibility(View.VISIBLE);
        } else {
            settingsIcon.setVisibility(View.GONE);
            drGalleryLand.setVisibility(View.GONE);
        }
        if (isFull) {
            videoView.setLongClickable(false);
        } else {
            videoView.setLongClickable(true);
        }
    }

    /**
     * In landscape the settings and gallery buttons follow the landscape button bar, so they
     * appear and hide together with the auto-hiding controls; in portrait they are always hidden.
     */
    private void updateSettingsButtons() {
        if (FullscreenHelper.isLandscape()) {
            boolean videoControlsShowing = liveControllerButtonsLand.getVisibility() == View.VISIBLE;
            settingsIcon.setVisibility(videoControlsShowing ? View.VISIBLE : View.GONE);
            drGalleryLand.setVisibility(videoControlsShowing ? View.VISIBLE : View.GONE);
        } else {
            settingsIcon.setVisibility(View.GONE);
            drGalleryLand.setVisibility(View.GONE);
        }
    }

    private void applyOrientation(boolean isFull) {
        // Must run first: it creates livePlayer and liveControls the first time, and the next
        // lines dereference both.
        initLivePlayer(isFull);
        livePlayer.setPortraitMode(!isFull);
        livePlayer.setFullscreen(isFull);
        liveControls.setAutoHide(isFull);
        setFullscreen(isFull);
    }

    /**
     * Redraws every indicator from DeviceManager's state, using the current orientation to pick
     * portrait or landscape views. It runs from lifecycle methods, receivers and request
     * callbacks, so it must be called on the UI thread; callers that run off it post it with
     * runOnUiThread.
     */
    private synchronized void refreshUi() {

        boolean isFull = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Record flag
        if (isRecording()) {
            // Fades from 0.1 to 1.0 alpha over 1000 ms and back again forever, so one full pulse
            // takes 2 s. Only the flag for the current orientation is animated and the other is
            // hidden.
            AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            if (isFull) {
                recordFlag.clearAnimation();
                recordFlag.setVisibility(View.INVISIBLE);
                recordFlagLand.setVisibility(View.VISIBLE);
                recordFlagLand.setAnimation(animation);
            } else {
                recordFlagLand.clearAnimation();
                recordFlagLand.setVisibility(View.INVISIBLE);
                recordFlag.setVisibility(View.VISIBLE);
                recordFlag.setAnimation(animation);
            }
            animation.start();
        } else {
            recordFlag.clearAnimation();
            recordFlagLand.clearAnimation();
            recordFlag.setVisibility(View.INVISIBLE);
            recordFlagLand.setVisibility(View.INVISIBLE);
        }

        // Mic flag
        Boolean audio = getMicEnabled();
        // The mic icon is hidden when the state is unknown and always in landscape; in portrait it
        // shows the on or off image.
        if (audio == null) {
            micFlag.setVisibility(View.GONE);
        } else {
            if (isFull) {
                micFlag.setVisibility(View.GONE);
            } else {
                micFlag.setVisibility(View.VISIBLE);
                micFlag.setImageResource(audio ? R.drawable.preview_mic_on
                        : R.drawable.preview_mic_off);
            }
        }

        // Record trigger
        if (isRecording()) {
            startBlink();
        } else {
            stopBlink();
        }

        // Camera switch
        cameraSwitch.setVisibility(DeviceManager.getInstance().supportsCameraSwitch() ? View.VISIBLE : View.INVISIBLE);
        cameraSwitchLand.setVisibility(DeviceManager.getInstance().supportsCameraSwitch() ? View.VISIBLE : View.INVISIBLE);

        boolean isRearShown = DeviceManager.getInstance().isRearCamera();
        cameraSwitch.setImageResource(isRearShown ? R.drawable.preview_switch_camera_rear
                : R.drawable.preview_switch_camera_front);
        cameraSwitchLand.setImageResource(isRearShown ? R.drawable.preview_switch_camera_rear
                : R.drawable.preview_switch_camera_front);

    }

    /**
     * Posted on the UI thread after a record toggle. It restarts a stream that was stopped for
     * recording when the placeholder is still hidden, then redraws the indicators and hides the
     * loading dialog.
     */
    private Runnable createRefreshTask() {
        return new Runnable() {

            @Override
            public void run() {
                if (DeviceManager.getInstance().needsPreviewStopForRecord()) {
                    if (isPreLiveHidden()) {
                        startLivePreview();
                    }
                }
                refreshUi();
                delayedHideLoading();
            }
        };
    }

    /**
     * Runs only when the device wants automatic preview and the user has not stopped it; the 800
     * ms delayed start is used here.
     */
    private void startAutoPreviewIfNeeded() {
        if (DeviceManager.getInstance().isAutoPreview() && !previewStopped) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    restartPreviewDelayed(true);
                }
            });
        }
    }

    /**
     * Builds the player and its controls once, so the fullscreen argument only counts on the first
     * call; applyOrientation sets the mode on every call anyway. The controls' show and hide
     * overrides keep the landscape bar and the settings buttons in step with the player's
     * auto-hiding controls. Autoplay is off, so nothing plays until startLivePreview calls play.
     * When reconnection fails after the retries, the user sees a toast and the placeholder.
     */
    private synchronized void initLivePlayer(boolean fullscreen) {
        if (livePlayer == null) {

            liveControls = new PlayerControls() {

                @Override
                public void show() {
                    super.show();
                    if (isShowing()) {
                        showLiveControls();
                    }
                    updateSettingsButtons();
                }

                @Override
                public void hide() {
                    super.hide();
                    if (!isShowing()) {
                        hideLiveControls();
                    }
                    updateSettingsButtons();
                }
            };

            livePlayer = new VideoPlayer(PlayActivity.this);
            livePlayer.setMediaControls(liveControls);
            livePlayer.setAutoPlay(false);
            livePlayer.setLooping(true);
            livePlayer.setSourceUrl(DeviceManager.getInstance().getPreviewSource());
            livePlayer.setFullscreen(fullscreen);
            livePlayer.setRetryCount(5);
            livePlayer.setErrorListener(new VideoPlayer.ErrorListener() {
                @Override
                public void onError(int what, int extra) {
                }
            });
            livePlayer.setReconnectListener(new VideoPlayer.ReconnectListener() {

                @Override
                public void onReconnectFailed() {
                    showToast(R.string.start_live_preview_failed_reconnect_dvr);
                    showPreLive();
                }
            });
        }
    }

    /**
     * Clears both fields, so a later initLivePlayer would build a fresh player and controls.
     */
    private synchronized void releasePlayer() {
        if (livePlayer != null) {
            livePlayer.release();
            livePlayer = null;
            liveControls = null;
        }
    }

    /**
     * Safe to call from any thread; the dismissal runs on the UI thread.
     */
    protected void hideLoading() {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissLoading();
            }
        });

    }

    public void showLoadingAsync() {
        runOnUiThread(new Runnable() {
            public void run() {
                showLoading();
            }
        });
    }

    /**
     * Cancels the previous toast first, so quick successive messages replace each other rather
     * than queue.
     */
    public void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toastDialog != null) {
                    toastDialog.cancel();
                }
                toastDialog = MessageToast.makeText(PlayActivity.this, resId, Toast.LENGTH_SHORT);
                toastDialog.show();
            }
        });
    }

    public void showToastText(final String text) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toastDialog != null) {
                    toastDialog.cancel();
                }
                toastDialog = MessageToast.makeText(PlayActivity.this, text, Toast.LENGTH_SHORT);
                toastDialog.show();

            }
        });

    }

    /**
     * Routes to onBackPressed, so it behaves the same as the hardware back key.
     */
    public void clickBack(View v) {
        onBackPressed();
    }

    /**
     * First gate for settings; openSettings checks canOpenSettings again after any wait for the
     * settings status.
     */
    public void clickSettings(View v) {
        if (DeviceManager.getInstance().canOpenSettings()) {// 录制中 不允许进入设置
            Analytics.track(UsageEvent.WIFI_TACHOGRAPH_SET);
            openSettings();
        } else {
            showToast(R.string.stop_recording_to_take_picture);
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back is ignored while the player's controls are locked. The superclass
        // handler is never called; leaving goes through confirmExit.
        if (FullscreenHelper.isLandscape()) {
            if (livePlayer != null
                    && livePlayer.isControlLocked()) {
                return;
            }
        }
        confirmExit();
    }

    @Override
    public void onClick(View v) {
        // Drops a click that DeviceUtil reports as a double click, so a quick second tap does not
        // start a second device request.
        if (DeviceUtil.isDoubleClick()) {
            return;
        }

        int id = v.getId();
        if (id == R.id.app_video_finish) {
            onBackPressed();  //和手机实体键返回功能一样

        } else if (id == R.id.btn_take_photo || id == R.id.im_take_photo_land) {
            takePhoto();
        } else if (id == R.id.btn_record_trigger || id == R.id.im_record_trigger_land) {
            toggleRecord();
        } else if (id == R.id.im_camera_switch || id == R.id.im_camera_switch_land) {
            switchCamera();
        } else if (id == R.id.im_orientation_switch) {
            showLiveOrientation();
        } else if (id == R.id.btn_dr_gallery || id == R.id.btn_dr_gallery_land) {
            openDrGallery();
        } else if (id == R.id.btn_local_gallery) {
            openLocalGallery();
        } else if (id == R.id.img_pre_live) {
            // Starts the stream at once and clears the long-press stop. previewStopped is cleared
            // even when restartPreviewDelayed refuses because recording is required.
            restartPreviewDelayed(false);
            previewStopped = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape is treated as fullscreen; the system bars are hidden for it and restored for
        // portrait.
        boolean isFull = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isFull) {
            screenHelper.enterFullscreen();
        } else {
            screenHelper.exitFullscreen();
        }

        if (playerArea != null) {
            ViewGroup.LayoutParams params = playerArea.getLayoutParams();
            // In landscape the player area fills the height and wraps its width; in portrait it
            // fills the width and wraps its height.
            if (isFull) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            playerArea.setLayoutParams(params);
        }

        applyOrientation(isFull);

        //刷新页面元素状态
        refreshUi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The loading dialog, views, screen helper and blink animations are all set up before
        // applyOrientation and the receivers, since later callbacks dereference them.
        // onPlayResumed is called here and firstResume set, so the first onResume does not repeat
        // the call.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        loadingDialog = new LoadingDialog(this, getString(R.string.loading));
        initViews();

        screenHelper = FullscreenHelper.create(this,
                View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.preview_recording);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimationLand = AnimationUtils.loadAnimation(this, R.anim.preview_recording);
        blinkAnimationLand.setRepeatCount(Animation.INFINITE);

        applyOrientation(FullscreenHelper.isLandscape());

        registerDvrReceiver();
        firstResume = true;
        DeviceManager.getInstance().onPlayResumed();
        registerPauseReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // resumeRecordFlag is false here only after the user left for the media list, gallery or
        // settings, or if no onResume set it. In that case the device is told the app exited and
        // the connection is released once that is done.
        if (!resumeRecordFlag) {
            DeviceManager.getInstance().notifyDvrAppExit(new Callback(this) {
                @Override
                public void onDone() {
                    Log.d("PlayActivity", "notifyDvrAppExit done");
                    DeviceManager.getInstance().releaseConnection();
                }
            });
        }
        // Receivers are removed and the players released, so no broadcast or sound reaches a
        // destroyed activity.
        unregisterPauseReceiver();
        unregisterDvrReceiver();
        releasePlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        // Stops the stream first. If the user is leaving this flow rather than opening another
        // screen of the app, the device is told the app exited and recording is started again once
        // that notice is done; the connection is paused in both cases.
        super.onPause();

        DeviceManager.getInstance().onPlayPaused();

        stopLivePreview();
        if (resumeRecordFlag) {
            DeviceManager.getInstance().notifyDvrAppExit(new Callback(this) {

                @Override
                public void onDone() {
                    Log.d("PlayActivity", "notifyDvrAppExit done");
                    DeviceManager.getInstance().startRecord(new Callback(PlayActivity.this) {

                        @Override
                        public void onDone() {
                            Log.d("PlayActivity", "startRecord done");
                            refreshUi();
                        }
                    });
                }
            });

        }
        pauseDvrConnection();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onResume() {
        super.onResume();

        // Checks the connection, reports the resume except on the first resume, redraws the
        // indicators, and sets resumeRecordFlag so a plain pause will restart recording. The
        // device is then told the app entered, and when that is done doEnterPlay starts recording
        // and the auto preview.
        DeviceManager.getInstance().checkConnection();

        if (firstResume) {
            firstResume = false;
        } else {
            DeviceManager.getInstance().onPlayResumed();
        }

        refreshUi();
        resumeRecordFlag = true;

        // The placeholder is hidden in advance when the preview will start automatically after
        // enterPlay; otherwise it stays visible until tapped.
        if (DeviceManager.getInstance().isAutoPreview() && !previewStopped) {
            preLiveView.setVisibility(View.GONE);
        } else {
            preLiveView.setVisibility(View.VISIBLE);
        }

        DeviceManager.getInstance().notifyDvrAppEnter(new Callback(this) {

            @Override
            public void onDone() {
                Log.d("PlayActivity", "notifyDVRAppEnter done");
                doEnterPlay();
                refreshUi();
            }
        });

        // The requested orientation is reset to portrait on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each time the window regains focus, for example after a dialog closes, the screen helper
        // reapplies its fullscreen handling.
        if (hasFocus) {
            screenHelper.toggleFullscreen();
        }
    }

    /**
     * Safe to call from any thread. The Handler is created inside the UI runnable, so the hide
     * runs on the main thread 500 ms later; a reply that arrives at once still leaves the dialog
     * up for 500 ms.
     */
    public void delayedHideLoading() {

        runOnUiThread(new Runnable() {
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                }, 500);
            }
        });
    }

}
