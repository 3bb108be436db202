/*
 * Full-screen activity that plays a playlist passed in its launch intent. onCreate reads a
 * PlayerConfig and a PlayList from the intent, builds a VideoPlayer and applies the config to it.
 * It then registers a local broadcast receiver that can close the screen or swap the playlist, and
 * plays the current item. Previous, next and auto-advance on completion stop playback and load the
 * neighbouring item, wrapping at both ends. Pause, resume and destroy are forwarded to the player,
 * and orientation changes toggle immersive mode.
 */
package com.quarero.lib.ijkplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.List;

public class TimaPlayerActivity extends Activity implements PlaylistNavigator {

    /**
     * Stays null when setup fails; every method and callback here that uses it checks for null
     * first.
     */
    private VideoPlayer player;
    private PlayerConfig config;
    /**
     * The update-playlist broadcast can replace this at any time; navigation always reads the
     * field, so it then works on the new list.
     */
    private PlayList playList;
    private BroadcastReceiver playReceiver;

    /**
     * A null item, as from an empty playlist, or a missing player shows a toast and closes the
     * activity.
     */
    private void loadItem(MediaItem item) {
        if (player != null && item != null) {
            player.setTitle(item.title);
            player.play(item.url);
        } else {
            Toast.makeText(this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void enterImmersive() {
        // The sticky immersive flag exists only from KitKat on, so older releases keep the normal
        // system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    private void exitImmersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public void playPrevious() {
        if (player != null) {
            player.stopPlayback();
            loadItem(playList.previous());
        }
    }

    @Override
    public void playNext() {
        if (player != null) {
            player.stopPlayback();
            loadItem(playList.next());
        }
    }

    @Override
    public void onBackPressed() {
        // When the player reports that it left fullscreen, the back press is consumed and the
        // activity stays open.
        if (player != null && player.exitFullscreen()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            // The player gets a portrait flag, and any orientation other than landscape, including
            // undefined, exits immersive mode.
            player.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterImmersive();
        } else {
            exitImmersive();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tima_player);
        Intent intent = getIntent();
        config = intent.getParcelableExtra("config");
        // The extra keys config and play_list must match what the launching code puts in the
        // intent.
        playList = intent.getParcelableExtra("play_list");
        // Both extras are required; without either one the activity shows a toast and finishes
        // before any player or receiver exists.
        if (config == null || playList == null) {
            Toast.makeText(this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            try {
                // If construction throws, a not-supported toast is shown and the method returns
                // early, leaving player and playReceiver null.
                player = new VideoPlayer(this);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.not_support, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            player.setNavigator(this);
            player.setGestureEnabled(config.enableGesture);
            player.setControllerTimeout(config.controllerTimeout);
            player.setMediaCodecEnabled(config.enableMediaCodec);
            player.setKeepScreenOn(config.keepScreenOn);
            player.setCacheEnabled(config.enableCache);
            player.setSeekEnabled(config.enableSeek);
            // An empty or null aspect ratio string falls back to fitParent.
            player.setAspectRatio(TextUtils.isEmpty(config.aspectRatio) ? "fitParent" : config.aspectRatio);
            player.setOnCompleteRunnable(new Runnable() {
                @Override
                public void run() {
                    // Auto-advance uses next, which wraps, so the last item is followed by the
                    // first and playback loops.
                    if (config.autoPlayNext && player != null) {
                        player.stopPlayback();
                        loadItem(playList.next());
                    }
                }
            });
            playReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Only these two actions arrive, because the filter below lists nothing else.
                    switch (action) {
                        case "om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER":
                            finish();
                            break;
                        case "om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_UPDATE_PLAYLIST":
                            // Only the list is replaced, and the item now playing continues. The
                            // new list's own index decides what next and previous load.
                            playList = intent.getParcelableExtra("play_list");
                            break;
                    }
                }
            };
            IntentFilter filter = new IntentFilter("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER");
            filter.addAction("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_UPDATE_PLAYLIST");
            // Local broadcasts reach only receivers in this app process, and this receiver is
            // removed in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(playReceiver, filter);
            // Starts at the index carried in the parcel, which current clamps into range.
            loadItem(playList.current());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playReceiver);
        if (player != null) {
            player.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.resume();
        }
    }

    /**
     * An ordered list of items with one cursor, index, which is the only state navigation changes.
     * The private navigation methods are still callable from the enclosing activity, because Java
     * lets an outer class reach a nested class's private members.
     */
    public static class PlayList implements Parcelable {
        protected List<MediaItem> items = new ArrayList<MediaItem>();
        protected int index = 0;

        public PlayList() {
        }

        /**
         * Reads items, then index, matching writeToParcel.
         */
        protected PlayList(Parcel in) {
            this.items = in.createTypedArrayList(MediaItem.CREATOR);
            this.index = in.readInt();
        }

        // Fetch current item
        private synchronized MediaItem current() {
            // Clamps index into 0..count-1 and writes it back, so an out-of-range parcelled index,
            // say 7 in a 3-item list, becomes 2.
            int count = items.size();
            if (count == 0) return null;
            if (index < 0) index = 0;
            else if (index > count - 1) index = count - 1;
            return items.get(index);
        }

        // Fetch next item
        private synchronized MediaItem next() {
            int count = items.size();
            // At or past the last item the cursor wraps to 0; with 3 items index 2 becomes 0, and
            // otherwise it just increments.
            if (index >= count - 1) {
                index = 0;
            } else {
                index++;
            }
            return current();
        }

        // Fetch previous item
        private synchronized MediaItem previous() {
            int count = items.size();
            // At or before the first item it wraps to count - 1; on an empty list that is -1, and
            // current then returns null.
            if (index <= 0) {
                index = count - 1;
            } else {
                index--;
            }
            return current();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(this.items);
            dest.writeInt(this.index);
        }

        public static final Creator<PlayList> CREATOR = new Creator<PlayList>() {
            @Override
            public PlayList createFromParcel(Parcel in) {
                return new PlayList(in);
            }

            @Override
            public PlayList[] newArray(int size) {
                return new PlayList[size];
            }
        };

    }

    public static class MediaItem implements Parcelable {
        public String url;
        public String title;

        /**
         * Reads url, then title, in the order writeToParcel writes them; a null string round-trips
         * as null.
         */
        protected MediaItem(Parcel in) {
            this.url = in.readString();
            this.title = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeString(this.title);
        }

        public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
            @Override
            public MediaItem createFromParcel(Parcel in) {
                return new MediaItem(in);
            }

            @Override
            public MediaItem[] newArray(int size) {
                return new MediaItem[size];
            }
        };
    }

    public static class PlayerConfig implements Parcelable {
        /**
         * These defaults apply when the sender leaves a field unchanged.
         */
        public boolean hideSystemUi = false;
        public boolean showControls = true;
        public boolean enableMediaCodec = true;
        public boolean autoPlayNext = true;
        public boolean enableCache = true;
        public boolean enableSeek = true;
        public boolean enableGesture = true;
        public long controllerTimeout = 5000;
        public String aspectRatio = "fitParent";
        public boolean keepScreenOn = false;

        public PlayerConfig() {
        }

        /**
         * Reads the fields in the order that writeToParcel writes them.
         */
        protected PlayerConfig(Parcel in) {
            // Each boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte
            // reads back as true.
            this.hideSystemUi = in.readByte() != 0;
            this.showControls = in.readByte() != 0;
            this.enableMediaCodec = in.readByte() != 0;
            this.autoPlayNext = in.readByte() != 0;
            this.enableCache = in.readByte() != 0;
            this.enableSeek = in.readByte() != 0;
            this.enableGesture = in.readByte() != 0;
            this.controllerTimeout = in.readLong();
            this.aspectRatio = in.readString();
            this.keepScreenOn = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (this.hideSystemUi ? 1 : 0));
            dest.writeByte((byte) (this.showControls ? 1 : 0));
            dest.writeByte((byte) (this.enableMediaCodec ? 1 : 0));
            dest.writeByte((byte) (this.autoPlayNext ? 1 : 0));
            dest.writeByte((byte) (this.enableCache ? 1 : 0));
            dest.writeByte((byte) (this.enableSeek ? 1 : 0));
            dest.writeByte((byte) (this.enableGesture ? 1 : 0));
            dest.writeLong(this.controllerTimeout);
            dest.writeString(this.aspectRatio);
            dest.writeByte((byte) (this.keepScreenOn ? 1 : 0));
        }

        public static final Creator<PlayerConfig> CREATOR = new Creator<PlayerConfig>() {
            @Override
            public PlayerConfig createFromParcel(Parcel in) {
                return new PlayerConfig(in);
            }

            @Override
            public PlayerConfig[] newArray(int size) {
                return new PlayerConfig[size];
            }
        };
    }
}
