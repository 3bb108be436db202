/*
 * Shows a camera's photos and videos, or the locally cached copies, as swipeable tab groups, and
 * runs a multi-select "checking" mode over them. onCreate picks a MediaConfig from the connected
 * camera's code (or a default one), builds the pager from its active tabs, and registers
 * local-broadcast receivers for checking events, device state changes and home-key pauses.
 * Checking mode is driven through broadcasts: the buttons send intents, and the checking receiver
 * is what actually swaps the toolbar views. Page changes are published through
 * MediaUtils.itemStates and a synchronous group-changed broadcast. In remote mode, backing out
 * waits for the device's exit callback before finishing.
 */
package com.quarero.app.common.medialist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.quarero.app.dashcam.feature.media.list.tabs.MediaTabProvider;
import com.quarero.app.dashcam.ui.media.list.config.MediaListTabs;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaState;
import com.quarero.app.common.medialist.config.TabGroups;
import com.quarero.app.common.medialist.ui.GlideHelper;
import com.quarero.app.common.medialist.ui.MediaGroupFragment;
import com.quarero.app.common.storage.BaseActivity;
import com.quarero.app.common.storage.CameraClient;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.app.camera.setting.menu.CameraMenu;
import com.quarero.app.camera.tabs.CameraTabs;
import com.quarero.app.mediatabs.MediaTabs;
import com.quarero.lib.views.HViewPager;
import com.quarero.lib.views.PagerSlidingTabStrip;
import com.quarero.mkd.R;

import app.helper.HomeKeyHandler;
import app.helper.MediaUtils;
import analytics.event.UsageEvent;
import lib.core.app.stats.analytics.Analytics;

public class MediaListActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener {


    private TabGroups tabGroups;
    private HViewPager viewPager;
    private TextView tvMediaTitle;

    private View btnChecking, btnBack;

    /**
     * Set by enterChecking and cleared by exitChecking; onBackPressed reads it to decide between
     * leaving checking mode and leaving the activity.
     */
    private boolean mCheckingMode = false;

    private View btnCheckingCancel;
    private PagerSlidingTabStrip tabStrip;
    private View tabLine;

    /**
     * Tracks whether the pager is settled; enterChecking refuses to start checking mode while a
     * swipe is in progress.
     */
    private boolean isIdle = true;
    private TextView btnCheckingAll;

    /**
     * Deletes temporary files under the provider's video and photo paths, so mediaProvider must
     * already be set by initMediaProvider.
     */
    private void loadSelection() {
        MediaUtils.deleteTempFiles(mediaProvider.getVideoPath());
        MediaUtils.deleteTempFiles(mediaProvider.getPhotoPath());
    }

    private BroadcastReceiver mStateListener;

