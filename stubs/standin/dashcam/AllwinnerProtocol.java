/*
 * Stand-in dashcam for the Allwinner family (192.168.10.1): numbered commands on port 8082
 * (getters GET /api/getdeviceinfo/?custom=1&cmd=N, setters POST /api/setdeviceinfo/?custom=1
 * &cmd=N[&par=P][&str=S], JSON replies with "status"), files under /sdcard/ with thumbnails as
 * NAME_ths.jpg, the RTSP port 8554, and the notify socket 9999 (JSON events such as
 * {"event":5001,"status":1}; the app's {"cmd_id":"4016"} heartbeats are logged). Card folders:
 * normal, event, park, photo; a base name ending in R is the rear camera. Menu settings are keyed
 * by command number, options as "N.options=0:OFF,1:ON".
 */
package standin.dashcam;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.dashcam.StandinDashcam.Reply;
import standin.dashcam.StandinDashcam.Request;

final class AllwinnerProtocol extends Protocol {

    private static final String[] DIRS = {"normal", "event", "park", "photo"};
    private static final String[] MENU = {"907", "910", "916", "932", "933"};

    AllwinnerProtocol(StandinDashcam cam) {
        super(cam);
    }

    @Override
    String[] hosts() {
        return new String[] {"192.168.10.1"};
    }

    @Override
    String[] folders() {
        return DIRS;
    }

    @Override
    String[] defaults() {
        return new String[] {
            "Version=8860.0001.1", "ssid=QZV5_CAM", "pwd=12345678",
            "device_id=1", "device_name=QZV5", "software=QZV5_8860", "3033=0",
            "907=0", "907.name=Parking", "907.options=0:OFF,1:ON",
            "910=1", "910.name=Record audio", "910.options=0:OFF,1:ON",
            "916=0", "916.name=Parking time-lapse", "916.options=0:OFF,1:ON",
            "932=0", "932.name=Flip", "932.options=0:OFF,1:ON",
            "933=1", "933.name=Voice", "933.options=0:OFF,1:ON"
        };
    }

    @Override
    String service(int port) {
        return port == 8082 ? "http" : port == 8554 ? "rtsp" : port == 9999 ? "push" : null;
    }

