/*
 * A plain stand-in for the ad/config and log server, written for this project's tests and example.
 * It is not the real service: it listens on loopback only and answers from its data folder.
 *
 *   POST /config  the body names "placementId"; the answer is data/config/<placementId>.json, or, for a
 *                 placement it does not know, a ready config with no ad units.
 *   POST /log     an event-log batch; it is kept, and answered with the device id {"deviceId": ...},
 *                 or refused with HTTP 500 while refuseNext(...) says so.
 *   GET  /ip      the caller's address, as plain text.
 *   GET  /<path>  data/files/<path>: schemas, markup, VAST, images, videos.
 *
 * Text answers have "${server}" replaced by the server's own address, so the files can point back at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInAdServer {

    private static final Pattern PLACEMENT = Pattern.compile("\"placementId\"\\s*:\\s*\"([^\"]*)\"");

    private final File data;
    private final Map<String, List<String>> received = new HashMap<>();
    private final Map<String, Integer> refusals = new HashMap<>();
    private volatile String deviceId = "device-1";
    private HttpServer server;
    private String base;

    public StandInAdServer(File data) {
        this.data = data;
    }

    /** Starts on loopback; port 0 takes a free port. Returns the base address, ending in '/'. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        return base;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBase() {
        return base;
    }

    /** What was sent to a path ("/log", "/config", or a file's path with its query), in order. */
    public synchronized List<String> received(String path) {
        List<String> bodies = received.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<>(bodies);
    }

    /** The next {@code count} requests to {@code path} are answered with HTTP 500. */
    public synchronized void refuseNext(String path, int count) {
        refusals.put(path, count);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (refused(path)) {
            send(exchange, 500, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("/config".equals(path)) {
            record(path, body);
            Matcher m = PLACEMENT.matcher(body);
            File file = new File(new File(data, "config"), (m.find() ? m.group(1) : "") + ".json");
            byte[] config = file.isFile() && file.getParentFile().equals(new File(data, "config"))
                    ? Files.readAllBytes(file.toPath())
                    : "{\"pcfv\":\"0\",\"configVersion\":\"0\",\"ready\":true,\"trackingEvents\":{\"types\":[]}}".getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/json", withBase(config));
        } else if ("/ip".equals(path)) {
            send(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
        } else if ("/log".equals(path)) {
            record(path, body);
            send(exchange, 200, "application/json", ("{\"deviceId\":\"" + deviceId + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            record(path, query == null ? body : query + (body.isEmpty() ? "" : "\n" + body));
            File files = new File(data, "files");
            File file = new File(files, path);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = contentType(file.getName());
            byte[] content = Files.readAllBytes(file.toPath());
            send(exchange, 200, type, type.startsWith("image/") || type.startsWith("video/") ? content : withBase(content));
        }
    }

    private synchronized boolean refused(String path) {
        Integer left = refusals.get(path);
        if (left == null || left <= 0) {
            return false;
        }
        refusals.put(path, left - 1);
        return true;
    }

    private synchronized void record(String path, String body) {
        List<String> bodies = received.get(path);
        if (bodies == null) {
            bodies = new ArrayList<>();
            received.put(path, bodies);
        }
        bodies.add(body);
    }

    private byte[] withBase(byte[] text) {
        return new String(text, StandardCharsets.UTF_8).replace("${server}", base).getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "text/plain";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server on its own: {@code java standin.StandInAdServer <data folder> [port]}. */
    public static void main(String[] args) throws Exception {
        StandInAdServer server = new StandInAdServer(new File(args.length > 0 ? args[0] : "stubs/server/data"));
        System.out.println("stand-in ad server at " + server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
        Thread.currentThread().join();
    }
}