    private void unregisterStateReceiver() {
        if (mStateListener != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateListener);
            mStateListener = null;
        }
    }

    /**
     * The null check makes repeated calls harmless, so only one state receiver is ever registered
     * per instance.
     */
    private void registerStateReceiver() {
        if (mStateListener != null) {
            return;
        }
        mStateListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any state-change broadcast triggers the check, but the activity only closes once
                // the device reports stopped or disconnected.
                if (DeviceManager.getInstance().isStopped()
                        || DeviceManager.getInstance().isDisconnectedState()) {
                    finish();
                }
            }
        };
        IntentFilter stateFilter = new IntentFilter("DrHelper.STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mStateListener, stateFilter);
    }

    /**
     * The home-key handler is switched off before finishing; onResume is the only place here that
     * enables it again.
     */
    private void stopDvrAndFinish() {
        if (homeKeyHandler != null) {
            homeKeyHandler.setEnabled(false);
        }
        finish();

    }

    private MediaPagerAdapter pagerAdapter;

    /**
     * In remote mode the camera code chooses the tab provider, for example "1070" gives MediaTabs.
     * Local mode or an unmatched code leaves mediaProvider null, so the anonymous default
     * MediaConfig is used. The cache mode flag set at the end is what the title, analytics and
     * back handling read later.
     */
    private void initMediaProvider(boolean local_mode) {
        if (!local_mode) {
            String model = CameraClient.getCode();
            switch (model) {
                case "0001": {
                    mediaProvider = MediaConfig.init(new CameraTabs());
                    break;
                }
                case "1070": {
                    mediaProvider = MediaConfig.init(new MediaTabs());
                    break;
                }
                case "1082": {
                    mediaProvider = MediaConfig.init(new MediaTabProvider());
                    break;
                }
                case "1095": {
                    mediaProvider = MediaConfig.init(new CameraMenu());
                    break;
                }
                case "1105": {
                    mediaProvider = MediaConfig.init(new MediaListTabs());
                    break;
                }
            }
        }
        if (mediaProvider == null) {
            mediaProvider = MediaConfig.init(new MediaConfig() {
            });
        }
        mediaProvider.setCacheMode(local_mode);
    }

    private BroadcastReceiver mCheckingReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra counts as local mode, so callers must pass false to browse the camera.
        initMediaProvider(intent.getBooleanExtra("local_mode", true));
        // 0 opens the provider's default tab and 1 opens its last selected tab; any other value
        // leaves the pager on page 0 without calling selectGroup.
        int start_page = intent.getIntExtra("goto_page", 0);

        // Runs after initMediaProvider because the temp-file cleanup reads the provider's paths.
        initMediaIfNeeded();
        homeKeyHandler = HomeKeyHandler.create(this);
        setContentView(R.layout.activity_media_list);

        tvMediaTitle = (TextView) findViewById(R.id.tvMediaTitle);
        tvMediaTitle.setText(getString(mediaProvider.cacheMode ? R.string.gallery_local : R.string.gallery_dvr));
        viewPager = (HViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());
        // The limit equals the page count, so every group fragment stays alive while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.media_top_tab);
        tabLine = findViewById(R.id.media_top_tab_underline);
        btnBack = findViewById(R.id.btn_back);
        btnChecking = findViewById(R.id.btn_checking);
        btnCheckingAll = (TextView) findViewById(R.id.btn_checking_all);
        btnCheckingCancel = findViewById(R.id.btn_checking_cancel);
        btnCheckingAll.setVisibility(View.GONE);
        btnCheckingCancel.setVisibility(View.GONE);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(this);
        // Each action only adjusts the title and toolbar; the fragments handle the same broadcasts
        // on their own side.
        mCheckingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "MediaUtils.ACTION_ENTER_CHECKING":
                        enterChecking();
                        break;
                    case "MediaUtils.ACTION_EXIT_CHECKING":
                        // The title and the select-all label are reset before the views are
                        // restored, so the next checking session starts from "select all".
                        tvMediaTitle.setText(getString(mediaProvider.cacheMode ? R.string.gallery_local : R.string.gallery_dvr));
                        btnCheckingAll.setText(R.string.media_list_select_all);
                        exitChecking();
                        break;
                    case "MediaUtils.ACTION_ON_CHECKING_ITEM":
                        String msg = intent.getStringExtra("msg");
                        tvMediaTitle.setText(msg);
                        break;
                    case "MediaUtils.ACTION_CHECKING_ALL_DONE":
                        btnCheckingAll.setText(R.string.media_list_unselect_all);
                        break;
                    case "MediaUtils.ACTION_CHECKING_ALL_CANCEL":
                        btnCheckingAll.setText(R.string.media_list_select_all);
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("MediaUtils.ACTION_ENTER_CHECKING");
        filter.addAction("MediaUtils.ACTION_EXIT_CHECKING");
        filter.addAction("MediaUtils.ACTION_ON_CHECKING_ITEM");
        filter.addAction("MediaUtils.ACTION_CHECKING_ALL_DONE");
        filter.addAction("MediaUtils.ACTION_CHECKING_ALL_CANCEL");
        filter.setPriority(0);
        LocalBroadcastManager.getInstance(this).registerReceiver(mCheckingReceiver, filter);
        // selectGroup runs after setCurrentItem so listeners receive the starting index even when
        // the pager does not fire a page-selected event.
        switch (start_page) {
            case 0: {
                int index = mediaProvider.getDefaultTab();
                viewPager.setCurrentItem(index);
                selectGroup(index);
                break;
            }
            case 1: {
                int index = mediaProvider.getSelectedTab();
                viewPager.setCurrentItem(mediaProvider.getSelectedTab());
                selectGroup(index);
                break;
            }
        }
        registerStateReceiver();
        registerPauseReceiver();

        // The image-loading executor is sized by the device's thread count and is shut down again
        // in finish.
        GlideHelper.initExecutor(DeviceManager.getInstance()
                .getThreadCount());
    }

    /**
     * Marks only the chosen page in the shared itemStates map and then broadcasts its index
     * synchronously, so the receivers run before this returns. With 3 pages and index 1 the map
     * becomes {0:false, 1:true, 2:false}.
     */
    private void selectGroup(int index) {
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            MediaUtils.itemStates.put(i, false);
        }
        MediaUtils.itemStates.put(index, true);
        Intent intent = new Intent("MediaUtils.GROUP_CHANGED_ACTION");
        intent.putExtra("idx", index);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }

    /**
     * Defaults to true, so grid layout is used until toggleLayout has stored false.
     */
    public boolean isGridLayout() {
        return getSharedPreferences("layout", MODE_PRIVATE).getBoolean("grid", true);
    }

    /**
     * Unregisters all three receivers; each helper nulls its field, so calling it again does
     * nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCheckingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCheckingReceiver);
            mCheckingReceiver = null;
        }
        unregisterStateReceiver();
        unregisterPauseReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onPageResume(mediaProvider.cacheMode ? UsageEvent.T_P_WIFI_LOACAL_ALBUM_PAGE : UsageEvent.T_P_WIFI_TACHOGRAPH_ALBUM_PAGE);
        // Lets other components follow the activity's lifecycle without holding a reference to it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MediaUtils.ACTION_MEDIA_LIST_ON_RESUME"));
        if (homeKeyHandler != null) {
            homeKeyHandler.setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPagePause(mediaProvider.cacheMode ? UsageEvent.T_P_WIFI_LOACAL_ALBUM_PAGE : UsageEvent.T_P_WIFI_TACHOGRAPH_ALBUM_PAGE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MediaUtils.ACTION_MEDIA_LIST_ON_PAUSE"));

        if (homeKeyHandler != null) {
            homeKeyHandler.pauseByHome();

        }
    }


    /**
     * Assigned first thing in onCreate; the adapter, lifecycle callbacks and back handling all
     * dereference it.
     */
    private MediaConfig mediaProvider;

    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * No views change here; the toolbar only switches once the checking receiver handles the enter
     * action.
     */
    public void clickChecking(View view) {
        MediaUtils.broadcastEnterChecking(this);
        Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_SELECT);
    }

    private void enterChecking() {

        // When the pager is mid-swipe, an exit broadcast is sent instead, so anything that already
        // reacted to the enter broadcast reverts as well.
        if (!isIdle) {
            //需要判断是否时空闲状态，非空闲则中断
            MediaUtils.broadcastExitChecking(this);
            return;
        }
        mCheckingMode = true;
        viewPager.setPagingEnabled(false);
        tabStrip.setVisibility(View.GONE);
        tabLine.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        // Select-all is offered only for the local cache or while the device is in DVR mode.
        if (mediaProvider.cacheMode || DeviceManager.getInstance().isDvrMode()) {
            btnCheckingAll.setVisibility(View.VISIBLE);
        }
        btnChecking.setVisibility(View.GONE);
        btnCheckingCancel.setVisibility(View.VISIBLE);

    }

    /**
     * The label is not toggled here; it changes when the all-done or all-cancel broadcast comes
     * back.
     */
    public void clickCheckingAll(View view) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MediaUtils.ACTION_CHECKING_ALL"));
        Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_SELECT_ALL);
    }


    /**
     * This goes through onBackPressed, which in checking mode broadcasts an exit instead of
     * closing the activity.
     */
    public void clickCheckingCancel(View view) {
        onBackPressed();
        Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_SELECT_CANCEL);
    }

    /**
     * Undoes enterChecking, except that select-all is always hidden whatever its earlier
     * visibility was.
     */
    private void exitChecking() {
        viewPager.setPagingEnabled(true);
        tabStrip.setVisibility(View.VISIBLE);
        tabLine.setVisibility(View.VISIBLE);
        btnCheckingAll.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        btnCheckingCancel.setVisibility(View.GONE);
        btnChecking.setVisibility(View.VISIBLE);
        mCheckingMode = false;
    }



    /**
     * Swipes and tab taps both land here, keeping itemStates in step with the visible page.
     */
    @Override
    public void onPageSelected(int position) {
        selectGroup(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * enterChecking uses this value to block checking mode during a scroll.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        // scroll state 0 means the pager is idle
        isIdle = state == 0;
    }

    /**
     * Flips the stored flag, which defaults to true, so the first toggle switches to list layout.
     * apply updates the in-memory preferences at once, so isGridLayout already returns the new
     * value while the synchronous broadcast is being handled.
     */
    public void toggleLayout() {
        SharedPreferences pref = getSharedPreferences("layout", MODE_PRIVATE);
        boolean gridLayout = !pref.getBoolean("grid", true);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("grid", gridLayout);
        edit.apply();

        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("com.quarero.app.common.dr.medialist.ACTION_SWITCH_LAYOUT"));
    }


    /**
     * Every exit path comes through here, so the image executor is shut down however the activity
     * closes.
     */
    @Override
    public void finish() {
        GlideHelper.shutdown();
        super.finish();
    }


    /**
     * There are three outcomes: leave checking mode, finish at once for the local cache, or ask
     * the device to exit first and finish only in its callback.
     */
    @Override
    public void onBackPressed() {
        if (mCheckingMode) {
            MediaUtils.broadcastExitChecking(this);
            return;
        }
        if (mediaProvider.cacheMode) {
            stopDvrAndFinish();
        } else {
            // In remote mode, finishing waits for the device's exit callback. The loading view
            // covers the gap until onDone.
            showProgress();
            DeviceManager.getInstance()
                    .notifyDvrAppExit(new DeviceManager.Callback() {
                        @Override
                        public void onDone() {
                            Log.d("MediaListActivity", "notifyDVRAppExitPlayList done");
                            hideProgress();
                            stopDvrAndFinish();
                        }
                    });
        }
    }

    /**
     * The groups are read from mediaProvider once, at construction, so the adapter must be built
     * after initMediaProvider. FragmentPagerAdapter calls getItem only for positions that have no
     * existing fragment.
     */
    class MediaPagerAdapter extends FragmentPagerAdapter {
        private TabGroups groups;

        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
            groups = mediaProvider.getActiveTabs();
        }

        @Override
        public int getCount() {
            return groups.getGroupCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return groups.getGroup(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            return MediaGroupFragment.newInstance(position);
        }

    }

    /**
     * Created in onCreate after the provider is set up; the pause receiver uses it without a null
     * check.
     */
    public HomeKeyHandler homeKeyHandler;

    private BroadcastReceiver mPauseReceiver;

    private void unregisterPauseReceiver() {
        if (mPauseReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPauseReceiver);
            mPauseReceiver = null;
        }
    }

    /**
     * Closes the activity when the device reports a pause caused by the home key; the isFinishing
     * check keeps an activity that is already closing from being finished twice.
     */
    private void registerPauseReceiver() {
        if (mPauseReceiver == null) {
            mPauseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DeviceManager.getInstance()
                            .isPausedByHome()) {
                        homeKeyHandler.setEnabled(false);
                        if(!isFinishing()) {
                            finish();
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(mPauseReceiver, new IntentFilter("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME"));
        }

    }

    /**
     * The fetching flag is set and never cleared here, so the temp-file cleanup runs only for the
     * first instance to arrive while the flag is false.
     */
    private void initMediaIfNeeded() {
        if (!MediaState.isFetching()) {
            MediaState.setFetching(true);
            loadSelection();
        }
    }



}
