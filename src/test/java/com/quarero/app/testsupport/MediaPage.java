/*
 * Records, as strings, the callbacks one media list load produces, and the items it delivers, so a
 * test can wait for the load and compare the order. load clears the items, starts the request
 * through DeviceManager with this object as the callback, and blocks in done until the newest
 * event is "done". The lists allow concurrent writes because the callbacks arrive on another
 * thread while the test thread reads.
 */
package com.quarero.app.testsupport;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.callback.MainThreadCallback;
import com.quarero.app.common.storage.DeviceManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the album hears of a load from the plug-in, in the album's reading, on the plug-in's own
 * thread: "loading" (its spinner shows), "loaded N" or "error MSG", then "done" (the spinner goes);
 * and the items it was given.
 */
public final class MediaPage extends MainThreadCallback {
    /**
     * Events are never cleared, so one instance keeps the full history across several loads.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<MediaItem> items = new CopyOnWriteArrayList<>();

    public MediaPage() {
        super(null);
    }

    @Override
    public void onFinish() {
        // onFinish is recorded as "loading" and onStart as "done", and done waits for that "done".
        events.add("loading");
    }

    @Override
    public void onLoaded(List<MediaItem> loaded) {
        events.add("loaded " + loaded.size());
        items.addAll(loaded);
    }

    @Override
    public void onError(String msg) {
        events.add("error " + msg);
    }

    @Override
    public void onStart() {
        events.add("done");
    }

    /** Asks the registered plug-in for a page of a list, as the album asks, and waits until it is done; the items. */
    public List<MediaItem> load(int list, int camera, int from, int count) {
        items.clear();
        // The request goes to whichever plug-in DeviceManager's singleton has registered; list,
        // camera, from and count are passed unchanged.
        DeviceManager.getInstance().loadMediaList(list, camera, from, count, this);
        done();
        return items;
    }

    /** Waits until the load that was asked for last is done (a load tells "loading" before it returns). */
    public MediaPage done() {
        AppDriver.waitFor("the load to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the newest event counts: an earlier load's "done" is replaced as soon as
                // the new load records "loading", which the class comment says it does before
                // loadMediaList returns.
                return !events.isEmpty() && events.get(events.size() - 1).equals("done");
            }
        });
        return this;
    }
}
