/*
 * Turns the device's semicolon-separated list reply into RemoteMediaRecord entries. Each entry
 * gets a name, photo and event flags, a camera id, a display time, and download and thumbnail URLs
 * built on the current device IP. A reply with the error prefix sets code -1 and returns before
 * files is touched. Any other reply sets code 0 and replaces files with a new list, which is empty
 * when no entry has text.
 */
package com.quarero.app.camera.filelist;

import android.text.TextUtils;

import com.quarero.app.common.device.response.HisnetResponse;
import com.quarero.app.common.device.response.RemoteMediaRecord;
import com.quarero.app.common.storage.DeviceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Parses a semicolon-separated list of device file paths into records. A reply that starts with
 * "SvrFuncResult=" counts as failure (code -1), and files stays null.
 */
public class FileListResponse extends HisnetResponse {
    /**
     * Both formats are static and shared by every instance; SimpleDateFormat is not thread-safe,
     * so parse calls must not run concurrently.
     */
    private static DateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault());
    private static DateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public List<RemoteMediaRecord> files;

    @Override
    public void parse(String content) {
        if (content.startsWith("SvrFuncResult=")) {
            this.code = -1;
            return;
        }
        this.code = 0;
        // For example, "a;;b;" splits into "a", "" and "b". String.split drops the trailing empty
        // string, and the loop below skips the blank middle one.
        String[] items = content.split(";");
        this.files = new ArrayList();
        if (items != null) {
            for (String item : items) {
                String name;
                // Blank entries, such as the one after a trailing ";", are skipped. Other entries
                // keep their untrimmed text as the path.
                if (!TextUtils.isEmpty(item.trim())) {
                    RemoteMediaRecord record = new RemoteMediaRecord();
                    record.remotePath = item;
                    name = FilenameUtils.getName(item);
                    String bName = FilenameUtils.getBaseName(item).toLowerCase();
                    String lowCase = name.toLowerCase();
                    // A name starting with "pic" in any case counts as a photo. That choice only
                    // decides which extension is swapped for the thumbnail.
                    boolean pic = lowCase.startsWith("pic");
                    // event is true for names starting with "sos" in any case.
                    record.event = lowCase.startsWith("sos");
                    // A base name ending in "f" in any case gives camId 8; every other name gives
                    // 6.
                    record.camId = bName.endsWith("f") ? 8 : 6;
                    record.name = name;
                    try {
                        // Characters 3 to 17 must match yyyyMMdd-HHmmss (15 characters). A name
                        // that does not, or is shorter, falls back to "n/a".
                        record.time = displayFormat.format(fileNameFormat.parse(name.substring(3, 18)));
                    } catch (ParseException | StringIndexOutOfBoundsException e) {
                        // The stack trace is printed and the entry is still added, only with the
                        // fallback time.
                        e.printStackTrace();
                        record.time = "n/a";
                    }
                    record.url = "http://" + DeviceManager.getInstance().getDeviceIp() + "/" + item;
                    // The extension swap is case-sensitive. A path without ".JPG" (pic) or ".MP4"
                    // (other) keeps its own name as the thumbnail.
                    record.thumbnail = "http://" + DeviceManager.getInstance().getDeviceIp() + "/" + item.replace(pic ? ".JPG" : ".MP4", ".THM");
                    // Entries keep the order they have in the reply.
                    this.files.add(record);
                }
            }
        }
    }
}
