/*
 * Starts the server once with webPort on a free port and whitelistOnly off. It then checks the
 * JSON routes against what the host did, the page at the root, and that a port in use is logged
 * while play goes on. Each test opens and closes its own world, since the mod starts the web
 * server with each world.
 */
package org.pelrovex.playertime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Launcher;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web server on webPort, started by the mod with each world. */
class WebServerTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Launcher launcher;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // freePort binds port 0 and closes the socket; the port it got is written into the config
        // before launch.
        port = TestHost.freePort();
        launcher = TestHost.start(false, null, "{\"webPort\": " + port + ", \"whitelistOnly\": false}");
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonElement json(String path) throws Exception {
        HttpResponse<String> response = get(path);
        // Every route's reply carries this exact header, set in WebServer.send.
        assertEquals("application/json; charset=utf-8", response.headers().firstValue("Content-Type").orElse(""));
        return JsonParser.parseString(response.body());
    }

    @Test
    void endpointsServeTheFiguresOfTheRun() throws Exception {
        // With no saved data, Alice and Bob are the only entries.
        Files.deleteIfExists(TestHost.gameDir.resolve("player_time_data.json"));
        launcher.openWorld("world", "world");
        TestHost.run(launcher, "whitelist on", "whitelist add Alice", "join Alice");
        Thread.sleep(1100);
        String chat = TestHost.run(launcher, "join Bob", "as Alice onlineTime");

        JsonArray stats = json("/api/stats").getAsJsonArray();
        // Bob counts although he is not whitelisted, because whitelistOnly is off.
        assertEquals(2, stats.size());
        // Alice is first because she has over a second, while Bob has only just joined.
        JsonObject alice = stats.get(0).getAsJsonObject();
        assertEquals("Alice", alice.get("playerName").getAsString());
        assertTrue(alice.get("totalTimeSeconds").getAsLong() >= 1);
        // The formatted total in the JSON is the one that chat shows, and Alice's line comes
        // before Bob's.
        assertTrue(chat.indexOf("§eAlice§r: 总计 " + alice.get("totalTimeFormatted").getAsString()) < chat.indexOf("§eBob§r"), chat);

        JsonObject online = json("/api/online-players").getAsJsonObject();
        assertEquals("Alice", online.getAsJsonArray("whitelisted").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Bob", online.getAsJsonArray("non_whitelisted").get(0).getAsJsonObject().get("name").getAsString());
        // Compared as JSON trees, so key order does not matter.
        assertEquals(JsonParser.parseString("{\"total\": 2, \"whitelisted\": 1, \"non_whitelisted\": 1}"), json("/api/player-count"));
        JsonObject status = json("/api/server-status").getAsJsonObject();
        JsonObject server = status.getAsJsonObject("server");
        assertEquals("1.21.1", server.get("version").getAsString());
        assertEquals(2, server.get("player_count").getAsInt());
        assertTrue(server.getAsJsonArray("recent_tick_samples_ms").size() > 0);
        assertTrue(status.get("serverWhitelistEnabled").getAsBoolean());
        JsonObject listed = json("/api/whitelist").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Alice", listed.get("name").getAsString());
        assertTrue(listed.get("online").getAsBoolean());
        // The config gives no language, so the default zh_cn applies and the strings are Chinese.
        assertEquals("玩家在线时间", json("/api/lang").getAsJsonObject().get("playertime.web.title").getAsString());

        TestHost.run(launcher, "leave Bob");
        // The count is read again on each request, so it drops as soon as Bob leaves.
        assertEquals(1, json("/api/player-count").getAsJsonObject().get("total").getAsInt());
        assertEquals(404, get("/api/nothing").statusCode());
        launcher.closeWorld();
        // Binding the port again succeeds only if closing the world released it.
        new ServerSocket(port).close();
    }

    @Test
    void pageIsServedAtTheRoot() throws Exception {
        launcher.openWorld("world", "world");
        HttpResponse<String> page = get("/");
        // The world is closed before the asserts, so a failed assert does not leave the port
        // bound.
        launcher.closeWorld();
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // The page's script builds its requests from /api/ plus a route name.
        assertTrue(page.body().contains("fetch('/api/' + name)"), page.body());
    }

    @Test
    void portInUseIsLoggedAndTheServerGoesOn() throws Exception {
        // Holding the port makes the WebServer constructor's bind fail when the world opens; the
        // socket is released when the block ends.
        try (ServerSocket taken = new ServerSocket(port)) {
            launcher.openWorld("world", "world");
            String chat = TestHost.run(launcher, "join Carol", "as Carol onlineTime");
            launcher.closeWorld();
            assertTrue(TestHost.output().contains("[在线时间] 无法启动Web服务器"), TestHost.output());
            assertTrue(chat.contains("[Carol] ===== 玩家在线时间"), chat);
        }
    }
}
