// Stand-in for the plaza API, which can't be had here: serves GET /essays?pageSize=N from a data
// file, one essay a line as the API's JSON object, read afresh on each request.
// Run: java stubs/PlazaApiStub.java [--port P] [--key K] DATA_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public class PlazaApiStub {

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String key = null;
        Path data = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--key": key = args[++i]; break;
                default: data = Path.of(args[i]);
            }
        }
        if (data == null) {
            System.err.println("usage: java stubs/PlazaApiStub.java [--port P] [--key K] DATA_FILE");
            System.exit(2);
        }
        Path file = data;
        String expected = key == null ? null : "Bearer " + key;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/essays", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"error\":\"unauthorized\"}", "401");
                return;
            }
            List<String> essays = Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.isBlank()).collect(Collectors.toList());
            int size = essays.size();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("pageSize=")) {
                        size = Math.min(size, Integer.parseInt(pair.substring("pageSize=".length())));
                    }
                }
            }
            answer(exchange, 200, "[" + String.join(",", essays.subList(0, size)) + "]", "200, " + size + " essays");
        });
        server.start();
        System.out.println("Plaza API stub on http://localhost:" + port + (key == null ? "" : " (key required)")
                + ", serving " + file);
    }

    private static void answer(HttpExchange exchange, int status, String body, String note) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + note);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
