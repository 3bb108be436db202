/*
 * Stand-in dashcam for the HiSilicon family (192.168.11.1): the "hisnet" CGI on port 80
 * (GET /cgi-bin/hisnet/NAME.cgi?&-key=value, replies of var name="value"; lines, "Success" for a
 * command, SvrFuncResult="-NNNN" for a refusal), files under /sd/, thumbnails as .THM, and card
 * events sent to the phone's listener on port 9002 (the phone is this machine, 127.0.0.1).
 * Card folders: Normal, Rear_Normal, Event, Rear_Event, VTL, Rear_VTL, Photo, Rear_Photo.
 */
package standin.dashcam;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.dashcam.StandinDashcam.Reply;
import standin.dashcam.StandinDashcam.Request;

final class HisiliconProtocol extends Protocol {

    private static final String[] DIRS = {"Normal", "Rear_Normal", "Event", "Rear_Event", "VTL", "Rear_VTL", "Photo", "Rear_Photo"};

    /** The phone's address from client.cgi register; events go to the phone only while it is registered. */
    private volatile String client;

    HisiliconProtocol(StandinDashcam cam) {
        super(cam);
    }

    @Override
    String[] hosts() {
        return new String[] {"192.168.11.1"};
    }

    @Override
    String[] folders() {
        return DIRS;
    }

    @Override
    String[] defaults() {
        return new String[] {
            "type=MKD", "model=HI3X", "serialnum=HI3X0001", "softversion=8810.1.0", "hardversion=1.0",
            "wifissid=HI3X_CAM", "wifikey=12345678",
            "camnum=2", "previewcamid=0", "camchnl.0=1", "camchnl.1=2", "workmode=NORM_REC",
            "MEDIAMODE=1080P30", "MEDIAMODE.capability=1440P30,1080P30,720P30",
            "ENC_PAYLOAD_TYPE=H264", "ENC_PAYLOAD_TYPE.capability=H264,H265",
            "FLIP=0", "REC_SPLIT_TIME=60", "REC_SPLIT_TIME.capability=60,180,300",
            "AUDIO=1", "INTELLIGENT_VOICE=1",
            "SCREEN_DORMANT=60", "SCREEN_DORMANT.capability=0,30,60,180",
            "GSR_SENSITIVITY=MID", "GSR_SENSITIVITY.capability=OFF,LOW,MID,HIGH",
            "LAPSE_REC_TIME=0", "LAPSE_REC_TIME.capability=0,1,2,5",
            "GSR_PARKING=0", "GSR_PARKING.capability=0,1"
        };
    }

    @Override
    String service(int port) {
        return port == 80 ? "http" : port == 554 ? "rtsp" : null;
    }

    @Override
    void cardChanged(boolean inserted) {
        push(inserted ? "STATEMNG_SD_AVAILABLE" : "STORAGEMNG_DEV_UNPLUGED");
    }

