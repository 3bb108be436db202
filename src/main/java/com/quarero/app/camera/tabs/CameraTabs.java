/*
 * Builds the tab layout for the camera media list. setTabs fills the given TabGroups with three
 * groups, and each group holds one tab item that uses the same default-camera label. The two
 * getters report fixed values for the selected tab and the default tab.
 */
package com.quarero.app.camera.tabs;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaFlags;
import com.quarero.app.common.medialist.config.TabGroup;
import com.quarero.app.common.medialist.config.TabGroups;
import com.quarero.app.common.medialist.config.TabItem;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.List;

public class CameraTabs extends MediaConfig {
    @Override
    public void setTabs(TabGroups groups) {
        final List<TabGroup> list = new ArrayList<>();
        groups.setGroups(list);
        final String tabDefCamera = Utils.getApp().getString(R.string.tab_def_camera);

        {
            final List<TabItem> tabItems = new ArrayList<>();
            // The second argument is the group number, and the groups here use 0, 1 and 3. These
            // are the same values that DrCallbackImpl.loadCategory uses as its filter cases.
            list.add(TabGroup.create(Utils.getApp().getString(R.string.general_video), 0, tabItems));
            tabItems.add(TabItem.createVideo(tabDefCamera, 0, new MediaFlags(18)));
        }
        {
            final List<TabItem> tabItems = new ArrayList<>();
            list.add(TabGroup.create(Utils.getApp().getString(R.string.emergency_video), 1, tabItems));
            tabItems.add(TabItem.createVideo(tabDefCamera, 0, new MediaFlags(16)));
        }
        {
            final List<TabItem> tabItems = new ArrayList<>();
            list.add(TabGroup.create(Utils.getApp().getString(R.string.tab_photo), 3, tabItems));
            // The photo tab is built with createPhoto and the same flag value as the first video
            // tab.
            tabItems.add(TabItem.createPhoto(tabDefCamera, 0, new MediaFlags(18)));
        }
    }

    @Override
    public int getSelectedTab() {
        // This is a fixed value, so it does not change with the groups built in setTabs.
        return 2;
    }

    @Override
    public int getDefaultTab() {
        return 0;
    }
}
