/*
 * Stand-in for the app's server (tvcoverage.example), which can't be had here. Run it in its own
 * JVM: java StubServer.java <keystore.p12> <password> <port> [settings.properties]
 * It answers over https on 127.0.0.1 from the data beside it: transmitters.xml (the transmitters,
 * their services and stations, in the app's TS format) and elevation.txt (a small height grid).
 * The version limits are read from the settings file on every version check.
 * A map renderer is not rebuilt: the images are plain PNGs of the requested size; the terrain
 * profile is drawn from the grid's heights.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StubServer {
    private static final String WWW = "https://www.tvcoverage.example";
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final Document data;
    private final double gridLat0, gridLon0, gridStep;
    private final int[][] grid;
    private final Path settings;

    StubServer(Path dir, Path settings) throws Exception {
        this.settings = settings;
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("transmitters.xml").toFile());
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("elevation.txt"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) lines.add(line.trim());
        }
        String[] head = lines.get(0).split("\\s+");
        gridLat0 = Double.parseDouble(head[0]);
        gridLon0 = Double.parseDouble(head[1]);
        gridStep = Double.parseDouble(head[2]);
        grid = new int[Integer.parseInt(head[3])][];
        for (int r = 0; r < grid.length; r++) {
            String[] cells = lines.get(r + 1).split("\\s+");
            grid[r] = new int[cells.length];
            for (int c = 0; c < cells.length; c++) grid[r][c] = Integer.parseInt(cells[c]);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Paths.get(args[0]).toAbsolutePath().getParent();
        StubServer stub = new StubServer(dir, args.length > 3 ? Paths.get(args[3]) : dir.resolve("stub.properties"));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("stub server listening on 127.0.0.1:" + args[2]);
    }

    void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Matcher m;
            if (path.equals("/rest/transmitters/search")) {
                send(ex, 200, "text/xml", transmitters(d(q, "lat"), d(q, "lon"), d(q, "distance"), d(q, "erp"), (int) d(q, "channel")));
            } else if (path.equals("/rest/transmitters/altitude")) {
                send(ex, 200, "text/plain", String.valueOf(Math.round(elevation(d(q, "lat"), d(q, "lon")))).getBytes());
            } else if (path.equals("/rest/transmitters/checkversion")) {
                send(ex, versionStatus(ex.getRequestHeaders().getFirst("version")), "text/plain", new byte[0]);
            } else if ((m = Pattern.compile("/kml/ch(\\w+)\\.kml").matcher(path)).matches()) {
                byte[] kml = kml(m.group(1));
                send(ex, kml == null ? 404 : 200, "application/vnd.google-earth.kml+xml", kml == null ? new byte[0] : kml);
            } else if (path.equals("/rest/transmitters/profile/get")) {
                send(ex, 200, "image/png", profile(q));
            } else if (path.equals("/rest/transmitters/myposimagery/get")) {
                send(ex, 200, "image/png", plainImage((int) d(q, "width"), (int) d(q, "height"), new Color(0xC8E6C9), Color.RED));
            } else if (path.startsWith("/coverage/")) {
                send(ex, 200, "image/png", coverageImage());
            } else if (path.startsWith("/diagram/")) {
                send(ex, 200, "image/png", plainImage(64, 64, new Color(0, 0, 0, 0), new Color(0x6A1B9A)));
            } else if (path.startsWith("/logo/")) {
                send(ex, 200, "image/png", plainImage(64, 32, new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f)), Color.WHITE));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes());
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> out = new HashMap<>();
        if (form == null || form.isEmpty()) return out;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static double d(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null) throw new IllegalArgumentException("missing " + name);
        return Double.parseDouble(value);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    private List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) out.add((Element) n);
        }
        return out;
    }

    /** The transmitters within distance km whose services meet the filter: ERP at least erp kW
     *  (0: any), channel (20: any); each with its matching services only. */
    synchronized byte[] transmitters(double lat, double lon, double distance, double erp, int channel) throws Exception {
        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element ts = out.createElement("ts");
        out.appendChild(ts);
        for (Element t : children(data.getDocumentElement(), "t")) {
            double tLat = Double.parseDouble(t.getAttribute("la")), tLon = Double.parseDouble(t.getAttribute("lo"));
            if (distanceKm(lat, lon, tLat, tLon) > distance) continue;
            Element copy = (Element) out.importNode(t, true);
            for (Element s : children(copy, "s")) {
                boolean erpOk = erp == 0 || Double.parseDouble(s.getAttribute("e")) >= erp * 1000;
                boolean channelOk = channel == 20 || Integer.parseInt(s.getAttribute("c")) == channel;
                if (!erpOk || !channelOk) copy.removeChild(s);
            }
            if (!children(copy, "s").isEmpty()) ts.appendChild(copy);
        }
        return xml(out);
    }

    private static byte[] xml(Document doc) throws Exception {
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        tf.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString().replaceAll(">\\s+<", "><").getBytes(StandardCharsets.UTF_8);
    }

    /** Ground height in metres, bilinear over the grid, clamped to its edges. */
    double elevation(double lat, double lon) {
        double r = Math.max(0, Math.min(grid.length - 1.0001, (lat - gridLat0) / gridStep));
        double c = Math.max(0, Math.min(grid[0].length - 1.0001, (lon - gridLon0) / gridStep));
        int r0 = (int) r, c0 = (int) c;
        double fr = r - r0, fc = c - c0;
        return grid[r0][c0] * (1 - fr) * (1 - fc) + grid[r0][c0 + 1] * (1 - fr) * fc
                + grid[r0 + 1][c0] * fr * (1 - fc) + grid[r0 + 1][c0 + 1] * fr * fc;
    }

    private static int[] version(String label) {
        Matcher m = Pattern.compile("^(\\d+(?:\\.\\d+)*)").matcher(label == null ? "" : label.trim());
        if (!m.find()) return new int[0];
        String[] parts = m.group(1).split("\\.");
        int[] v = new int[parts.length];
        for (int i = 0; i < parts.length; i++) v[i] = Integer.parseInt(parts[i]);
        return v;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    /** 308 below the oldest version still served, 307 below the newest, else 200. */
    int versionStatus(String header) throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(settings)) {
            p.load(in);
        }
        int[] client = version(header);
        if (compare(client, version(p.getProperty("oldest"))) < 0) return 308;
        if (compare(client, version(p.getProperty("newest"))) < 0) return 307;
        return 200;
    }

    /** KML of a service's coverage: a box around its transmitter sized by its ERP. */
    synchronized byte[] kml(String id) {
        for (Element t : children(data.getDocumentElement(), "t")) {
            for (Element s : children(t, "s")) {
                if (!s.getAttribute("id").equals(id)) continue;
                if (!"true".equalsIgnoreCase(s.getAttribute("m"))) return null;
                double lat = Double.parseDouble(t.getAttribute("la")), lon = Double.parseDouble(t.getAttribute("lo"));
                double erpKw = Double.parseDouble(s.getAttribute("e")) / 1000;
                double radiusKm = 15 * Math.pow(erpKw, 0.25);
                double dLat = radiusKm / 111.32, dLon = radiusKm / (111.32 * Math.cos(Math.toRadians(lat)));
                StringBuilder sb = new StringBuilder("<kml><Document><Folder><GroundOverlay>")
                        .append("<name>").append(s.getAttribute("n")).append(" ch. ").append(s.getAttribute("c")).append("</name>")
                        .append("<color>").append(erpKw >= 50 ? "b000ff00" : "b000ffff").append("</color>")
                        .append("<Icon><href>").append(WWW).append("/coverage/").append(id).append(".png</href>")
                        .append("<viewBoundScale>0.75</viewBoundScale></Icon>")
                        .append(String.format(Locale.ROOT, "<LatLonBox><north>%.5f</north><south>%.5f</south><east>%.5f</east><west>%.5f</west></LatLonBox>",
                                lat + dLat, lat - dLat, lon + dLon, lon - dLon))
                        .append("<ExtendedData>");
                if ("true".equalsIgnoreCase(s.getAttribute("d"))) {
                    sb.append("<Data name=\"diagram\"><value>").append(WWW).append("/diagram/").append(id).append(".png</value></Data>");
                }
                sb.append(String.format(Locale.ROOT, "<Data name=\"coordination\"><value>%.5f,%.5f</value></Data>", lat, lon))
                        .append("</ExtendedData></GroundOverlay></Folder></Document></kml>");
                return sb.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A plain image: a fill and one centred disc. */
    private static byte[] plainImage(int width, int height, Color fill, Color dot) throws Exception {
        width = Math.max(1, Math.min(2048, width));
        height = Math.max(1, Math.min(2048, height));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, width, height);
        g.setColor(dot);
        int r = Math.max(1, Math.min(width, height) / 4);
        g.fillOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
        g.dispose();
        return png(image);
    }

    /** Signal bands: strong in the middle, weaker outwards, clear outside. */
    private static byte[] coverageImage() throws Exception {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Color[] bands = {new Color(0xC6, 0x28, 0x28, 160), new Color(0xF9, 0xA8, 0x25, 160), new Color(0x2E, 0x7D, 0x32, 160)};
        for (int i = 0; i < bands.length; i++) {
            int r = 128 - i * 40;
            g.setColor(bands[i]);
            g.fillOval(128 - r, 128 - r, 2 * r, 2 * r);
        }
        g.dispose();
        return png(image);
    }

    /** Terrain between two points from the grid, with the line of sight between the antennas. */
    byte[] profile(Map<String, String> q) throws Exception {
        double lat1 = d(q, "lat1"), lon1 = d(q, "lon1"), lat2 = d(q, "lat2"), lon2 = d(q, "lon2");
        double h1 = d(q, "height1"), h2 = d(q, "height2");
        boolean curved = Boolean.parseBoolean(q.get("curved")), refraction = Boolean.parseBoolean(q.get("refraction"));
        double total = distanceKm(lat1, lon1, lat2, lon2);
        double radius = EARTH_RADIUS_KM * (refraction ? 4.0 / 3.0 : 1.0);
        int n = 100, width = 400, height = 200;
        double[] ground = new double[n + 1];
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            double bulge = curved ? (f * total) * ((1 - f) * total) / (2 * radius) * 1000 : 0;
            ground[i] = elevation(lat1 + f * (lat2 - lat1), lon1 + f * (lon2 - lon1)) + bulge;
            min = Math.min(min, ground[i]);
            max = Math.max(max, ground[i]);
        }
        double top1 = ground[0] + h1, top2 = ground[n] + h2;
        max = Math.max(max, Math.max(top1, top2));
        double scale = (height - 10) / Math.max(1, max - min + 20);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE3F2FD));
        g.fillRect(0, 0, width, height);
        Polygon terrain = new Polygon();
        terrain.addPoint(0, height);
        boolean clear = true;
        for (int i = 0; i <= n; i++) {
            int x = i * (width - 1) / n;
            terrain.addPoint(x, height - (int) ((ground[i] - min + 10) * scale));
            double sight = top1 + (top2 - top1) * i / n;
            if (i > 0 && i < n && ground[i] > sight) clear = false;
        }
        terrain.addPoint(width - 1, height);
        g.setColor(new Color(0x8D6E63));
        g.fillPolygon(terrain);
        g.setColor(clear ? new Color(0x2E7D32) : new Color(0xC62828));
        g.setStroke(new BasicStroke(2));
        g.drawLine(0, height - (int) ((top1 - min + 10) * scale), width - 1, height - (int) ((top2 - min + 10) * scale));
        g.dispose();
        return png(image);
    }
}
