/*
 * Serves a bundled HTML page at the root and JSON figures under fixed /api paths through the JDK's
 * HttpServer. The constructor fills a path-to-Supplier table and binds the port, start begins
 * serving and stop releases the port, so the object is built, started and stopped in that order.
 * Each request goes through handle, which answers with the page, the JSON of the matching
 * supplier's result or a 404, and turns any exception into a logged 500. The suppliers read the
 * tracker, the game server, the JVM runtime and the disk when each request arrives.
 */
package org.pelrovex.playertime;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import org.pelrovex.playertime.api.OnlinePlayersResponse;
import org.pelrovex.playertime.api.PlayerCountResponse;
import org.pelrovex.playertime.api.PlayerStatsResponse;
import org.pelrovex.playertime.api.ServerStatusResponse;

/**
 * 在 webPort 上提供在线时间网页 (/) 与 JSON API (/api/...)
 */
public class WebServer {
    /**
     * Gson builds each route's JSON from field names, so a response class's fields, such as
     * usage_percentage, are the keys that clients see.
     */
    private static final Gson GSON = new Gson();
    /**
     * The leading slash makes getResourceAsStream look from the classpath root, not from this
     * class's package.
     */
    private static final String PAGE = "/assets/playertime/web/index.html";

    private final PlayerTimeTracker timeTracker;
    private final MinecraftServer server;
    private final HttpServer httpServer;
    /**
     * Taken when this object is built, so the reported uptime counts from the web server's
     * creation, not from JVM start.
     */
    private final long startMillis = System.currentTimeMillis();
    /**
     * Keys must equal the request path exactly: getPath drops any query string, but /api/stats/
     * with a trailing slash gets a 404.
     */
    private final Map<String, Supplier<Object>> routes = new HashMap<>();

    /**
     * Binds the port at once, so a port in use throws here.
     */
    public WebServer(PlayerTimeTracker timeTracker, int port, MinecraftServer server) throws IOException {
        this.timeTracker = timeTracker;
        this.server = server;
        routes.put("/api/stats", this::getStats);
        // Map.get gives null for a missing category key, and Gson leaves null fields out of its
        // output by default.
        routes.put("/api/online-players", () -> {
            Map<String, List<Map<String, String>>> players = timeTracker.getOnlinePlayersCategorized();
            return new OnlinePlayersResponse(players.get("whitelisted"), players.get("non_whitelisted"));
        });
        routes.put("/api/player-count", () -> {
            Map<String, Integer> counts = timeTracker.getOnlinePlayerCounts();
            return new PlayerCountResponse(counts.get("total"), counts.get("whitelisted"), counts.get("non_whitelisted"));
        });
        routes.put("/api/server-status", this::getServerStatus);
        routes.put("/api/whitelist", timeTracker::getWhitelistPlayers);
        routes.put("/api/lang", () -> PlayerTimeMod.getLocalizationManager().getAllStrings());
        // Giving only a port binds every local address; a backlog of 0 leaves the queue length to
        // the system default.
        this.httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        // HttpServer picks the context with the longest matching prefix, so this one context
        // receives every path, including unknown ones that get the 404.
        httpServer.createContext("/", this::handle);
    }

    public void start() {
        // No executor is set, so the JDK runs handle on the thread that start creates, one request
        // at a time.
        httpServer.start();
    }

    /**
     * Frees the port at once.
     */
    public void stop() {
        httpServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/")) {
                // A missing resource gives null, so readAllBytes throws and the catch below
                // answers 500.
                try (InputStream page = WebServer.class.getResourceAsStream(PAGE)) {
                    send(exchange, 200, "text/html; charset=utf-8", page.readAllBytes());
                }
            } else if (routes.containsKey(path)) {
                // The supplier runs on every request, so nothing is cached; /api/player-count, for
                // example, drops as soon as a player leaves.
                send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(routes.get(path).get()).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "404 Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 处理网页请求 {} 失败", path, e);
            send(exchange, 500, "text/plain; charset=utf-8", "500 Internal Server Error".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The exact byte count becomes the Content-Length; the JDK treats 0 as chunked, and only
        // an empty page file would give 0.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Keeps the tracker's order and sends each of total, 30-day and 7-day time both as a raw
     * number and through formatTime.
     */
    private List<PlayerStatsResponse> getStats() {
        return timeTracker.getSortedPlayerStats().stream()
                .map(stats -> new PlayerStatsResponse(stats.playerName, stats.uuid.toString(),
                        stats.getTotalTime(), PlayerTimeTracker.formatTime(stats.getTotalTime()),
                        stats.last30Days, PlayerTimeTracker.formatTime(stats.last30Days),
                        stats.last7Days, PlayerTimeTracker.formatTime(stats.last7Days)))
                .toList();
    }

    private ServerStatusResponse getServerStatus() {
        ServerStatusResponse status = new ServerStatusResponse();
        status.server.version = server.method_3827();
        status.server.motd = server.method_3818();
        status.server.player_count = server.method_3788();
        status.server.max_players = server.method_3802();
        status.server.average_tick_time_ms = server.method_54832();
        // Each sample is divided by 1,000,000.0, so 50,000,000 becomes 50.0.
        status.server.recent_tick_samples_ms = Arrays.stream(server.method_54835()).mapToObj(nanos -> nanos / 1_000_000.0).toList();

        Runtime runtime = Runtime.getRuntime();
        status.memory.max = runtime.maxMemory();
        status.memory.total = runtime.totalMemory();
        status.memory.free = runtime.freeMemory();
        status.memory.used = status.memory.total - status.memory.free;
        // Used memory is measured against max, not total: max 4096 MB, total 1024 MB and free 256
        // MB give 768 MB used and 18.75 percent.
        status.memory.usage_percentage = status.memory.used * 100.0 / status.memory.max;

        File runDirectory = server.method_3831().toFile();
        // Disk usage counts free space, not usable space, as unused: 500 GB total with 100 GB free
        // gives 80.0.
        status.disk.total = runDirectory.getTotalSpace();
        status.disk.free = runDirectory.getFreeSpace();
        status.disk.usable = runDirectory.getUsableSpace();
        // A run directory that cannot be read reports 0 bytes, and no percentage.
        status.disk.usage_percentage = status.disk.total > 0 ? (status.disk.total - status.disk.free) * 100.0 / status.disk.total : 0;

        // Integer division truncates, so 90,999 ms is reported as 90 seconds.
        status.uptime = (System.currentTimeMillis() - startMillis) / 1000;
        status.uptime_formatted = PlayerTimeTracker.formatTime(status.uptime);
        status.available_processors = runtime.availableProcessors();
        // The game server's own whitelist flag and the mod config's whitelistOnly are reported
        // separately.
        status.serverWhitelistEnabled = server.method_3760().method_14614();
        status.configWhitelistOnly = PlayerTimeMod.getConfig().isWhitelistOnly();
        return status;
    }
}
