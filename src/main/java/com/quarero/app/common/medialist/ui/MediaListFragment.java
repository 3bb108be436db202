/*
 * Shows one media tab as a day-grouped, scrollable list and runs user actions on it. The tab holds
 * either downloaded local files or files on the connected device. Loaders (loadLocalFiles,
 * loadRemoteFull, loadRemotePage) get items from MediaDataAccess and feed the inner
 * MediaListAdapter. The adapter keeps a flat sorted sourceItems list and a visibleItems list built
 * by buildGroupedItems, with day headers, an optional time filter and an optional paging footer.
 * Local broadcasts connect sibling tabs: they enter and leave checking mode, select all and pause
 * loading, and isGroupActive makes only the active group's fragment respond. Batch delete, lock,
 * unlock and download each show a cancelable dialog, and playback hands the source list to the
 * player screens through static MediaState.
 */
package com.quarero.app.common.medialist.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarero.app.common.api.ApiCallback;
import com.quarero.app.common.api.CameraApi;
import com.quarero.app.common.device.response.FileInfoResponse;
import com.quarero.app.common.medialist.DrStateReceiver;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.PlayPhotoActivity;
import com.quarero.app.common.medialist.PlayVideoWithMapActivity;
import com.quarero.app.common.medialist.TimeFilterActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.CancelSignal;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.app.common.medialist.callback.MediaDataAccess;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaState;
import com.quarero.app.common.medialist.config.TabGroup;
import com.quarero.app.common.medialist.config.TabItem;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.lib.views.aspectration.AspectRatioImageView;
import com.quarero.mkd.R;

import analytics.event.UsageEvent;
import lib.core.app.stats.analytics.Analytics;
import d.b.a.dialog.MsgDialog;
import d.b.a.dialog.ProgressDialog;
import app.helper.MediaUtils;
import app.helper.MessageToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements MediaItemListener so the adapter can send item taps and long presses back here.
 * Implements View.OnClickListener so the action buttons and filter buttons share one dispatch in
 * onClick.
 */
public class MediaListFragment extends Fragment implements MediaItemListener, View.OnClickListener {

    /**
     * Reference to this fragment, set in onCreate. The thumbnail code in MediaItemHolder passes it
     * to Glide and GlideHelper as the owner of the request.
     */
    private MediaListFragment self;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private View actionPanel;
    private Button btnDelete, btnLock, btnUnlock, btnDownload;

    private View filterPanel;
    private ImageButton btnFilter, btnFilterClose, btnLayout;
    private TextView filterText;

    private View emptyView;
    private TextView emptyViewMessage;

    private StaggeredGridLayoutManager layoutManager;

    /**
     * Starts true. onCreate and updateLayoutMode replace it with MediaListActivity's choice.
     * spanCount, getItemViewType and bind all read it, so after it changes the adapter must be
     * notified again.
     */
    private boolean gridMode = true;

    /**
     * onCreate creates all four formatters and calendarDate. formatTime, formatDay, toDayKey and
     * applyTimeRange each set calendarDate's time right before formatting, so the shared Date is
     * only meaningful within a single call.
     */
    private SimpleDateFormat dayFormat, timeFormat,keyFormat, rangeFormat;
    private Date calendarDate;
    /**
     * Day string for the moment onCreate ran. bind compares it with each header's showTime to show
     * the "today" label. It is not recomputed while the fragment lives.
     */
    private String todayKey;
    /**
     * Pull distance in pixels, computed in onCreateView. clearTimeRange and exitChecking put it
     * back after pull-to-refresh was blocked with a huge trigger distance.
     */
    private int swipeOffset;
    MediaListAdapter adapter;
    /**
     * Non-null while a time filter is active. Each loader reapplies it after rebuilding the
     * adapter, because addItems fills visibleItems without filtering.
     */
    private TimeRange timeRange;

    /**
     * First visible position saved just before a player opens. restoreLastPlayed scrolls back to
     * it once and then resets it to 0, so a later restore does not jump again.
     */
    private int scrollPosition;
    /**
     * Name of the last item played, taken from the player's result. It is cleared on pull refresh
     * and on the initial load, so no item is marked after a fresh load.
     */
    private String lastPlayedName;
    private String mediaPath;
    /**
     * Shared by all four batch operations. It is reset when each operation starts and set by the
     * dialog's cancel button or by the DrStateReceiver runnable. onPartial reads it to choose
     * between "canceled" and "failed" messages.
     */
    private boolean operationCanceled;
    /**
     * Set once by loadIfNeeded, so a later group-change broadcast does not trigger a second
     * initial load.
     */
    boolean initialLoadStarted;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver groupReceiver;
    private BroadcastReceiver switchReceiver;
    /**
     * Used only while paging. It holds every page received since the last pull, the adapter is
     * rebuilt from it after each page, and countCamItems tallies it for the next page request.
     */
    private List<MediaItem> allItems = new ArrayList<>();

    /**
     * Stays -1 until onCreate reads DeviceManager's page size. Paging is enabled only when that
     * size is positive.
     */
    private int pageSize = -1;
    /**
     * Tallies of loaded items whose camId is 8 versus all other items. loadRemotePage passes both
     * to MediaDataAccess.loadPages.
     */
    private int camItemCount;
    private int otherItemCount;
    private boolean pagingEnabled = false;

    /**
     * A single footer instance that is added, removed and re-added in visibleItems. Its name is
     * always one of msgNowLoading, msgTapToLoadMore, msgLoadFailedRetry or "". loadData and the
     * scroll listener compare that name by reference to tell which paging state the footer is in.
     */
    private MediaItem footerItem = MediaItem.newFooterItem();
    private MediaDataAccess mediaDataAccess;
    /**
     * The all-checked state most recently broadcast. updateCheckingAllState sends a broadcast only
     * when the state flips.
     */
    private boolean checkingAllDone = false;

    /**
     * Read from the fragment arguments set by newInstance. groupIndex also selects this fragment's
     * entry in MediaUtils.itemStates and is matched against GROUP_CHANGED_ACTION broadcasts.
     */
    protected int groupIndex;
    protected int subIndex;
    protected TabGroup tabGroup;
    protected TabItem tabItem;

    /**
     * Built in onCreate from the tab's local flag and both indexes. loadRemoteFull uses it to mark
     * the page as flagged in MediaState after a successful load.
     */
    protected String pageKey;
    protected Activity activity;
    protected Handler handler;


    /**
     * loadStrings refills these static strings in every onCreate, and all instances share them.
     * footerItem.name is compared against them by reference, so the footer must only ever get its
     * name from these fields.
     */
    private static String msgDownloadFromDvr;
    private static String msgNoData;
    private static String msgNoDataRemote;
    private static String msgLoadingWait;
    private static String msgNoDataFilter;
    private static String msgNowLoading;
    private static String msgTapToLoadMore;
    private static String msgLoadFailedRetry;


