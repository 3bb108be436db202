/*
 * Stand-in dashcam for the Mstar (192.72.1.1) and Sigmastar (192.168.20.1, or 192.168.1.1 in the
 * older address range) families: GET /cgi-bin/Config.cgi?action=get|set|setcamid|del|dir|reardir
 * &property=P[&value=V]... on port 80, replies "0\nOK\n" plus key=value lines ("703\nFAIL\n" when
 * refused), the XML file list, files under /SD/ and thumbnails under /thumb/. Card folders:
 * Normal, Event, Parking (Mstar) or Park (Sigmastar), Photo, each with F (front, "dir") and R
 * (rear, "reardir"). Settings are keyed by property name (Camera.Menu.X, Net.WIFI_AP.X, ...).
 */
package standin.dashcam;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.dashcam.StandinDashcam.Reply;
import standin.dashcam.StandinDashcam.Request;

final class ConfigCgiProtocol extends Protocol {

    private final boolean sigmastar;
    private final String[] kinds;

    ConfigCgiProtocol(StandinDashcam cam, boolean sigmastar) {
        super(cam);
        this.sigmastar = sigmastar;
        this.kinds = new String[] {"Normal", "Event", sigmastar ? "Park" : "Parking", "Photo"};
    }

    @Override
    String[] hosts() {
        return sigmastar ? new String[] {"192.168.20.1", "192.168.1.1"} : new String[] {"192.72.1.1"};
    }

    @Override
    String[] folders() {
        List<String> dirs = new ArrayList<String>();
        for (String kind : kinds) {
            dirs.add(kind + "/F");
            dirs.add(kind + "/R");
        }
        return dirs.toArray(new String[0]);
    }

    @Override
    String[] defaults() {
        if (sigmastar) {
            return new String[] {
                "Camera.Menu.FWversion=8850.1105$000000000000000000000001",
                "Camera.Menu.SoundRecord=ON", "Camera.Menu.Volume=2", "Camera.Menu.ParkingMonitor=OFF",
                "Camera.Menu.TimelapsePowerOff=OFF", "Camera.Menu.MirrorFlip=OFF", "Camera.Menu.PlayBackMode=2",
                "Camera.Menu.RearStarus=ON", "Camera.Menu.Flicker=50HZ", "Camera.Menu.VideoClipTime=1MIN",
                "Camera.Menu.RecStamp=ON", "Camera.Menu.GSensor=MID",
                "Net.WIFI_AP.SSID=AI8X_D069", "Net.WIFI_AP.CryptoKey=12345678",
                "Camera.Preview.RTSP.av=1", "Camera.Preview.Source.1.Camid=front"
            };
        }
        return new String[] {
            "Camera.Menu.v8_Version=AI8X_8830|1|1",
            "Camera.Menu.v3_Sound_record=ON", "Camera.Menu.SoundIndicator=ON",
            "Camera.Menu.vParkingMonitor=OFF", "Camera.Menu.vParkingTimelapse=OFF",
            "Net.WIFI_AP.SSID=AI8X_D020", "Net.WIFI_AP.CryptoKey=12345678",
            "Camera.Preview.RTSP.av=1", "Camera.Preview.Source.1.Camid=front"
        };
    }

    @Override
    String service(int port) {
        return port == 80 ? "http" : port == 554 ? "rtsp" : null;
    }

    private static Reply ok(String lines) {
        return Reply.text("text/plain", "0\nOK\n" + lines);
    }

    private static Reply fail() {
        return Reply.text("text/plain", "703\nFAIL\n");
    }

