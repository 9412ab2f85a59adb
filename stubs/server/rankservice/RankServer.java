/*
 * Stand-in for the rank service that OkHttpUtils talks to at BASEURL, which can't be had here.
 * A small HTTP server on a loopback port that answers what the app calls from the data files in
 * stubs/data: the announcement, the newest version and its package, the SOC table, the Android
 * version table and the single- and multi-core rank lists.
 */
package rankservice;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RankServer {
    private final HttpServer server;
    private final Path data;
    private final Gson gson = new Gson();

    private RankServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    /** Starts on 127.0.0.1 at port (0 for a free one), serving the files in data. */
    public static RankServer start(int port, Path data) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RankServer rs = new RankServer(http, data);
        http.createContext("/update/byakugan/getAnnouncement", ex -> rs.reply(ex, rs.read("announcement.txt")));
        http.createContext("/update/byakugan/version", ex -> rs.reply(ex, rs.read("version.txt").trim()));
        http.createContext("/update/byakugan/byakugan.apk", ex -> rs.reply(ex, Files.readAllBytes(data.resolve("byakugan.apk"))));
        http.createContext("/byakugan/replaceSoc", ex -> rs.reply(ex, rs.socName(body(ex))));
        http.createContext("/byakugan/androidos", ex -> rs.reply(ex, rs.androidVersion(body(ex))));
        http.createContext("/byakugan/getRankSingle", ex -> rs.reply(ex, rs.rank("singlecore")));
        http.createContext("/byakugan/getRankMulti", ex -> rs.reply(ex, rs.rank("multicore")));
        http.start();
        return rs;
    }

    /** The base address to give the app, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    private void reply(HttpExchange ex, String text) throws IOException {
        reply(ex, text.getBytes(StandardCharsets.UTF_8));
    }

    private void reply(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The table name of the chip whose code the reported line holds; the longest code wins. */
    String socName(String line) throws IOException {
        String upper = line.toUpperCase(Locale.ROOT);
        String found = line;
        int best = 0;
        for (String[] row : table("soc.tsv")) {
            if (row[0].length() > best && upper.contains(row[0].toUpperCase(Locale.ROOT))) {
                best = row[0].length();
                found = row[1];
            }
        }
        return found;
    }

    String androidVersion(String level) throws IOException {
        for (String[] row : table("android.tsv")) {
            if (row[0].equals(level))
                return row[1];
        }
        return "未知";
    }

    /** The records sorted by the given score, highest first. */
    String rank(String score) throws IOException {
        List<Map<String, String>> records = gson.fromJson(read("ranks.json"),
                new TypeToken<List<Map<String, String>>>() {
                }.getType());
        records.sort(Comparator.comparingLong((Map<String, String> r) -> Long.parseLong(r.get(score))).reversed());
        return gson.toJson(records);
    }

    private List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String l : read(name).split("\n")) {
            String[] cols = l.split("\t");
            if (cols.length == 2)
                rows.add(cols);
        }
        return rows;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        System.out.println("rank service stand-in at " + start(port, data).url());
    }
}