    @Override
    void recordingChanged(boolean on) {
        push("{\"event\":5001,\"status\":" + (on ? 1 : 0) + "}\n");
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Reply json(int cmd, int status, String more) {
        return Reply.text("application/json", "{\"cmd\":" + cmd + ",\"status\":" + status + more + "}");
    }

    @Override
    Reply http(int port, Request req) throws IOException {
        if (req.path.startsWith("/sdcard/")) {
            File f = cam.resolve(req.path.substring(8));
            if (req.path.endsWith("_ths.jpg") && !f.isFile()) {
                String n = f.getName();
                return thumbnail(cam.sibling(f.getParentFile(), n.substring(0, n.length() - 8), n));
            }
            return file(f);
        }
        boolean set = req.path.equals("/api/setdeviceinfo/");
        if (!set && !req.path.equals("/api/getdeviceinfo/") || !"1".equals(req.param("custom"))) {
            return Reply.notFound();
        }
        int cmd = toInt(req.param("cmd"), -1);
        String par = req.param("par");
        String str = req.param("str");
        switch (cmd) {
            case 2001:
                return json(cmd, 0, ",\"Version\":" + quote(cam.get("Version")));
            case 2002: {
                StringBuilder info = new StringBuilder();
                for (String key : MENU) {
                    info.append(info.length() == 0 ? "" : ",").append("{\"cmd\":").append(key)
                            .append(",\"status\":").append(toInt(cam.get(key), 0)).append('}');
                }
                return json(cmd, 0, ",\"device_id\":" + toInt(cam.get("device_id"), 0) + ",\"device_name\":" + quote(cam.get("device_name"))
                        + ",\"software\":" + quote(cam.get("software")) + ",\"info\":[" + info + "]");
            }
            case 2004: {
                boolean card = cam.card();
                return json(cmd, 0, ",\"capacity\":" + (card ? cam.capacity() / (1024 * 1024) : 0)
                        + ",\"free_space\":" + (card ? cam.free() / (1024 * 1024) : 0)
                        + ",\"disk_id\":0,\"disk_type\":0,\"disk_status\":" + (card ? 0 : 1) + ",\"disk_num\":" + (card ? 1 : 0));
            }
            case 2005:
                return json(cmd, 0, ",\"RecodStatus\":" + (cam.recording() ? 1 : 0));
            case 3007:
                return json(cmd, 0, ",\"ssid\":" + quote(cam.get("ssid")) + ",\"pwd\":" + quote(cam.get("pwd")));
            case 3031:
                return menu(cmd);
            case 3015:
                return files(cmd);
            case 3005:
            case 3006:
                return json(cmd, setClock(cmd == 3005, str) ? 0 : -1, "");
            case 1100:
                if ("1".equals(par)) {
                    return json(cmd, cam.setRecordingState(true) ? 0 : -1, "");
                }
                cam.setRecordingState(false);
                return json(cmd, 0, "");
            case 1101:
                return json(cmd, cam.capture("photo", cam.stamp("yyyyMMddHHmmss"), "_F.jpg") != null ? 0 : -1, "");
            case 4003: {
                File f = str != null && str.startsWith("/sdcard/") ? cam.resolve(str.substring(8)) : null;
                return json(cmd, cam.delete(f) ? 0 : -4, "");
            }
            case 1013:
                return json(cmd, cam.format() ? 0 : -1, "");
            case 1014:
                cam.factoryReset();
                return json(cmd, 0, "");
            case 3003:
            case 3004:
                if (str == null || str.length() == 0) {
                    return json(cmd, -11, "");
                }
                cam.put(cmd == 3003 ? "ssid" : "pwd", str);
                return json(cmd, 0, "");
            case 3032:
                // the camera restarts its Wi-Fi with the new name and password: open sockets drop
                cam.dropPushSockets();
                return json(cmd, 0, "");
            default:
                String key = String.valueOf(cmd);
                if (cam.get(key) == null || Arrays.asList(MENU).indexOf(key) < 0 && cmd != 3033) {
                    return json(cmd, -256, "");
                }
                if (par == null) {
                    return json(cmd, 0, ",\"value\":" + toInt(cam.get(key), 0));
                }
                if (!cam.allowed(key, par)) {
                    return json(cmd, -11, "");
                }
                cam.put(key, par);
                return json(cmd, 0, "");
        }
    }

    private boolean setClock(boolean date, String value) {
        if (value == null) {
            return false;
        }
        String now = cam.stamp("yyyy-MM-dd HH:mm:ss");
        try {
            String joined = date ? value + now.substring(10) : now.substring(0, 11) + value;
            cam.setClock(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(joined).getTime());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private Reply menu(int cmd) {
        StringBuilder sb = new StringBuilder();
        for (String key : MENU) {
            List<String[]> options = cam.options(key);
            if (options.isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : ",").append("{\"Name\":").append(quote(cam.get(key + ".name")))
                    .append(",\"Cmd\":").append(key).append(",\"MenuList\":[");
            for (int i = 0; i < options.size(); i++) {
                sb.append(i == 0 ? "" : ",").append("{\"Index\":").append(toInt(options.get(i)[0], i))
                        .append(",\"Id\":").append(quote(options.get(i)[1])).append('}');
            }
            sb.append("]}");
        }
        return json(cmd, 0, ",\"Menu\":[" + sb + "]");
    }

    /** 3015: every file of the four folders; type 0/2/4/6 normal/event/park/photo, +1 for the rear camera. */
    private Reply files(int cmd) {
        StringBuilder sb = new StringBuilder();
        int total = 0;
        for (int d = 0; d < DIRS.length; d++) {
            for (File f : cam.files(cam.resolve(DIRS[d]), false)) {
                String n = f.getName();
                String base = n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.'));
                if (n.endsWith("_ths.jpg")) {
                    continue;
                }
                int type = d * 2 + (base.toLowerCase(Locale.ROOT).endsWith("r") ? 1 : 0);
                sb.append(total++ == 0 ? "" : ",").append("{\"size\":").append(f.length()).append(",\"type\":").append(type)
                        .append(",\"time\":").append(StandinDashcam.time("yyyyMMddHHmmss", f.lastModified()))
                        .append(",\"name\":").append(quote(n)).append(",\"fpath\":").append(quote("/sdcard/" + cam.rel(f))).append('}');
            }
        }
        return json(cmd, 0, ",\"total\":" + total + ",\"List\":[" + sb + "]");
    }
}
