/*
 * Models the device's menu list: each menu has a name, a command code and a list of options, and
 * each option has an index and an id.
 */
package com.quarero.app.common.devices.qz.device.beans;

import java.util.List;

public class MenuItemResponse extends DeviceResponse {

    public List<MenuBean> Menu;

    public static class MenuBean {

        public String Name;
        public int Cmd;
        public List<MenuListBean> MenuList;

        public static class MenuListBean {

            public int Index;
            public String Id;
        }
    }
}
