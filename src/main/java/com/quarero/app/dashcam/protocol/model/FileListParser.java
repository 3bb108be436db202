package com.quarero.app.dashcam.protocol.model;

import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.common.http.model.FileEntry;
import com.quarero.app.device2.DeviceKit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileListParser extends BaseResponse {
    public List<FileEntry> files;

    /**
     * Matches by suffix after uppercasing, so "clip.mp4" and "a.jpeg" pass while "log.txt" fails;
     * image extensions count too.
     */
    private boolean hasVideoExtension(String name) {
        String[] videoExtensions = {".MOV", ".TS", ".MP4", ".JPG", ".JPEG"};
        name = name.toUpperCase();
        for (String ext : videoExtensions) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parse(String body) {
        code = 0;
        files = new ArrayList<>();
        final Element document = Jsoup.parse(body);
        final List<Element> allFiles = document.getElementsByTag("file");
        for (Element file : allFiles) {
            final String name = selectText(file, "name");
            final String size = selectText(file, "size");
            final String time = selectText(file, "time");
            final Element format = selectElement(file, "format");
            if (format != null) {
                FileEntry entry = new FileEntry();
                entry.remotePath = name;
                entry.url = DeviceKit.getHttpUrl() + name;
                // getName drops the directory part, for example "/SD/Normal/A.MP4" becomes
                // "A.MP4", and the extension check runs on that.
                entry.name = FilenameUtils.getName(name);
                if (!hasVideoExtension(entry.name.toUpperCase())) {
                    // 不是支持的媒体文件就跳过
                    continue;
                }
                // String.replace swaps every "SD" in the whole URL, for example host +
                // "/SD/Normal/A.MP4" becomes host + "/thumb/Normal/A.MP4".
                if (entry.url.contains("SD")) {
                    entry.thumbnail = entry.url.replace("SD", "thumb");
                } else {
                    // Without "SD" in the URL, "/thumb" is placed in front of the listed path
                    // instead.
                    entry.thumbnail = DeviceKit.getHttpUrl() + "/thumb" + name;
                }
                try {
                    // A non-numeric size becomes 0.
                    entry.size = Long.parseLong(size);
                } catch (Exception e) {
                    entry.size = 0L;
                    e.printStackTrace();
                }
                entry.time = time;
                // The listing gives no length, so -1 marks the duration as unknown.
                entry.duration = -1;
                files.add(entry);
            }
        }
    }
}
