/*
 * Stand-in dashcam for the app's five Wi-Fi dashcam families (HiSilicon, Novatek, Mstar, Sigmastar,
 * Allwinner): plays one camera of a chosen family on this machine. Its SD card is a media folder
 * (real listings, file bytes, thumbnails, deletes, format, photos that add files) and it keeps a
 * settings map (values change when set and read back). A SOCKS5 listener on 127.0.0.1 takes the
 * connections that the JVM's socksProxyHost/socksProxyPort send it, reads each destination and
 * answers in-process as that camera's address and port (HTTP API, files, RTSP port, push sockets)
 * or as http://updates.example/update.json; any other destination is refused. It also stands in for
 * the profile service (a sign-in service, not rebuilt) at PROFILE_HOST: each body posted there is
 * kept for profileReports() and answered 200 with {"code":0}. Plain JVM code (no
 * Android classes), so it also runs alone:
 *   java -cp CLASSES standin.dashcam.StandinDashcam FAMILY MEDIA_DIR [--port=N] [--update=FILE] [key=value ...]
 * and then takes "record on|off", "card in|out" and "push TEXT" lines on its standard input.
 */
package standin.dashcam;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class StandinDashcam {

    public enum Family { HISILICON, NOVATEK, MSTAR, SIGMASTAR, ALLWINNER }

    final Family family;
    final File root;
    final Protocol protocol;
    final List<Socket> pushSockets = new CopyOnWriteArrayList<Socket>();
    private final Map<String, String> initial = new LinkedHashMap<String, String>();
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> thumbs = new HashMap<String, byte[]>();
    private boolean recording;
    private boolean cardInserted = true;
    private long clockOffset;
    private volatile String updateJson;
    static final String PROFILE_HOST = "mg2.profile-service.example";
    private final List<String> profileReports = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean echo;
    private ServerSocket server;
    private Thread acceptThread;
    private String[] savedProxy;

    private StandinDashcam(Family family, File root, Map<String, String> given) {
        this.family = family;
        this.root = root;
        this.protocol = Protocol.create(this);
        // The card size comes from this setting, not from the media folder's disk, so capacity()
        // and free() report 30436 MB minus the files present whatever room the host disk really
        // has; a card.capacityMB that is not a number gives a capacity of 0 and so no free space.
        initial.put("card.capacityMB", "30436");
        for (String line : protocol.defaults()) {
            int eq = line.indexOf('=');
            initial.put(line.substring(0, eq), line.substring(eq + 1));
        }
        if (given != null) {
            initial.putAll(given);
        }
        settings.putAll(initial);
        makeFolders();
    }

    // ---- API for runs and tests ----

    /** Starts a camera of the family on the media folder (its SD card) with settings over the family's defaults. */
    public static StandinDashcam start(Family family, File mediaDir, Map<String, String> settings) throws IOException {
        return start(family, mediaDir, settings, 0);
    }

    private static StandinDashcam start(Family family, File mediaDir, Map<String, String> settings, int port) throws IOException {
        final StandinDashcam cam = new StandinDashcam(family, mediaDir.getAbsoluteFile(), settings);
        cam.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        cam.acceptThread = new Thread("standin-socks") {
            @Override
            public void run() {
                cam.acceptLoop();
            }
        };
        cam.acceptThread.setDaemon(true);
        cam.acceptThread.start();
        return cam;
    }

    /** Serves http://updates.example/update.json from this JSON text, or from this file path (read at each request). */
    public StandinDashcam serveUpdate(String jsonOrFile) {
        updateJson = jsonOrFile;
        return this;
    }

    public int getSocksPort() {
        return server.getLocalPort();
    }

    /** Points the JVM's standard SOCKS properties at this camera; restoreProxy puts the old values back. */
    public synchronized void useAsProxy() {
        if (savedProxy == null) {
            savedProxy = new String[] {System.getProperty("socksProxyHost"), System.getProperty("socksProxyPort")};
        }
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", String.valueOf(getSocksPort()));
    }

    public synchronized void restoreProxy() {
        if (savedProxy == null) {
            return;
        }
        String[] names = {"socksProxyHost", "socksProxyPort"};
        for (int i = 0; i < names.length; i++) {
            if (savedProxy[i] == null) {
                System.clearProperty(names[i]);
            } else {
                System.setProperty(names[i], savedProxy[i]);
            }
        }
        savedProxy = null;
    }

    public void stop() {
        restoreProxy();
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        dropPushSockets();
    }

    public synchronized String getSetting(String key) {
        return settings.get(key);
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /** As the camera's own record button: changes the state and tells the app where the family pushes it. */
    public void setRecording(boolean on) {
        if (setRecordingState(on) == on) {
            protocol.recordingChanged(on);
        }
    }

    /** Takes the card out or puts it back; the family's card queries follow, and its push channel tells the app. */
    public void setCardInserted(boolean inserted) {
        synchronized (this) {
            cardInserted = inserted;
            if (!inserted) {
                recording = false;
            }
        }
        protocol.cardChanged(inserted);
    }

    /** Sends a raw message on the family's push channel; false when the family has none or nobody listens. */
    public boolean push(String message) {
        return protocol.push(message);
    }

    /** The bodies posted to the profile service so far, in order. */
    public List<String> profileReports() {
        synchronized (profileReports) {
            return new ArrayList<String>(profileReports);
        }
    }

    /** What the app sent so far: "host:port METHOD target" per HTTP request, "host:port text" on push sockets. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandinDashcam HISILICON|NOVATEK|MSTAR|SIGMASTAR|ALLWINNER MEDIA_DIR"
                    + " [--port=N] [--update=FILE_OR_JSON] [key=value ...]");
            System.exit(2);
        }
        Family family = Family.valueOf(args[0].toUpperCase(Locale.ROOT));
        int port = 1080;
        String update = null;
        Map<String, String> given = new LinkedHashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("--port=")) {
                port = Integer.parseInt(args[i].substring(7));
            } else if (args[i].startsWith("--update=")) {
                update = args[i].substring(9);
            } else if (args[i].indexOf('=') > 0) {
                given.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
        }
        StandinDashcam cam = start(family, new File(args[1]), given, port);
        cam.echo = true;
        if (update != null) {
            cam.serveUpdate(update);
        }
        System.out.println("stand-in " + family + " dashcam at " + String.join(", ", cam.protocol.hosts())
                + ", SOCKS5 127.0.0.1:" + cam.getSocksPort() + ", card " + cam.root);
        System.out.println("commands: record on|off, card in|out, push TEXT (\\n for a line break)");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            line = line.trim();
            if (line.startsWith("record ")) {
                cam.setRecording(line.endsWith(" on"));
            } else if (line.startsWith("card ")) {
                cam.setCardInserted(line.endsWith(" in"));
            } else if (line.startsWith("push ")) {
                System.out.println("pushed: " + cam.push(line.substring(5).replace("\\n", "\n")));
            }
        }
        cam.acceptThread.join();
    }

    // ---- state used by the protocols ----

    synchronized String get(String key) {
        return settings.get(key);
    }

    synchronized void put(String key, String value) {
        settings.put(key, value);
    }

    synchronized Map<String, String> snapshot() {
        return new LinkedHashMap<String, String>(settings);
    }

    /** "0:OFF,1:ON" under key + ".options" as pairs {index, label}; empty when the setting has no list. */
    List<String[]> options(String key) {
        List<String[]> list = new ArrayList<String[]>();
        String raw = get(key + ".options");
        if (raw != null && raw.length() > 0) {
            for (String item : raw.split(",")) {
                int colon = item.indexOf(':');
                list.add(colon < 0 ? new String[] {item, item} : new String[] {item.substring(0, colon), item.substring(colon + 1)});
            }
        }
        return list;
    }

    /** True when the key has no option list or the value is one of its indexes. */
    boolean allowed(String key, String value) {
        List<String[]> list = options(key);
        if (list.isEmpty()) {
            return true;
        }
        for (String[] o : list) {
            if (o[0].equals(value)) {
                return true;
            }
        }
        return false;
    }

    synchronized void factoryReset() {
        settings.clear();
        settings.putAll(initial);
        recording = false;
        dropPushSockets();
    }

    synchronized boolean card() {
        return cardInserted;
    }

    synchronized boolean recording() {
        return recording;
    }

    /** Returns the state after the change: recording can't start without a card. */
    synchronized boolean setRecordingState(boolean on) {
        recording = on && cardInserted;
        return recording;
    }

    synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    synchronized void setClock(long deviceMillis) {
        clockOffset = deviceMillis - System.currentTimeMillis();
    }

    String stamp(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(now()));
    }

    static String time(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }

    void log(String line) {
        requests.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    void dropPushSockets() {
        for (Socket s : pushSockets) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        pushSockets.clear();
    }

    // ---- the card ----

    /** The file at a path relative to the card; null for a path that leaves the card. */
    File resolve(String rel) {
        if (rel == null) {
            return null;
        }
        rel = rel.replace('\\', '/');
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        for (String part : rel.split("/")) {
            if (part.equals("..")) {
                return null;
            }
        }
        return new File(root, rel);
    }

    String rel(File f) {
        return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** Files of a folder (and its subfolders when deep), hidden ones left out, sorted by name; empty without a card. */
    List<File> files(File dir, boolean deep) {
        List<File> out = new ArrayList<File>();
        if (card()) {
            collect(dir, deep, out);
        }
        Collections.sort(out, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getPath().compareTo(b.getPath());
            }
        });
        return out;
    }

    private void collect(File dir, boolean deep, List<File> out) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isFile()) {
                out.add(f);
            } else if (deep && f.isDirectory()) {
                collect(f, true, out);
            }
        }
    }

    long capacity() {
        try {
            return Long.parseLong(get("card.capacityMB")) * 1024 * 1024;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    long used() {
        long sum = 0;
        for (File f : files(root, true)) {
            sum += f.length();
        }
        return sum;
    }

    long free() {
        return Math.max(0, capacity() - used());
    }

    private void makeFolders() {
        for (String dir : protocol.folders()) {
            new File(root, dir).mkdirs();
        }
    }

    /** Empties the card and lays the family's folders anew. */
    synchronized boolean format() {
        if (!cardInserted) {
            return false;
        }
        recording = false;
        File[] list = root.listFiles();
        if (list != null) {
            for (File f : list) {
                deleteTree(f);
            }
        }
        makeFolders();
        return true;
    }

    private static void deleteTree(File f) {
        File[] list = f.listFiles();
        if (list != null) {
            for (File c : list) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    synchronized boolean delete(File f) {
        return cardInserted && f != null && f.isFile() && f.delete();
    }

    /** Takes a picture into a folder of the card as prefix + suffix (a counter before the suffix when taken). */
    synchronized File capture(String dir, String prefix, String suffix) throws IOException {
        if (!cardInserted) {
            return null;
        }
        File folder = resolve(dir);
        folder.mkdirs();
        File f = new File(folder, prefix + suffix);
        for (int n = 1; f.exists(); n++) {
            f = new File(folder, prefix + "_" + n + suffix);
        }
        long millis = now();
        Files.write(f.toPath(), picture(millis));
        f.setLastModified(millis);
        return f;
    }

    /** A 640x360 JPEG of colour bars with a marker that moves with the seconds of the camera clock. */
    private static byte[] picture(long millis) throws IOException {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int[] bars = {0xC0C0C0, 0xC0C000, 0x00C0C0, 0x00C000, 0xC000C0, 0xC00000, 0x0000C0};
        for (int i = 0; i < bars.length; i++) {
            g.setColor(new Color(bars[i]));
            g.fillRect(i * 640 / bars.length, 0, 640 / bars.length + 1, 300);
        }
        g.setColor(Color.BLACK);
        g.fillRect(0, 300, 640, 60);
        g.setColor(Color.WHITE);
        g.fillRect((int) (millis / 1000 % 60) * 10, 305, 40, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The first other file of the folder with this base name (the media file a thumbnail path stands for). */
    File sibling(File dir, String base, String notName) {
        for (File f : files(dir, false)) {
            String n = f.getName();
            int dot = n.lastIndexOf('.');
            if ((dot < 0 ? n : n.substring(0, dot)).equals(base) && !n.equals(notName)) {
                return f;
            }
        }
        return null;
    }

    /** JPEG bytes: a photo itself, or a frame of a video made by ffmpeg; null when there is none. */
    byte[] thumbnail(File src) throws IOException {
        if (src == null || !src.isFile() || !card()) {
            return null;
        }
        if (isImage(src.getName())) {
            return Files.readAllBytes(src.toPath());
        }
        String key = src.getPath() + "@" + src.lastModified();
        synchronized (thumbs) {
            if (thumbs.containsKey(key)) {
                return thumbs.get(key);
            }
        }
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", src.getPath(), "-frames:v", "1",
                "-vf", "scale=160:-2", "-f", "image2", "-c:v", "mjpeg", "pipe:1")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        byte[] jpg = p.getInputStream().readAllBytes();
        try {
            if (p.waitFor() != 0 || jpg.length == 0) {
                return null;
            }
        } catch (InterruptedException e) {
            return null;
        }
        synchronized (thumbs) {
            thumbs.put(key, jpg);
        }
        return jpg;
    }

    static boolean isImage(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    static boolean isVideo(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".mp4") || n.endsWith(".mov") || n.endsWith(".ts") || n.endsWith(".avi") || n.endsWith(".mkv");
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (isImage(n) || n.endsWith(".thm")) {
            return "image/jpeg";
        }
        if (n.endsWith(".mov")) {
            return "video/quicktime";
        }
        if (n.endsWith(".ts")) {
            return "video/mp2t";
        }
        return n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    // ---- SOCKS5 ----

    private void acceptLoop() {
        while (!server.isClosed()) {
            final Socket c;
            try {
                c = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread("standin-conn") {
                @Override
                public void run() {
                    try {
                        serve(c);
                    } catch (IOException e) {
                        // the client went away
                    } finally {
                        try {
                            c.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    /** Where a destination goes: "update", "profile", or the camera's "http", "rtsp", "push"; null is refused. */
    private String route(String host, int port) {
        if (host.equalsIgnoreCase("updates.example")) {
            return port == 80 && updateJson != null ? "update" : null;
        }
        if (host.equalsIgnoreCase(PROFILE_HOST)) {
            return port == 80 ? "profile" : null;
        }
        return Arrays.asList(protocol.hosts()).contains(host) ? protocol.service(port) : null;
    }

    private void serve(Socket c) throws IOException {
        DataInputStream in = new DataInputStream(c.getInputStream());
        OutputStream out = c.getOutputStream();
        if (in.readUnsignedByte() != 5) {
            return;
        }
        in.readFully(new byte[in.readUnsignedByte()]);
        // Always picks method 0 (no authentication) without reading the methods the client
        // offered, whereas a SOCKS5 server chooses one of the listed methods and answers 0xFF when
        // none fits.
        out.write(new byte[] {5, 0});
        out.flush();
        in.readUnsignedByte();
        int cmd = in.readUnsignedByte();
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        String host;
        if (type == 1) {
            byte[] a = new byte[4];
            in.readFully(a);
            host = (a[0] & 255) + "." + (a[1] & 255) + "." + (a[2] & 255) + "." + (a[3] & 255);
        } else if (type == 3) {
            byte[] a = new byte[in.readUnsignedByte()];
            in.readFully(a);
            host = new String(a, StandardCharsets.ISO_8859_1);
        } else {
            // IPv6 destinations are read and dropped: the host becomes "[ipv6]", which never
            // matches a camera host, so every IPv6 CONNECT gets code 4 instead of the connection a
            // SOCKS5 server would open.
            in.readFully(new byte[16]);
            host = "[ipv6]";
        }
        int port = in.readUnsignedShort();
        String service = cmd == 1 ? route(host, port) : null;
        // 0 granted, 4 host unreachable, 5 connection refused, 7 command not supported
        boolean known = Arrays.asList(protocol.hosts()).contains(host) || host.equalsIgnoreCase("updates.example")
                || host.equalsIgnoreCase(PROFILE_HOST);
        // Only CONNECT (command 1) is served; BIND and UDP ASSOCIATE always get code 7. A named
        // host outside the camera, update and profile hosts gets 4, and a known host on a port
        // with no service gets 5; for example, the update host on port 80 before serveUpdate is
        // called gets 5.
        int code = service != null ? 0 : cmd != 1 ? 7 : known ? 5 : 4;
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
        if (service == null) {
            log(host + ":" + port + " refused");
            return;
        }
        String where = host + ":" + port;
        if (service.equals("push")) {
            protocol.pushConnected(where, c, in);
        } else if (service.equals("rtsp")) {
            serveRtsp(where, in, out);
        } else {
            serveHttp(where, service, port, in, out);
        }
    }

    // ---- HTTP ----

    static final class Request {
        String method;
        String target;
        String path;
        String query = "";
        final Map<String, String> headers = new HashMap<String, String>();
        final List<String[]> params = new ArrayList<String[]>();

        /** The first value given for the name, or null: a repeated key counts by its first value. */
        String param(String name) {
            List<String> values = all(name);
            return values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String name) {
            List<String> values = new ArrayList<String>();
            for (String[] p : params) {
                if (p[0].equals(name)) {
                    values.add(p[1]);
                }
            }
            return values;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final File file;

        Reply(int status, String type, byte[] body, File file) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.file = file;
        }

        static Reply text(String type, String body) {
            return new Reply(200, type, body.getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply bytes(String type, byte[] body) {
            return body == null ? notFound() : new Reply(200, type, body, null);
        }

        static Reply file(File f) {
            return f == null || !f.isFile() ? notFound() : new Reply(200, contentType(f.getName()), null, f);
        }

        static Reply notFound() {
            return new Reply(404, "text/plain", "Not Found\n".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    /** Percent-decoding that leaves malformed escapes (like a literal "%s") as they are; '+' stays '+'. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else {
                b.write((byte) c);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private void serveHttp(String where, String service, int port, InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        if (line == null || line.split(" ").length < 2) {
            return;
        }
        Request req = new Request();
        req.method = line.split(" ")[0];
        req.target = line.split(" ")[1];
        for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                req.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
        }
        String length = req.headers.get("content-length");
        // The body is read only by Content-Length. A chunked body is left unread, and a missing
        // length counts as an empty body. A Content-Length that is not a number throws
        // NumberFormatException, which the connection thread does not catch.
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(in).readFully(body);
        int q = req.target.indexOf('?');
        req.path = decode(q < 0 ? req.target : req.target.substring(0, q));
        if (q >= 0) {
            req.query = req.target.substring(q + 1);
            for (String part : req.query.split("&")) {
                if (part.length() > 0) {
                    int eq = part.indexOf('=');
                    req.params.add(eq < 0 ? new String[] {decode(part), ""}
                            : new String[] {decode(part.substring(0, eq)), decode(part.substring(eq + 1))});
                }
            }
        }
        log(where + " " + req.method + " " + req.target);
        Reply reply;
        if (service.equals("profile")) {
            boolean report = req.method.equals("POST") && req.path.equals("/api/sc/mg/getProfileV3");
            if (report) {
                profileReports.add(new String(body, StandardCharsets.UTF_8));
            }
            reply = report ? Reply.text("application/json", "{\"code\":0}") : Reply.notFound();
        } else {
            reply = service.equals("update") ? updateReply(req) : protocol.http(port, req);
        }
        writeReply(out, req, reply);
    }

    private Reply updateReply(Request req) throws IOException {
        if (!req.path.equals("/update.json")) {
            return Reply.notFound();
        }
        String json = updateJson.trim();
        if (!json.startsWith("{")) {
            File f = new File(json);
            if (!f.isFile()) {
                return Reply.notFound();
            }
            json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        return Reply.text("application/json", json);
    }

    private void writeReply(OutputStream out, Request req, Reply r) throws IOException {
        long length = r.file != null ? r.file.length() : r.body.length;
        long from = 0;
        long to = length - 1;
        int status = r.status;
        String range = req.headers.get("range");
        if (r.file != null && range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String[] ab = range.substring(6).split("-", -1);
            try {
                if (ab[0].length() > 0) {
                    from = Long.parseLong(ab[0]);
                    to = ab[1].length() > 0 ? Math.min(Long.parseLong(ab[1]), length - 1) : length - 1;
                } else {
                    from = Math.max(0, length - Long.parseLong(ab[1]));
                }
                if (from <= to) {
                    status = 206;
                } else {
                    // A range that starts past the end, such as bytes=500- on a 100-byte file,
                    // falls back to the whole file with status 200, where HTTP servers usually
                    // answer 416. A multi-range header, with a comma, is ignored the same way.
                    from = 0;
                    to = length - 1;
                }
            } catch (NumberFormatException e) {
                from = 0;
                to = length - 1;
            }
        }
        StringBuilder head = new StringBuilder();
        // The reason phrase is "OK" only for 200 and "Partial Content" only for 206; any other
        // status a protocol returns is labelled "Not Found".
        head.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : status == 206 ? " Partial Content" : " Not Found").append("\r\n");
        head.append("Content-Type: ").append(r.type).append("\r\n");
        head.append("Content-Length: ").append(to - from + 1).append("\r\n");
        if (r.file != null) {
            head.append("Accept-Ranges: bytes\r\n");
        }
        if (status == 206) {
            head.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(length).append("\r\n");
        }
        // Each connection carries one request and is then closed, unlike HTTP/1.1's default of
        // persistent connections, so a client that pipelines a second request on the same socket
        // gets no answer.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!req.method.equals("HEAD")) {
            if (r.file == null) {
                out.write(r.body);
            } else {
                // skip() is called once and its result is not checked. The loop stops when read()
                // gives -1, so a file that shrank after its length was taken sends fewer bytes
                // than Content-Length announced.
                try (InputStream fin = new FileInputStream(r.file)) {
                    fin.skip(from);
                    byte[] buf = new byte[65536];
                    long left = to - from + 1;
                    int n;
                    while (left > 0 && (n = fin.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                        out.write(buf, 0, n);
                        left -= n;
                    }
                }
            }
        }
        out.flush();
    }

    /** The live port: the app's player is a stand-in, so this answers OPTIONS and declines to stream. */
    private void serveRtsp(String where, InputStream in, OutputStream out) throws IOException {
        String line;
        while ((line = readLine(in)) != null) {
            if (line.length() == 0) {
                continue;
            }
            log(where + " " + line);
            String cseq = "0";
            for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
                if (h.toLowerCase(Locale.ROOT).startsWith("cseq:")) {
                    cseq = h.substring(5).trim();
                }
            }
            String reply = line.startsWith("OPTIONS ") ? "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nPublic: OPTIONS\r\n\r\n"
                    : "RTSP/1.0 501 Not Implemented\r\nCSeq: " + cseq + "\r\n\r\n";
            out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }
}
