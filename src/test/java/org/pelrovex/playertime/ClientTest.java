/*
 * Runs the mod as a client on the test host with the game language en_us. It checks that chat
 * follows that language while the written config keeps zh_cn, that a world's data goes to its save
 * folder, that a second world in one session still saves, and that the config screen refuses bad
 * values and then saves good ones. One launcher, started once, serves every test, and TestHost.run
 * returns only the output produced by its own lines.
 */
package org.pelrovex.playertime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_4844;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's jobs, with the game's language en_us while the config says zh_cn. */
class ClientTest {
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        // No config is passed, so the mod writes its default config.
        launcher = TestHost.start(true, "en_us", null);
    }

    private static JsonObject readJson(String file) throws Exception {
        return JsonParser.parseString(Files.readString(TestHost.gameDir.resolve(file))).getAsJsonObject();
    }

    @Test
    void configDataAndMessagesFollowTheClient() throws Exception {
        // The client keeps its config under config/config; zh_cn here, with English chat below,
        // shows that messages follow the game language.
        assertEquals("zh_cn", readJson("config/config/playertime-config.json").get("language").getAsString());
        String chat = TestHost.run(launcher, "world Alpha My World", "join Steve", "as Steve onlineTime", "close");
        assertTrue(chat.contains("[Steve] ===== Player Online Time (page 1/1) ====="), chat);
        assertTrue(Files.exists(TestHost.gameDir.resolve("saves/Alpha/player_time_data.json")));
    }

    @Test
    void secondWorldInOneSessionTracksAndSaves() throws Exception {
        String opened = TestHost.run(launcher, "world One", "world Two", "join Steve");
        // Sleeping for more than a second lets at least one whole second be credited to Steve.
        Thread.sleep(1100);
        TestHost.run(launcher, "close");
        // Splitting with a limit of -1 keeps trailing pieces, so the piece count minus one counts
        // the log message: once for each world opened.
        assertEquals(2, opened.split("定时保存玩家数据", -1).length - 1, opened);
        JsonObject steve = readJson("saves/Two/player_time_data.json").getAsJsonObject(class_4844.method_43344("Steve").toString());
        assertTrue(steve.get("totalTime").getAsLong() >= 1, TestHost.output());
    }

    @Test
    void screenRefusesOutOfRangeValuesAndSavesTheConfig() throws Exception {
        List<ModConfig> heard = new ArrayList<>();
        ModConfig.addChangeListener(heard::add);
        String refused = TestHost.run(launcher, "screen", "screen set 1 80", "screen set 3 0", "screen save");
        assertTrue(refused.contains("1. Web port = 80 (default 60048)"), refused);
        assertTrue(refused.contains("Value too small, the minimum is 1024"), refused);
        assertTrue(refused.contains("3. Autosave interval (minutes) = 0 (default 5)"), refused);
        // A refused save must not notify any listener.
        assertTrue(refused.contains("Saving refused") && heard.isEmpty(), refused);

        String saved = TestHost.run(launcher, "screen set 1 61000", "screen set 2 false", "screen set 3 10", "screen save");
        assertTrue(saved.contains("Saved"), saved);
        // The accepted save notifies exactly once.
        assertEquals(1, heard.size());
        JsonObject config = readJson("config/config/playertime-config.json");
        assertEquals(61000, config.get("webPort").getAsInt());
        assertEquals(false, config.get("whitelistOnly").getAsBoolean());
        assertEquals(10, config.get("saveIntervalMinutes").getAsInt());
    }
}
