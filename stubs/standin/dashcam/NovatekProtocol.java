/*
 * Stand-in dashcam for the Novatek family (192.168.1.254): numbered commands on port 80
 * (GET //?custom=1&cmd=N[&par=P][&str=S], XML replies with Cmd/Status/Value), files under /CARDV/
 * (thumbnail with ?custom=1&cmd=4001, delete with ?del=1), the HTTP stream on port 8192 (bytes of
 * the newest video), the RTSP port 554 unless the setting stream=http, and the notify socket 3333
 * (lines "<Cmd>3020</Cmd>" then "<Status>N</Status>"). Card folders: MOVIE, MOVIE/RO (locked event
 * files, ATTR 33), PHOTO. Settings are keyed by command number, options as "N.options=0:OFF,1:ON".
 */
package standin.dashcam;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.dashcam.StandinDashcam.Reply;
import standin.dashcam.StandinDashcam.Request;

final class NovatekProtocol extends Protocol {

    /** 3001: 0 photo, 1 movie, 2 playback; photos need 0, recording needs 1 and stops in the others. */
    private volatile int mode = 1;

    NovatekProtocol(StandinDashcam cam) {
        super(cam);
    }

    @Override
    String[] hosts() {
        return new String[] {"192.168.1.254"};
    }

    @Override
    String[] folders() {
        return new String[] {"MOVIE", "MOVIE/RO", "PHOTO"};
    }

    @Override
    String[] defaults() {
        return new String[] {
            "version=8820.1070.1", "SSID=NT9X_CAM", "PASSPHRASE=12345678", "stream=rtsp",
            "1002=0", "1002.name=PHOTO_SIZE", "1002.options=0:12M,1:8M,2:5M",
            "2002=0", "2002.name=MOVIE_SIZE", "2002.options=0:1080P30,1:720P30",
            "2003=1", "2003.name=MOVIE_CYCLIC_REC", "2003.options=0:OFF,1:1MIN,2:3MIN,3:5MIN",
            "2004=0", "2004.name=MOVIE_WDR", "2004.options=0:OFF,1:ON",
            "2006=0", "2007=1", "2007.name=MOVIE_AUDIO", "2007.options=0:OFF,1:ON",
            "2008=1", "2008.name=MOVIE_DATEIMPRINT", "2008.options=0:OFF,1:ON",
            "2011=2", "2011.name=GSENSOR", "2011.options=0:OFF,1:LOW,2:MED,3:HIGH",
            "2012=0", "2012.name=RECORD_MODE", "2012.options=0:NORMAL,1:TIMELAPSE",
            "3028=0", "3028.name=DUAL_CAM", "3028.options=0:FRONT,1:REAR,2:BOTH",
            "3038=0", "3038.name=MOVIE_PARK", "3038.options=0:OFF,1:ON",
            "3040=0", "3041=1", "3041.name=PARK_GUARD_TIME", "3041.options=0:12H,1:24H,2:48H",
            "3043=1", "3043.name=VOICE", "3043.options=0:OFF,1:ON",
            "3044=0", "3044.name=FLIP", "3044.options=0:OFF,1:ON"
        };
    }

    @Override
    String service(int port) {
        if (port == 80 || port == 8192) {
            return "http";
        }
        if (port == 554) {
            return "http".equals(cam.get("stream")) ? null : "rtsp";
        }
        return port == 3333 ? "push" : null;
    }

    @Override
    void recordingChanged(boolean on) {
        push("<Cmd>3020</Cmd>\n<Status>" + (on ? 1 : 2) + "</Status>\n");
    }

