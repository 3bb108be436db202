/*
 * Defines the media list as three tab groups, each holding one camera tab. The groups are normal
 * video with id 0, emergency video with id 1 and photos with id 3. These ids are the type values
 * that DashcamCallbackImpl.loadCategory filters on. getSelectedTab and getDefaultTab return fixed
 * numbers.
 */
package com.quarero.app.mediatabs;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaFlags;
import com.quarero.app.common.medialist.config.TabGroup;
import com.quarero.app.common.medialist.config.TabGroups;
import com.quarero.app.common.medialist.config.TabItem;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab groups of the media list: normal video, emergency video and photos.
 */
public class MediaTabs extends MediaConfig {
    @Override
    public void setTabs(TabGroups groups) {
        List<TabGroup> list = new ArrayList<>();
        groups.setGroups(list);
        List<TabItem> items = new ArrayList<>();
        // Each group's list is created and added empty, then filled through the items reference
        // kept in the local variable.
        list.add(TabGroup.create(Utils.getApp().getString(R.string.general_video), 0, items));
        MediaFlags mediaFlags = new MediaFlags(18);
        items.add(TabItem.createVideo(Utils.getApp().getString(R.string.tab_def_camera), 0, mediaFlags));

        List<TabItem> eventItems = new ArrayList<>();
        list.add(TabGroup.create(Utils.getApp().getString(R.string.emergency_video), 1, eventItems));
        // The emergency tab uses flags 16, while the normal video and photo tabs use 18.
        MediaFlags eventFlags = new MediaFlags(16);
        eventItems.add(TabItem.createVideo(Utils.getApp().getString(R.string.tab_def_camera), 0, eventFlags));

        List<TabItem> photoItems = new ArrayList<>();
        list.add(TabGroup.create(Utils.getApp().getString(R.string.tab_photo), 3, photoItems));
        MediaFlags photoFlags = new MediaFlags(18);
        // Only this group uses createPhoto. The other two use createVideo.
        photoItems.add(TabItem.createPhoto(Utils.getApp().getString(R.string.tab_def_camera), 0, photoFlags));
    }

    @Override
    public int getSelectedTab() {
        return 2;
    }

    @Override
    public int getDefaultTab() {
        return 0;
    }
}
