/*
 * Holds a file listing from the device and turns each entry into a MediaFile with download and
 * thumbnail URLs on the device's port 8082. parseToMediaFileList must be called after List is
 * filled. It reads the device IP from DeviceManager for each entry and converts each entry's
 * timestamp into FORMAT_DATE_1 text.
 */
package com.quarero.app.common.devices.qz.device.beans;

import com.quarero.app.common.storage.DeviceManager;

import app.helper.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileListResponse extends DeviceResponse
{
    public static final String FORMAT_DATE_1 = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_DATE_2 = "yyyyMMddHHmmss";
    public static final String FORMAT_DATE_3 = "yyyy/MM/dd HH:mm:ss";
    public static final String FORMAT_DATE_4 = "yyyyMMddHHmmss";

    public int total;
    public List<ListBean> List;

    public List<MediaFile> mediaFileList;
    /**
     * Always starts a fresh list, so a null or empty listing gives an empty list. Any exception
     * stops the loop and is only printed, which leaves just the entries converted up to that
     * point.
     */
    public void parseToMediaFileList() {
        try {
            mediaFileList = new ArrayList<>();
            if (List == null || List.size() == 0) {
                return;
            }

            for (ListBean bean : List) {
                MediaFile mediaFile = new MediaFile();
                mediaFile.path = bean.fpath;
                mediaFile.name = bean.name;
                FilenameUtils.getBaseName(mediaFile.name).toLowerCase();
                mediaFile.camId = bean.getCameraId();

                // fpath is appended straight after the port, so it must be a path that starts with
                // a slash.
                mediaFile.url = "http://" + DeviceManager.getInstance().getDeviceIp() + ":8082" + bean.fpath;

                mediaFile.thumb = "http://" + DeviceManager.getInstance().getDeviceIp() + ":8082" + bean.getThumbPath();
                mediaFile.size = bean.size;
                mediaFile.rawType = bean.type;
                // The numeric time is read with FORMAT_DATE_2 (yyyyMMddHHmmss) and rewritten with
                // FORMAT_DATE_1 (yyyy-MM-dd HH:mm:ss).
                mediaFile.time = DeviceUtil.reformatDate(DeviceUtil.stripExtension("" + bean.time), FORMAT_DATE_2, FORMAT_DATE_1);
                mediaFileList.add(mediaFile);
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static class ListBean {

        public long size;
        public int type;
        public long time;
        public String name;
        public String fpath;
        /**
         * Even types 0 to 6 map to camera 8, odd types 1 to 7 map to camera 6, and any other type
         * gives -1.
         */
        public int getCameraId() {
            int ret = -1;
            switch (type) {
                case 0:
                case 2:
                case 4:
                case 6:
                    ret = 8;
                    break;
                case 1:
                case 3:
                case 5:
                case 7:
                    ret = 6;
                    break;

            }
            return ret;
        }
        /**
         * Replaces every ".ts" in the path, e.g. /v/a.ts becomes /v/a_ths.jpg. A null fpath throws
         * here, and parseToMediaFileList catches that.
         */
        public String getThumbPath(){
            return fpath.replace(".ts","_ths.jpg");
        }
    }
}
