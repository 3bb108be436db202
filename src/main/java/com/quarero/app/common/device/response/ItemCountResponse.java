/*
 * Reads count as an int after trimming spaces; count stays 0 when the entry is missing and is set
 * to 0 when it is not a number.
 */
package com.quarero.app.common.device.response;

public class ItemCountResponse extends HisnetResponse {
    public int count;

    @Override
    public void parseBody(String body) {
        String countstr = this.values.get("count");
        if (countstr != null) {
            try {
                this.count = Integer.parseInt(countstr.trim());
            } catch (Exception e) {
                e.printStackTrace();
                this.count = 0;
            }
        }
    }
}
