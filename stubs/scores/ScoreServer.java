/*
 * Stand-in for the game's online score server, which is not part of this project. It keeps each
 * name's best score in memory and answers every upload with the merged table, best first, in the
 * form HighScores.uploadScores parses: "name-*-score" lines ended by CR LF, at most 20.
 * Not part of the MIDlet's build. Run: java stubs/scores/ScoreServer.java PORT
 * (listens on 127.0.0.1 only; the emulator reaches it as its http proxy, see README).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    public static void main(String[] args) throws Exception {
        Map<String, Integer> best = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            StringBuilder table = new StringBuilder();
            synchronized (best) {
                for (int i = 0; query.containsKey("n" + i); i++) {
                    try {
                        best.merge(query.get("n" + i), Integer.parseInt(query.get("s" + i)), Math::max);
                    } catch (NumberFormatException e) {
                        // an entry without a number is left out
                    }
                }
                List<Map.Entry<String, Integer>> rows = new ArrayList<>(best.entrySet());
                rows.sort((a, b) -> b.getValue() - a.getValue());
                for (Map.Entry<String, Integer> row : rows.subList(0, Math.min(20, rows.size()))) {
                    table.append(row.getKey()).append("-*-").append(row.getValue()).append("\r\n");
                }
            }
            byte[] body = table.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + args[0]);
    }
}
