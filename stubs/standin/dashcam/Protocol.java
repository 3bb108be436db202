/*
 * Stand-in dashcam for the five families, their common part: which addresses and ports a family
 * answers, its default settings and card folders, its HTTP answers, and its push socket (the
 * app's own socket to the camera, kept open so the camera can send events on it).
 */
package standin.dashcam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

abstract class Protocol {

    final StandinDashcam cam;

    Protocol(StandinDashcam cam) {
        this.cam = cam;
    }

    static Protocol create(StandinDashcam cam) {
        switch (cam.family) {
            case HISILICON:
                return new HisiliconProtocol(cam);
            case NOVATEK:
                return new NovatekProtocol(cam);
            case ALLWINNER:
                return new AllwinnerProtocol(cam);
            default:
                return new ConfigCgiProtocol(cam, cam.family == StandinDashcam.Family.SIGMASTAR);
        }
    }

    /** The camera's addresses as the app has them. */
    abstract String[] hosts();

    /** "key=value" lines: the camera's settings and identity before the run's own map. */
    abstract String[] defaults();

    /** The card's folders, laid at start and after a format. */
    abstract String[] folders();

    /** "http", "rtsp" or "push" for a port of the camera; null when the camera does not listen on it. */
    abstract String service(int port);

    abstract StandinDashcam.Reply http(int port, StandinDashcam.Request req) throws IOException;

    /** The camera's own record button was used. */
    void recordingChanged(boolean on) {
    }

    void cardChanged(boolean inserted) {
    }

    /** Keeps an app socket open for pushes and logs what the app sends on it until it closes. */
    void pushConnected(String where, Socket s, InputStream in) throws IOException {
        cam.pushSockets.add(s);
        cam.log(where + " connected");
        try {
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                cam.log(where + " " + new String(buf, 0, n, StandardCharsets.UTF_8));
            }
        } finally {
            cam.pushSockets.remove(s);
        }
    }

    /** Writes the message to every open push socket; true when one took it. */
    boolean push(String message) {
        boolean sent = false;
        for (Socket s : cam.pushSockets) {
            try {
                s.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
                sent = true;
            } catch (IOException e) {
                cam.pushSockets.remove(s);
            }
        }
        return sent;
    }

    StandinDashcam.Reply thumbnail(File src) throws IOException {
        return StandinDashcam.Reply.bytes("image/jpeg", cam.thumbnail(src));
    }

    StandinDashcam.Reply file(File f) {
        return cam.card() ? StandinDashcam.Reply.file(f) : StandinDashcam.Reply.notFound();
    }

    static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
