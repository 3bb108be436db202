/*
 * Describes the media list's tabs: three groups are built in a fixed order (general video with id
 * 0, emergency video with id 1, photo with id 3), and each holds one default-camera item at index
 * 0 with flags 18. The group list is attached to tabGroups first and filled afterwards. The ids
 * chosen here are the values that getDefaultTab and getSelectedTab return.
 */
package com.quarero.app.dashcam.feature.media.list.tabs;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaFlags;
import com.quarero.app.common.medialist.config.TabGroup;
import com.quarero.app.common.medialist.config.TabGroups;
import com.quarero.app.common.medialist.config.TabItem;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.List;

public class MediaTabProvider extends MediaConfig {

    @Override
    public int getDefaultTab() {
        // 0 is the id of the general-video group, which is also the first group in the list.
        return 0;
    }

    @Override
    public int getSelectedTab() {
        // The value 3 equals the id passed to the photo group in setTabs.
        return 3;
    }

    @Override
    public void setTabs(TabGroups tabGroups) {
        List<TabGroup> tabGroupsList = new ArrayList<>();
        tabGroups.setGroups(tabGroupsList);

        List<TabItem> normalList = new ArrayList<>();
        tabGroupsList.add(TabGroup.create(Utils.getApp().getString(R.string.general_video), 0, normalList));
        // Each item gets its own MediaFlags object, though all three carry the same value.
        MediaFlags normalFlags = new MediaFlags(18);
        normalList.add(TabItem.createVideo(Utils.getApp().getString(R.string.tab_def_camera), 0, normalFlags));

        List<TabItem> eventList = new ArrayList<>();
        tabGroupsList.add(TabGroup.create(Utils.getApp().getString(R.string.emergency_video), 1, eventList));
        MediaFlags eventFlags = new MediaFlags(18);
        eventList.add(TabItem.createVideo(Utils.getApp().getString(R.string.tab_def_camera), 0, eventFlags));

        List<TabItem> photoList = new ArrayList<>();
        tabGroupsList.add(TabGroup.create(Utils.getApp().getString(R.string.tab_photo), 3, photoList));
        MediaFlags photoFlags = new MediaFlags(18);
        photoList.add(TabItem.createPhoto(Utils.getApp().getString(R.string.tab_def_camera), 0, photoFlags));
    }
}
