/*
 * Defines the media list layout: four tab groups, numbered 0 to 3, for normal, parking guard,
 * timelapse and photo. Each group holds one camera tab; the first three are video tabs and the
 * last is a photo tab. The selected tab is 3 and the default is 0.
 */
package com.quarero.app.camera.setting.menu;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaFlags;
import com.quarero.app.common.medialist.config.TabGroups;
import com.quarero.app.common.medialist.config.TabGroup;
import com.quarero.app.common.medialist.config.TabItem;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.List;

public class CameraMenu extends MediaConfig {
    @Override
    public void setTabs(TabGroups tabs) {
        List<TabGroup> groups = new ArrayList();
        tabs.setGroups(groups);
        List<TabItem> items = new ArrayList();
        groups.add(TabGroup.create(Utils.getApp().getString(R.string.normal), 0, items));
        items.add(TabItem.createVideo(Utils.getApp().getString(R.string.tab_def_camera), 0, new MediaFlags(18)));
        // A new list for each group stops later tabs from landing in an earlier group.
        items = new ArrayList();
        groups.add(TabGroup.create(Utils.getApp().getString(R.string.parking_guard_oli), 1, items));
        // The second group uses flags 16; the other three groups use flags 18.
        items.add(TabItem.createVideo(Utils.getApp().getString(R.string.tab_def_camera), 0, new MediaFlags(16)));
        items = new ArrayList();
        groups.add(TabGroup.create(Utils.getApp().getString(R.string.timelapse_oli_2), 2, items));
        items.add(TabItem.createVideo(Utils.getApp().getString(R.string.tab_def_camera), 0, new MediaFlags(18)));
        items = new ArrayList();
        groups.add(TabGroup.create(Utils.getApp().getString(R.string.tab_photo), 3, items));
        items.add(TabItem.createPhoto(Utils.getApp().getString(R.string.tab_def_camera), 0, new MediaFlags(18)));
    }

    @Override
    public int getSelectedTab() {
        // The selected index (3) differs from the default (0).
        return 3;
    }

    @Override
    public int getDefaultTab() {
        return 0;
    }
}
