// Stand-in for the portal's backend, for trying the app on this machine (run: java stubs/Backend.java [code] [port]).
// It serves the config endpoint (string base), the portal page, the visitor login and the banner's image list
// (string imgListUrl) with GIFs it draws, on the JDK's own HTTP server.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class Backend {
    static final Color[] COLORS = {new Color(0xE53935), new Color(0x43A047), new Color(0x1E88E5)};
    static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        String code = args.length > 0 ? args[0] : "demo";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8716;
        String root = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/config", ex -> send(ex, 200, "application/json", "{\"code\": \"" + code + "\", \"data\": [\""
                + Base64.getEncoder().encodeToString((root + "/Portal").getBytes(StandardCharsets.UTF_8)) + "\"]}"));
        server.createContext("/Portal", ex -> send(ex, 200, "text/html",
                "<html><body><h1>Portal</h1><p>" + ex.getRequestURI().getRawQuery() + "</p></body></html>"));
        server.createContext("/api/user/visitor_login", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String loginCode = form.getOrDefault("code", "");
            if (!"POST".equals(ex.getRequestMethod()) || loginCode.isBlank()) {
                send(ex, 400, "application/json", "{\"error\": \"code required\"}");
                return;
            }
            String qrcode = tokens.computeIfAbsent(form.get("deviceid") + "|" + loginCode, k -> UUID.randomUUID().toString());
            System.out.println("login " + form + " -> " + qrcode);
            send(ex, 200, "application/json", "{\"data\": {\"qrcode\": \"" + qrcode + "\"}}");
        });
        server.createContext("/imgList", ex -> {
            StringBuilder list = new StringBuilder("[");
            for (int i = 0; i < COLORS.length; i++) {
                list.append(i > 0 ? "," : "").append("{\"imgUrl\": \"").append(root).append("/img/").append(i)
                        .append(".gif\", \"targetUrl\": \"").append(root).append("/Portal?banner=").append(i).append("\"}");
            }
            send(ex, 200, "application/json", list.append("]").toString());
        });
        server.createContext("/img/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/img/".length()).replace(".gif", "");
            int index = name.matches("\\d+") ? Integer.parseInt(name) : -1;
            if (index < 0 || index >= COLORS.length) {
                send(ex, 404, "text/plain", "no such image");
                return;
            }
            BufferedImage image = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(COLORS[index]);
            g.fillRect(0, 0, 360, 640);
            ByteArrayOutputStream gif = new ByteArrayOutputStream();
            ImageIO.write(image, "gif", gif);
            send(ex, 200, "image/gif", gif.toByteArray());
        });
        server.start();
        System.out.println("Backend for code " + code + " on " + root);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws java.io.IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
