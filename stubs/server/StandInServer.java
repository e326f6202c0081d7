// Stand-in for the management server the player talks to (a plain local stand-in, JDK only, not the real service).
// Run from the project folder:  java stubs/server/StandInServer.java [stubs-folder]
// HTTPS on 127.0.0.1:443 with stubs/certs/server.p12 (names media-api.example and www.google.com); the player
// reaches it when those names point at 127.0.0.1 (stubs/hosts) and its JVM trusts stubs/certs/ca.pem.
//  - HEAD/GET "/" answers 200 (the player's connectivity probe on https://www.google.com);
//  - POST api/v3/ismedia/player/get_configuration.php, content/get_media.php, player/get_machine_updates.php,
//    player/send_command_ack.php, player/send_log.php, with the JSON shapes of the player's Gson models;
//  - channels: one sub-folder of stubs/content per channel; its images, videos and .url files (a web address)
//    become the channel's media, in file-name order, with name, type, size and MD5 computed from the files,
//    which it serves under /files/<channel>/<file>; an optional channel.properties sets displayType and schedule;
//  - machine name, identifier, orientation, MQTT host ... from stubs/standin.properties (read on every request);
//  - commands: a file dropped in stubs/commands/ (one command a line, e.g. "identify 10") is read, deleted, and
//    its commands go out once, in the next updates reply, and are also published on the MQTT topic;
//  - prints every request, each command acknowledgement (a screenshot data URI is saved as a file) and each log upload.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.CRC32;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final String API = "/api/v3/ismedia/";
    static Path stubs;
    static final Map<String, String[]> md5Cache = new ConcurrentHashMap<>();        // path -> {size:mtime, md5}
    static final List<Map<String, Object>> pendingCommands = new ArrayList<>();     // go out in the next updates reply
    static final Map<String, String> sentCommands = new ConcurrentHashMap<>();      // commandId -> "code value"
    static long nextCommandId = System.currentTimeMillis() / 1000;
    static String lastOrientation;
    static long orientationChangedAt;
    static String lastWallpaperSent = "";
    static volatile String lastDevice = "";        // the identifier the player reports (its MAC address or Android id)
    static volatile long lastConnection;

    public static void main(String[] args) throws Exception {
        stubs = Paths.get(args.length > 0 ? args[0] : "stubs").toAbsolutePath().normalize();
        if (!Files.isDirectory(stubs.resolve("certs"))) {
            System.err.println("No " + stubs.resolve("certs") + ": run from the project folder or give the stubs folder");
            System.exit(2);
        }
        Properties p = settings();
        Files.createDirectories(contentDir(p));
        Files.createDirectories(commandsDir(p));
        Files.createDirectories(receivedDir(p));
        orientationChangedAt = Files.getLastModifiedTime(stubs.resolve("standin.properties")).toMillis() / 1000;
        lastOrientation = p.getProperty("machine.orientation", "0");

        char[] pass = p.getProperty("tls.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(stubs.resolve("certs/server.p12"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = Integer.parseInt(p.getProperty("port", "443"));
        HttpsServer server = null;
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {                   // a test's server on this machine may hold it a while
                if (tries >= 360) throw e;
                if (tries == 0) log("port " + port + " is in use; waiting for it");
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try { handle(ex); }
            catch (Throwable t) { log("ERROR " + ex.getRequestURI() + ": " + t); t.printStackTrace(); try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) {} }
            finally { ex.close(); }
        });
        server.start();
        HttpsServer started = server;

        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleWithFixedDelay(() -> { try { readCommandFiles(); } catch (Throwable t) { log("commands: " + t); } }, 0, 1, TimeUnit.SECONDS);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { started.stop(0); log("stopped"); }));

        log("Stand-in management server on https://127.0.0.1:" + port + " (media-api.example, www.google.com)");
        log("content: " + contentDir(p) + "  commands: " + commandsDir(p) + "  settings: " + stubs.resolve("standin.properties"));
        for (Map<String, Object> ch : channels(p)) {
            log("channel `" + ch.get("name") + "`: " + ((List<?>) ch.get("contents")).size() + " media");
        }
    }

    // ---------------------------------------------------------------- settings and folders

    static Properties settings() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(stubs.resolve("standin.properties"), StandardCharsets.UTF_8)) { p.load(r); }
        return p;
    }

    static Path contentDir(Properties p) { return stubs.resolve(p.getProperty("content.dir", "content")); }
    static Path commandsDir(Properties p) { return stubs.resolve(p.getProperty("commands.dir", "commands")); }
    static Path receivedDir(Properties p) { return stubs.resolve(p.getProperty("received.dir", "../target/standin")).normalize(); }

    static void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " [stand-in] " + s);
        System.out.flush();
    }

    // ---------------------------------------------------------------- HTTP

    static void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        byte[] bodyBytes = ex.getRequestBody().readAllBytes();
        String body = new String(bodyBytes, StandardCharsets.UTF_8);
        Properties p = settings();
        lastConnection = System.currentTimeMillis();

        if (path.equals("/")) {                                   // connectivity probe
            log(method + " / (connectivity probe)");
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            if (method.equals("HEAD")) { ex.sendResponseHeaders(200, -1); return; }
            send(ex, 200, "text/plain", "ok\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
            serveFile(ex, contentDir(p), path.substring("/files/".length()), method);
            return;
        }
        if (path.startsWith("/wallpaper/") && (method.equals("GET") || method.equals("HEAD"))) {
            serveFile(ex, stubs.resolve(p.getProperty("wallpaper.dir", "wallpaper")), path.substring("/wallpaper/".length()), method);
            return;
        }
        if (!path.startsWith(API) || !method.equals("POST")) {
            log(method + " " + path + " -> 404");
            send(ex, 404, "application/json", "{\"status\":\"error\",\"statusMessage\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object req = body.isBlank() ? null : new Json(body).value();
        String reply;
        switch (path.substring(API.length())) {
            case "player/get_configuration.php": reply = configuration(p, req); break;
            case "content/get_media.php": reply = media(p, req); break;
            case "player/get_machine_updates.php": reply = updates(p, req); break;
            case "player/send_command_ack.php": reply = acknowledgement(p, req); break;
            case "player/send_log.php": reply = logUpload(p, req); break;
            default:
                log("POST " + path + " -> 404");
                send(ex, 404, "application/json", "{\"status\":\"error\",\"statusMessage\":\"unknown endpoint\"}".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static void serveFile(HttpExchange ex, Path root, String rawRel, String method) throws IOException {
        String rel = URLDecoder.decode(rawRel, StandardCharsets.UTF_8);
        Path f = root.resolve(rel).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            log(method + " " + ex.getRequestURI().getRawPath() + " -> 404");
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long size = Files.size(f);
        String type = Files.probeContentType(f);
        ex.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
        log(method + " " + ex.getRequestURI().getRawPath() + " -> " + size + " bytes");
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(size));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, size);
        try (OutputStream out = ex.getResponseBody()) { Files.copy(f, out); }
    }

    // ---------------------------------------------------------------- endpoints

    static long now() { return System.currentTimeMillis() / 1000; }

    static String stamp(long seconds) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000)); }

    /** The identifier of settings, else the one the player reports (requestInfo.macAddress / macAddress). */
    static String identifier(Properties p, Object req) {
        Object info = get(req, "requestInfo");
        Object mac = get(info != null ? info : req, "macAddress");
        if (mac != null && !mac.toString().isEmpty() && !mac.toString().equals(lastDevice)) {
            lastDevice = mac.toString();
            log("player reports identifier `" + lastDevice + "` (its MQTT topic)");
        }
        String id = p.getProperty("machine.identifier", "").trim();
        return id.isEmpty() ? lastDevice : id;
    }

    static synchronized void trackOrientation(Properties p) {
        String o = p.getProperty("machine.orientation", "0").trim();
        if (!o.equals(lastOrientation)) {
            lastOrientation = o;
            orientationChangedAt = now();
            log("orientation is now " + o);
        }
    }

    static String configuration(Properties p, Object req) throws IOException {
        trackOrientation(p);
        String id = identifier(p, req);
        List<Map<String, Object>> channels = channels(p);
        Map<String, Object> mi = new LinkedHashMap<>();
        mi.put("machineId", p.getProperty("machine.id", "1"));
        mi.put("name", p.getProperty("machine.name", "Stand-in player"));
        mi.put("identifier", id);
        mi.put("showWebVersion", bool(p, "machine.showWebVersion"));
        mi.put("debugMode", bool(p, "machine.debugMode"));
        mi.put("safeMode", bool(p, "machine.safeMode"));
        mi.put("portraitMode", bool(p, "machine.portraitMode"));
        mi.put("productType", p.getProperty("machine.productType", "ismedia_player"));
        mi.put("fastMode", bool(p, "machine.fastMode"));
        mi.put("remainingFastMode", Long.parseLong(p.getProperty("machine.remainingFastMode", "0").trim()));
        mi.put("orientation", lastOrientation);
        mi.put("orientationChangedAt", orientationChangedAt);
        // one priority per display type in use: shown by hours, days and weekdays of the channel's schedule
        List<Object> displays = new ArrayList<>();
        TreeSet<String> types = new TreeSet<>();
        for (Map<String, Object> ch : channels) types.add(String.valueOf(ch.get("displayType")));
        int n = 1;
        for (String t : types) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", String.valueOf(n++));
            d.put("type", t);
            d.put("show_hours", "1");
            d.put("show_days", "1");
            d.put("show_weekdays", "1");
            d.put("priority", t);
            displays.add(d);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("serverTime", now());
        r.put("machineInfo", mi);
        r.put("displays", displays);
        r.put("mqttServer", p.getProperty("mqtt.host", ""));
        log("configuration for `" + id + "`: machine " + mi.get("machineId") + " `" + mi.get("name") + "`, orientation "
                + lastOrientation + ", MQTT host `" + r.get("mqttServer") + "`, " + channels.size() + " channel(s)");
        return Json.write(r);
    }

    static String media(Properties p, Object req) throws IOException {
        String id = identifier(p, req);
        List<Map<String, Object>> channels = channels(p);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("storageURL", "https://media-api.example/files/");
        r.put("status", "success");
        r.put("statusMessage", channels.isEmpty() ? "No channels for this machine" : "OK");
        r.put("serverTime", now());
        r.put("machineDisplayLink", p.getProperty("machine.displayLink", ""));
        r.put("channels", channels);
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> ch : channels) {
            sb.append(" `").append(ch.get("name")).append("`[");
            for (Object m : (List<?>) ch.get("contents")) sb.append(' ').append(((Map<?, ?>) m).get("name"));
            sb.append(" ]");
        }
        log("content for `" + id + "`: " + channels.size() + " channel(s):" + sb);
        return Json.write(r);
    }

    static String updates(Properties p, Object req) throws IOException {
        trackOrientation(p);
        String id = identifier(p, req);
        readCommandFiles();
        List<Map<String, Object>> channels = channels(p);
        long contentUpdatedAt = 0;
        for (Map<String, Object> ch : channels) contentUpdatedAt = Math.max(contentUpdatedAt, Long.parseLong((String) ch.get("updatedAt")));
        Object latest = get(req, "latestUpdate");
        long latestUpdate = latest instanceof Number ? ((Number) latest).longValue() : 0;
        // content changed after the player's last content reply (its serverTime comes back as latestUpdate)
        boolean hasUpdates = latestUpdate == 0 || contentUpdatedAt >= latestUpdate;

        List<Map<String, Object>> commands;
        synchronized (pendingCommands) {
            commands = new ArrayList<>(pendingCommands);
            pendingCommands.clear();
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "success");
        r.put("statusMessage", "OK");
        r.put("updatedAt", String.valueOf(contentUpdatedAt));
        r.put("serverTime", now());
        r.put("hasUpdates", hasUpdates);
        r.put("channels", channels);
        r.put("commands", commands);
        String wallpaper = newWallpaperUrl(p);
        if (wallpaper != null) r.put("wallpaper_url", wallpaper);
        r.put("orientation", lastOrientation);
        r.put("orientationChangedAt", orientationChangedAt);
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> c : commands) sb.append(" ").append(c.get("commandId")).append(':').append(c.get("commandCode"));
        log("updates for `" + id + "`: hasUpdates " + hasUpdates + ", " + commands.size() + " command(s)" + sb
                + (wallpaper != null ? ", wallpaper " + wallpaper : "") + ", orientation " + lastOrientation);
        return Json.write(r);
    }

    static String acknowledgement(Properties p, Object req) throws IOException {
        String commandId = String.valueOf(get(req, "commandId"));
        String code = String.valueOf(get(req, "commandCode"));
        Object resultObj = get(req, "commandResult");
        String result = resultObj == null ? "null" : resultObj.toString();
        String sent = sentCommands.get(commandId);
        String shown = result;
        if (result.startsWith("data:image/") && result.contains(";base64,")) {
            String ext = result.substring("data:image/".length(), result.indexOf(';'));
            byte[] img = Base64.getMimeDecoder().decode(result.substring(result.indexOf(";base64,") + 8));
            Path out = receivedDir(p).resolve("screenshot-" + commandId + "." + (ext.equals("jpeg") ? "jpg" : ext));
            Files.createDirectories(out.getParent());
            Files.write(out, img);
            shown = "image/" + ext + " " + img.length + " bytes, saved to " + out;
        } else if (shown.length() > 300) {
            shown = shown.substring(0, 300) + "... (" + result.length() + " chars)";
        }
        log("ACK command " + commandId + " " + code + " (machine " + get(req, "machineId") + ")"
                + (sent != null ? " [sent: " + sent + "]" : " [not sent by this stand-in]") + ": " + shown);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "success");
        r.put("statusMessage", "Command " + commandId + " acknowledged");
        r.put("serverTime", String.valueOf(now()));
        return Json.write(r);
    }

    static String logUpload(Properties p, Object req) throws IOException {
        Object logs = get(req, "logs");
        List<?> entries = logs instanceof List ? (List<?>) logs : List.of();
        log("LOG UPLOAD from `" + get(req, "macAddress") + "`: " + entries.size() + " entries");
        int max = Integer.parseInt(p.getProperty("log.print.max", "40").trim());
        int i = 0;
        for (Object e : entries) {
            if (i++ >= max) { System.out.println("    ... " + (entries.size() - max) + " more (all in " + receivedDir(p).resolve("logs.jsonl") + ")"); break; }
            String msg = String.valueOf(get(e, "message")).replace('\n', ' ');
            if (msg.length() > 160) msg = msg.substring(0, 160) + "...";
            System.out.println("    " + get(e, "logDate") + " [" + get(e, "type") + "] " + msg);
        }
        Files.createDirectories(receivedDir(p));
        StringBuilder all = new StringBuilder();
        for (Object e : entries) all.append(Json.write(e)).append('\n');
        Files.writeString(receivedDir(p).resolve("logs.jsonl"), all, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "success");
        r.put("serverTime", now());
        return Json.write(r);
    }

    static boolean bool(Properties p, String key) { return Boolean.parseBoolean(p.getProperty(key, "false").trim()); }

    static Object get(Object o, String key) { return o instanceof Map ? ((Map<?, ?>) o).get(key) : null; }

    // ---------------------------------------------------------------- wallpaper

    /** URL of the newest file of stubs/wallpaper/, once per new or changed file. */
    static synchronized String newWallpaperUrl(Properties p) throws IOException {
        Path dir = stubs.resolve(p.getProperty("wallpaper.dir", "wallpaper"));
        if (!Files.isDirectory(dir)) return null;
        Path newest = null;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path f : ds) {
                if (!Files.isRegularFile(f) || f.getFileName().toString().startsWith(".")) continue;
                if (newest == null || Files.getLastModifiedTime(f).compareTo(Files.getLastModifiedTime(newest)) > 0) newest = f;
            }
        }
        if (newest == null) return null;
        String key = newest.getFileName() + ":" + Files.getLastModifiedTime(newest).toMillis() + ":" + Files.size(newest);
        if (key.equals(lastWallpaperSent)) return null;
        lastWallpaperSent = key;
        return "https://media-api.example/wallpaper/" + enc(newest.getFileName().toString());
    }

    // ---------------------------------------------------------------- channels from the content folder

    static final Set<String> IMAGES = Set.of("png", "jpg", "jpeg", "gif", "bmp", "webp");
    static final Set<String> VIDEOS = Set.of("mp4", "m4v", "webm", "mkv", "3gp", "mov", "avi", "ts");

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static long stableId(String s) {
        CRC32 c = new CRC32();
        c.update(s.getBytes(StandardCharsets.UTF_8));
        return (c.getValue() & 0x7fffffffL) % 1_000_000_000L + 1;
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String md5(Path f) throws Exception {
        String key = Files.size(f) + ":" + Files.getLastModifiedTime(f).toMillis();
        String[] cached = md5Cache.get(f.toString());
        if (cached != null && cached[0].equals(key)) return cached[1];
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = Files.newInputStream(f)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        md5Cache.put(f.toString(), new String[]{key, sb.toString()});
        return sb.toString();
    }

    /** The web address of a .url file: its first "URL=" line (Windows shortcut) or first non-empty line. */
    static String readUrl(Path f) throws IOException {
        String first = null;
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#") || t.startsWith("[")) continue;
            if (t.regionMatches(true, 0, "URL=", 0, 4)) return t.substring(4).trim();
            if (first == null) first = t;
        }
        return first == null ? "" : first;
    }

    static String seconds(String s) {
        long v = Long.parseLong(s.trim());
        return String.format("%02d:%02d:%02d", v / 3600, (v / 60) % 60, v % 60);
    }

    static List<Map<String, Object>> channels(Properties p) throws IOException {
        Path root = contentDir(p);
        List<Map<String, Object>> list = new ArrayList<>();
        if (!Files.isDirectory(root)) return list;
        List<Path> dirs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(root)) {
            for (Path d : ds) if (Files.isDirectory(d) && !d.getFileName().toString().startsWith(".")) dirs.add(d);
        }
        Collections.sort(dirs);
        int order = 1;
        for (Path dir : dirs) {
            String chName = dir.getFileName().toString();
            Properties cp = new Properties();
            Path cpf = dir.resolve("channel.properties");
            if (Files.isRegularFile(cpf)) try (Reader r = Files.newBufferedReader(cpf, StandardCharsets.UTF_8)) { cp.load(r); }
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                for (Path f : ds) {
                    String n = f.getFileName().toString();
                    if (Files.isRegularFile(f) && !n.startsWith(".") && !n.equals("channel.properties")) files.add(f);
                }
            }
            Collections.sort(files);
            long updatedAt = Files.getLastModifiedTime(dir).toMillis() / 1000;
            if (Files.isRegularFile(cpf)) updatedAt = Math.max(updatedAt, Files.getLastModifiedTime(cpf).toMillis() / 1000);
            List<Object> contents = new ArrayList<>();
            int mOrder = 1;
            for (Path f : files) {
                String name = f.getFileName().toString();
                int dot = name.lastIndexOf('.');
                String ext = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
                long mtime = Files.getLastModifiedTime(f).toMillis() / 1000;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", String.valueOf(stableId(chName + "/" + name)));
                m.put("name", name);
                try {
                    if (ext.equals("url")) {
                        String url = readUrl(f);
                        m.put("type", "Site");
                        m.put("path", url);
                        m.put("fileHash", md5(url.getBytes(StandardCharsets.UTF_8)));
                        m.put("visible_time", seconds(cp.getProperty("site.seconds", p.getProperty("site.seconds", "20"))));
                        m.put("fileSize", String.valueOf(url.getBytes(StandardCharsets.UTF_8).length));
                    } else if (IMAGES.contains(ext) || VIDEOS.contains(ext)) {
                        boolean image = IMAGES.contains(ext);
                        m.put("type", image ? "Imagem" : "Video");
                        m.put("path", "files/" + enc(chName) + "/" + enc(name));
                        m.put("fileHash", md5(f));
                        String secs = image ? cp.getProperty("image.seconds", p.getProperty("image.seconds", "10"))
                                : cp.getProperty("video.seconds", p.getProperty("video.seconds", ""));
                        m.put("visible_time", secs.isBlank() ? "" : seconds(secs));
                        m.put("fileSize", String.valueOf(Files.size(f)));
                    } else {
                        continue;                                      // not a media file: left out
                    }
                } catch (Exception e) {
                    log("cannot read " + f + ": " + e);
                    continue;
                }
                m.put("fileformat", ext);
                m.put("contentsOrder", String.valueOf(mOrder++));
                m.put("updatedAt", String.valueOf(mtime));
                updatedAt = Math.max(updatedAt, mtime);
                contents.add(m);
            }
            Map<String, Object> di = new LinkedHashMap<>();
            di.put("channelOrder", String.valueOf(order));
            di.put("initialHour", cp.getProperty("initialHour", "00:00:00"));
            di.put("endHour", cp.getProperty("endHour", "23:59:59"));
            di.put("startDate", cp.getProperty("startDate", "2020-01-01"));
            di.put("endDate", cp.getProperty("endDate", "2099-12-31"));
            for (String day : new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
                di.put(day, cp.getProperty(day, "1"));
            }
            String chId = cp.getProperty("id", String.valueOf(stableId(chName)));
            Map<String, Object> ch = new LinkedHashMap<>();
            ch.put("associationId", chId);
            ch.put("idChannel", chId);
            ch.put("name", cp.getProperty("name", chName));
            ch.put("lastConnection", lastConnection == 0 ? "" : stamp(lastConnection / 1000));
            ch.put("displayType", cp.getProperty("displayType", "6"));
            ch.put("updatedAt", String.valueOf(updatedAt));
            ch.put("displayInfos", di);
            ch.put("channelDisplayLink", cp.getProperty("displayLink", ""));
            ch.put("contents", contents);
            list.add(ch);
            order++;
        }
        return list;
    }

    // ---------------------------------------------------------------- commands

    /** Each file in the commands folder: one command a line, "code [value]"; '#' starts a comment. */
    static void readCommandFiles() throws IOException {
        Properties p = settings();
        Path dir = commandsDir(p);
        if (!Files.isDirectory(dir)) return;
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path f : ds) if (Files.isRegularFile(f) && !f.getFileName().toString().startsWith(".")) files.add(f);
        }
        files.sort(Comparator.comparing(f -> { try { return Files.getLastModifiedTime(f); } catch (IOException e) { return null; } }));
        for (Path f : files) {
            List<String> lines;
            try {
                lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                Files.delete(f);
            } catch (IOException e) {
                continue;                                              // still being written
            }
            for (String line : lines) {
                String t = line.replaceAll("#.*", "").trim();
                if (t.isEmpty()) continue;
                String[] parts = t.split("\\s+", 2);
                Map<String, Object> c = new LinkedHashMap<>();
                String id;
                synchronized (pendingCommands) { id = String.valueOf(++nextCommandId); }
                String at = stamp(now());
                c.put("commandId", id);
                c.put("commandCode", parts[0].toLowerCase(Locale.ROOT));
                c.put("commandValue", parts.length > 1 ? parts[1] : "");
                c.put("executionDate", at);
                c.put("createdAt", at);
                sentCommands.put(id, t);
                synchronized (pendingCommands) { pendingCommands.add(c); }
                log("command " + id + " `" + t + "` (from " + f.getFileName() + ") queued for the next updates reply");
                publish(p, c);
            }
        }
    }

    /** Publishes the command JSON on the MQTT topic (MQTT 3.1.1, QoS 0), once the player has reported its identifier. */
    static void publish(Properties p, Map<String, Object> command) {
        String host = p.getProperty("mqtt.host", "").trim();
        String template = p.getProperty("mqtt.topic", "").trim();
        if (host.isEmpty() || template.isEmpty() || (template.contains("{device}") && lastDevice.isEmpty())) return;
        String topic = template.replace("{device}", lastDevice);
        int port = Integer.parseInt(p.getProperty("mqtt.port", "1883").trim());
        try (Socket s = new Socket(host, port)) {
            s.setSoTimeout(3000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream connect = new ByteArrayOutputStream();
            mqttString(connect, "MQTT");
            connect.write(4);                 // protocol level 3.1.1
            connect.write(0x02);              // clean session
            connect.write(0); connect.write(30);
            mqttString(connect, "stand-in-" + now());
            mqttPacket(out, 0x10, connect.toByteArray());
            byte[] ack = in.readNBytes(4);
            if (ack.length < 4 || ack[0] != 0x20 || ack[3] != 0) throw new IOException("CONNACK refused");
            ByteArrayOutputStream pub = new ByteArrayOutputStream();
            mqttString(pub, topic);
            pub.write(Json.write(command).getBytes(StandardCharsets.UTF_8));
            mqttPacket(out, 0x30, pub.toByteArray());
            mqttPacket(out, 0xE0, new byte[0]);
            log("command " + command.get("commandId") + " published on MQTT " + host + ":" + port + " topic `" + topic + "`");
        } catch (IOException e) {
            log("command " + command.get("commandId") + " not published on MQTT " + host + ":" + port + ": " + e.getMessage());
        }
    }

    static void mqttString(ByteArrayOutputStream b, String s) {
        byte[] u = s.getBytes(StandardCharsets.UTF_8);
        b.write(u.length >> 8); b.write(u.length & 0xff); b.write(u, 0, u.length);
    }

    static void mqttPacket(OutputStream out, int type, byte[] payload) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        int len = payload.length;
        do { int d = len % 128; len /= 128; b.write(len > 0 ? d | 0x80 : d); } while (len > 0);
        b.write(payload);
        out.write(b.toByteArray());
        out.flush();
    }

    // ---------------------------------------------------------------- JSON

    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = str(); ws(); expect(':');
                    m.put(k, value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}'); return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']'); return l;
                }
            }
            if (c == '"') return str();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        private String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o == null) b.append("null");
            else if (o instanceof String) quote(b, (String) o);
            else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object e : (Collection<?>) o) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, e);
                }
                b.append(']');
            } else quote(b, o.toString());
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