    /**
     * An empty list never counts as all checked: allChecked returns true when nothing is visible,
     * so the visible count is tested first. Sending a broadcast only on a change means repeated
     * calls in the same state do nothing.
     */
    private void updateCheckingAllState() {
        boolean all = adapter.getVisibleCount() != 0 && adapter.allChecked();
        if (checkingAllDone != all) {
            checkingAllDone = all;
            if (checkingAllDone) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("MediaUtils.ACTION_CHECKING_ALL_DONE"));
            } else {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("MediaUtils.ACTION_CHECKING_ALL_CANCEL"));
            }
        }
    }

    private void showDeleteConfirm() {
        // The captured value decides which data set is deleted.
        final boolean local = tabItem.local;
        String msg = getString(local ? R.string.delete_download_files : R.string.delete_dvr_files);
        MsgDialog.Builder builder = new MsgDialog.Builder(getContext());
        builder.setMessage(msg);
        // Confirming dismisses the dialog and then deletes with the local flag captured when the
        // dialog opened. deleteFiles reads the checked items only at that moment, so the selection
        // used is the one current at confirm time.
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                deleteFiles(local);
            }
        });
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
            }
        });
        MsgDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same dialog shape as the delete confirmation, with a description line added. Only the
     * confirm button leads to lockFiles.
     */
    private void showLockConfirm() {
        MsgDialog.Builder builder = new MsgDialog.Builder(getContext());
        builder.setMessage(R.string.lock_files);
        builder.setSubMessage(R.string.lock_files_des);
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
                lockFiles();
            }
        });
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        });
        MsgDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same dialog shape as the lock confirmation. Only the confirm button leads to unlockFiles.
     */
    private void showUnlockConfirm() {
        MsgDialog.Builder builder = new MsgDialog.Builder(getContext());
        builder.setMessage(R.string.unlock_files);
        builder.setSubMessage(R.string.unlock_files_des);
        builder.setConfirmButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
                unlockFiles();
            }
        });
        builder.setCancelButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        });
        MsgDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posted to the SwipeRefreshLayout's message queue, so the spinner changes on the UI thread
     * after any pending layout, not during the caller's code.
     */
    private void showRefreshing() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    private void hideRefreshing() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Only asks MediaListActivity to toggle. This fragment changes its own span count in
     * updateLayoutMode, which runs when the ACTION_SWITCH_LAYOUT broadcast arrives.
     */
    private void toggleMediaListLayout() {
        if (activity instanceof MediaListActivity) {
            ((MediaListActivity) activity).toggleLayout();
        }
    }

    /**
     * Turns a timestamp into the start of its local day, as a millisecond string. Example: a time
     * at 14:30 is formatted with keyFormat as its yyyy-MM-dd day and parsed back, which gives the
     * millis of 00:00 that same day. Any two times on the same day therefore produce the same key.
     */
    private String toDayKey(long time) {
        calendarDate.setTime(time);
        String day = keyFormat.format(calendarDate);
        long key = 0;
        try {
            key = keyFormat.parse(day).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // If the day string cannot be parsed back, the raw timestamp is used as the key, so
            // that day's key will not match others from the same day.
            return String.valueOf(time);
        }
        return String.valueOf(key);
    }

    /**
     * The panel shows only in checking mode. All four buttons get the "ava" drawables, black text
     * and enabled state only when at least one item is checked. Otherwise they get the "dis"
     * drawables, grey text and disabled state.
     */
    private void updateActionPanel() {
        boolean checkingMode = adapter.isCheckingMode();
        actionPanel.setVisibility(checkingMode ? View.VISIBLE : View.GONE);
        int color = Color.parseColor("#000000");
        int disColor = Color.parseColor("#B2B2B2");

        // Checking mode with nothing selected still disables the buttons, so none of the batch
        // operations can start with an empty selection.
        if (!checkingMode || !adapter.hasChecked()) {
            btnDelete.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.delete_dis, 0, 0);
            btnLock.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lock_dis, 0, 0);
            btnUnlock.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unlock_dis, 0, 0);
            btnDownload.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download_dis, 0, 0);
            btnDelete.setEnabled(false);
            btnLock.setEnabled(false);
            btnUnlock.setEnabled(false);
            btnDownload.setEnabled(false);
            color = disColor;
        } else {
            btnDelete.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.delete_ava, 0, 0);
            btnLock.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lock_ava, 0, 0);
            btnUnlock.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.unlock_ava, 0, 0);
            btnDownload.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download_ava, 0, 0);
            btnDelete.setEnabled(true);
            btnLock.setEnabled(true);
            btnUnlock.setEnabled(true);
            btnDownload.setEnabled(true);
        }
        btnDelete.setTextColor(color);
        btnLock.setTextColor(color);
        btnUnlock.setTextColor(color);
        btnDownload.setTextColor(color);
    }

    /**
     * The filter and layout panel swaps with the action panel: it is hidden whenever checking mode
     * is on.
     */
    private void updateFilterPanel() {
        boolean checkingMode = adapter.isCheckingMode();
        filterPanel.setVisibility(checkingMode ? View.GONE : View.VISIBLE);
    }


    /**
     * Recounts from scratch over allItems each time, so removing items and loading new pages both
     * keep the tallies in step with the list.
     */
    private void countCamItems(){
        camItemCount = 0;
        otherItemCount = 0;
        for(MediaItem mediaItem : allItems){
            // camId 8 goes to camItemCount. Every other camId goes to otherItemCount.
            if(mediaItem.camId == 8){
                camItemCount = camItemCount + 1;
            }else{
                otherItemCount = otherItemCount + 1;
            }
        }
    }

    /**
     * Short toast on the host activity, used for all result and error messages here.
     */
    protected void showToast(String msg) {
        MessageToast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    protected void openPhoto(MediaItem item) {

        // The home-key handler of MediaListActivity is disabled before the player screen starts.
        if (activity instanceof MediaListActivity) {
            ((MediaListActivity) activity).homeKeyHandler.setEnabled(false);
        }

        Analytics.track(tabItem.local ? UsageEvent.T_E_WIFI_LOCAL_LOOK_PHOTO :
                UsageEvent.T_E_WIFI_TACHOGRAPH_LOOK_PHOTO);
        // Only the first span's first visible position is saved. restoreLastPlayed scrolls back to
        // it when the player returns.
        scrollPosition = layoutManager.findFirstVisibleItemPositions(null)[0];
        // The player gets the full source list and this item's index in it through static
        // MediaState, not through the intent. Request code 2 routes the result back into
        // onActivityResult.
        List<MediaItem> items = adapter.getSourceItems();
        int index = items.indexOf(item);
        MediaState.setPlayback(items, index, tabItem.local);
        MediaState.setCanDelete(tabItem.options.canDelete());
        Intent intent = new Intent(activity, PlayPhotoActivity.class);
        startActivityForResult(intent, 2);
    }

    protected void openVideo(MediaItem item) {
        Analytics.track(tabItem.local ? UsageEvent.T_E_WIFI_LOCAL_PLAY_VIDEO :
                UsageEvent.T_E_WIFI_TACHOGRAPH_PLAY_VIDEO);
        // Saved for the same return scroll as in openPhoto.
        scrollPosition = layoutManager.findFirstVisibleItemPositions(null)[0];

        if(tabItem.local){
            playVideo(item);//本地都可以播放
        }else{
            playVideo(item);//远程都可以播放
        }
    }

    /**
     * The player receives all source items, not only the filtered ones, so the index comes from
     * sourceItems. The map page plays it beside its GPS track, or hands it on to PlayVideoActivity
     * when there is no track.
     */
    private void playVideo(MediaItem item) {
        if (activity instanceof MediaListActivity) {
            ((MediaListActivity) activity).homeKeyHandler.setEnabled(false);
        }

        List<MediaItem> items = adapter.getSourceItems();
        int index = items.indexOf(item);
        // The full list, the index, the local flag and the delete permission are stored in
        // MediaState for the player. Request code 1 routes its result into onActivityResult.
        MediaState.setPlayback(items, index, tabItem.local);
        MediaState.setLocal(tabItem.local);
        MediaState.setCanDelete(tabItem.options.canDelete());
        Intent intent = new Intent(activity, PlayVideoWithMapActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Inserts a header item before each new day and tags every content item with its header's
     * position. Example: two items on day A and one on day B give header A at 0 and its items at 1
     * and 2, then header B at 3 (viewIndex 2 plus headerCount 1) and its item at 4, which points
     * to 3. A null list returns an empty list.
     */
    private List<MediaItem> buildGroupedItems(List<MediaItem> items) {
        ArrayList<MediaItem> list = new ArrayList<>();
        if (items != null) {
            // Sorting comes first because a header is added whenever the day differs from the
            // previous item's day. If same-day items were not adjacent, the same day would get
            // duplicate headers.
            MediaUtils.sortMediaItems(items);
            int viewIndex = 0;
            int headerCount = 0;
            String lastDay = null;
            int lastHeaderIndex = 0;
            for (MediaItem item : items) {
                long time = item.time;
                String day = formatDay(time);
                String time_text = formatTime(time);
                // lastDay starts as null, so the first item always opens a header.
                boolean isNewDay = !day.equals(lastDay);
                if (isNewDay) {
                    lastDay = day;
                    // position of the header among all grouped items
                    lastHeaderIndex = viewIndex + headerCount;
                    MediaItem headerItem = new MediaItem();
                    headerItem.time = time;
                    headerItem = headerItem.asHeaderItem(day, lastHeaderIndex);
                    list.add(headerItem);
                    headerCount++;
                }
                // Each content item is a copy made with its formatted time and the position of its
                // day header. The item passed in is not added itself.
                MediaItem contentItem = item.asContentItem(time_text, lastHeaderIndex);
                list.add(contentItem);
                viewIndex++;
            }
        }
        return list;
    }

    /**
     * Runs one batch delete through MediaDataAccess. The callback shows a cancelable dialog,
     * reports each file, updates the adapter with the result and dismisses the dialog when the
     * batch finishes.
     */
    private void deleteFiles(final boolean local) {
        operationCanceled = false;
        // A snapshot of the checked visible items, taken when the delete starts.
        final List<MediaItem> selected = adapter.getCheckedItems();
        mediaDataAccess.deleteItems(tabGroup.type, local, selected, new MediaDataAccess.BatchCallback(handler) {
            private TextView statusText;
            private MsgDialog dialog;
            private DrStateReceiver stateHolder;

            @Override
            public void onStart(List<MediaItem> items, final CancelSignal signal) {
                // While the batch runs, the DrStateReceiver's runnable cancels it the same way the
                // dialog's button does. onFinish unregisters the receiver.
                stateHolder = new DrStateReceiver(activity, new Runnable() {
                    @Override
                    public void run() {
                        operationCanceled = true;
                        signal.cancel();
                    }
                });
                MsgDialog.Builder builder = new MsgDialog.Builder(getContext());
                builder.setMessage(R.string.deleting_files);
                // The dialog's single confirm-style button acts as Cancel. It marks the operation
                // canceled and shows "canceling" until the batch stops.
                builder.setConfirmButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        operationCanceled = true;
                        signal.cancel();
                        statusText.setText(R.string.canceling);
                    }
                });
                dialog = builder.create();
                // The dialog's message view is kept so onItem can replace it with per-file
                // progress.
                statusText = dialog.getMsgText();
                dialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> items) {
                // Progress is one-based. For the third of ten files, idx is 2 and the text is
                // built from 3 and 10.
                int idx = items.indexOf(item);
                String msg = getString(R.string.deleting_files_, idx + 1, items.size());
                statusText.setText(msg);
            }

            @Override
            public void onSuccess(List<MediaItem> items) {
                // On full success the fragment asks every tab to leave checking mode before
                // removing the deleted items.
                MediaUtils.broadcastExitChecking(MediaListFragment.this.getContext());
                adapter.removeItems(items);
                showToast(getString(R.string.delete_succeed));
                // If nothing is left visible, local tabs prompt to download from the device and
                // remote tabs show the no-data message.
                if (adapter.getVisibleCount() == 0) {
                    if (tabItem.local) {
                        showEmptyMessage(msgDownloadFromDvr);
                    } else {
                        showEmptyMessage(msgNoData);
                    }
                }
            }

            @Override
            public void onPartial(List<MediaItem> droppedItems, List<MediaItem> succeedItems, String msg) {
                adapter.removeItems(succeedItems);
                if (succeedItems.size() == 0) {
                    if (operationCanceled) {
                        showToast(getString(R.string.delete_canceled));
                    } else {
                        showToast(getString(R.string.delete_failed));
                    }
                } else {
                    if (droppedItems.size() == 0 || operationCanceled) {
                        showToast(getString(R.string.delete_files_count, succeedItems.size()));
                    } else {
                        showToast(getString(R.string.delete_file_detail, succeedItems.size(), droppedItems.size()));
                    }
                }
                if (adapter.getVisibleCount() == 0) {
                    if (tabItem.local) {
                        showEmptyMessage(msgDownloadFromDvr);
                    } else {
                        showEmptyMessage(msgNoData);
                    }
                }
            }

            @Override
            public void onFinish() {
                // The receiver is unregistered before the isAdded check, so it is released even
                // when the fragment has already left its activity.
                if (stateHolder != null) {
                    stateHolder.unregister();
                }
                if (!isAdded()) {
                    return;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Analytics picks the video or image event from the tab type, then the checked items are
     * downloaded as one batch with a progress dialog.
     */
    private void downloadFiles() {
        if(tabItem.video){
            Analytics.track(UsageEvent.WIFI_TACHOGRAPH_VIDEO_DOWNLOAD);
        }else {
            Analytics.track(UsageEvent.WIFI_TACHOGRAPH_IMG_DOWNLOAD);
        }
        operationCanceled = false;

        final List<MediaItem> selected = adapter.getCheckedItems();
        mediaDataAccess.downloadItems(selected, tabItem.video, new MediaDataAccess.BatchCallback(handler) {
            private ProgressDialog progressDialog;
            private DrStateReceiver stateHolder;

            @Override
            public void onStart(List<MediaItem> items, final CancelSignal signal) {
                stateHolder = new DrStateReceiver(activity, new Runnable() {
                    @Override
                    public void run() {
                        operationCanceled = true;
                        signal.cancel();
                    }
                });
                progressDialog = new ProgressDialog(getContext(), getString(R.string.downloading_files));
                // The dialog cannot be dismissed by back or an outside tap. Its close listener is
                // the only cancel path besides the DrStateReceiver.
                progressDialog.setCancelable(false);
                progressDialog.setOnCloseListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        operationCanceled = true;
                        signal.cancel();
                        progressDialog.setMessage(R.string.canceling);
                        Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }
                });
                // Progress starts at 0 for the first file.
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> items) {
                // The message shows the one-based file index over the total, like the delete
                // dialog.
                int idx = items.indexOf(item);
                String msg = getString(R.string.downloading_files_, idx + 1, items.size());
                progressDialog.setMessage(msg);
                // The progress bar returns to 0 for each new file because onProgress reports sizes
                // per file.
                progressDialog.setProgress(0);
            }

            @Override
            public void onProgress(long downloadedSize, long totalSize) {
                // Multiplies in float before dividing, so small ratios are not truncated to zero.
                // Example: 512 downloaded of 2048 gives 100 × 512 / 2048 = 25.
                int progress = (int) (100.0f * downloadedSize / totalSize);
                progressDialog.setProgress(progress);
            }

            @Override
            public void onSuccess(List<MediaItem> items) {
                MediaUtils.broadcastExitChecking(MediaListFragment.this.getContext());
                // Downloaded items stay in the list. Rebinding them lets bind show their download
                // indicators.
                adapter.notifyDataSetChanged();
                String msg = getString(R.string.download_succeed);
                showToast(msg);
            }

            @Override
            public void onPartial(List<MediaItem> droppedItems, List<MediaItem> succeedItems, String msg) {
                // Items that downloaded are unchecked. Failed ones stay checked.
                for(MediaItem item : succeedItems){
                    item.checked = false;
                }
                adapter.notifyDataSetChanged();
                // With no successes, a cancel shows the canceled text and otherwise the message
                // from the data layer is shown. With some successes, a cancel shows only the
                // count; otherwise the data layer's message is shown and then the count.
                if(succeedItems.size() == 0){
                    if(operationCanceled){
                        msg = getString(R.string.download_canceled);
                        showToast(msg);
                    }else{
                        showToast(msg);
                    }
                }else{
                    if(operationCanceled){
                        msg = getString(R.string.download_count, succeedItems.size());
                        showToast(msg);
                    }else{
                        showToast(msg);
                        msg = getString(R.string.download_count, succeedItems.size());
                        showToast(msg);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (stateHolder != null) {
                    stateHolder.unregister();
                }
                if (!isAdded()) {
                    return;
                }
                // The progress dialog is dismissed only while the fragment is still attached.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Loads the whole category in one request and replaces the adapter contents with it.
     */
    private void loadRemoteFull() {
        mediaDataAccess.loadCategory(tabGroup.type, new MainThreadCallback(handler) {
            @Override
            public void onStart() {
                hideRefreshing();
            }

            @Override
            public void onError(String msg) {
                // Debug toasts appear only when DeviceManager.testInfoOpen is set.
                if (DeviceManager.testInfoOpen) {
                    showToast("doLoadFromRemoteFull>onActionFailed:" + msg);
                }
                showEmptyMessage(msgNoDataRemote);
            }

            @Override
            public void onLoaded(List<MediaItem> items) {
                // A successful load marks this tab's pageKey as flagged in MediaState.
                if (!MediaState.isFlagged(pageKey)) {
                    MediaState.markFlagged(pageKey);
                }
                if (DeviceManager.testInfoOpen) {
                    showToast("doLoadFromRemoteFull>onActionSucceed:" + items.size());
                }
                if (items.size() > 0) {
                    hideEmptyView();
                    adapter.clearAll();
                    adapter.addItems(items);
                    // The time filter is reapplied to the fresh contents, then the last played
                    // item is marked again.
                    if (timeRange != null) {
                        applyTimeRange(timeRange.start, timeRange.end);
                    }
                    restoreLastPlayed();
                } else {
                    adapter.clearAll();
                    // An empty result also clears any time filter, which turns pull-to-refresh
                    // back on and hides the filter label.
                    if (timeRange != null) {
                        clearTimeRange();
                    }
                    if (tabItem.local) {
                        showEmptyMessage(msgDownloadFromDvr);
                    } else {
                        showEmptyMessage(msgNoData);
                    }
                }
            }

            @Override
            public void onFinish() {
                showRefreshing();
                adapter.clearAll();
                showEmptyMessage(msgLoadingWait);
            }
        });
    }

    /**
     * Requests the next page, passing the tallies of items already held, split by camId 8 versus
     * the rest, together with the page size.
     */
    private void loadRemotePage() {
        mediaDataAccess.loadPages(tabGroup.type, camItemCount, otherItemCount, pageSize, new MainThreadCallback(handler) {

            @Override
            public void onStart() {
                hideRefreshing();
            }

            @Override
            public void onError(String msg) {
                // A failure after earlier pages keeps those pages and turns the footer into a
                // retry prompt. A failure on the first page removes the footer and shows the
                // no-data message.
                if (allItems.size() > 0) {
                    adapter.addFooter(msgLoadFailedRetry);
                } else {
                    adapter.removeFooter();
                    showEmptyMessage(msgNoDataRemote);
                }
            }

            @Override
            public void onLoaded(List<MediaItem> items) {

                if (items.size() > 0) {

                    // The new page is appended to allItems, the tallies are recounted, and the
                    // adapter is rebuilt from the whole accumulated list, so day headers stay
                    // continuous across pages.
                    allItems.addAll(items);
                    countCamItems();

                    hideEmptyView();
                    adapter.clearAll();
                    adapter.addItems(allItems);
                    if (timeRange != null) {
                        applyTimeRange(timeRange.start, timeRange.end);
                    }
                    restoreLastPlayed();
                    // A short page means the device has no more data. Example: with a page size of
                    // 20, a page of 7 items removes the footer, while a full page of 20 sets it to
                    // "tap to load more".
                    if (items.size()  < DeviceManager.getInstance().getPageSize()) {//设备端已经没有更多数据
                        adapter.removeFooter();//移除下拉加载图标
                    } else {
                        adapter.addFooter(msgTapToLoadMore);
                    }
                } else {
                    // An empty page removes the footer. The list stays as it is if earlier pages
                    // exist; otherwise the no-data message is shown.
                    adapter.removeFooter();
                    if (allItems.size() > 0) {//allItems有数据
                        hideEmptyView();
                    } else {
                        showEmptyMessage(msgNoData);
                    }
                }
            }

            @Override
            public void onFinish() {
                showRefreshing();
            }
        });
    }


    /**
     * Routes remote loads. A pull resets the tallies, the adapter and allItems, and starts paging
     * from scratch. A non-pull call loads the next page. Without paging, the whole category is
     * loaded.
     */
    private void loadData(boolean isPull) {
        if (pagingEnabled) {
            if (isPull) {
                camItemCount = 0;
                otherItemCount = 0;
                adapter.clearAll();
                allItems.clear();
                showEmptyMessage(msgLoadingWait);
                // Loading is unpaused before each request. The ACTION_MEDIA_LIST_ON_PAUSE
                // broadcast can have set it to paused.
                DeviceManager.getInstance().setPaused(false);
                loadRemotePage();
            } else {
                // If the footer already says "now loading", this call is ignored. A scroll and a
                // footer tap close together therefore start only one page request.
                if (msgNowLoading != footerItem.name) {//如果当前加载图标显示的不是"正在加载"则可以进行加载处理
                    footerItem.name = msgNowLoading;//设置当前"正在加载"
                    adapter.notifyDataSetChanged();//更新列表显示，显示“正在加载”图标
                    DeviceManager.getInstance().setPaused(false);
                    loadRemotePage();
                }
            }
        } else {
            DeviceManager.getInstance().setPaused(false);
            loadRemoteFull();
        }
    }

    /**
     * Full date and time text, used for content items and thus shown in the list.
     */
    public String formatTime(long time) {
        calendarDate.setTime(time);
        return timeFormat.format(calendarDate);
    }

    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Reads the activity's grid or list choice, swaps the layout icon, resets the span count and
     * rebinds every row so getItemViewType can return the other content type. It does nothing if
     * the activity is finishing.
     */
    private void updateLayoutMode() {
        if (activity.isFinishing()) {
            return;
        }
        if (activity instanceof MediaListActivity) {
            gridMode = ((MediaListActivity) activity).isGridLayout();
        }
        btnLayout.setImageResource(gridMode ? R.drawable.media_list_grid : R.drawable.media_list_list);
        layoutManager.setSpanCount(spanCount());
        adapter.notifyDataSetChanged();
    }

    /**
     * Same batch pattern as deleteFiles, using checkLocalBatch. Successfully locked items are
     * removed from this list.
     */
    private void lockFiles() {
        operationCanceled = false;
        final List<MediaItem> selectedItems = adapter.getCheckedItems();
        mediaDataAccess.checkLocalBatch(selectedItems, new MediaDataAccess.BatchCallback(handler) {

            private TextView statusText;
            private MsgDialog dialog;
            private DrStateReceiver stateHolder;

            @Override
            public void onStart(List<MediaItem> items, final CancelSignal signal) {
                stateHolder = new DrStateReceiver(activity, new Runnable() {
                    @Override
                    public void run() {
                        operationCanceled = true;
                        signal.cancel();
                    }
                });
                MsgDialog.Builder builder = new MsgDialog.Builder(getContext());
                builder.setMessage(R.string.locking_files);
                builder.setConfirmButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        operationCanceled = true;
                        signal.cancel();
                        statusText.setText(R.string.canceling);
                    }
                });
                dialog = builder.create();
                statusText = dialog.getMsgText();
                dialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> items) {
                int idx = items.indexOf(item);
                String msg = getString(R.string.locaking_files_, idx + 1, items.size());
                statusText.setText(msg);
            }

            @Override
            public void onSuccess(List<MediaItem> items) {
                MediaUtils.broadcastExitChecking(MediaListFragment.this.getContext());
                adapter.removeItems(items);
                showToast(getString(R.string.lock_succeed));
                if (adapter.getVisibleCount() == 0) {
                    showEmptyMessage(msgNoData);
                }
            }

            @Override
            public void onPartial(List<MediaItem> droppedItems, List<MediaItem> succeedItems, String msg) {
                adapter.removeItems(succeedItems);
                if (succeedItems.size() == 0) {
                    if (operationCanceled) {
                        showToast(getString(R.string.lock_canceled));
                    } else {
                        showToast(getString(R.string.lock_failed));
                    }
                } else {
                    // Unlike delete, any partial success shows only the count, whether or not the
                    // batch was canceled.
                    showToast(getString(R.string.lock_files_count, succeedItems.size()));
                }
                if (adapter.getVisibleCount() == 0) {
                    // When every item has been locked, the no-data message is shown for both local
                    // and remote tabs.
                    showEmptyMessage(msgNoData);
                }
            }

            @Override
            public void onFinish() {
                if (stateHolder != null) {
                    stateHolder.unregister();
                }
                if (!isAdded()) {
                    return;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Filters the list to an inclusive time window. Pull-to-refresh is blocked by an unreachable
     * trigger distance and by disabling the view. The label shows both ends in rangeFormat, and
     * the empty view reports when no item falls in the window.
     */
    private void applyTimeRange(long start, long end) {
        swipeRefresh.setDistanceToTriggerSync(99999999);
        swipeRefresh.setEnabled(false);
        timeRange = new TimeRange(start, end);
        adapter.applyRange(start, end);
        calendarDate.setTime(start);
        String startLabel = rangeFormat.format(calendarDate);
        calendarDate.setTime(end);
        String endLabel = rangeFormat.format(calendarDate);
        // Both ends are formatted through the shared calendarDate, one after the other.
        filterText.setText(startLabel + "-" + endLabel);
        filterText.setVisibility(View.VISIBLE);
        btnFilterClose.setVisibility(View.VISIBLE);
        if (adapter.getVisibleCount() > 0) {
            hideEmptyView();
        } else {
            showEmptyMessage(msgNoDataFilter);
        }
    }

    /**
     * Same batch pattern as lockFiles, using checkRemoteBatch with the group type. Successfully
     * unlocked items are removed from this list.
     */
    private void unlockFiles() {
        operationCanceled = false;
        final List<MediaItem> selectedItems = adapter.getCheckedItems();
        mediaDataAccess.checkRemoteBatch(tabGroup.type, selectedItems, new MediaDataAccess.BatchCallback(handler) {

            private TextView statusText;
            private MsgDialog dialog;
            private DrStateReceiver stateHolder;

            @Override
            public void onStart(List<MediaItem> items, final CancelSignal signal) {
                stateHolder = new DrStateReceiver(activity, new Runnable() {
                    @Override
                    public void run() {
                        operationCanceled = true;
                        signal.cancel();
                    }
                });
                MsgDialog.Builder builder = new MsgDialog.Builder(getContext());
                builder.setMessage(R.string.unlocking_files);
                builder.setConfirmButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        operationCanceled = true;
                        signal.cancel();
                        statusText.setText(R.string.canceling);
                    }
                });
                dialog = builder.create();
                statusText = dialog.getMsgText();
                dialog.show();
            }

            @Override
            public void onItem(MediaItem item, List<MediaItem> items) {
                int idx = items.indexOf(item);
                String msg = getString(R.string.unlocking_files_, idx + 1, items.size());
                statusText.setText(msg);
            }

            @Override
            public void onSuccess(List<MediaItem> items) {
                MediaUtils.broadcastExitChecking(MediaListFragment.this.getContext());
                adapter.removeItems(items);
                showToast(getString(R.string.unlock_succeed));
                if (adapter.getVisibleCount() == 0) {
                    showEmptyMessage(msgNoData);
                }
            }

            @Override
            public void onPartial(List<MediaItem> droppedItems, List<MediaItem> succeedItems, String msg) {
                adapter.removeItems(succeedItems);
                if (succeedItems.size() == 0) {
                    if (operationCanceled) {
                        showToast(getString(R.string.unlock_canceled));
                    } else {
                        showToast(getString(R.string.unlock_failed));
                    }
                } else {
                    // Any partial success shows only the count, as with lock.
                    showToast(getString(R.string.unlock_count, succeedItems.size()));
                }
                if (adapter.getVisibleCount() == 0) {
                    showEmptyMessage(msgNoData);
                }
            }

            @Override
            public void onFinish() {
                if (stateHolder != null) {
                    stateHolder.unregister();
                }
                if (!isAdded()) {
                    return;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Undoes applyTimeRange: restores the pull distance, enables refresh, hides the label and
     * close button, drops the range and regroups the full source list.
     */
    private void clearTimeRange() {
        swipeRefresh.setDistanceToTriggerSync(swipeOffset);
        swipeRefresh.setEnabled(true);
        filterText.setVisibility(View.INVISIBLE);
        btnFilterClose.setVisibility(View.INVISIBLE);
        timeRange = null;
        adapter.resetVisible();
    }

    private String formatDay(long time) {
        calendarDate.setTime(time);
        return dayFormat.format(calendarDate);
    }

    /**
     * Grid mode uses 2 columns for video tabs and 3 for photo tabs. List mode uses 1.
     */
    private int spanCount() {
        return gridMode ? (tabItem.video ? 2 : 3) : 1;
    }

    /**
     * The message text is set before the empty view is shown, so it never appears with stale text.
     */
    public void showEmptyMessage(String msg) {
        emptyViewMessage.setText(msg);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the shared strings, registers the layout switch receiver and resolves this fragment's
     * tab from the arguments and MediaConfig. It also sets up the formatters and the paging mode.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        activity = getActivity();
        loadStrings();
        if (activity instanceof MediaListActivity) {
            gridMode = ((MediaListActivity) activity).isGridLayout();
        }
        // Registered here and unregistered in onDestroy, so it outlives the view. The state and
        // group receivers, by contrast, follow the view's lifetime.
        switchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateLayoutMode();
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.quarero.app.common.dr.medialist.ACTION_SWITCH_LAYOUT");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(switchReceiver, intentFilter);

        MediaConfig config = MediaConfig.getInstance();
        // If either singleton is missing, a toast is shown and the method returns before the
        // formatters, tab fields and paging settings are set.
        if (config == null) {
            MessageToast.makeText(activity, "MediaConfig is gone!", Toast.LENGTH_SHORT).show();
            return;
        }
        mediaDataAccess = MediaDataAccess.getInstance();
        if (mediaDataAccess == null) {
            MessageToast.makeText(activity, "MediaDataAccess is gone!", Toast.LENGTH_SHORT).show();
            return;
        }
        dayFormat = new SimpleDateFormat(getString(R.string.media_date_format));
        timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        keyFormat = new SimpleDateFormat("yyyy-MM-dd");
        rangeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        calendarDate = new Date();
        todayKey = formatDay(System.currentTimeMillis());
        Bundle args = getArguments();
        groupIndex = args.getInt("ARG_IDX");
        subIndex = args.getInt("ARG_SUB_IDX");
        // The group comes from the active tabs by groupIndex, and the item within it by subIndex.
        tabGroup = config.getActiveTabs().getGroup(groupIndex);
        tabItem = tabGroup.getItem(subIndex);
        mediaPath = tabItem.video ? config.getVideoPath() : config.getPhotoPath();
        // Example: a remote tab in group 1, sub-tab 0 gets "REMOTE:PAGE:1:0".
        pageKey = (tabItem.local ? "LOCAL" : "REMOTE") + ":PAGE:" + groupIndex + ":" + subIndex;
        pageSize = DeviceManager.getInstance().getPageSize();
        pagingEnabled = pageSize > 0;
        // The footer starts with an empty name, meaning no paging state.
        footerItem.name = "";
    }

    /**
     * Inflates the list, wires the adapter, the refresh gesture and the broadcast receivers, then
     * starts the first load if this group is active.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_list, container, false);
        recyclerView = view.findViewById(R.id.recycleView);
        actionPanel = view.findViewById(R.id.action_panel);
        emptyView = view.findViewById(R.id.empty_view);
        emptyViewMessage = view.findViewById(R.id.empty_view_message);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 64 dp converted to pixels. At density 2.0 this gives 128.
        swipeOffset = (int) (64 * metrics.density);
        swipeRefresh = view.findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeResources(R.color.list_refresh);
        // The adapter and handler must exist before bindFilterPanel and loadIfNeeded run, because
        // clearTimeRange and every loader use them.
        adapter = new MediaListAdapter(activity, recyclerView, MediaListFragment.this);
        handler = new Handler();
        // The orientation argument 1 is StaggeredGridLayoutManager.VERTICAL.
        layoutManager = new StaggeredGridLayoutManager(spanCount(), 1);
        recyclerView.setAdapter(adapter);
        // With no item animator, the frequent full-data notifications redraw rows without change
        // animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(layoutManager);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull drops the last played mark and forces a full reload.
                lastPlayedName = null;
                reloadData(true);
            }
        });
        // Checking-mode actions apply only to the active group's fragment. The pause and resume
        // actions change DeviceManager for every fragment.
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                boolean ativated = isGroupActive();
                switch (action) {
                    case "MediaUtils.ACTION_ENTER_CHECKING":
                        if (ativated) {
                            // Checking mode is refused on an empty list: a toast is shown and
                            // every tab is told to leave checking mode again.
                            if (adapter.isEmpty()) {
                                if (tabItem.local) {
                                    showToast(msgDownloadFromDvr);
                                } else {
                                    showToast(msgNoData);
                                }
                                MediaUtils.broadcastExitChecking(MediaListFragment.this.getContext());
                            } else {
                                enterChecking();
                                showCheckedCount();
                            }
                        }
                        break;
                    case "MediaUtils.ACTION_EXIT_CHECKING":
                        if (ativated) {
                            exitChecking();
                        }
                        break;
                    case "MediaUtils.ACTION_MEDIA_LIST_ON_PAUSE":
                        DeviceManager.getInstance().setPaused(true);
                        break;
                    case "MediaUtils.ACTION_MEDIA_LIST_ON_RESUME":
                        DeviceManager.getInstance().setPaused(false);
                        break;
                    case "MediaUtils.ACTION_CHECKING_ALL":
                        if (ativated) {
                            checkAllItems();
                        }
                        break;
                }
            }
        };
        // When the tab strip moves to this group, the first load starts if it has not run yet.
        // Rows are rebound and the page view is logged.
        groupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "MediaUtils.GROUP_CHANGED_ACTION":
                        int idx = intent.getIntExtra("idx", -1);
                        // The idx extra defaults to -1, so a broadcast without it never matches a
                        // group.
                        if (idx != -1 && idx == groupIndex) {
                            loadIfNeeded();
                            adapter.notifyDataSetChanged();
                            logPageEvent();
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MediaUtils.ACTION_ENTER_CHECKING");
        intentFilter.addAction("MediaUtils.ACTION_EXIT_CHECKING");
        intentFilter.addAction("MediaUtils.ACTION_CHECKING_ALL");
        intentFilter.addAction("MediaUtils.ACTION_MEDIA_LIST_ON_PAUSE");
        intentFilter.addAction("MediaUtils.ACTION_MEDIA_LIST_ON_RESUME");
        intentFilter.setPriority(2);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stateReceiver, intentFilter);
        IntentFilter groupFilter = new IntentFilter("MediaUtils.GROUP_CHANGED_ACTION");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(groupReceiver, groupFilter);
        // Buttons and the filter panel are bound before the empty message and the first load.
        // clearTimeRange, which runs inside bindFilterPanel, needs swipeOffset and the adapter
        // already set.
        bindActionButtons(view);
        bindFilterPanel(view);
        setupScrollListener();
        showEmptyMessage(msgLoadingWait);
        loadIfNeeded();
        return view;
    }

    /**
     * Releases the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (switchReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(switchReceiver);
            switchReceiver = null;
        }
    }

    /**
     * Releases the two receivers registered in onCreateView. They are registered again if the view
     * is created again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(MediaListFragment.this.getContext()).unregisterReceiver(stateReceiver);
        LocalBroadcastManager.getInstance(MediaListFragment.this.getContext()).unregisterReceiver(groupReceiver);
    }

    /**
     * Toggles between all checked and none checked. It then updates the broadcast state, the
     * buttons and the title count.
     */
    private void checkAllItems() {
        if (adapter.allChecked()) {
            adapter.uncheckAll();
        } else {
            adapter.checkAll();
        }
        updateCheckingAllState();
        updateActionPanel();
        showCheckedCount();
    }

    /**
     * Pull-to-refresh is disabled the same way as under a time filter, so a refresh cannot rebuild
     * the list while items are selected.
     */
    private void enterChecking() {
        swipeRefresh.setDistanceToTriggerSync(99999999);
        swipeRefresh.setEnabled(false);
        adapter.enterCheckingMode();
        updateActionPanel();
        updateFilterPanel();
    }

    /**
     * checkingAllDone is reset here without a broadcast, so the next selection change starts from
     * "not all checked".
     */
    private void exitChecking() {
        swipeRefresh.setDistanceToTriggerSync(swipeOffset);
        swipeRefresh.setEnabled(true);
        checkingAllDone = false;
        adapter.leaveCheckingMode();
        updateActionPanel();
        updateFilterPanel();
    }

    /**
     * Sends the group title with the selected count, such as "Title(3)", and only while checking
     * mode is on.
     */
    private void showCheckedCount() {
        if (adapter.isCheckingMode()) {
            String msg = tabGroup.title + "(" + adapter.getCheckedItems().size() + ")";
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("MediaUtils.ACTION_ON_CHECKING_ITEM").putExtra("msg", msg));
        }
    }

    /**
     * A group with no entry in MediaUtils.itemStates counts as inactive.
     */
    public boolean isGroupActive() {
        Boolean b = MediaUtils.itemStates.get(groupIndex);
        return b == null ? false : b;
    }

    /**
     * Request codes 1 and 2 come from the video and photo players, and 123 from the time filter
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    MediaState.getMediaItems();
                    // The player returns the last played name. It either asks for a full reload or
                    // only re-marks that item in the current list.
                    lastPlayedName = data.getStringExtra("LAST_NAME");
                    if(data.getBooleanExtra("NEED_REFRESH",false)){
                        reloadData(true);
                    }else{
                        restoreLastPlayed();
                    }
                }
                break;
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    long start = data.getLongExtra("start", -1);
                    long end = data.getLongExtra("end", -1);
                    // The filter screen returns -1 for both ends to mean "no filter". Any other
                    // pair is applied as the range.
                    if (start == -1 && end == -1) {
                        clearTimeRange();
                    } else {
                        applyTimeRange(start, end);
                    }
                }
                break;
        }
    }

    /**
     * Dispatches the action buttons from bindActionButtons and the filter and layout buttons from
     * bindFilterPanel. Other view ids are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_delete:
                showDeleteConfirm();
                // The delete event is tracked when the confirmation opens, whether or not the user
                // confirms.
                Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_DELETE);
                break;
            case R.id.action_lock:
                showLockConfirm();
                break;
            case R.id.action_unlock:
                showUnlockConfirm();
                break;
            case R.id.action_download:
                downloadFiles();
                break;
            case R.id.media_filter:
                openTimeFilter();
                break;
            case R.id.media_filter_close:
                clearTimeRange();
                break;
            case R.id.media_list_layout:
                toggleMediaListLayout();
                break;
            default:
                break;
        }
    }

    /**
     * Logged only for local tabs. Each tabGroup.type from 0 to 3 has its own event; other types
     * log nothing.
     */
    private void logPageEvent() {
        if (tabItem.local) {
            switch (tabGroup.type) {
                case 0:
                    Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_GENERAL);
                    break;
                case 1:
                    Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_URGENT);
                    break;
                case 2:
                    Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_PARK);
                    break;
                case 3:
                    Analytics.track(UsageEvent.T_E_WIFI_TACHOGRAPH_PHOTO);
                    break;
            }
        }
    }

    /**
     * Runs the initial load only once, and only while this fragment's group is active.
     */
    private void loadIfNeeded() {
        if (isGroupActive() && !initialLoadStarted) {
            initialLoadStarted = true;
            lastPlayedName = null;
            reloadData(false);
        }
    }

    /**
     * Local tabs are read from local files. Others load from the device, paged when a
     * page size is set and in full otherwise.
     */
    private void reloadData(boolean isPull) {
        if (tabItem.local) {
            loadLocalFiles();
        } else {
            loadData(isPull);
        }
    }

    /**
     * Builds the list of distinct day keys from the current source items and opens the filter
     * screen with them and any current range. Its result comes back under request code 123.
     */
    private void openTimeFilter() {
        if (activity instanceof MediaListActivity) {
            ((MediaListActivity) activity).homeKeyHandler.setEnabled(false);
        }

        List<MediaItem> items = adapter.getSourceItems();
        // Grouping yields exactly one header per day. Only the headers are converted with toDayKey
        // to the start of their day.
        items = buildGroupedItems(items);
        ArrayList<String> list = new ArrayList<>();
        for (MediaItem item : items) {
            if (item.header) {
                list.add(toDayKey(item.time));
            }
        }
        Intent intent = new Intent(getContext(), TimeFilterActivity.class);
        intent.putStringArrayListExtra("times", list);
        if (timeRange != null) {
            intent.putExtra("start", timeRange.start);
            intent.putExtra("end", timeRange.end);
        }
        startActivityForResult(intent, 123);
    }

    /**
     * Binds the filter controls and starts in the unfiltered state by calling clearTimeRange.
     */
    private void bindFilterPanel(View view) {
        filterPanel = view.findViewById(R.id.ext_panel);
        btnFilter = view.findViewById(R.id.media_filter);
        filterText = view.findViewById(R.id.media_filter_text);
        btnFilterClose = view.findViewById(R.id.media_filter_close);
        btnLayout = view.findViewById(R.id.media_list_layout);
        btnFilter.setOnClickListener(this);
        btnFilterClose.setOnClickListener(this);
        btnLayout.setOnClickListener(this);
        clearTimeRange();
    }

    /**
     * Reads downloaded files of this tab's media type and replaces the adapter contents, then
     * reapplies the filter and the last played mark. reloadData calls it only for local tabs.
     */
    private void loadLocalFiles() {
        mediaDataAccess.loadLocalFiles(tabItem.video, new MainThreadCallback(handler) {
            @Override
            public void onStart() {
                hideRefreshing();
            }

            @Override
            public void onError(String msg) {
                showEmptyMessage(msgNoDataRemote);
            }

            @Override
            public void onLoaded(List<MediaItem> items) {
                if (items.size() > 0) {
                    hideEmptyView();
                    adapter.clearAll();
                    adapter.addItems(items);
                    if (timeRange != null) {
                        applyTimeRange(timeRange.start, timeRange.end);
                    }
                    restoreLastPlayed();
                } else {
                    adapter.clearAll();
                    if (timeRange != null) {
                        clearTimeRange();
                    }
                    if (tabItem.local) {
                        showEmptyMessage(msgDownloadFromDvr);
                    } else {
                        showEmptyMessage(msgNoData);
                    }
                }
            }

            @Override
            public void onFinish() {
                showRefreshing();
                adapter.clearAll();
                showEmptyMessage(msgLoadingWait);
            }
        });
    }

    /**
     * Added only when paging is on. When scrolling stops, and only while the footer says "tap to
     * load more", it loads the next page if any span's last visible row is the footer.
     */
    private void setupScrollListener() {
        if (pagingEnabled) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // State 0 is RecyclerView.SCROLL_STATE_IDLE.
                    if (newState == 0) {
                        if (msgTapToLoadMore != footerItem.name) {
                            return;
                        }
                        // One position is returned per span. -1 marks a span with no visible row.
                        int[] lastPositions = layoutManager.findLastVisibleItemPositions(null);
                        for (int lastVisibleItemPosition : lastPositions) {
                            if (lastVisibleItemPosition != -1) {
                                int type = adapter.getItemViewType(lastVisibleItemPosition);
                                if (type == MediaListAdapter.TYPE_FOOTER) {
                                    loadData(false);
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Each batch button is shown only if the tab's options allow that action. All four route to
     * this fragment's onClick.
     */
    private void bindActionButtons(View view) {
        btnDelete = view.findViewById(R.id.action_delete);
        btnLock = view.findViewById(R.id.action_lock);
        btnUnlock = view.findViewById(R.id.action_unlock);
        btnDownload = view.findViewById(R.id.action_download);
        btnDelete.setVisibility(tabItem.options.canDelete() ? View.VISIBLE : View.GONE);
        btnLock.setVisibility(tabItem.options.canLock() ? View.VISIBLE : View.GONE);
        btnUnlock.setVisibility(tabItem.options.canUnlock() ? View.VISIBLE : View.GONE);
        btnDownload.setVisibility(tabItem.options.canDownload() ? View.VISIBLE : View.GONE);
        btnDelete.setOnClickListener(this);
        btnLock.setOnClickListener(this);
        btnUnlock.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
    }

    /**
     * Loaded on every onCreate into the static fields that the empty view, toasts and paging
     * footer use.
     */
    private void loadStrings() {
        msgDownloadFromDvr = getString(R.string.please_download_from_dvr);
        msgNoData = getString(R.string.no_data_right_now);//无可播放数据
        msgNoDataRemote = getString(R.string.no_data_right_now);//无可播放远程数据
        msgLoadingWait = getString(R.string.loading_wait);//列表数据加载中，请稍候
        msgNoDataFilter = getString(R.string.no_data_filter);//按时间段查询无数据
        msgNowLoading = getString(R.string.now_loading);//正在加载
        msgTapToLoadMore = getString(R.string.tap_to_load_more);//点击加载更多
        msgLoadFailedRetry = getString(R.string.load_failed_retry);//数据加载失败重试
    }

    /**
     * Does nothing when there is no last played name. Otherwise it marks exactly the visible
     * content item with that name, clears the mark on all others and returns once to the saved
     * scroll position.
     */
    private void restoreLastPlayed() {
        if (!TextUtils.isEmpty(lastPlayedName)) {
            List<MediaItem> items = adapter.getVisibleItems();
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = items.get(i);
                if (item.header) {
                    continue;
                }
                // Every other non-header row, including the footer, gets isLastPlayed set to
                // false.
                if (item.name.equals(lastPlayedName)) {
                    item.isLastPlayed = true;
                } else {
                    item.isLastPlayed = false;
                }
            }
            adapter.notifyDataSetChanged();
            if (scrollPosition > 0) {
                layoutManager.scrollToPosition(scrollPosition);
                scrollPosition = 0;
            }
        }
    }

    /**
     * In checking mode a tap selects items. Local tabs, and devices that support multi-select,
     * toggle the tapped item. Otherwise the tap clears all checks and checks only this item, so
     * tapping it again keeps it checked. Outside checking mode the tap opens the item in the video
     * or photo player.
     */
    @Override
    public void onItemState(MediaItem item, int index) {
        if (adapter.isCheckingMode()) {
            if (tabItem.local || DeviceManager.getInstance().supportsMultiSelect()) {
                boolean checked = !item.checked;
                item.checked = checked;
                adapter.notifyItemChanged(index);
                updateCheckingAllState();
                updateActionPanel();
                showCheckedCount();
            } else {
                adapter.uncheckAll();
                item.checked = true;
                adapter.notifyItemChanged(index);
                updateCheckingAllState();
                updateActionPanel();
                showCheckedCount();
            }
        } else {
            if (tabItem.video) {
                openVideo(item);
            } else {
                openPhoto(item);
            }
        }
    }

    /**
     * A long press outside checking mode asks every tab to enter checking mode and toggles the
     * pressed item. Inside checking mode it does nothing.
     */
    @Override
    public void onItemStateChanged(MediaItem item, int index) {
        if (!adapter.isCheckingMode()) {
            MediaUtils.broadcastEnterChecking(getContext());
            boolean checked = !item.checked;
            item.checked = checked;
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * The two indexes are stored as arguments so onCreate can read them back, also after the
     * fragment is recreated.
     */
    public static MediaListFragment newInstance(int idx, int sub_idx) {
        MediaListFragment fragment = new MediaListFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_IDX", idx);
        args.putInt("ARG_SUB_IDX", sub_idx);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds sourceItems, the flat sorted items as loaded, and visibleItems, the grouped rows
     * actually shown. visibleItems may be filtered and may end with the footer. Adapter positions
     * always index visibleItems.
     */
    class MediaListAdapter extends RecyclerView.Adapter<MediaItemHolder> implements View.OnClickListener, View.OnLongClickListener {
        private LayoutInflater inflater;
        private MediaItemListener listener;
        private RecyclerView recyclerView;
        private ArrayList<MediaItem> visibleItems;
        private ArrayList<MediaItem> sourceItems;
        private boolean checkingMode = false;

        public MediaListAdapter(Context context, RecyclerView view, MediaItemListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.recyclerView = view;
            this.listener = listener;
            this.sourceItems = new ArrayList<>();
            this.visibleItems = new ArrayList<>();
        }

        /**
         * Uses the fragment's adapter field, which refers to this same adapter instance, to clear
         * every check when leaving checking mode.
         */
        public void leaveCheckingMode() {
            checkingMode = false;
            adapter.uncheckAll();
        }

        /**
         * Both bounds are inclusive. The kept items are regrouped, so headers appear only for days
         * inside the window. Any footer is dropped because visibleItems is rebuilt.
         */
        public void applyRange(long start, long end) {
            visibleItems.clear();
            List<MediaItem> items = new ArrayList<>();
            for (MediaItem item : sourceItems) {
                if (item.time >= start && item.time <= end) {
                    items.add(item);
                }
            }
            items = buildGroupedItems(items);
            visibleItems.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Collects only from visibleItems, so batch actions act on what the current filter shows.
         */
        public List<MediaItem> getCheckedItems() {
            List<MediaItem> items = new ArrayList<>();
            for (MediaItem item : visibleItems) {
                if (item.checked) {
                    items.add(item);
                }
            }
            return items;
        }

        /**
         * Returns the live list, not a copy. restoreLastPlayed changes its items in place.
         */
        public List<MediaItem> getVisibleItems() {
            return visibleItems;
        }

        /**
         * Returns the live source list. The players and openTimeFilter receive this same instance.
         */
        public List<MediaItem> getSourceItems() {
            return sourceItems;
        }

        public int getVisibleCount() {
            return visibleItems.size();
        }

        public boolean hasChecked() {
            for (MediaItem item : visibleItems) {
                if (item.checked) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Headers and the footer are skipped. Every other shown item must be checked.
         */
        public boolean allChecked() {
            for (MediaItem item : visibleItems) {
                if (!item.header && !item.footer && !item.checked) {
                    return false;
                }
            }
            return true;
        }

        public boolean isCheckingMode() {
            return checkingMode;
        }

        public boolean isEmpty() {
            return visibleItems.size() == 0;
        }

        /**
         * Looked up by identity with the shared footerItem.
         */
        public boolean containsFooter() {
            return visibleItems.contains(footerItem);
        }

        /**
         * Headers and the footer span the full row width, while content rows fill one column each.
         */
        @Override
        public void onBindViewHolder(final MediaItemHolder h, int p) {
            MediaItem item = visibleItems.get(p);
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) h.itemView.getLayoutParams();
            int viewType = getItemViewType(p);
            if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
                layoutParams.setFullSpan(true);
            } else {
                layoutParams.setFullSpan(false);
            }
            h.itemView.setLayoutParams(layoutParams);
            h.bind(item, p);
        }

        /**
         * Content rows share this adapter's click and long-click handlers. The footer row has its
         * own handler that asks for the next page.
         */
        @Override
        public MediaItemHolder onCreateViewHolder(ViewGroup p, int t) {
            View view = null;
            switch (t) {
                case TYPE_HEADER:
                    view = inflater.inflate(R.layout.media_item_header, p, false);
                    break;
                case TYPE_CONTENT_GRID:
                    view = inflater.inflate(R.layout.media_item_content, p, false);
                    view.setOnClickListener(this);
                    view.setLongClickable(true);
                    view.setOnLongClickListener(this);
                    break;
                case TYPE_CONTENT_LIST:
                    view = inflater.inflate(R.layout.media_item_content_list, p, false);
                    view.setOnClickListener(this);
                    view.setLongClickable(true);
                    view.setOnLongClickListener(this);
                    break;
                case TYPE_FOOTER:
                    view = inflater.inflate(R.layout.media_item_footer, p, false);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 加载更多
                            loadData(false);
                        }
                    });
                    break;
            }
            return new MediaItemHolder(view);
        }

        /**
         * Resetting the name to "" takes the footer out of both "now loading" and "tap to load
         * more", so neither the loadData guard nor the scroll listener sees a paging state.
         */
        public void removeFooter(){
            if (visibleItems.contains(footerItem)) {
                visibleItems.remove(footerItem);
            }
            footerItem.name = "";
            notifyDataSetChanged();
        }

        /**
         * Regrouping from sourceItems drops headers for days that no longer have items, and an
         * active time range is applied again. While paging, allItems must shrink too and the
         * camera counts are rebuilt from it, or the next page request would count removed items.
         */
        public void removeItems(List<MediaItem> items) {
            // Whether the footer was present is captured before the rebuild, because regrouping
            // drops it. addFooter(null) then restores it with its current name.
            boolean containFooter = containsFooter();
            sourceItems.removeAll(items);
            List<MediaItem> grouped = buildGroupedItems(sourceItems);
            visibleItems.clear();
            visibleItems.addAll(grouped);
            if (timeRange != null) {
                applyRange(timeRange.start, timeRange.end);
            }
            if (pagingEnabled) {
                allItems.removeAll(items);
                countCamItems();
                if(containFooter) {//做加载更多
                    addFooter(null);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Clears checks on every non-header row and rebinds all rows.
         */
        public void uncheckAll() {
            for (MediaItem item : visibleItems) {
                if (!item.header) {
                    item.checked = false;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        /**
         * Position -1 skips the lookups. Content rows return the grid or list type from gridMode,
         * so a layout switch needs a full notify to create matching views.
         */
        @Override
        public int getItemViewType(int p) {
            if (p != -1) {
                if (visibleItems.get(p).header) {
                    return TYPE_HEADER;
                }
                if (visibleItems.get(p).footer) {
                    return TYPE_FOOTER;
                }
            }
            return gridMode ? TYPE_CONTENT_GRID : TYPE_CONTENT_LIST;
        }

        /**
         * getChildAdapterPosition returns -1 for a view no longer bound to a position, and such
         * clicks are ignored.
         */
        @Override
        public void onClick(View v) {
            int index = recyclerView.getChildAdapterPosition(v);
            if (index != -1) {
                MediaItem item = visibleItems.get(index);
                listener.onItemState(item, index);
            }
        }

        /**
         * Returning true consumes the long press, so no click follows it.
         */
        @Override
        public boolean onLongClick(View v) {
            int index = recyclerView.getChildAdapterPosition(v);
            if (index != -1) {
                MediaItem item = visibleItems.get(index);
                listener.onItemStateChanged(item, index);
            }
            return true;
        }

        /**
         * sourceItems is merged and sorted, but only the new items are grouped and appended. Every
         * caller here clears the adapter first, so visibleItems ends up as the full grouped list.
         */
        public void addItems(List<MediaItem> items) {
            sourceItems.addAll(items);
            MediaUtils.sortMediaItems(sourceItems);
            // the items here is in buildGroupedItems sorted
            items = buildGroupedItems(items);
            visibleItems.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Any existing footer is removed first, so the footer always ends up last and appears at
         * most once. A null argument keeps the current name.
         */
        public void addFooter(String nowLoading) {
            if (visibleItems.contains(footerItem)) {
                visibleItems.remove(footerItem);
            }
            if (nowLoading != null) {
                footerItem.name = nowLoading;
            }
            visibleItems.add(footerItem);
            notifyDataSetChanged();
        }

        /**
         * Checks every content row and skips headers and the footer.
         */
        public void checkAll() {
            for (MediaItem item : visibleItems) {
                if (!item.header && !item.footer) {
                    item.checked = true;
                }
            }
            notifyDataSetChanged();
        }

        public void clearAll() {
            visibleItems.clear();
            sourceItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Rebuilds visibleItems from all of sourceItems. This removes both the filter and any
         * footer.
         */
        public void resetVisible() {
            visibleItems.clear();
            List<MediaItem> grouped = buildGroupedItems(sourceItems);
            visibleItems.addAll(grouped);
            notifyDataSetChanged();
        }

        public void enterCheckingMode() {
            checkingMode = true;
            notifyDataSetChanged();
        }

        public final static int TYPE_HEADER = 0;
        public final static int TYPE_CONTENT_GRID = 1;
        public final static int TYPE_CONTENT_LIST = 2;
        public final static int TYPE_FOOTER = 3;
    }

    /**
     * Binds headers, the footer and content rows in one holder type. Fields missing from a layout
     * stay null and are null-checked before use. For remote files it also loads sizes one request
     * at a time.
     */
    class MediaItemHolder extends RecyclerView.ViewHolder {
        private TextView fileNameText;
        private TextView dateText;
        private TextView timeText;
        private AspectRatioImageView preview;
        private ImageView cameraIndicator;
        private View durationPanel;
        private TextView durationText;
        TextView sizeText;
        private View lastPlayedMark;
        private ImageView downloadOkIndicator, downloadSuspendIndicator, lockIndicator;
        private CheckBox checkBox;
        private int lightColor = Color.parseColor("#F7F7F7");
        private int whiteColor = Color.parseColor("#FFFFFF");
        /**
         * Queue of items waiting for a size, keyed by remotePath and owned by this holder.
         * sizeLoading ensures only one request is in flight.
         */
        HashMap<String, MediaItem> pendingSizes = new HashMap<>();
        boolean sizeLoading = false;

        public MediaItemHolder(View view) {
            super(view);
            fileNameText = view.findViewById(R.id.file_name);
            dateText = view.findViewById(R.id.date);
            timeText = view.findViewById(R.id.time);
            preview = view.findViewById(R.id.preview);
            cameraIndicator = view.findViewById(R.id.camera_indicator);
            durationPanel = view.findViewById(R.id.duration_panel);
            durationText = view.findViewById(R.id.duration);
            downloadOkIndicator = view.findViewById(R.id.download_ok_indicator);
            downloadSuspendIndicator = view.findViewById(R.id.download_suspend_indicator);
            lockIndicator = view.findViewById(R.id.lock_indicator);
            sizeText = view.findViewById(R.id.size);
            checkBox = view.findViewById(R.id.checkbox);
            lastPlayedMark = view.findViewById(R.id.last_played_mark);
            // Only layouts with a preview get a ratio: 16:9 for videos and 4:3 for photos.
            if (preview != null) {
                if (tabItem.video) {
                    preview.setAspectRatio(1.7777778f);
                } else {
                    preview.setAspectRatio(1.3333333f);
                }
            }
        }

        /**
         * Files already downloaded to mediaPath are shown from the local path. Otherwise the
         * thumbnail or URL is used.
         */
        private void loadThumbnail(MediaItem item, int index) {
            if (preview == null) {
                return;
            }
            boolean exists = MediaUtils.hasMediaFile(item, mediaPath);
            if (tabItem.video) {
                if (exists) {
                    String path = MediaUtils.getMediaPath(mediaPath, item);
                    GlideHelper.displayCachedView(self, preview, path, handler);
                } else {
                    if (!TextUtils.isEmpty(item.thumbnail)) {
                        GlideHelper.displayGlideView(self, preview, item.thumbnail, handler);
                    } else {
                        // Remote videos without a thumbnail fall back to the file URL.
                        GlideHelper.displayCachedView(self, preview, item.url, handler);
                    }
                }
            } else {
                if (exists) {
                    String path = MediaUtils.getMediaPath(mediaPath, item);
                    Glide.with(self)
                            .load(path)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.default_pic)
                            .error(R.drawable.default_pic_failed)
                            .centerCrop()
                            .into(preview);
                } else {
                    // A remote photo smaller than 524288 is loaded from its full URL, and a larger
                    // one from its thumbnail.
                    String url = item.size < 524288 ? item.url : item.thumbnail;
                    GlideHelper.displayGlideView(self, preview, url, handler);
                }
            }
        }

        /**
         * Takes one pending item and asks the device for its file info. The next item is requested
         * only after that answer, so requests stay one at a time per holder. HashMap order decides
         * which pending item goes first.
         */
        final void loadNextSize() {
            if (sizeLoading) {
                return;
            }
            if (pendingSizes.size() == 0) {
                return;
            }
            final MediaItem item = pendingSizes.values().iterator().next();
            sizeLoading = true;
            CameraApi.getFileInfo(item.remotePath, new ApiCallback<FileInfoResponse>() {
                @Override
                public void onError(int errCode, String errMsg) {
                    // The entry is removed before the retry, so loadNextSize does not pick the
                    // same item again.
                    pendingSizes.remove(item.remotePath); // 必须先移除
                    sizeLoading = false;
                    loadNextSize();
                }

                @Override
                public void onSuccess(final FileInfoResponse resp) {
                    pendingSizes.remove(item.remotePath); // 必须先移除
                    if (resp.isSuccess()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                item.sizeStr = MediaUtils.formatFileSize(resp.size);
                                // The tag is the path set by bindSize, so this compares
                                // references. The text is written only if the holder still shows
                                // this item.
                                if (item.remotePath == sizeText.getTag()) {
                                    sizeText.setText(item.sizeStr);
                                }
                                // The size is stored on the item, so any later bind, in any
                                // holder, uses sizeStr without a new request.
                                adapter.notifyItemChanged(item.pos);
                                sizeLoading = false;
                                loadNextSize();
                            }
                        });
                    }
                }
            });
        }

        /**
         * A known size is shown directly. Otherwise "--M" is shown and the item is queued. A
         * recycled holder drops the path it was waiting on before, so sizes are not fetched for
         * rows that have scrolled away.
         */
        private void bindSize(MediaItem item) {
            String sizeStr = item.sizeStr;
            if (sizeStr != null) {
                sizeText.setText(sizeStr);
            } else {
                sizeText.setText("--M");
                String path = item.remotePath;
                String lastPath = (String) sizeText.getTag();
                // Paths are compared by reference. The old path is dropped only when the holder
                // now shows a different item.
                if (lastPath != null && lastPath != path) {
                    pendingSizes.remove(lastPath);
                }
                if (!pendingSizes.containsKey(path)) {
                    pendingSizes.put(path, item);
                    sizeText.setTag(path);
                    loadNextSize();
                }
            }
        }

        /**
         * Headers show the day or "today". The footer shows its paging text. Content rows get
         * name, time, size, duration, last played mark, thumbnail, download and lock indicators,
         * checkbox and camera icon.
         */
        public void bind(final MediaItem item, int p) {
            if (item.header) {
                // todayKey and the header's showTime must both be formatted with dayFormat for the
                // "today" label to match.
                if (todayKey.equals(item.showTime)) {
                    dateText.setText(R.string.today);
                } else {
                    dateText.setText(item.showTime);
                }
            } else if (item.footer) {
                fileNameText.setText(item.name);
            } else {
                if (fileNameText != null) {
                    fileNameText.setText(item.name);
                }
                if (timeText != null) {
                    timeText.setText(item.showTime);
                }
                // size text
                if (tabItem.local) {
                    // Local tabs never request sizes; they show the stored size or "--M".
                    sizeText.setText(item.sizeStr == null ? "--M" : item.sizeStr);
                } else {
                    // Remote sizes are requested in grid mode only for videos, and always in list
                    // mode. The row position is stored so loadNextSize can refresh it.
                    if (gridMode) {
                        if (tabItem.video) {
                            item.pos = p;
                            bindSize(item);
                        }
                    } else {
                        item.pos = p;
                        bindSize(item);
                    }
                }
                // duration text
                durationText.setText("");
                // size text / duration text
                if (gridMode) {
                    // Grid rows show the size and duration only for videos.
                    if (tabItem.video) {
                        sizeText.setVisibility(View.VISIBLE);
                        durationPanel.setVisibility(View.VISIBLE);
                    } else {
                        sizeText.setVisibility(View.GONE);
                        durationPanel.setVisibility(View.GONE);
                    }
                }
                // last played mark
                if (gridMode) {
                    // Grid rows show a mark for the last played item, and list rows change their
                    // background instead.
                    lastPlayedMark.setVisibility(item.isLastPlayed ? View.VISIBLE : View.GONE);
                } else {
                    itemView.setBackgroundColor(item.isLastPlayed ? lightColor : whiteColor);
                }
                // thumbnail
                if (gridMode && preview != null) {
                    loadThumbnail(item, p);
                }
                // download indicators: finished or suspended download
                boolean medialExists = !tabItem.local && MediaUtils.hasMediaFile(item, mediaPath);
                boolean mediaIncompleted = !tabItem.local && MediaUtils.hasTempFile(item, mediaPath);
                // Indicators apply only to remote tabs: one for a complete copy in mediaPath, the
                // other for a temporary partial file.
                downloadOkIndicator.setVisibility(medialExists ? View.VISIBLE : View.GONE);
                downloadSuspendIndicator.setVisibility(mediaIncompleted ? View.VISIBLE : View.GONE);
                // lock indicator
                lockIndicator.setVisibility(item.isEvent ? View.VISIBLE : View.GONE);
                // check box
                if (adapter.isCheckingMode()) {
                    // INVISIBLE rather than GONE keeps the checkbox's space, so rows keep their
                    // layout when checking mode changes.
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.INVISIBLE);
                }
                checkBox.setChecked(item.checked);
                // camera indicator
                switch (item.camId) {
                    // camId values 8, 4, 6 and 2 each get their own camera icon. Any other value
                    // hides the indicator.
                    case 8:
                        cameraIndicator.setVisibility(View.VISIBLE);
                        cameraIndicator.setImageResource(R.drawable.front_icon);
                        break;
                    case 4:
                        cameraIndicator.setVisibility(View.VISIBLE);
                        cameraIndicator.setImageResource(R.drawable.left_icon);
                        break;
                    case 6:
                        cameraIndicator.setVisibility(View.VISIBLE);
                        cameraIndicator.setImageResource(R.drawable.right_icon);
                        break;
                    case 2:
                        cameraIndicator.setVisibility(View.VISIBLE);
                        cameraIndicator.setImageResource(R.drawable.back_icon);
                        break;
                    default:
                        cameraIndicator.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Holds the inclusive start and end millis of the active filter. applyRange compares them
     * against item.time, and onActivityResult's filter result sets them.
     */
    private class TimeRange {

        public long start;
        public long end;

        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }
}
