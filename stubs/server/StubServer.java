/*
 * Stand-in for the app's backend, which can't be had here: a single-file Java program on the JDK's
 * HTTP server, listening on localhost:8090 (the app's server_url). Start it with
 *     java stubs/server/StubServer.java
 * It serves the home page with the app's recovery:// links, app/version and app/channels from the
 * JSON files beside it, verify/idcard (multipart: saves the three images), download/app.apk (the
 * app.apk file beside it) and the evaluate page built from its query.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static final int PORT = 8090;
    static final Path DATA = Paths.get(System.getProperty("stub.data", "stubs/server"));
    static final Path UPLOADS = Paths.get(System.getProperty("java.io.tmpdir"), "recovery-stub-uploads");
    static final Map<String, String> HARDWARE_NAMES = new LinkedHashMap<>();

    static {
        HARDWARE_NAMES.put("4H9F-FqDf-tMgq", "Wi-Fi");
        HARDWARE_NAMES.put("Si1D-7imT-vpt1", "蓝牙");
        HARDWARE_NAMES.put("1NV6-FhJe-thrY", "扬声器");
        HARDWARE_NAMES.put("YV4K-WZ0V-t7Ox", "光线传感器");
        HARDWARE_NAMES.put("pxAk-8T9A-SR6K", "陀螺仪");
        HARDWARE_NAMES.put("LiYA-E4mX-Voay", "摄像头");
        HARDWARE_NAMES.put("D04w-JwJE-Xd0i", "通话");
        HARDWARE_NAMES.put("0V7V-yagN-tj8X", "屏幕触摸");
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("backend stand-in on http://localhost:" + PORT + "/, data in " + DATA.toAbsolutePath()
                + ", uploads in " + UPLOADS);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        System.out.println(method + " " + exchange.getRequestURI());
        try {
            if (path.equals("/") && method.equals("GET")) {
                send(exchange, 200, "text/html; charset=utf-8", homePage());
            } else if (path.equals("/app/version") && method.equals("GET")) {
                send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(DATA.resolve("version.json")));
            } else if (path.equals("/app/channels") && method.equals("GET")) {
                send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(DATA.resolve("channels.json")));
            } else if (path.equals("/verify/idcard") && method.equals("POST")) {
                send(exchange, 200, "application/json; charset=utf-8", verify(exchange));
            } else if (path.equals("/download/app.apk") && (method.equals("GET") || method.equals("POST"))) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(DATA.resolve("app.apk")));
            } else if (path.equals("/evaluate") && method.equals("GET")) {
                send(exchange, 200, "text/html; charset=utf-8", evaluatePage(query(exchange.getRequestURI().getRawQuery())));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] homePage() {
        String token = UUID.randomUUID().toString();
        String html = "<html><head><meta charset=\"utf-8\"><title>手机回收</title></head><body>"
                + "<h1>手机回收</h1><ul>"
                + "<li><a href=\"recovery://check\">硬件检测</a></li>"
                + "<li><a href=\"recovery://idverify?token=" + token + "\">身份验证（拍照）</a></li>"
                + "<li><a href=\"recovery://idverify2?from=0\">身份验证（扫描证件与人脸比对）</a></li>"
                + "<li><a href=\"recovery://version\">检查更新</a></li>"
                + "</ul></body></html>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Saves the three images under UPLOADS/idNo and answers errcode 0, or errcode 1 naming what is
     * missing.
     */
    static byte[] verify(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = contentType == null || !contentType.contains("boundary=")
                ? new HashMap<>()
                : multipart(exchange.getRequestBody().readAllBytes(), contentType.substring(contentType.indexOf("boundary=") + 9));
        List<String> missing = new ArrayList<>();
        for (String name : new String[]{"name", "idNo", "positive", "negative", "portrait"}) {
            Part part = parts.get(name);
            if (part == null || part.data.length == 0) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            return json(1, "缺少: " + String.join(", ", missing));
        }
        Path folder = UPLOADS.resolve(parts.get("idNo").text().replaceAll("[^0-9A-Za-z]", "_"));
        Files.createDirectories(folder);
        for (String name : new String[]{"positive", "negative", "portrait"}) {
            Files.write(folder.resolve(name + ".jpg"), parts.get(name).data);
        }
        Part token = parts.get("token");
        System.out.println("verified " + parts.get("name").text() + " " + parts.get("idNo").text()
                + (token == null ? "" : " token " + token.text()) + ", images in " + folder);
        return json(0, "ok");
    }

    static byte[] json(int errcode, String errmsg) {
        return ("{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg.replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    static class Part {
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        // ISO-8859-1 keeps one char per byte, so indices in the text are indices in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headerStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headerStart);
            int headerEnd = text.indexOf("\r\n\r\n", headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(headerStart, headerEnd));
            if (name.find()) {
                Part part = new Part();
                part.data = Arrays.copyOfRange(body, headerEnd + 4, next);
                parts.put(name.group(1), part);
            }
            start = next + 2;
        }
        return parts;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json == null ? "" : json);
        return m.find() ? m.group(1) : "";
    }

    static byte[] evaluatePage(Map<String, String> query) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>估价</title></head><body>");
        String phone = query.get("phone");
        html.append("<h1>估价</h1><p>型号: ").append(escape(field(phone, "deviceName")))
                .append("</p><p>存储: ").append(escape(field(phone, "deviceSpace"))).append("</p><ul>");
        Matcher item = Pattern.compile("\"attrCode\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"attrValueCode\"\\s*:\\s*\\[\\s*\"(YES|NO)\"")
                .matcher(query.getOrDefault("hardware", ""));
        while (item.find()) {
            String name = HARDWARE_NAMES.getOrDefault(item.group(1), item.group(1));
            html.append("<li>").append(escape(name)).append(": ").append(item.group(2)).append("</li>");
        }
        return html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
