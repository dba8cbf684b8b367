package masterserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's master server, which is not rebuilt. It listens on 127.0.0.1 and is
 * reached as the launcher's HTTP proxy (http.proxyHost/http.proxyPort), so the launcher's URLs
 * stay. It serves the server list and the leaderboard from the data files servers.txt and
 * leaderboard.txt (one record a line, fields separated by '~'), read on each request, and
 * registers logins: one it has (logins.txt, or registered since it started) gets "ret: 4", a new
 * one gets "ret: 0". Arguments: port, data folder.
 */
public class MasterServer {

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[1]);
        Set<String> logins = new HashSet<>(Files.readAllLines(data.resolve("logins.txt")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/browser.jsp", exchange -> reply(exchange, records("Number of servers", data.resolve("servers.txt"))));
        server.createContext("/leaderboard.jsp", exchange -> reply(exchange, records("Number of Players", data.resolve("leaderboard.txt"))));
        server.createContext("/frontendservice.jsp", exchange -> {
            String login = "";
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("login=")) {
                    login = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
                }
            }
            reply(exchange, logins.add(login) ? "ret: 0" : "ret: 4");
        });
        server.start();
        System.out.println("master server stand-in on 127.0.0.1:" + args[0]);
    }

    /**
     * The html wrapper and the count header are chunks of their own; each record starts with a
     * line break, the one character the launcher drops.
     */
    private static String records(String header, Path file) throws IOException {
        StringBuilder body = new StringBuilder("<html><body>@\n");
        StringBuilder records = new StringBuilder();
        int count = 0;
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank()) {
                records.append('\n').append(line.trim()).append('@');
                count++;
            }
        }
        return body.append(header).append(": ").append(count).append('@').append(records).append("\n</body></html>").toString();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
