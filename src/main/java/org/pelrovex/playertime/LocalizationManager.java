/*
 * Loads translation strings from the mod's bundled JSON language files into one map, taking the
 * requested language first and then filling in the keys it lacks from the zh_cn default. Lookups
 * return the key itself when no translation exists, and the formatting overload applies
 * MessageFormat arguments to the looked-up pattern.
 */
package org.pelrovex.playertime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class LocalizationManager {

    private final Map<String, String> translations = new HashMap<>();
    private final String defaultLanguage = "zh_cn"; // 默认语言为简体中文

    public LocalizationManager(String languageCode) {

        // The primary load runs first, so its entries win over the fallback's. For example, if the
        // requested file maps "a" and zh_cn maps "a" and "b", "a" keeps the requested text and
        // only "b" comes from zh_cn.
        loadLanguage(languageCode, false);

        if (!languageCode.equalsIgnoreCase(defaultLanguage)) {
            loadLanguage(defaultLanguage, true);
        }

        // An empty map here means neither file supplied any entry, so every getString call returns
        // its key unchanged.
        if (translations.isEmpty() && !languageCode.equalsIgnoreCase(defaultLanguage)) {
            PlayerTimeMod.LOGGER.warn("[PlayerTime] 未能加载配置的语言文件({})或默认语言文件({})，Mod将使用原始键。", languageCode, defaultLanguage);
        } else if (translations.isEmpty() && languageCode.equalsIgnoreCase(defaultLanguage)) {
            PlayerTimeMod.LOGGER.warn("[PlayerTime] 未能加载默认语言文件({})，Mod将使用原始键。", defaultLanguage);
        }
    }

    private void loadLanguage(String languageCode, boolean isFallback) {
        // The code is lower-cased, so "EN_US" reads en_us.json.
        String resourcePath = String.format("assets/playertime/lang/%s.json", languageCode.toLowerCase());
        try (InputStream is = FabricLoader.getInstance().getModContainer("playertime")
                .flatMap(container -> container.findPath(resourcePath))
                .map(path -> {
                    try {
                        return path.toUri().toURL().openStream();
                    } catch (Exception e) {
                        return null;
                    }
                })
                .orElse(null)) {

            // A null stream means the file is absent or could not be opened; only the primary
            // language logs this, and a missing fallback stays silent.
            if (is == null) {
                if (!isFallback) {
                    PlayerTimeMod.LOGGER.warn("[PlayerTime] 未找到语言文件: {}", resourcePath);
                }
                return;
            }

            try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                json.entrySet().forEach(entry -> {
                    // Fallback entries never overwrite keys that are already present, while
                    // primary entries are always put.
                    if (!translations.containsKey(entry.getKey()) || !isFallback) {
                        translations.put(entry.getKey(), entry.getValue().getAsString());
                    }
                });
                // The count is the whole map size after merging, not just the entries from this
                // file.
                PlayerTimeMod.LOGGER.info("[PlayerTime] 已加载 {} 语言字符串 ({}): {}", translations.size(), isFallback ? "备用" : "主要", languageCode);
            }
        } catch (Exception e) {
            // Parse errors and non-string values end up here, and whatever entries were put before
            // the failure are kept.
            PlayerTimeMod.LOGGER.error("[PlayerTime] 加载语言文件失败 ({}): {}", languageCode, resourcePath, e);
        }
    }

    public String getString(String key) {
        return translations.getOrDefault(key, key);
    }

    public String getString(String key, Object... args) {
        String pattern = getString(key);
        try {
            // For example, the pattern "{0} min" with argument 5 gives "5 min"; a malformed
            // pattern returns the raw pattern instead.
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            PlayerTimeMod.LOGGER.error("[PlayerTime] 格式化本地化字符串失败 (键: {})", key, e);
            return pattern;
        }
    }

    public Map<String, String> getAllStrings() {
        // Returns a copy, so callers cannot change the live map.
        return new HashMap<>(translations);
    }
}
