// RadarApiServer: a stand-in for the radar image server that the app's code
// names (hosts image-api.radar.example and radar-images.example). Every answer
// (station list, product checks, base maps, data layers, labels) is computed
// from the stations data file; nothing is canned.
//
// Usage (from the project root):
//   java stubs/radar-api/RadarApiServer.java <stations data file> <server.p12 keystore> [port]
// The keystore is PKCS12, password "changeit", alias "radar" (see make-certs.sh).
// Binds 127.0.0.1 only, serves HTTPS, runs until killed.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RadarApiServer {

    static final int SIZE = 512;                 // image width and height in px
    static final double HALF_LON = 2.5, HALF_LAT = 2.0;
    static final long JOB_PENDING_MS = 1200;     // async jobs answer 202 this long
    static final char[] PASSWORD = "changeit".toCharArray();
    static final DateTimeFormatter SCAN_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    record Station(String id, String name, double lat, double lon, List<String> products) {}
    record Job(String kind, Station station, String style, String product, long created) {}
    record Image(byte[] png, Map<String, String> headers) {}

    static final Map<String, Station> stations = new LinkedHashMap<>();
    static final Map<String, Job> jobs = new ConcurrentHashMap<>();

    // Base map colours per style: land, grid, water.
    static final int LIGHT_WATER = 0xA8C8E8, DARK_WATER = 0x1F3A52;
    static final Map<String, int[]> STYLES = Map.of(
            "navigation", new int[] {0xE8E4D8, 0xC9C3B3, LIGHT_WATER},
            "satellite-v9", new int[] {0x3B5323, 0x2A3B19, DARK_WATER},
            "dark-v11", new int[] {0x242424, 0x3A3A3A, DARK_WATER},
            "light-v11", new int[] {0xF5F5F3, 0xDCDCDC, LIGHT_WATER},
            "navigation-day-v1", new int[] {0xEDEAE2, 0xCFC9BA, LIGHT_WATER},
            "outdoors-v12", new int[] {0xDDE8CF, 0xB8C9A6, LIGHT_WATER});

    // Physical value range per product family (by prefix): min, max.
    static final Map<String, double[]> RANGES = Map.of(
            "REF", new double[] {-32, 95}, "VEL", new double[] {-64, 64},
            "CC", new double[] {0, 1.05}, "PRT", new double[] {0, 10});

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java RadarApiServer.java <stations data file> <server.p12> [port]");
            System.exit(2);
        }
        loadStations(Path.of(args[0]));
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            ks.load(in, PASSWORD);
        }
        if (!ks.containsAlias("radar")) throw new IllegalStateException("keystore has no alias 'radar'");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", RadarApiServer::handle);
        server.start();
        System.out.println("RadarApiServer listening on https://127.0.0.1:" + port);
    }

    // Reads "ID LAT LON PRODUCTS NAME..." lines; '#' starts a comment line.
    static void loadStations(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+", 5);
            if (f.length < 5) throw new IOException("bad station line: " + line);
            List<String> products = new ArrayList<>();
            for (String p : f[3].split(",")) products.add(p.strip().toUpperCase(Locale.ROOT));
            String id = f[0].toUpperCase(Locale.ROOT);
            stations.put(id, new Station(id, f[4], Double.parseDouble(f[1]), Double.parseDouble(f[2]), products));
        }
    }

    // ---- HTTP routing ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "internal error\n".getBytes(StandardCharsets.UTF_8), Map.of());
        } finally {
            ex.close();
        }
    }

    static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (!"GET".equals(ex.getRequestMethod())) {
            sendText(ex, 405, "method not allowed");
        } else if (path.equals("/api/v1/stations")) {
            sendJson(ex, 200, stationsJson());
        } else if (path.equals("/api/v1/verify-station-product")) {
            Station st = stations.get(upper(q.get("site")));
            if (st == null) sendText(ex, 404, "unknown site");
            else sendJson(ex, 200, "{\"ok\":" + st.products().contains(upper(q.get("product"))) + "}");
        } else if (path.startsWith("/api/v1/jobs/")) {
            Job job = jobs.get(path.substring("/api/v1/jobs/".length()));
            if (job == null) sendText(ex, 404, "unknown job");
            else if (System.currentTimeMillis() - job.created() < JOB_PENDING_MS) send(ex, 202, null, null, Map.of());
            else sendImage(ex, render(job));
        } else if (path.matches("/api/v1/(map-only|layer|map-labels)/radar")) {
            String kind = path.split("/")[3];
            Station st = stations.get(upper(q.get("site")));
            String product = upper(q.get("product"));
            if (st == null) {
                sendText(ex, 404, "unknown site");
            } else if (kind.equals("layer") && !st.products().contains(product)) {
                sendText(ex, 404, "unknown product for site");
            } else {
                Job job = new Job(kind, st, q.getOrDefault("style", "navigation"), product, System.currentTimeMillis());
                if ("1".equals(q.get("async"))) {
                    String id = UUID.randomUUID().toString();
                    jobs.values().removeIf(j -> job.created() - j.created() > 600_000); // forget old jobs
                    jobs.put(id, job);
                    send(ex, 202, null, null, Map.of("Location", "/api/v1/jobs/" + id));
                } else {
                    sendImage(ex, render(job));
                }
            }
        } else {
            sendText(ex, 404, "not found");
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String upper(String s) {
        return s == null ? "" : s.strip().toUpperCase(Locale.ROOT);
    }

    static String stationsJson() {
        StringJoiner all = new StringJoiner(",", "{", "}");
        for (Station s : stations.values()) {
            StringJoiner prods = new StringJoiner(",", "[", "]");
            for (String p : s.products()) prods.add("\"" + p + "\"");
            all.add("\"" + s.id() + "\":{\"name\":\"" + s.name().replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"lat\":" + num(s.lat()) + ",\"lon\":" + num(s.lon()) + ",\"products\":" + prods + "}");
        }
        return all.toString();
    }

    // Plain decimal text without exponent or float noise, e.g. -84.36, 1.05, 95.
    static String num(double v) {
        return BigDecimal.valueOf(v).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    // ---- responses ----

    static void sendText(HttpExchange ex, int status, String msg) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", (msg + "\n").getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static void sendImage(HttpExchange ex, Image img) throws IOException {
        send(ex, 200, "image/png", img.png(), img.headers());
    }

    // Sends one response (body may be null for an empty body) and logs it.
    static void send(HttpExchange ex, int status, String type, byte[] body, Map<String, String> headers)
            throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        String raw = ex.getRequestURI().getRawQuery();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                + (raw == null ? "" : "?" + raw) + " " + status);
    }

    // ---- images ----

    static Image render(Job job) throws IOException {
        Station st = job.station();
        long scan = System.currentTimeMillis() / 120_000 * 120_000; // floored to 2 minutes
        double minLon = st.lon() - HALF_LON, maxLon = st.lon() + HALF_LON;
        double minLat = st.lat() - HALF_LAT, maxLat = st.lat() + HALF_LAT;
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Map-Bbox", num(minLon) + "," + num(minLat) + "," + num(maxLon) + "," + num(maxLat));
        headers.put("X-Scan-Datetime", SCAN_FORMAT.format(Instant.ofEpochMilli(scan)));

        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        switch (job.kind()) {
            case "map-only" -> drawMap(img, st, job.style());
            case "map-labels" -> drawLabels(img);
            default -> {
                double[] range = RANGES.get(job.product().replaceAll("\\d+$", ""));
                if (range == null) throw new IllegalStateException("no range for " + job.product());
                headers.put("X-Range-Min", num(range[0]));
                headers.put("X-Range-Max", num(range[1]));
                drawLayer(img, st, job.product(), range, scan);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Image(out.toByteArray(), headers);
    }

    // Longitude / latitude at the centre of pixel column x / row y (row 0 is maxLat).
    static double lonAt(Station st, double x) {
        return st.lon() - HALF_LON + (x + 0.5) * (2 * HALF_LON) / SIZE;
    }

    static double latAt(Station st, double y) {
        return st.lat() + HALF_LAT - (y + 0.5) * (2 * HALF_LAT) / SIZE;
    }

    // Opaque base map: land, a lake north of a wavy shore line, a 0.5 degree grid.
    static void drawMap(BufferedImage img, Station st, String style) {
        int[] c = STYLES.getOrDefault(style, STYLES.get("navigation"));
        for (int y = 0; y < SIZE; y++) {
            double lat = latAt(st, y);
            boolean gridRow = Math.floor(latAt(st, y - 0.5) / 0.5) != Math.floor(latAt(st, y + 0.5) / 0.5);
            for (int x = 0; x < SIZE; x++) {
                double lon = lonAt(st, x);
                boolean gridCol = Math.floor(lonAt(st, x - 0.5) / 0.5) != Math.floor(lonAt(st, x + 0.5) / 0.5);
                boolean water = lat > st.lat() + 0.6 + 0.15 * Math.sin(lon * 3);
                int rgb = gridRow || gridCol ? c[1] : water ? c[2] : c[0];
                img.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
    }

    // Data layer: one storm cell drifting round the station with the scan time,
    // 16-bit encoded per pixel (red = low byte, green = high byte), 0 = no data.
    static void drawLayer(BufferedImage img, Station st, String product, double[] range, long scan) {
        double a = (scan / 60_000 % 1440) * 2 * Math.PI / 120;
        double cLon = st.lon() + 0.6 * Math.cos(a), cLat = st.lat() + 0.4 * Math.sin(a);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                double dx = lonAt(st, x) - cLon, dy = latAt(st, y) - cLat;
                double d = Math.hypot(dx, dy);
                double ref = 60 * Math.exp(-(d * d) / (0.5 * 0.5));
                int enc = 0;
                if (ref >= 5) {
                    double core = Math.exp(-(d * d) / (0.2 * 0.2));
                    double v;
                    if (product.startsWith("REF")) v = ref;
                    else if (product.startsWith("VEL")) v = 40 * Math.tanh(dx / 0.2);
                    else if (product.startsWith("CC")) v = 0.98 - 0.18 * core;
                    else v = d < 0.2 ? 3 : 1;
                    long e = 1 + Math.round((v - range[0]) / (range[1] - range[0]) * 65534);
                    enc = (int) Math.max(1, Math.min(65535, e));
                }
                int red = enc & 0xFF, green = (enc >> 8) & 0xFF;
                img.setRGB(x, y, 0xFF000000 | red << 16 | green << 8);
            }
        }
    }

    // Transparent overlay marking the station at the image centre: a black ring
    // with a white centre and a half-transparent white edge, as antialiasing leaves, and a short
    // black cross outlined in white. No text.
    static void drawLabels(BufferedImage img) {
        double c = SIZE / 2.0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                double dx = x + 0.5 - c, dy = y + 0.5 - c;
                double d = Math.hypot(dx, dy), ax = Math.abs(dx), ay = Math.abs(dy);
                int argb = 0; // fully transparent
                if (d <= 4.5) argb = 0xFFFFFFFF;
                else if (d <= 7) argb = 0xFF000000;
                else if (d <= 8) argb = 0x80FFFFFF;
                else if ((ay < 1 && ax >= 10 && ax <= 16) || (ax < 1 && ay >= 10 && ay <= 16)) argb = 0xFF000000;
                else if ((ay < 2 && ax >= 9 && ax <= 17) || (ax < 2 && ay >= 9 && ay <= 17)) argb = 0xFFFFFFFF;
                img.setRGB(x, y, argb);
            }
        }
    }
}
