/*
 * Supplies the dashcam media-list layout. setTabs first installs a new group list on the given
 * TabGroups object. It then fills that list with normal video, emergency video and photo groups,
 * each labelled from app string resources. The default and selected tab indexes are fixed
 * constants.
 */
package com.quarero.app.dashcam.ui.media.list.config;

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
 * Builds three groups with ids 0, 1 and 3, each holding a single camera tab with flags 18.
 */
public class MediaListTabs extends MediaConfig {
    @Override
    public void setTabs(TabGroups tabs) {
        List<TabGroup> groups = new ArrayList<>();
        tabs.setGroups(groups);

        List<TabItem> videoTabs = new ArrayList<>();
        groups.add(TabGroup.create(Utils.getApp().getString(R.string.general_video), 0, videoTabs));
        // Each group gets its own MediaFlags instance rather than sharing one object.
        MediaFlags flags = new MediaFlags(18);
        videoTabs.add(TabItem.createVideo(Utils.getApp().getString(R.string.tab_def_camera), 0, flags));

        List<TabItem> emergencyTabs = new ArrayList<>();
        groups.add(TabGroup.create(Utils.getApp().getString(R.string.emergency_video), 1, emergencyTabs));
        MediaFlags emergencyFlags = new MediaFlags(18);
        emergencyTabs.add(TabItem.createVideo(Utils.getApp().getString(R.string.tab_def_camera), 0, emergencyFlags));


        List<TabItem> photoTabs = new ArrayList<>();
        groups.add(TabGroup.create(Utils.getApp().getString(R.string.tab_photo), 3, photoTabs));
        MediaFlags photoFlags = new MediaFlags(18);
        photoTabs.add(TabItem.createPhoto(Utils.getApp().getString(R.string.tab_def_camera), 0, photoFlags));
    }

    @Override
    public int getDefaultTab() {
        // Both tab getters return constants, so they do not follow any change to the groups built
        // in setTabs.
        return 2;
    }

    @Override
    public int getSelectedTab() {
        return 0;
    }
}
