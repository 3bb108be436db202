/*
 * Reads the size value of a file info reply as a long; a missing or non-numeric size gives 0,
 * because Long.parseLong throws in both cases.
 */
package com.quarero.app.common.device.response;

public class FileInfoResponse extends HisnetResponse {

    public long size;

    @Override
    public void parseBody(String body) {
        try {
            size = Long.parseLong(values.get("size"));
        } catch (Exception e) {
            size = 0;
        }

        long time = 0;
        try {
            time = Long.parseLong(values.get("time"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String filePath = values.get("path");
        String creator = values.get("create");


    }
}