    /** The settings plus what the camera reports from its state: record status, card, firmware flags. */
    private Map<String, String> properties() {
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : cam.snapshot().entrySet()) {
            if (e.getKey().startsWith("Camera.") || e.getKey().startsWith("Net.")) {
                p.put(e.getKey(), e.getValue());
            }
        }
        p.put("Camera.Preview.MJPEG.status.record", cam.recording() ? "Recording" : "Standby");
        p.put("Camera.Menu.SDInfo", cam.card() ? "ON" : "OFF");
        if (cam.card()) {
            p.put("Camera.Menu.CardInfo.LifeTimeTotal", gb(cam.capacity()));
            p.put("Camera.Menu.CardInfo.RemainLifeTime", gb(cam.free()));
        }
        String v8 = p.get("Camera.Menu.v8_Version");
        if (v8 != null && v8.split("\\|", -1).length >= 3) {
            // field 1 tells the app whether the card is ready
            String[] f = v8.split("\\|", -1);
            f[1] = cam.card() ? "1" : "0";
            p.put("Camera.Menu.v8_Version", String.join("|", f));
        }
        String fw = p.get("Camera.Menu.FWversion");
        int dollar = fw == null ? -1 : fw.indexOf('$');
        if (dollar >= 0 && fw.length() > dollar + 22) {
            // status digit 21 is the recording flag
            StringBuilder sb = new StringBuilder(fw);
            sb.setCharAt(dollar + 22, cam.recording() ? '1' : '0');
            p.put("Camera.Menu.FWversion", sb.toString());
        }
        return p;
    }

    private static String gb(long bytes) {
        return String.format(Locale.ENGLISH, "%.2fGB", bytes / (1024.0 * 1024 * 1024));
    }

    /** "/SD/Normal/F/NAME.MOV" (or with '$' for '/') as a file of the card. */
    private File card(String name) {
        if (name == null) {
            return null;
        }
        name = name.replace('$', '/');
        return name.startsWith("/SD/") ? cam.resolve(name.substring(4)) : null;
    }

    @Override
    Reply http(int port, Request req) throws IOException {
        if (req.path.startsWith("/SD/")) {
            return file(cam.resolve(req.path.substring(4)));
        }
        if (req.path.startsWith("/thumb/")) {
            return thumbnail(cam.resolve(req.path.substring(7)));
        }
        if (!req.path.equals("/cgi-bin/Config.cgi")) {
            return Reply.notFound();
        }
        String action = req.param("action");
        List<String> props = req.all("property");
        List<String> values = req.all("value");
        String property = props.isEmpty() ? null : props.get(0);
        if (action == null || property == null) {
            return fail();
        }
        switch (action) {
            case "get":
                return get(property);
            case "set": {
                boolean done = true;
                for (int i = 0; i < props.size(); i++) {
                    done &= set(props.get(i), i < values.size() ? values.get(i) : null);
                }
                return done ? ok("") : fail();
            }
            case "setcamid":
                if (values.isEmpty() || !property.equals("Camera.Preview.Source.1.Camid")) {
                    return fail();
                }
                cam.put(property, values.get(0));
                return ok("");
            case "del":
                return cam.delete(card(property)) ? ok("") : fail();
            case "dir":
            case "reardir":
                return list(action.equals("dir") ? "F" : "R", property, "jpeg".equals(req.param("format")),
                        toInt(req.param("from"), 0), toInt(req.param("count"), 16));
            default:
                return fail();
        }
    }

    /** One property, a group ending in '*', or the Wi-Fi group for any Net.WIFI_AP key; names match in any case. */
    private Reply get(String property) {
        if (property.equals("RTSP")) {
            return ok("");
        }
        String lower = property.toLowerCase(Locale.ROOT);
        boolean group = lower.endsWith("*");
        String prefix = group ? lower.substring(0, lower.length() - 1) : lower.startsWith("net.wifi_ap.") ? "net.wifi_ap." : null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : properties().entrySet()) {
            String key = e.getKey().toLowerCase(Locale.ROOT);
            if (prefix != null ? key.startsWith(prefix) : key.equals(lower)) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        return sb.length() == 0 ? fail() : ok(sb.toString());
    }

    private boolean set(String property, String value) throws IOException {
        if (value == null) {
            return false;
        }
        switch (property) {
            case "TimeSettings":
                try {
                    String t = value.endsWith("$") ? value.substring(0, value.length() - 1) : value;
                    cam.setClock(new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss", Locale.ENGLISH).parse(t).getTime());
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            case "Video":
                if (value.equals("record")) {
                    boolean on = !cam.recording();
                    return cam.setRecordingState(on) == on;
                } else if (value.equals("recordon")) {
                    return cam.setRecordingState(true);
                } else if (value.equals("recordoff")) {
                    cam.setRecordingState(false);
                    return true;
                } else if (value.equals("capture")) {
                    return cam.capture("Photo/F", "IMG" + cam.stamp("yyyyMMdd_HHmmss"), ".JPG") != null;
                }
                return false;
            case "Net":
                // the camera restarts its Wi-Fi with the current name and key
                return value.equals("reset");
            case "FactoryReset":
                cam.factoryReset();
                return true;
            case "v7_Format_memory":
            case "SD0":
                return (value.equals("ON") || value.equals("format")) && cam.format();
            case "Playback":
            case "Setting":
            case "StreamStatus":
                cam.put(property, value);
                return true;
            default:
                for (String key : new String[] {property, "Camera.Menu." + property}) {
                    if (cam.get(key) != null) {
                        cam.put(key, value);
                        return true;
                    }
                }
                return false;
        }
    }

    /** A page of one folder's files of one camera, newest first; DCIM (or an unknown folder) lists all of them. */
    private Reply list(String camera, String folder, boolean jpegOnly, int from, int count) {
        List<File> files = new ArrayList<File>();
        for (String kind : kinds) {
            if (kind.equals(folder) || !Arrays.asList(kinds).contains(folder)) {
                for (File f : cam.files(cam.resolve(kind + "/" + camera), false)) {
                    if (!jpegOnly || StandinDashcam.isImage(f.getName())) {
                        files.add(f);
                    }
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DCIM>\n");
        for (int i = Math.max(0, from); i < files.size() && i < from + count; i++) {
            File f = files.get(i);
            String name = f.getName();
            String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            sb.append("<file>\n<name>/SD/").append(xml(cam.rel(f))).append("</name>\n<format>").append(ext)
                    .append("</format>\n<size>").append(f.length()).append("</size>\n<attr>RW</attr>\n<time>")
                    .append(StandinDashcam.time("yyyy-MM-dd HH:mm:ss", f.lastModified())).append("</time>\n</file>\n");
        }
        sb.append("<amount>").append(files.size()).append("</amount>\n</DCIM>\n");
        return Reply.text("text/xml", sb.toString());
    }
}
