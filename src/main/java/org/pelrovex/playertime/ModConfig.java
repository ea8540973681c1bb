/*
 * Holds the mod's settings (web port, language, whitelist-only flag and auto-save interval) and
 * keeps them in sync with a pretty-printed JSON file. The constructor picks the file path and
 * calls loadConfig, which reads and validates each key and calls saveConfig to rewrite the file
 * when it is missing, malformed or lacking keys. Every saveConfig call ends by notifying the
 * static list of ConfigChangeListeners, so listeners also fire during loading. The whitelist flag
 * is static and shared by all instances, while the other settings belong to each instance.
 */
package org.pelrovex.playertime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public class ModConfig {
    /**
     * Pretty printing makes the saved file multi-line and indented.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public final Path configPath;
    public int webPort = 60048;
    public String language = "zh_cn"; // 默认语言

    /**
     * This field is static, so loadConfig, saveConfig and the config screen all read and write one
     * value shared across instances.
     */
    public static boolean whitelistOnly = true;
    // 自动保存间隔（分钟）
    public int saveIntervalMinutes = 5; // 默认5分钟


    /**
     * On the client the file goes under a config subfolder of configDir; otherwise it sits
     * directly in configDir.
     */
    public ModConfig(Path configDir) throws IOException {
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            this.configPath = configDir.resolve("config").resolve("playertime-config.json");
        } else {
            this.configPath = configDir.resolve("playertime-config.json");
        }

        if (!Files.exists(configPath.getParent())) {
            Files.createDirectories(configPath.getParent());
        }

        // The field initializers have already set the defaults, so loadConfig only overwrites the
        // keys it finds valid.
        loadConfig();
    }

    public void loadConfig() {
        if (!Files.exists(configPath)) {
            PlayerTimeMod.LOGGER.info("[在线时间] 配置文件未找到，正在创建默认配置: {}", configPath);
            // A missing file is created from the current defaults, so the first run leaves a
            // complete file on disk.
            saveConfig();
            return;
        }

        try (Reader reader = Files.newBufferedReader(configPath)) {
            JsonElement jsonElement = JsonParser.parseReader(reader);

            if (jsonElement == null || !jsonElement.isJsonObject()) {
                PlayerTimeMod.LOGGER.warn("[在线时间] 配置文件为空或格式错误，正在使用默认配置并覆盖: {}", configPath);
                saveConfig();
                return;
            }

            JsonObject json = jsonElement.getAsJsonObject();

            // If the key is absent or has the wrong type, the current value is kept. An in-range
            // number is used as is, while 0 or 70000 falls back to 60048.
            if (json.has("webPort") && json.get("webPort").isJsonPrimitive() && json.get("webPort").getAsJsonPrimitive().isNumber()) {
                this.webPort = json.get("webPort").getAsInt();
                if (this.webPort < 1 || this.webPort > 65535) {
                    PlayerTimeMod.LOGGER.warn("[在线时间] 配置文件中的 webPort ({}) 无效，使用默认值 {}", this.webPort, 60048);
                    this.webPort = 60048;
                }
            } else {
                PlayerTimeMod.LOGGER.info("[在线时间] 配置文件缺少或 webPort 格式错误，使用默认值 {}", this.webPort);
            }
            if (json.has("language") && json.get("language").isJsonPrimitive() && json.get("language").getAsJsonPrimitive().isString()) {
                this.language = json.get("language").getAsString();
            } else {
                PlayerTimeMod.LOGGER.info("[在线时间] 配置文件缺少或 language 格式错误，使用默认值 {}", this.language);
            }

            if (json.has("whitelistOnly") && json.get("whitelistOnly").isJsonPrimitive() && json.get("whitelistOnly").getAsJsonPrimitive().isBoolean()) {
                whitelistOnly = json.get("whitelistOnly").getAsBoolean();
            } else {
                PlayerTimeMod.LOGGER.info("[在线时间] 配置文件缺少或 whitelistOnly 格式错误，使用默认值 {}", whitelistOnly);
            }
            if (json.has("saveIntervalMinutes") && json.get("saveIntervalMinutes").isJsonPrimitive() && json.get("saveIntervalMinutes").getAsJsonPrimitive().isNumber()) {
                this.saveIntervalMinutes = json.get("saveIntervalMinutes").getAsInt();
                // Only negative values are reset, so 0 is accepted; for example, -3 becomes 5.
                if (this.saveIntervalMinutes < 0) {
                    PlayerTimeMod.LOGGER.warn("[在线时间] 配置文件中的 saveIntervalMinutes ({}) 无效，使用默认值 {}", this.saveIntervalMinutes, 5);
                    this.saveIntervalMinutes = 5;
                }
            } else {
                PlayerTimeMod.LOGGER.info("[在线时间] 配置文件缺少或 saveIntervalMinutes 格式错误，使用默认值 {}", this.saveIntervalMinutes);
            }
            // Only absent keys trigger a rewrite; a key that is present with the wrong type keeps
            // its default in memory but is left unchanged in the file.
            if (!json.has("webPort") || !json.has("language") || !json.has("whitelistOnly") || !json.has("saveIntervalMinutes")) {
                PlayerTimeMod.LOGGER.info("[在线时间] 配置文件缺少部分字段，正在添加并保存。");
                saveConfig();
            } else {
                PlayerTimeMod.LOGGER.info("[在线时间] 配置文件加载成功: {}", configPath);
            }

        } catch (IOException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法读取配置文件 {}，使用默认配置", configPath, e);
            // Each failure path rewrites the file from the current field values, which include any
            // fields applied before the error.
            saveConfig();
        } catch (JsonParseException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 配置文件 {} 格式错误，使用默认配置", configPath, e);
            saveConfig();
        } catch (Exception e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 加载配置文件 {} 时发生未知错误，使用默认配置", configPath, e);
            saveConfig();
        }
    }

    public void saveConfig() {
        JsonObject json = new JsonObject();
        json.addProperty("webPort", webPort);
        json.addProperty("language", language);
        json.addProperty("whitelistOnly", whitelistOnly);
        json.addProperty("saveIntervalMinutes", saveIntervalMinutes);

        try {
            // Recreating the parent folder keeps the write from failing if that folder was removed
            // after construction.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                GSON.toJson(json, writer);
            }
            PlayerTimeMod.LOGGER.info("[在线时间] 配置已成功保存到 {}", configPath);
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers never see an exception from saving.
            PlayerTimeMod.LOGGER.error("[在线时间] 保存配置失败到 {}", configPath, e);
        }
        // This runs even when the write failed, so listeners are notified whether or not the file
        // changed.
        notifyConfigChanged();
    }

    public int getWebPort() {
        return webPort;
    }

    public String getLanguage() {
        // On the client, a non-empty language string from the running client takes precedence; a
        // null client, an empty string or any exception falls back to the language field.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            try {
                class_310 client = class_310.method_1551();
                if (client != null) {
                    String clientLang = client.field_1690.field_1883;
                    if (clientLang != null && !clientLang.isEmpty()) {
                        return clientLang;
                    }
                }
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.warn("[在线时间] 无法获取客户端语言，使用配置值", e);
            }
        }

        return language;
    }

    public boolean isWhitelistOnly() {
        return whitelistOnly;
    }

    public int getSaveIntervalMinutes() {
        return saveIntervalMinutes;
    }

// 监听器接口
        public interface ConfigChangeListener {
            void onConfigChanged(ModConfig config);
        }
    
        // 注册监听器的列表
        private static final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<>();
    
        // 注册监听器的方法
        public static void addChangeListener(ConfigChangeListener listener) {
            // Listeners live in a static CopyOnWriteArrayList shared by all instances, and
            // duplicates are kept, so a listener added twice is called twice.
            listeners.add(listener);
        }
    
        // 通知监听器配置已更改
        private void notifyConfigChanged() {
            // Iterating a copy-on-write list walks a snapshot, so a listener added during
            // notification is not called in this pass and causes no
            // ConcurrentModificationException.
            for (ConfigChangeListener listener : listeners) {
                listener.onConfigChanged(this);
            }
        }
}
