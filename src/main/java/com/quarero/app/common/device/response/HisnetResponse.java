/*
 * Base type for device replies. parse stores the raw text, derives code from it and fills values
 * with the var entries it finds. It then calls the parseBody hook, which subclasses override to
 * copy entries from values into their own fields. code 0 means success, and -1 is the default when
 * no rule matches.
 */
package com.quarero.app.common.device.response;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class HisnetResponse {

    public int code;
    public String extra;

    public String raw;
    public Call call;
    public HashMap<String, String> values = new HashMap<>();

    public String describe() {
        return "status:" + code + "\n" + "ext:" + extra + "\n" + "raw:" + raw;
    }

    public boolean isSuccess() {
        return this.code == 0;
    }

    public void parse(String raw) {
        this.raw = raw;
        this.code = -1;
        // Any reply that contains a var entry also counts as success.
        if (raw.contains("Success") || raw.contains("var")) {
            this.code = 0;
        } else if (raw.contains("SvrFuncResult")) {
            // The code is taken from the five characters at offsets 15 to 19; if they are not an
            // integer, code stays -1.
            String istr = raw.substring(15, 20);
            try {
                this.code = Integer.parseInt(istr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        parseVars(raw, values);
        parseBody(raw);
    }

    /**
     * Example: var a="1";\r\nvar b="2";\r\n stores a=1 and b=2 and returns 2. Scanning stops at
     * the first entry that has no =" before its terminator, and a repeated name keeps its last
     * value.
     */
    private int parseVars(String raw, Map<String, String> vars) {
        int count = 0;
        if (vars == null) {
            return 0;
        }
        // entries have the form: var name="value";\r\n
        String target = "var ";
        int nstart = 0;
        int end = 0;
        int ntarget = target.length();
        nstart = raw.indexOf(target, nstart);
        while (nstart >= 0) {
            int equalIndex = raw.indexOf("=\"", nstart);
            end = raw.indexOf("\";\r\n", nstart);
            if (nstart >= equalIndex || equalIndex >= end) {
                break;
            }
            String name = raw.substring(nstart + ntarget, equalIndex).trim();
            String value = raw.substring(equalIndex + 2, end).trim();
            vars.put(name, value);
            count++;
            // from the next start
            nstart = end + 4;
            // Resumes after the four-character terminator, so the next search cannot match the
            // current entry again.
            nstart = raw.indexOf(target, nstart);
        }
        return count;
    }

    /**
     * Hook run after values is filled; the default does nothing, and its argument is the full raw
     * text.
     */
    public void parseBody(String raw) {
    }
}