    /** The camera connects to the registered phone's port 9002, sends the message and closes. */
    @Override
    boolean push(String message) {
        if (client == null) {
            return false;
        }
        try (Socket s = new Socket(Proxy.NO_PROXY)) {
            s.connect(new InetSocketAddress("127.0.0.1", 9002), 2000);
            s.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            cam.log("phone:9002 <- " + message);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Reply vars(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append("var ").append(kv[i]).append("=\"").append(kv[i + 1] == null ? "" : kv[i + 1]).append("\";\r\n");
        }
        return Reply.text("text/plain", sb.toString());
    }

    private static Reply ok() {
        return Reply.text("text/plain", "Success\r\n");
    }

    private static Reply fail(String code) {
        return Reply.text("text/plain", "SvrFuncResult=\"" + code + "\"\r\n");
    }

    private static Reply result(boolean done) {
        return done ? ok() : fail("-1001");
    }

    /** A device path such as sd/Normal/NAME.MP4 as a file of the card. */
    private File card(String path) {
        if (path == null) {
            return null;
        }
        path = path.startsWith("/") ? path.substring(1) : path;
        return path.startsWith("sd/") ? cam.resolve(path.substring(3)) : null;
    }

    private List<File> dir(String name) {
        return name != null && Arrays.asList(DIRS).contains(name) ? cam.files(cam.resolve(name), false) : null;
    }

    private static String mb(long bytes) {
        return String.valueOf(bytes / (1024 * 1024));
    }

    @Override
    Reply http(int port, Request req) throws IOException {
        String path = req.path;
        if (path.startsWith("/sd/")) {
            File f = cam.resolve(path.substring(4));
            if (path.endsWith(".THM") && !f.isFile()) {
                String n = f.getName();
                return thumbnail(cam.sibling(f.getParentFile(), n.substring(0, n.length() - 4), n));
            }
            return file(f);
        }
        if (!path.startsWith("/cgi-bin/hisnet/")) {
            return Reply.notFound();
        }
        String cgi = path.substring("/cgi-bin/hisnet/".length());
        String type = req.param("-type");
        switch (cgi) {
            case "client.cgi":
                if ("register".equals(req.param("-operation"))) {
                    client = req.param("-ip");
                    return ok();
                } else if ("unregister".equals(req.param("-operation"))) {
                    client = null;
                    return ok();
                }
                return fail("-1002");
            case "checkconnect.cgi":
                return ok();
            case "getdeviceattr.cgi":
                return vars("type", cam.get("type"), "model", cam.get("model"), "serialnum", cam.get("serialnum"),
                        "softversion", cam.get("softversion"), "hardversion", cam.get("hardversion"));
            case "getworkstate.cgi":
                return vars("workmode", cam.get("workmode"), "running", cam.recording() ? "true" : "false", "emrrecord", "false");
            case "getwifi.cgi":
                return vars("wifissid", cam.get("wifissid"), "wifikey", cam.get("wifikey"));
            case "setwifi.cgi": {
                String ssid = req.param("-wifissid");
                if (ssid == null || ssid.length() == 0) {
                    return fail("-1002");
                }
                cam.put("wifissid", ssid);
                cam.put("wifikey", req.param("-wifikey") == null ? "" : req.param("-wifikey"));
                return ok();
            }
            case "getcamnum.cgi":
                return vars("camnum", cam.get("camnum"));
            case "getpreviewcamid.cgi":
                return vars("previewcamid", cam.get("previewcamid"));
            case "getcamchnl.cgi": {
                String channel = cam.get("camchnl." + req.param("-camid"));
                return channel == null ? fail("-1002") : vars("camchnl", channel);
            }
            case "getdircapability.cgi":
                return vars("capability", String.join(",", DIRS));
            case "setsystime.cgi":
                try {
                    cam.setClock(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(req.param("-time")).getTime());
                    return ok();
                } catch (ParseException | NullPointerException e) {
                    return fail("-1002");
                }
            case "getcamparam.cgi":
            case "getcommparam.cgi": {
                String value = type == null ? null : cam.get(type);
                return value == null ? fail("-1002") : vars("value", value);
            }
            case "getcamparamcapability.cgi":
            case "getcommparamcapability.cgi": {
                String capability = type == null ? null : cam.get(type + ".capability");
                return capability == null ? fail("-1002") : vars("capability", capability);
            }
            case "setcamparam.cgi":
            case "setcommparam.cgi": {
                String value = req.param("-value");
                String capability = type == null ? null : cam.get(type + ".capability");
                if (type == null || cam.get(type) == null || value == null
                        || capability != null && !Arrays.asList(capability.split(",")).contains(value)) {
                    return fail("-1002");
                }
                cam.put(type, value);
                return ok();
            }
            case "getsdstatus.cgi":
                if (!cam.card()) {
                    return vars("sdstatus", "0", "sdfreespace", "0", "sdtotalspace", "0", "partitionnum", "0");
                }
                return vars("sdstatus", "1", "sdfreespace", mb(cam.free()), "sdtotalspace", mb(cam.capacity()), "partitionnum", "1");
            case "sdcommand.cgi":
                return result(req.param("-format") != null && cam.format());
            case "reset.cgi":
                cam.factoryReset();
                return ok();
            case "setworkmode.cgi": {
                String mode = req.param("-workmode");
                if (mode == null || mode.length() == 0 || mode.contains("%")) {
                    return fail("-1002");
                }
                cam.put("workmode", mode);
                return ok();
            }
            case "workmodecmd.cgi": {
                String cmd = req.param("-cmd");
                if ("start".equals(cmd)) {
                    return result(cam.setRecordingState(true));
                } else if ("stop".equals(cmd)) {
                    cam.setRecordingState(false);
                    return ok();
                } else if ("trigger".equals(cmd)) {
                    return result(cam.capture("Photo", "PIC" + cam.stamp("yyyyMMdd-HHmmss"), "F.JPG") != null);
                }
                return fail("-1002");
            }
            case "getdirfilecount.cgi": {
                List<File> files = dir(req.param("-dir"));
                return files == null || !cam.card() ? fail("-1003") : vars("count", String.valueOf(files.size()));
            }
            case "getdirfilelist.cgi": {
                List<File> files = dir(req.param("-dir"));
                int start = toInt(req.param("-start"), 0);
                int end = Math.min(toInt(req.param("-end"), -1), files == null ? -1 : files.size() - 1);
                if (files == null || !cam.card() || start < 0 || start > end) {
                    return fail("-1003");
                }
                StringBuilder sb = new StringBuilder();
                for (File f : files.subList(start, end + 1)) {
                    sb.append("sd/").append(cam.rel(f)).append(';');
                }
                return Reply.text("text/plain", sb.toString());
            }
            case "getfileinfo.cgi": {
                File f = card(req.param("-name"));
                if (f == null || !f.isFile() || !cam.card()) {
                    return fail("-1003");
                }
                String time = StandinDashcam.time("yyyyMMddHHmmss", f.lastModified());
                return vars("name", f.getName(), "path", "sd/" + cam.rel(f), "size", String.valueOf(f.length()),
                        "time", time, "create", time);
            }
            case "deletefile.cgi":
                return result(cam.delete(card(req.param("-name"))));
            default:
                return Reply.notFound();
        }
    }
}
