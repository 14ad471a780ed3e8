// Stand-in for the ad server (an ad service is not rebuilt here). It answers AdBanner's
// requests on the port of url.ad-server in src/main/resources/build.prop and prints each one.
//   GET /ad?...&adm=f  a full-screen image ad      GET /ad?...&adm=e  a text ad
//   GET /none          an answer that holds no ad   GET /ad.png, /beacon, /click
// Run from the project folder: java stubs/AdServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Properties;

import javax.imageio.ImageIO;

public class AdServer {
    public static void main(String[] args) throws Exception {
        Properties build = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/resources/build.prop")) {
            build.load(in);
        }
        URI server = URI.create(build.getProperty("url.ad-server"));
        String base = "http://" + server.getHost() + ":" + server.getPort();
        HttpServer http = HttpServer.create(new InetSocketAddress(server.getHost(), server.getPort()), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.equals("/ad") && query.contains("adm=f")) {
                send(exchange, 200, ("ad.img: " + base + "/ad.png\nad.beacon: " + base + "/beacon\n"
                        + "ad.url: " + base + "/click\nad.time: 3000\nad.wait-label: Wait\n"
                        + "ad.lsk-label: Select\nad.rsk-label: Continue\nad.lsk-view: -1\nad.rsk-view: 9\n").getBytes());
            } else if (path.equals("/ad")) {
                send(exchange, 200, ("ad.text: Octo Deluxe: more levels!\nad.url: " + base + "/click\n"
                        + "ad.box-color: 16764033\nad.font-color: 6780566\n").getBytes());
            } else if (path.equals("/none")) {
                send(exchange, 200, "ad.time: 0\n".getBytes());
            } else if (path.equals("/ad.png")) {
                send(exchange, 200, picture());
            } else if (path.equals("/beacon") || path.equals("/click")) {
                send(exchange, 200, "ok".getBytes());
            } else {
                send(exchange, 404, "not found".getBytes());
            }
        });
        http.start();
        System.out.println("Ad server stand-in on " + base);
    }

    // the ad: a plain 150x100 fill
    private static byte[] picture() throws java.io.IOException {
        BufferedImage image = new BufferedImage(150, 100, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 150; x++) {
                image.setRGB(x, y, 0xE0A020);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
