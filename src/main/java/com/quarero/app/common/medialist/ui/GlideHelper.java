/*
 * Loads thumbnails into list ImageViews owned by a MediaListFragment, using Glide and a
 * FlideLoader, with slow work on a shared fixed thread pool and results posted back through a
 * Handler. initExecutor must run first; after shutdown every display call logs and returns.
 * ImageTarget tags the view with its url, and each background step rechecks that tag so a view
 * reused for another url is not overwritten by a stale load. Work also stops when the fragment is
 * detached or its group is not active. All public methods synchronize on the class.
 */
package com.quarero.app.common.medialist.ui;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.quarero.mkd.R;

import d.b.a.media.FlideLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GlideHelper {

    /**
     * Null before initExecutor and after shutdown.
     */
    private static ExecutorService executor;

    /**
     * Uses the loader's cached path right away when there is one; otherwise it resolves a path on
     * the executor and loads it on the handler's thread, showing the failure image when no path is
     * found.
     */
    public static synchronized void displayCached(final ImageTarget target, final Handler handler) {
        if (executor == null) {
            Log.d("GlideHelper", "exector is gone");
            return;
        }
        FlideLoader loader = FlideLoader.with(target.fragment);
        loader.load(target.url);
        String cachePath = loader.getCachedPath();
        if (cachePath != null) {
            Glide.with(target.fragment).load(cachePath).error(R.drawable.default_pic_failed).into(target.imageView);
            return;
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {
                if (!isTagMatch(target.imageView, target.url)) {
                    return;
                }

                if (!target.fragment.isAdded()) {
                    Log.d("GlideHelper", "Fragmet is gone");
                    return;
                }

                if (!target.fragment.isGroupActive()) {
                    Log.d("GlideHelper", "Fragmet is hide");
                    return;
                }

                final String url;
                FlideLoader loader = FlideLoader.with(target.fragment);
                loader.load(target.url);
                url = loader.getOrCreatePath();
                // Checked again after resolving the path, since the view may have been rebound to
                // another url meanwhile.
                if (!isTagMatch(target.imageView, target.url)) {
                    return;
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!target.fragment.isAdded()) {
                            return;
                        }
                        if (url != null) {
                            Glide.with(target.fragment).load(url).error(R.drawable.default_pic_failed).into(target.imageView);
                        } else {
                            target.imageView.setImageResource(R.drawable.default_pic_failed);
                        }
                    }
                });
            }
        });
    }

    public static synchronized void displayCachedView(MediaListFragment fragment, ImageView imageView, String url,
        Handler handler) {
        ImageTarget target = new ImageTarget(fragment, imageView, url);
        displayCached(target, handler);
    }

    /**
     * Reads only from Glide's cache, so a thumbnail that is not yet cached fails quickly and is
     * then fetched by displayFetched.
     */
    public static synchronized void displayGlide(final ImageTarget target, final Handler handler) {

        if (executor == null) {
            Log.d("GlideHelper", "exector is gone");
            return;
        }

        // If the load fails, loading falls back to displayFetched on the executor.
        Glide.with(target.fragment).load(target.url).apply(new RequestOptions().onlyRetrieveFromCache(true)).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_pic).into(
            new ImageViewTarget<Drawable>(target.imageView) {
                @Override
                public void onLoadFailed(Drawable d) {
                    displayFetched(target, handler);
                }

                @Override
                protected void setResource(Drawable d) {
                    target.imageView.setImageDrawable(d);
                }
            });
    }

    public static synchronized void displayGlideView(MediaListFragment fragment, ImageView imageView, String url,
        Handler handler) {
        ImageTarget target = new ImageTarget(fragment, imageView, url);
        displayGlide(target, handler);
    }

    /**
     * shutdownNow interrupts running tasks; nulling the field makes later calls return early until
     * initExecutor runs again.
     */
    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = null;
    }

    /**
     * Fetches the image through Glide on an executor thread, waiting at most 30 seconds. A timeout
     * or any other exception leaves the drawable null, which shows the failure image.
     */
    public static synchronized void displayFetched(final ImageTarget target, final Handler handler) {
        if (executor == null) {
            Log.d("GlideHelper", "exector is gone");
            return;
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {
                if (!isTagMatch(target.imageView, target.url)) {
                    return;
                }

                if (!target.fragment.isAdded()) {
                    Log.d("GlideHelper", "Fragmet is gone");
                    return;
                }

                if (!target.fragment.isGroupActive()) {
                    Log.d("GlideHelper", "Fragmet is hide");
                    return;
                }

                Drawable fetched = null;
                try {
                    fetched =
                        Glide.with(target.fragment).load(target.url).diskCacheStrategy(DiskCacheStrategy.DATA).submit().get(30, TimeUnit.SECONDS);

                } catch (Exception e) {
                }
                // Checked again after the wait, since the view may have been rebound during the
                // fetch.
                if (!isTagMatch(target.imageView, target.url)) {
                    return;
                }
                final Drawable drawable = fetched;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The fragment may have been detached while the post was queued.
                        if (!target.fragment.isAdded()) {
                            return;
                        }
                        if (drawable != null) {
                            target.imageView.setImageDrawable(drawable);
                        } else {
                            target.imageView.setImageResource(R.drawable.default_pic_failed);
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the executor with a new pool of the given size; call it before any display method.
     */
    public static synchronized void initExecutor(int thread) {
        executor = Executors.newFixedThreadPool(thread);
    }

    /**
     * Returns false when the view has no String tag under preview_tag or holds a different one;
     * the instanceof test alone would already reject null.
     */
    private static boolean isTagMatch(ImageView imageView, String tag) {


        Object tagObj = imageView.getTag(R.id.preview_tag);

        if (tagObj == null || !(tagObj instanceof String)) {
            Log.d("GlideHelper", "Data out of data:" + tag);
            return false;
        }

        return tag.equals(tagObj);
    }

    static class ImageTarget {

        MediaListFragment fragment;
        ImageView imageView;
        String url;

        public ImageTarget(MediaListFragment fragment, ImageView imageView, String url) {
            super();
            this.fragment = fragment;
            // Shows the placeholder and tags the view with url at once, which makes any earlier
            // pending load for this view fail its tag check.
            imageView.setImageResource(R.drawable.default_pic);
            imageView.setTag(R.id.preview_tag, url);
            this.imageView = imageView;
            this.url = url;
        }
    }

}
