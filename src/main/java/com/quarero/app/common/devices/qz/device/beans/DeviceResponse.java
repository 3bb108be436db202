/*
 * Base type for device replies. It declares the status codes and the shared cmd, value and status
 * fields, and parses an XML reply into those fields before handing the parsed document to
 * subclasses through cusParse. Zero means success and negative codes are failures.
 */
package com.quarero.app.common.devices.qz.device.beans;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import okhttp3.Call;

public class DeviceResponse
{
    public static final int TIMA_ERROR_OK = 0;
    public static final int TIMA_ERROR_FAIL = -1;
    public static final int TIMA_ERROR_NOBUF = -2;
    public static final int TIMA_ERROR_FILE_LOCKED = -3;
    public static final int TIMA_ERROR_DELETE_FAILED = -4;
    public static final int TIMA_ERROR_MOVIE_FULL = -5;
    public static final int TIMA_ERROR_MOVIE_WR_ERROR = -6;
    public static final int TIMA_ERROR_MOVIE_SLOW = -7;
    public static final int TIMA_ERROR_BATTERY_LOW = -8;
    public static final int TIMA_ERROR_STORAGE_FULL = -9;
    public static final int TIMA_ERROR_NOFILE = -10;
    public static final int TIMA_ERROR_PAR_ERR = -11;
    public static final int TIMA_ERROR_CONTENT = -1001;
    public static final int TIMA_ERROR_NETWORK = -1000;
    public static final int TIMA_ERROR_GET_SDCARD_STATUS = -2001;
    public static final int TIMA_ERROR_CMD_NOTFOUND = -256;

    public static final int TIMA_RECORD_STARTED = 1;
    public static final int TIMA_RECORD_STOPPED = 2;

    public int cmd;
    public int value;
    public int status;

    public Call call;

    public boolean isOK()
    {
        return status == TIMA_ERROR_OK;
    }

    /**
     * True when the reply came from the device itself, that is, when status is neither the network
     * failure code nor the content failure code that parse starts from.
     */
    public boolean isDVRNetwork()
    {
        return TIMA_ERROR_NETWORK != status && TIMA_ERROR_CONTENT != status;
    }

    public void parse(String xmlContent)
    {
        // Preset so that a reply with no Status tag reads as a content error rather than OK, since
        // the field would otherwise keep its default of 0.
        status = TIMA_ERROR_CONTENT;
        Document doc = Jsoup.parse(xmlContent);
        // Jsoup parses the text leniently as HTML, and only the first matching tag of each name is
        // read. Non-numeric text makes Integer.parseInt throw NumberFormatException out of parse,
        // and any fields set before that point keep their new values.
        Elements subCmdNodes = doc.getElementsByTag("Cmd");
        if (subCmdNodes != null && subCmdNodes.size() > 0)
        {
            cmd = Integer.parseInt(subCmdNodes.first().text());
        }
        Elements subSatusNodes = doc.getElementsByTag("Status");
        if (subSatusNodes != null && subSatusNodes.size() > 0)
        {
            status = Integer.parseInt(subSatusNodes.first().text());
        }
        Elements subValueNodes = doc.getElementsByTag("Value");
        if (subValueNodes != null && subValueNodes.size() > 0)
        {
            value = Integer.parseInt(subValueNodes.first().text());
        }
        cusParse(doc);
    }

    /**
     * Hook that runs after the common fields are filled. It is empty here; subclasses can override
     * it to read further tags from the same document.
     */
    public void cusParse(Document doc)
    {
    }
}