    private static Reply reply(int cmd, int status, String more) {
        return Reply.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd
                + "</Cmd>\n<Status>" + status + "</Status>\n" + more + "</Function>\n");
    }

    private static Reply list(String body) {
        return Reply.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n" + body + "</LIST>\n");
    }

    /** A card path as the camera writes it (A:\CARDV\MOVIE\NAME.MP4) as a file of the card. */
    private File card(String fpath) {
        if (fpath == null) {
            return null;
        }
        String p = fpath.replace('\\', '/');
        int at = p.indexOf("CARDV/");
        return at < 0 ? null : cam.resolve(p.substring(at + 6));
    }

    @Override
    Reply http(int port, Request req) throws IOException {
        if (port == 8192) {
            File newest = null;
            for (File f : cam.files(cam.root, true)) {
                if (StandinDashcam.isVideo(f.getName()) && (newest == null || f.lastModified() > newest.lastModified())) {
                    newest = f;
                }
            }
            return file(newest);
        }
        if (req.path.startsWith("/CARDV/")) {
            File f = cam.resolve(req.path.substring(7));
            if ("1".equals(req.param("del"))) {
                return reply(4003, cam.delete(f) ? 0 : -1, "");
            }
            if ("4001".equals(req.param("cmd"))) {
                return thumbnail(f);
            }
            return file(f);
        }
        String c = req.param("cmd");
        if (!"1".equals(req.param("custom")) || c == null || !req.path.matches("/+")) {
            return Reply.notFound();
        }
        int cmd = toInt(c, -1);
        String par = req.param("par");
        String str = req.param("str");
        switch (cmd) {
            case 3047:
                return reply(cmd, 0, "<String>" + xml(cam.get("version")) + "</String>\n");
            case 2016:
                return reply(cmd, 0, "<Value>" + (cam.recording() ? 1 : 0) + "</Value>\n");
            case 3024:
                return reply(cmd, 0, "<Value>" + (cam.card() ? 1 : 0) + "</Value>\n");
            case 8888:
                return reply(cmd, 0, "");
            case 3005:
            case 3006:
                return reply(cmd, setClock(cmd == 3005, str) ? 0 : -1, "");
            case 3029:
                return list("<SSID>" + xml(cam.get("SSID")) + "</SSID>\n<PASSPHRASE>" + xml(cam.get("PASSPHRASE")) + "</PASSPHRASE>\n");
            case 3046: {
                int tilde = str == null ? -1 : str.indexOf('~');
                if (tilde <= 0) {
                    return reply(cmd, -1, "");
                }
                cam.put("SSID", str.substring(0, tilde));
                cam.put("PASSPHRASE", str.substring(tilde + 1));
                return reply(cmd, 0, "");
            }
            case 3018:
                cam.dropPushSockets();
                return reply(cmd, 0, "");
            case 3014:
                return batch();
            case 3031:
                return menus();
            case 3030: {
                StringBuilder sb = new StringBuilder();
                for (String[] o : cam.options("2002")) {
                    sb.append("<Item>\n<Name>").append(xml(o[1])).append("</Name>\n<Index>").append(o[0]).append("</Index>\n</Item>\n");
                }
                return list(sb.toString());
            }
            case 3001:
                if (par == null || toInt(par, -1) < 0 || toInt(par, -1) > 2) {
                    return reply(cmd, -1, "");
                }
                mode = toInt(par, 1);
                if (mode != 1) {
                    cam.setRecordingState(false);
                }
                return reply(cmd, 0, "");
            case 2015:
                return reply(cmd, par == null ? -1 : 0, "");
            case 2001:
                if ("1".equals(par)) {
                    return reply(cmd, mode == 1 && cam.setRecordingState(true) ? 0 : -1, "");
                }
                cam.setRecordingState(false);
                return reply(cmd, 0, "");
            case 1001:
            case 2017:
                if (cmd == 1001 ? mode != 0 : !cam.recording()) {
                    return reply(cmd, -1, "");
                }
                return reply(cmd, cam.capture("PHOTO", cam.stamp("yyyy_MMdd_HHmmss"), "F.JPG") != null ? 0 : -1, "");
            case 3015:
                return files();
            case 4003:
                return reply(cmd, cam.delete(card(str)) ? 0 : -1, "");
            case 3045:
                if (!cam.card()) {
                    return reply(cmd, -1, "");
                }
                return reply(cmd, 0, "<String>" + cam.free() + "#" + cam.capacity() + "</String>\n");
            case 3010:
                return reply(cmd, cam.format() ? 0 : -1, "");
            case 3011:
                cam.factoryReset();
                return reply(cmd, 0, "");
            default:
                return setting(cmd, par);
        }
    }

    /** A menu command: with par it sets the value (one of its indexes), without it reads it back. */
    private Reply setting(int cmd, String par) {
        String key = String.valueOf(cmd);
        String value = cam.get(key);
        if (value == null) {
            return reply(cmd, -256, "");
        }
        if (par == null) {
            return reply(cmd, 0, "<Value>" + toInt(value, 0) + "</Value>\n");
        }
        if (!cam.allowed(key, par)) {
            return reply(cmd, -1, "");
        }
        cam.put(key, par);
        return reply(cmd, 0, "");
    }

    /** 3005 sets the camera's date (yyyy-MM-dd), 3006 its time of day (HH:mm:ss); the other half is kept. */
    private boolean setClock(boolean date, String value) {
        if (value == null) {
            return false;
        }
        String now = cam.stamp("yyyy-MM-dd HH:mm:ss");
        String joined = date ? value + now.substring(10) : now.substring(0, 11) + value;
        try {
            cam.setClock(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(joined).getTime());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static boolean isNumber(String key) {
        return key.matches("[0-9]+");
    }

    /** 3014: the current value of every menu command, as Cmd/Status pairs only. */
    private Reply batch() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n");
        for (Map.Entry<String, String> e : cam.snapshot().entrySet()) {
            if (isNumber(e.getKey())) {
                sb.append("<Cmd>").append(e.getKey()).append("</Cmd>\n<Status>").append(xml(e.getValue())).append("</Status>\n");
            }
        }
        return Reply.text("text/xml", sb.append("</Function>\n").toString());
    }

    /** 3031 str=all: every menu command that has an option list, with Index/Id pairs. */
    private Reply menus() {
        StringBuilder sb = new StringBuilder();
        for (String key : cam.snapshot().keySet()) {
            List<String[]> options = isNumber(key) ? cam.options(key) : null;
            if (options == null || options.isEmpty()) {
                continue;
            }
            sb.append("<Item>\n<Name>").append(xml(cam.get(key + ".name"))).append("</Name>\n<Cmd>").append(key).append("</Cmd>\n<MenuList>\n");
            for (String[] o : options) {
                sb.append("<Option>\n<Index>").append(o[0]).append("</Index>\n<Id>").append(xml(o[1])).append("</Id>\n</Option>\n");
            }
            sb.append("</MenuList>\n</Item>\n");
        }
        return list(sb.toString());
    }

    /** 3015: every file of the card, event files (in a folder named RO) with ATTR bit 0 set. */
    private Reply files() {
        StringBuilder sb = new StringBuilder();
        for (File f : cam.files(cam.root, true)) {
            boolean locked = f.getParentFile().getName().equals("RO");
            sb.append("<ALLFile>\n<File>\n<NAME>").append(xml(f.getName())).append("</NAME>\n")
                    .append("<FPATH>A:\\CARDV\\").append(xml(cam.rel(f).replace('/', '\\'))).append("</FPATH>\n")
                    .append("<SIZE>").append(f.length()).append("</SIZE>\n")
                    .append("<TIME>").append(StandinDashcam.time("yyyy/MM/dd HH:mm:ss", f.lastModified())).append("</TIME>\n")
                    .append("<ATTR>").append(locked ? 33 : 32).append("</ATTR>\n</File>\n</ALLFile>\n");
        }
        return list(sb.toString());
    }
}
