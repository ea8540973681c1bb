/*
 * Runs the mod as a dedicated server on the test host and checks the default config, which players
 * are tracked and saved under whitelistOnly, how loading resets stale logins and trims the day
 * windows, and how onlineTime pages. One launcher serves every test, the data file is deleted
 * before each one, and each test sets ModConfig.whitelistOnly itself before opening a world.
 */
package org.pelrovex.playertime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The dedicated server's jobs, with the mod started as the launcher starts it. */
class ServerTest {
    /**
     * Seconds in a day, used to stamp window entries 1, 8 and 31 days back.
     */
    private static final long DAY = 86_400;
    private static Launcher launcher;
    private static Path dataFile;

    @BeforeAll
    static void start() throws Exception {
        launcher = TestHost.start(false, null, null);
        // On the server the data file sits in the game directory, not under saves.
        dataFile = TestHost.gameDir.resolve("player_time_data.json");
    }

    @BeforeEach
    void clearData() throws Exception {
        // Deleted before each test so that players from an earlier test do not appear.
        Files.deleteIfExists(dataFile);
    }

    private static JsonObject readJson(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void firstStartWritesTheDefaultConfig() throws Exception {
        // The server reads its config from config/, unlike the client's config/config.
        JsonObject config = readJson(TestHost.gameDir.resolve("config/playertime-config.json"));
        assertEquals(60048, config.get("webPort").getAsInt());
        assertEquals("zh_cn", config.get("language").getAsString());
        assertTrue(config.get("whitelistOnly").getAsBoolean());
        assertEquals(5, config.get("saveIntervalMinutes").getAsInt());
    }

    @Test
    void tracksWhitelistedSessionsAndSavesThemAtStop() throws Exception {
        ModConfig.whitelistOnly = true;
        launcher.openWorld("world", "world");
        // Bob is tracked while the whitelist is off and is not on it once it is on; Dave never is.
        TestHost.run(launcher, "join Bob", "whitelist on", "whitelist add Alice", "whitelist add Carol",
                "join Alice", "join Carol", "join Dave");
        // Sleeping for more than a second makes Alice's session credit at least one whole second.
        Thread.sleep(1100);
        TestHost.run(launcher, "leave Alice");

        PlayerTimeTracker tracker = PlayerTimeMod.getTimeTracker();
        assertFalse(tracker.isPlayerTracked(class_4844.method_43344("Dave")));
        PlayerTimeTracker.PlayerTimeStatsWithNames alice = tracker.getSortedPlayerStats().stream()
                .filter(stats -> stats.playerName.equals("Alice")).findFirst().orElseThrow();
        assertTrue(alice.getTotalTime() >= 1, TestHost.output());
        // All of that time falls in the current session, so both windows equal the total.
        assertEquals(alice.getTotalTime(), alice.last30Days);
        assertEquals(alice.getTotalTime(), alice.last7Days);

        launcher.closeWorld();
        JsonObject saved = readJson(dataFile);
        // The two entries are Alice and Carol, so neither Bob nor Dave is saved.
        assertEquals(2, saved.size(), saved.toString());
        assertEquals(alice.getTotalTime(), saved.getAsJsonObject(class_4844.method_43344("Alice").toString()).get("totalTime").getAsLong());
        JsonObject carol = saved.getAsJsonObject(class_4844.method_43344("Carol").toString());
        assertTrue(carol.get("totalTime").getAsLong() >= 1, "online at stop, credited up to then");
        // Carol is still online at close: her time is credited and her login stamp is reset to 0.
        assertEquals(0, carol.get("lastLogin").getAsLong());
    }

    @Test
    void loadResetsStaleLoginsAndTheWindowsDropOldTime() throws Exception {
        ModConfig.whitelistOnly = false;
        long now = Instant.now().getEpochSecond();
        UUID eve = class_4844.method_43344("Eve");
        // Each window holds 60 s from 1 day ago, 600 s from 8 days ago and 6000 s from 31 days
        // ago, so the 30-day window keeps 60 + 600 = 660 and the 7-day window keeps 60.
        String window = "{\"days\": %d, \"entries\": [{\"timestamp\": %d, \"seconds\": 60}, {\"timestamp\": %d, \"seconds\": 600},"
                + " {\"timestamp\": %d, \"seconds\": 6000}]}";
        // Eve's lastLogin is 500 s ago with no session open, so loading resets it to 0 and her
        // total stays 100000.
        Files.writeString(dataFile, "{\"" + eve + "\": {\"totalTime\": 100000, \"lastLogin\": " + (now - 500)
                + ", \"rolling30Days\": " + window.formatted(30, now - DAY, now - 8 * DAY, now - 31 * DAY)
                + ", \"rolling7Days\": " + window.formatted(7, now - DAY, now - 8 * DAY, now - 31 * DAY) + "}}");

        // Loaded, then saved at stop and loaded again: the figures stay the same.
        for (int load = 0; load < 2; load++) {
            launcher.openWorld("world", "world");
            assertEquals(0, PlayerTimeMod.getTimeTracker().getPlayerData().get(eve).lastLogin);
            List<PlayerTimeTracker.PlayerTimeStatsWithNames> stats = PlayerTimeMod.getTimeTracker().getSortedPlayerStats();
            // Eve is the only player, so she is entry 0.
            assertEquals(100000, stats.get(0).getTotalTime(), "a stale stamp adds nothing");
            assertEquals(660, stats.get(0).last30Days);
            assertEquals(60, stats.get(0).last7Days);
            launcher.closeWorld();
        }
    }

    @Test
    void onlineTimeCommandPagesAndRefuses() throws Exception {
        // With whitelistOnly, a list with no whitelisted player is empty.
        ModConfig.whitelistOnly = true;
        launcher.openWorld("world", "world");
        String empty = TestHost.run(launcher, "join Alice", "as Alice onlineTime");
        assertTrue(empty.contains("[Alice] ===== 玩家在线时间 (第 1/1 页) =====\n[Alice] 暂无在线时间记录"), empty);
        // A console sender is refused, and page 0 is below the argument's minimum of 1.
        String refused = TestHost.run(launcher, "onlineTime", "as Alice onlineTime 0");
        assertTrue(refused.contains("[Server] 该命令只能由玩家执行"), refused);
        assertTrue(refused.contains("[Alice] Integer must not be less than 1, found 0"), refused);
        launcher.closeWorld();

        ModConfig.whitelistOnly = false;
        StringBuilder players = new StringBuilder("{");
        // 25 players with 1 to 25 hours, plus Alice, who joins, make 26; with 3 pages and 6
        // entries on the last, that is ten per page.
        for (int hours = 1; hours <= 25; hours++) {
            players.append(hours > 1 ? "," : "").append('"').append(class_4844.method_43344("P" + hours))
                    .append("\": {\"totalTime\": ").append(hours * 3600).append('}');
        }
        Files.writeString(dataFile, players.append('}').toString());
        launcher.openWorld("world", "world");
        String first = TestHost.run(launcher, "join Alice", "as Alice onlineTime");
        assertTrue(first.contains("(第 1/3 页)"), first);
        // Highest total first: 25 hours comes before 24.
        assertTrue(first.indexOf("总计 25h 00m") < first.indexOf("总计 24h 00m"), first);
        // Page 7 is beyond the last page, and the reply shows page 3 of 3.
        String last = TestHost.run(launcher, "as Alice onlineTime 7");
        assertTrue(last.contains("(第 3/3 页)"), last);
        // Six entries on the last page: P5 down to P1, then Alice with the least time.
        assertEquals(6, last.split("§r: 总计", -1).length - 1, last);
        assertTrue(last.contains("总计 1h 00m") && last.contains("[Alice] 共 26 名玩家"), last);
        launcher.closeWorld();
    }
}
