// Stand-in for the license and statistics server, for runs and tests on this machine only.
// /license.php always refuses the key it is asked about; /stats.php prints the anonymous data it receives.
// Run with: java stubs/LicenseServer.java PORT   (binds 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/license.php", exchange -> {
            System.out.println("license check: " + decode(exchange.getRequestURI().getRawQuery()));
            reply(exchange, "INVALID");
        });
        server.createContext("/stats.php", exchange -> {
            String data = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("anonymous data: " + decode(data));
            reply(exchange, "OK");
        });
        server.start();
        System.out.println("License server stand-in on 127.0.0.1:" + args[0]);
    }

    private static String decode(String text) {
        return text == null ? "" : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
