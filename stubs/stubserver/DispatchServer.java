/*
 * Stand-in for the dispatch server (service.ashx: login, setlocation) and the update server
 * (getCurrentVersion.aspx and the apk it names), which can't be had here. The app names them by
 * fixed host names, so it reaches this server through the JVM's http.proxyHost/http.proxyPort.
 *
 * Run: java stubs/stubserver/DispatchServer.java PORT DRIVERS_FILE [version=N apk=FILE] [gpsmins=N gpsmeters=N]
 * DRIVERS_FILE holds one driver a line: account number, driver number and password, separated by spaces.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {
    /** Known drivers, each "account driver password". */
    public final List<String> drivers = new CopyOnWriteArrayList<>();
    /** The positions posted by known drivers, as their query strings. */
    public final List<String> positions = new CopyOnWriteArrayList<>();
    /** Settings handed back with each post, or null for none. */
    public volatile String gpsmins, gpsmeters;
    /** The current version and its apk, or 0 and null for none. */
    public volatile int version;
    public volatile File apk;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        DispatchServer stub = new DispatchServer();
        for (String line : Files.readAllLines(new File(args[1]).toPath()))
            if (!line.isBlank())
                stub.drivers.add(line.trim());
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            switch (kv[0]) {
                case "version": stub.version = Integer.parseInt(kv[1]); break;
                case "apk": stub.apk = new File(kv[1]); break;
                case "gpsmins": stub.gpsmins = kv[1]; break;
                case "gpsmeters": stub.gpsmeters = kv[1]; break;
                default: throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        System.out.println("Stub listening on 127.0.0.1:" + stub.start(Integer.parseInt(args[0])));
    }

    /** Starts on the given port (0 for any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String driver = q.get("accountnumber") + " " + q.get("drivernumber");
        String body;
        if (path.endsWith("/getCurrentVersion.aspx")) {
            if (apk == null) {
                reply(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            body = "<result version=\"" + version + "\" url=\"http://" + ex.getRequestHeaders().getFirst("Host")
                    + "/apk/" + apk.getName() + "\"/>";
        } else if (path.startsWith("/apk/")) {
            boolean found = apk != null && apk.isFile() && path.equals("/apk/" + apk.getName());
            reply(ex, found ? 200 : 404, found ? Files.readAllBytes(apk.toPath()) : "Not found".getBytes(StandardCharsets.UTF_8),
                    "application/vnd.android.package-archive");
            return;
        } else if ("login".equals(q.get("action"))) {
            body = drivers.contains(driver + " " + q.get("driverpassword"))
                    ? "<result><response code=\"1\"/></result>"
                    : "<result><error>Invalid account number, driver number or password</error></result>";
        } else if ("setlocation".equals(q.get("action"))) {
            if (drivers.stream().anyMatch(d -> d.startsWith(driver + " "))) {
                positions.add(ex.getRequestURI().getRawQuery());
                System.out.println("Position of " + driver + ": " + q.get("latitude") + ", " + q.get("longitude")
                        + " speed " + q.get("speed") + " bearing " + q.get("bearing"));
                body = "<result><response code=\"1\"/>" + (gpsmins != null && gpsmeters != null
                        ? "<settings gpsmins=\"" + gpsmins + "\" gpsmeters=\"" + gpsmeters + "\"/>" : "") + "</result>";
            } else {
                body = "<result><error>Unknown driver " + driver + "</error></result>";
            }
        } else {
            body = "<result><error>Unknown action " + q.get("action") + "</error></result>";
        }
        reply(ex, 200, body.getBytes(StandardCharsets.UTF_8), "text/xml");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    private static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
