/*
 * Loads, checks, deletes and downloads media items for the media list, using DeviceManager for
 * remote work and the file system for local work. A single shared instance is built by create and
 * read through getInstance. Each batch operation (delete, download, local check, remote check)
 * starts its own thread, walks the items in order and reports through a BatchCallback, whose
 * dispatch methods post to its Handler when one is set. Each batch returns a CancelSignal that the
 * loop reads before every item. Paged remote lists are fetched as two requests whose entries are
 * merged into one list before finalCb hears of them.
 */
package com.quarero.app.common.medialist.callback;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.storage.DeviceManager;
import com.quarero.mkd.R;

import app.helper.DeviceUtil;
import app.helper.MediaUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class MediaDataAccess {

    /**
     * Null until create is first called, and replaced on every later call.
     */
    private static MediaDataAccess instance;
    private Context context;

    private MediaDataAccess(Context context) {
        super();
        this.context = context;
    }

    public static MediaDataAccess getInstance() {
        return instance;
    }

    /**
     * Drops any earlier instance and builds a new one around ctx, so getInstance afterwards
     * returns the most recent one.
     */
    public static MediaDataAccess create(Context ctx) {
        instance = null;
        instance = new MediaDataAccess(ctx);
        return instance;
    }

    /**
     * Issues the second list request (second argument 1) from the given offset. Its entries are
     * appended to items, which may already hold entries from the first request, and the combined
     * list is reported. errorOccurred is a copy taken when this method is called, so later changes
     * to the caller's flag do not reach it.
     */
    private void fetchPage(List<MediaItem> items, boolean errorOccurred, int groupIndex, int offset, int pageSize, MainThreadCallback finalCb) {

        DeviceManager.getInstance().loadMediaList(groupIndex, 1, offset, pageSize, new MainThreadCallback(finalCb.getHandler()) {

            @Override
            public void onStart() {
                finalCb.onStart();
            }

            @Override
            public void onLoaded(List<MediaItem> retList) {
                // finalCb receives the merged list even when this request adds nothing, so the
                // first request's entries are still reported.
                if (retList.size() > 0) {
                    items.addAll(retList);
                }
                finalCb.onLoaded(items);
            }

            @Override
            public void onError(String error) {
                // Only both halves failing is an error; otherwise the first half's entries are
                // reported.
                if (errorOccurred) {
                    finalCb.onError(error);
                } else {
                    finalCb.onLoaded(items);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Adds one MediaItem per file in each given directory, skipping names that end in .tmp (the
     * temporary names downloadFile writes) and any file for which MediaItem.fromLocal returns
     * null. A path that is not a listable directory makes listFiles return null and is skipped.
     */
    private void scanLocalFiles(List<MediaItem> items, String... pathes) {
        for (String path : pathes) {
            File dirFile = new File(path);

            File[] files = dirFile.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File file, String name) {
                    return !name.endsWith(".tmp");
                }
            });

            if (files == null) {
                continue;
            }

            for (File fileEntry : files) {
                MediaItem item = MediaItem.fromLocal(fileEntry);
                if (item != null) {
                    items.add(item);
                }
            }
        }
    }

    /**
     * Hands url and mode to DeviceManager.deleteFile and returns its status; deleteItems counts 1
     * as success and -1 as failure.
     */
    public int queryRemoteStatus(String url, int mode) {
        return DeviceManager.getInstance().deleteFile(url, mode);
    }

    /**
     * Deletes each item on a background thread, locally by its url path or remotely through
     * queryRemoteStatus. onStart is dispatched from the calling thread before the worker starts,
     * and onFinish follows the success or partial report.
     */
    public CancelSignal deleteItems(final int mode, final boolean local, final List<MediaItem> items, final BatchCallback callback) {
        final CancelSignal signal = new CancelSignal();
        callback.dispatchStart(items, signal);
        new Thread() {

            @Override
            public void run() {
                MediaItem item;
                int status;
                int size = items.size();
                List<MediaItem> partialSucceeded = new ArrayList<>();
                List<MediaItem> partialFailed = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    item = items.get(i);
                    // Cancellation is only seen between items; an item already being deleted runs
                    // to the end.
                    if (signal.cancelled) {
                        break;
                    }
                    // onItem is dispatched before the item is processed.
                    callback.dispatchItem(item, items);
                    if (local) {
                        status = deleteLocalFile(item.url);
                    } else {
                        String url = item.remotePath;
                        // With URL deletion enabled and a space in the remote path, the request
                        // goes to the item's url with its spaces encoded and ?del=1 appended
                        // instead.
                        if (DeviceManager.getInstance().isUrlDeleteEnabled() && item.remotePath.contains(" ")) {
                            url = DeviceUtil.encodeSpaces(item.url) + "?del=1";
                        }
                        status = queryRemoteStatus(url, mode);
                    }
                    // A status other than 1 or -1 puts the item in neither list, which rules out
                    // full success.
                    if (status == -1) {
                        partialFailed.add(item);
                    } else if (status == 1) {
                        partialSucceeded.add(item);
                    }
                }

                // Full success needs no cancel and every item in the succeeded list; for example 3
                // items with statuses 1, 1, -1 give onPartial with one failed, two succeeded and a
                // null message.
                if (!signal.cancelled && partialSucceeded.size() == items.size()) {
                    callback.dispatchSuccess(partialSucceeded);
                } else {
                    callback.dispatchPartial(partialFailed, partialSucceeded, null);
                }
                callback.dispatchFinish();
            }

        }.start();
        return signal;
    }

    /**
     * Returns 1 when path is null, when the file does not exist, or when it was deleted; -1 only
     * when an existing file could not be deleted.
     */
    public int deleteLocalFile(String path) {
        if (path == null) {
            return 1;
        }
        File file = new File(path);
        if (file.exists()) {
            if (file.delete()) {
                return 1;
            } else {
                return -1;
            }
        }
        return 1;
    }

    /**
     * Downloads one item into a .tmp file and renames it to the target on completion, blocking the
     * caller until the listener's onStop runs. Returns null on success or when the target already
     * exists, otherwise an error message. Because it blocks, downloadItems calls it from its
     * worker thread.
     */
    public String downloadFile(final MediaItem item, final Downloader d, final BatchCallback callback, boolean isVideo) {
        MediaConfig info = MediaConfig.getInstance();
        if (info == null) {
            return Utils.getApp().getString(R.string.error) + ": MediaConfig is gone!";
        }

        final String[] result = new String[1];
        // Set by onStop, so a finish that comes before the wait below is not missed.
        final boolean[] done = new boolean[1];

        String mediaPath = isVideo ? info.getVideoPath() : info.getPhotoPath();
        final File targetFile = new File(MediaUtils.getMediaPath(mediaPath, item));
        // A target that is already present counts as success without any download.
        if (targetFile.exists()) {
            return null;
        }
        // Without a url there is nothing to fetch, so an error message is returned.
        if (TextUtils.isEmpty(item.url)) {
            return Utils.getApp().getString(R.string.unknown_error);//无法获取文件URL
        }
        // The temporary name is mediaPath plus item.name plus .tmp, which scanLocalFiles leaves
        // out of local listings.
        File tmpFile = new File(mediaPath + item.name + ".tmp");
        d.download(item.url, tmpFile, new Downloader.DownloadListener() {

            // Kept across the listener's callbacks; whatever value it holds when onStop runs
            // becomes the method's result.
            String errorMsg = null;

            @Override
            public void onProgress(long current, long total) {
                if (!d.isCancelled()) {
                    callback.dispatchProgress(current, total);
                }
            }

            @Override
            public void onComplete(String url, File file) {
                // After a successful rename the new file is passed to MediaUtils.scanFile with
                // this instance's context; a failed rename yields the cache error message.
                if (file.renameTo(targetFile)) {
                    errorMsg = null;
                    MediaUtils.scanFile(context, targetFile);
                } else {
                    errorMsg = Utils.getApp().getString(R.string.cache_file_failed);//file.renameTo failed
                }
            }

            @Override
            public void onError(String errmsg) {
                Log.d("MediaDataAccess", "MediaDataAccess->downloadFile->onError:" + errmsg);
                errorMsg = errmsg;
            }

            @Override
            public void onUnknownError() {
                errorMsg = Utils.getApp().getString(R.string.unknown_error);
            }

            @Override
            public void onStop() {
                result[0] = errorMsg;
                // Setting done inside the lock before notifying lets the waiting caller see it,
                // even if onStop runs before the caller reaches its wait.
                synchronized (result) {
                    done[0] = true;
                    result.notifyAll();
                }
            }
        });

        d.start();

        synchronized (result) {
            try {
                // Looping on done keeps a spurious wakeup from returning before onStop.
                while (!done[0]) {
                    result.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result[0];
    }

    /**
     * Downloads each item in turn on one background thread, giving each a fresh Downloader
     * registered with the signal. errStr keeps the most recent failure message for onPartial.
     */
    public CancelSignal downloadItems(final List<MediaItem> items, final boolean isVideo, final BatchCallback callback) {

        final CancelSignal signal = new CancelSignal();

        callback.dispatchStart(items, signal);

        new Thread() {

            @Override
            public void run() {
                int size = items.size();

                MediaItem item;
                List<MediaItem> partialSucceeded = new ArrayList<>();
                List<MediaItem> partialFailed = new ArrayList<>();
                String errStr = null;
                for (int i = 0; i < size; i++) {
                    item = items.get(i);

                    if (signal.cancelled) {
                        break;
                    }

                    callback.dispatchItem(item, items);

                    // A new Downloader for every item; the signal is given the one currently
                    // running.
                    Downloader d = new Downloader();
                    signal.setListener(d);

                    Log.d("MediaDataAccess", "Before downloadFile:" + item);
                    String rs = downloadFile(item, d, callback, isVideo);
                    Log.d("MediaDataAccess", "After downloadFile:" + item + " rs:" + rs);

                    if (rs == null) {
                        partialSucceeded.add(item);
                    } else {
                        partialFailed.add(item);
                        errStr = rs;
                        // A message containing No space ends the batch; the remaining items land
                        // in neither list, so the result is partial.
                        if (rs.contains("No space")) {
                            break;//no more space
                        }
                    }
                }

                // Same rule as deleteItems; for example 4 items where the second fails with No
                // space give onPartial with one failed, one succeeded and that message.
                if (!signal.cancelled && partialSucceeded.size() == items.size()) {
                    callback.dispatchSuccess(partialSucceeded);
                } else {
                    callback.dispatchPartial(partialFailed, partialSucceeded, errStr);
                }

                callback.dispatchFinish();
            }
        }.start();

        return signal;
    }

    /**
     * Scans the configured photo or video folder plus a second folder under the root path and
     * reports the combined list through dispatchLoaded. Without MediaConfig only dispatchError is
     * sent.
     */
    public void loadLocalFiles(boolean isVideo, final MainThreadCallback callback) {
        MediaConfig info = MediaConfig.getInstance();
        if (info == null) {
            callback.dispatchError("MediaConfig is gone!");
            return;
        }
        callback.dispatchFinish();
        String basePath = isVideo ? info.getVideoPath() : info.getPhotoPath();
        Log.d("MediaDataAccess", "MediaDataAccess->loadLocalFiles: basePath:" + basePath);

        List<MediaItem> items = new ArrayList<MediaItem>();
        // The second folder is a fixed subpath under getRootPath, picked by isVideo.
        String otherPath = info.getRootPath() + (isVideo ? "1095/videos/" : "1095/photos/");
        scanLocalFiles(items, basePath, otherPath);
        callback.dispatchLoaded(items);
        callback.dispatchStart();
    }

    /**
     * The first request (second argument 0) loads from firstOffset into items. Its onStart issues
     * the second request from secondOffset, passing the error flag as it stands at that moment.
     * Only the first request's onFinish reaches finalCb.
     */
    public void loadPages(int groupIndex, int firstOffset, final int secondOffset, final int pageSize, final MainThreadCallback finalCb) {

        final List<MediaItem> items = new ArrayList<MediaItem>();
        final boolean[] errorOccurred = new boolean[]{false};
        DeviceManager.getInstance().loadMediaList(groupIndex, 0, firstOffset, pageSize, new MainThreadCallback(finalCb.getHandler()) {

            @Override
            public void onStart() {
                fetchPage(items, errorOccurred[0], groupIndex, secondOffset, pageSize, finalCb);
            }

            @Override
            public void onLoaded(List<MediaItem> retList) {
                if (retList.size() > 0) {
                    items.addAll(retList);
                }
            }

            @Override
            public void onError(String error) {
                errorOccurred[0] = true;
            }

            @Override
            public void onFinish() {
                finalCb.onFinish();
            }
        });
    }

    /**
     * Hands the request and the callback straight to DeviceManager.loadCategory.
     */
    public void loadCategory(int groupIndex, MainThreadCallback finalCb) {
        DeviceManager.getInstance().loadCategory(groupIndex, finalCb);
    }

    /**
     * Receives batch events; each dispatch method posts the matching on-method to handler, or
     * calls it directly on the worker thread when handler is null. Subclasses override the
     * on-methods they expect to receive: every one except onProgress throws a NullPointerException
     * in this base class.
     */
    public static class BatchCallback {
        public Handler handler;

        public BatchCallback(Handler handler) {
            super();
            this.handler = handler;
        }

        public void onStart(List<MediaItem> items, CancelSignal signal) {
            throw null;
        }

        public void onItem(MediaItem item, List<MediaItem> items) {
            throw null;
        }

        public void onProgress(long n, long total) {
        }

        public void onSuccess(List<MediaItem> items) {
            throw null;
        }

        public void onPartial(List<MediaItem> partialFailed, List<MediaItem> partialSucceeded, String errStr) {
            throw null;
        }

        public void onFinish() {
            throw null;
        }

        private void dispatchFinish() {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        onFinish();
                    }
                });
            } else {
                onFinish();
            }
        }

        private void dispatchPartial(final List<MediaItem> partialFailed, final List<MediaItem> partialSucceeded,
            final String errStr) {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        onPartial(partialFailed, partialSucceeded, errStr);
                    }
                });
            } else {
                onPartial(partialFailed, partialSucceeded, errStr);
            }

        }

        private void dispatchSuccess(final List<MediaItem> items) {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        onSuccess(items);
                    }
                });
            } else {
                onSuccess(items);
            }

        }

        private void dispatchStart(final List<MediaItem> items, final CancelSignal signal) {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        onStart(items, signal);
                    }
                });
            } else {
                onStart(items, signal);
            }

        }

        private void dispatchItem(final MediaItem item, final List<MediaItem> items) {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        onItem(item, items);
                    }
                });
            } else {
                onItem(item, items);
            }

        }

        private void dispatchProgress(final long n, final long total) {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        onProgress(n, total);
                    }
                });
            } else {
                onProgress(n, total);
            }

        }

    }

    /**
     * Same loop as deleteItems, but each item is checked by name through checkLocalFile, with -1
     * sorted as failed and 1 as succeeded.
     */
    public CancelSignal checkLocalBatch(final List<MediaItem> items, final BatchCallback callback) {
        final CancelSignal signal = new CancelSignal();
        callback.dispatchStart(items, signal);
        new Thread() {

            @Override
            public void run() {
                int size = items.size();
                List<MediaItem> partialSucceeded = new ArrayList<>();
                List<MediaItem> partialFailed = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    MediaItem item = items.get(i);
                    if (signal.cancelled) {
                        break;
                    }
                    callback.dispatchItem(item, items);
                    int status = checkLocalFile(item.name);
                    if (status == -1) {
                        partialFailed.add(item);
                    } else if (status == 1) {
                        partialSucceeded.add(item);
                    }
                }

                if (!signal.cancelled && partialSucceeded.size() == items.size()) {
                    callback.dispatchSuccess(partialSucceeded);
                } else {
                    callback.dispatchPartial(partialFailed, partialSucceeded, null);
                }
                callback.dispatchFinish();
            }

        }.start();
        return signal;
    }

    /**
     * Same loop as checkLocalBatch, but each item's remotePath is passed to checkRemoteFile.
     */
    public CancelSignal checkRemoteBatch(int mode, final List<MediaItem> items, final BatchCallback callback) {
        final CancelSignal signal = new CancelSignal();
        callback.dispatchStart(items, signal);
        new Thread() {

            @Override
            public void run() {
                int size = items.size();
                List<MediaItem> partialSucceeded = new ArrayList<>();
                List<MediaItem> partialFailed = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    MediaItem item = items.get(i);
                    if (signal.cancelled) {
                        break;
                    }
                    callback.dispatchItem(item, items);
                    int status = checkRemoteFile(item.remotePath);
                    if (status == -1) {
                        partialFailed.add(item);
                    } else if (status == 1) {
                        partialSucceeded.add(item);
                    }
                }

                if (!signal.cancelled && partialSucceeded.size() == items.size()) {
                    callback.dispatchSuccess(partialSucceeded);
                } else {
                    callback.dispatchPartial(partialFailed, partialSucceeded, null);
                }
                callback.dispatchFinish();
            }

        }.start();
        return signal;
    }

    public int checkLocalFile(String name) {
        return -1;
    }

    public int checkRemoteFile(String path) {
        return -1;
    }
}
