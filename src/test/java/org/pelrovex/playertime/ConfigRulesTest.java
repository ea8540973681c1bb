/*
 * Tests ModConfig and LocalizationManager directly, without the host, with each config test in a
 * fresh temporary directory.
 */
package org.pelrovex.playertime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the config and the messages rest on. */
class ConfigRulesTest {
    @TempDir
    Path dir;

    @Test
    void invalidOrMistypedValuesFallBackAndMissingKeysAreWrittenBack() throws Exception {
        Path file = dir.resolve("playertime-config.json");
        // Each value is invalid: 70000 is above 65535, -1 is below 0 and "no" is not a boolean, so
        // the getters give the defaults 60048, 5 and true.
        Files.writeString(file, "{\"webPort\": 70000, \"saveIntervalMinutes\": -1, \"whitelistOnly\": \"no\"}");
        ModConfig config = new ModConfig(dir);
        assertEquals(60048, config.getWebPort());
        assertEquals(5, config.getSaveIntervalMinutes());
        assertTrue(config.isWhitelistOnly());
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // language was missing from the file, so loading wrote the default back.
        assertEquals("zh_cn", written.get("language").getAsString());
        assertEquals(60048, written.get("webPort").getAsInt());
    }

    @Test
    void valuesAtTheEdgesAreKeptAndListenersHearEachSave() throws Exception {
        Path file = dir.resolve("playertime-config.json");
        // 65535 and 0 sit on the accepted edges and are kept as written.
        Files.writeString(file, "{\"webPort\": 65535, \"language\": \"en_us\", \"whitelistOnly\": false, \"saveIntervalMinutes\": 0}");
        List<ModConfig> heard = new ArrayList<>();
        ModConfig.addChangeListener(heard::add);
        // The listener is added before the constructor runs, so an empty list proves that loading
        // a complete file did not save.
        ModConfig config = new ModConfig(dir);
        assertEquals(65535, config.getWebPort());
        assertEquals(0, config.getSaveIntervalMinutes());
        assertFalse(config.isWhitelistOnly());
        assertEquals("en_us", config.getLanguage());
        assertTrue(heard.isEmpty(), "a complete file is not written again");
        config.saveConfig();
        config.saveConfig();
        // Two saves give two notifications, each with the same instance.
        assertEquals(List.of(config, config), heard);
    }

    @Test
    void messagesFallBackToChineseAndUnknownKeysShowAsTheKey() {
        // Upper-case EN_US still selects English, and the arguments 2 and 3 fill the page
        // placeholders.
        assertEquals("===== Player Online Time (page 2/3) =====", new LocalizationManager("EN_US").getString("playertime.command.title", 2, 3));
        // An unknown language falls back to the Chinese strings.
        assertEquals("暂无在线时间记录", new LocalizationManager("fr_fr").getString("playertime.command.empty_stats"));
        assertEquals("playertime.unknown", new LocalizationManager("en_us").getString("playertime.unknown"));
    }
}
