/*
 * Extracts one video frame with FFmpeg as a JPEG and caches it under flide_cache in the app cache
 * directory. The file is named by the MD5 of path, size and time. Calls chain with(...), then
 * load(src), then optionally resize and setTimeMs. getCachedPath only looks the file up, while
 * getOrCreatePath also runs FFmpeg synchronously. The asynchronous path posts results through
 * handler, rechecks that the owner is attached, and draws into target only while the view's tag
 * still equals loadTag. load must come first, since every step reads loadTag.
 */
package d.b.a.media;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.EncryptUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarero.mkd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlideLoader {
    private String logTag = "Flide";
    private ContextHolder holder;

    private ImageView target;
    private LoadTag loadTag;
    private Handler handler;
    private LoadCallback callback;

    /**
     * When width and height are both 0, buildFfmpegArgs scales to 320 pixels wide. timeMs 0 means
     * no seek.
     */
    private int width;
    private int height;
    private long timeMs;
    private String cachePath;
    private int placeholderRes = 0;

    private FlideLoader(ContextHolder holder) {
        this.holder = holder;
    }

    public static FlideLoader with(Context context) {
        return new FlideLoader(new ContextHolder(context));
    }

    public static FlideLoader with(Activity activity) {
        return new FlideLoader(new ContextHolder(activity));
    }

    public static FlideLoader with(Fragment fragment) {
        return new FlideLoader(new ContextHolder(fragment));
    }

    /**
     * Stored as the ImageView tag. equals is not overridden, so views match only the same LoadTag
     * instance.
     */
    public static class LoadTag {
        /**
         * Holds the FFmpeg execution id while a command runs, and -1 after onFinish or a failed
         * start.
         */
        long sessionId;
        String tag;

        public LoadTag(ContextHolder holder, String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            return "FlideFFmpeg, tag:" + tag;
        }
    }

    public String getCachedPath() {
        buildCachePath();
        if (hasCachedFile()) return cachePath;
        else return null;
    }

    /**
     * When the file is missing, this blocks the calling thread until FFmpeg reports, so it belongs
     * off the main thread. It returns null when no cache path exists or extraction leaves no
     * usable file.
     */
    public String getOrCreatePath() {
        buildCachePath();
        if (cachePath == null) return null;
        if (hasCachedFile()) return cachePath;
        if (extractFrame(true) && hasCachedFile()) return cachePath;
        return null;
    }

    /**
     * A view rebound to another load, or whose tag was cleared, no longer matches, so stale
     * results don't reach reused views.
     */
    public boolean isTagMatched(ImageView view) {
        if (view != null) {
            Object t = view.getTag(R.id.flide_id);
            if (t != null) return t.equals(loadTag);
        }
        return false;
    }

    /**
     * Example: load("/sdcard/a.mp4?w=100&time=1500") gives the key "/sdcard/a.mp4_100_0_1500", so
     * each size and time gets its own file. While the owner is detached, cachePath keeps its
     * previous value.
     */
    private void buildCachePath() {
        String key = loadTag.tag + "_" + width + "_" + height + "_" + timeMs;
        if (holder.isAttached()) {
            cachePath = getCacheDirectory(holder.context) + File.separator + EncryptUtils.encryptMD5ToString(key) + ".jpg";
        }
        Log.d(logTag, "buildCachePath->cache:" + cachePath);
    }

    /**
     * A zero-length file counts as absent.
     */
    private boolean hasCachedFile() {
        if (cachePath == null) return false;
        File f = new File(cachePath);
        return f.exists() && f.length() > 0;
    }

    /**
     * Example: timeMs 1500 and width 100 on "x.ts" give -ss 1.5 -f mpegts -i x.ts -vframes 1 -vf
     * scale=100:0 out -y. Options before -i apply to the input, and -y overwrites an existing
     * file.
     */
    private String[] buildFfmpegArgs(String videoPath, String output) {
        List<String> args = new ArrayList<>();
        if (timeMs > 0) {
            args.add("-ss");//指定从哪里开始
            args.add(String.valueOf(timeMs / 1000.0f));
        }
        if (videoPath.toLowerCase().endsWith(".ts")) {
            args.add("-f");
            args.add("mpegts");
        }
        args.add("-i");
        args.add(videoPath);
        args.add("-vframes");//指定转换的帧数
        args.add("1");
        args.add("-vf");
        if (width > 0 || height > 0) {
            args.add("scale=" + width + ":" + height);
        } else {
            args.add("scale=320:-1");
        }
        args.add(output);
        args.add("-y");
        String[] result = new String[args.size()];
        args.toArray(result);
        Log.d(logTag, "CMD:" + Arrays.toString(result));
        return result;
    }

    /**
     * With sync true, result[0] starts null and the caller waits until onSuccess or onFailure sets
     * it. The 1-second timeout rechecks the flag, so a notify that comes before wait can't hang
     * the caller. With sync false, the method returns true at once and outcomes are posted.
     */
    private boolean extractFrame(boolean sync) {
        final Boolean[] result = new Boolean[1];
        result[0] = sync ? null: true;
        final String[] args = buildFfmpegArgs(loadTag.tag, cachePath);
        loadTag.sessionId = FFmpegRunner.execute(args, new FfmpegCallback() {
            @Override
            public void onStart() {
                Log.d(logTag, "onStart CMD:" + Arrays.toString(args));
            }

            @Override
            public void onSuccess(String message) {
                Log.d(logTag, "ffmpeg onSuccess!");
                if (sync) result[0] = true;
                else postSuccess();
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.d(logTag, "ffmpeg onFailure!");
                if (sync) result[0] = false;
                else postFailure(errorMessage);
            }

            @Override
            public void onFinish() {
                loadTag.sessionId = -1;
                Log.d(logTag, "onFinish CMD:" + Arrays.toString(args));
                if (sync) {
                    synchronized (result) {
                        result.notifyAll();
                    }
                }
            }
        });
        if (sync) {
            try {
                while (result[0] == null) {
                    synchronized (result) {
                        result.wait(1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An interrupted wait leaves result[0] null, which counts as failure.
        return result[0] == null ? false : result[0];
    }

    private static String getCacheDirectory(Context context) {
        if (context == null) return null;
        String cacheRootStr = context.getCacheDir().getAbsolutePath() + "/flide_cache/";
        final File cacheRoot = new File(cacheRootStr);
        if (!cacheRoot.exists()) {
            cacheRoot.mkdirs();
        }
        return cacheRoot.getAbsolutePath();
    }

    /**
     * Clears the view tag before showing the placeholder, so no later result for this load matches
     * the view.
     */
    private void onLoadFailed(String message) {
        if (isTagMatched(target)) {
            target.setTag(R.id.flide_id, null);
            target.setImageResource(placeholderRes);
            Log.d(logTag, "onError:" + loadTag);
        } else {
            Log.d(logTag, "onError but Tag not matched:" + loadTag);
        }
        if (callback != null) {
            callback.onFailure(message);
            throw null;
        }
    }

    private void postFailure(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                // The owner may have finished while FFmpeg ran, so the result is dropped unless it
                // is still attached.
                if (holder.isAttached()) {
                    onLoadFailed(message);
                }
            }
        });
    }

    /**
     * The tag is cleared first, so a result is applied at most once. Glide's disk cache is off
     * because the JPEG already is the cache. The catch falls back to the placeholder when Glide
     * throws, for example for a destroyed activity.
     */
    private void onLoadSuccess(boolean sync) {
        File sf = new File(cachePath);
        if (isTagMatched(target)) {
            setLoadTag(target, null);
            if (sf.exists()) {
                try {
                    Log.d(logTag, "onSuccess:" + loadTag);
                    Glide.with(holder.context)
                            .load(cachePath)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .error(placeholderRes)
                            .centerCrop()
                            .into(target);
                } catch (Exception e) {
                    Log.d(logTag, "onSuccess bug Glide error:" + loadTag);
                    e.printStackTrace();
                    target.setImageResource(placeholderRes);
                }
            } else {
                Log.d(logTag, "onSuccess but cache file not exists:" + cachePath);
                target.setImageResource(placeholderRes);
            }
        } else {
            Log.d(logTag, "onSuccess but Tag not matched:" + loadTag);
        }
        if (callback != null) {
            // The second argument is the sync flag, which is false on the posted path.
            callback.onSuccess(cachePath, sync);
            throw null;
        }
    }

    private void postSuccess() {
        post(new Runnable() {
            @Override
            public void run() {
                if (holder.isAttached()) {
                    onLoadSuccess(false);
                }
            }
        });
    }

    private void post(Runnable run) {
        handler.post(run);
    }

    /**
     * Query parameters w, h and time set width, height and timeMs, and the tag becomes the path
     * without the query. If parsing throws, for example on a non-numeric w, values parsed earlier
     * stay set and the tag is the raw src, query included.
     */
    public FlideLoader load(String src) {
        try {
            Uri uri = Uri.parse(src);
            // Only a local path or file URI is cut to its path; any other scheme goes to FFmpeg whole.
            String path = uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : src;
            String w = uri.getQueryParameter("w");
            String h = uri.getQueryParameter("h");
            String tms = uri.getQueryParameter("time");
            if (!TextUtils.isEmpty(w)) width = Integer.parseInt(w);
            if (!TextUtils.isEmpty(h)) height = Integer.parseInt(h);
            if (!TextUtils.isEmpty(tms)) timeMs = Long.parseLong(tms);
            src = path;
        } catch (Exception e) {
            Log.d(logTag, "load error:" + e.getMessage());
        }
        loadTag = new LoadTag(holder, src);
        return this;
    }

    /**
     * resize writes the same fields as load's query values, so whichever of the two is called last
     * wins.
     */
    public FlideLoader resize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public FlideLoader setTimeMs(long timeMs) {
        this.timeMs = timeMs;
        return this;
    }

    public static void setLoadTag(ImageView view, LoadTag tag) {
        if (view != null) {
            view.setTag(R.id.flide_id, tag);
        }
    }

    public static class LoadCallback {
        public void onFailure(String message) {
            throw null;
        }

        public void onSuccess(String path, boolean fromCache) {
            throw null;
        }
    }
}
