/*
 * Tracks how many seconds each player has spent online and persists it as a JSON object that maps
 * UUID strings to PlayerTimeData. loadData fills the shared playerData map. onPlayerJoin stamps a
 * session start and onPlayerLeave turns the elapsed seconds into the cumulative total and into two
 * rolling windows. saveAll first folds the open sessions of online players into those same fields,
 * then rewrites the file through a temporary sibling. The stats and listing methods read the same
 * map and the server's player lists, and they filter by whitelist when config.isWhitelistOnly() is
 * on.
 */
package org.pelrovex.playertime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_4844;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public class PlayerTimeTracker {
    /**
     * One shared instance both writes and reads PlayerTimeData, so the field names of the nested
     * classes are the JSON keys of the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final MinecraftServer server;
    private final Path dataFile;
    /**
     * Entries are added on load or on join and are never removed by this class; join, leave and
     * saveAll each change the value objects in place.
     */
    private final Map<UUID, PlayerTimeData> playerData = new ConcurrentHashMap<>();
    private final ModConfig config;

    public PlayerTimeTracker(MinecraftServer server, ModConfig config) {
        this.server = server;
        this.config = config;

        // In single player the data sits in the world's own folder, which may be named unlike the
        // world. A dedicated server uses its own run directory instead.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            this.dataFile = server.method_27050(class_5218.field_24188)
                    .resolve("player_time_data.json");
        } else {
            this.dataFile = server.method_3831().resolve("player_time_data.json");
        }
    }

    /**
     * Adds entries to the map and replaces entries with the same key without clearing the others,
     * so an absent or unreadable file just leaves the map as it was.
     */
    public void loadData() {
        if (!Files.exists(dataFile)) {
            PlayerTimeMod.LOGGER.info("[在线时间] 数据文件未找到 ({})，跳过加载。", dataFile);
            return;
        }

        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            JsonElement jsonElement = JsonParser.parseReader(reader);

            // An empty file parses to JSON null rather than to Java null, so the isJsonObject test
            // is what rejects it.
            if (jsonElement == null || !jsonElement.isJsonObject()) {
                PlayerTimeMod.LOGGER.warn("[在线时间] 数据文件 ({}) 为空或格式错误，跳过加载。", dataFile);
                return;
            }

            JsonObject root = jsonElement.getAsJsonObject();
            int resetCount = 0;
            int loadedCount = 0;
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                try {
                    UUID uuid = UUID.fromString(entry.getKey());
                    PlayerTimeData data = GSON.fromJson(entry.getValue(), PlayerTimeData.class);

                    // saveAll stores lastLogin = now for players who are online, so a stored value
                    // is only a stale session start; zeroing it means only onPlayerJoin can open a
                    // session, and server downtime is never counted as play.
                    if (data.lastLogin > 0) {
                        PlayerTimeMod.LOGGER.warn("[在线时间] 在数据加载过程中发现玩家（UUID：{}）的最后登录时间大于0（{}）。将其重置为0。", uuid, data.lastLogin);
                        data.lastLogin = 0;
                        resetCount++;
                    }

                    playerData.put(uuid, data);
                    loadedCount++;
                } catch (IllegalArgumentException e) {
                    PlayerTimeMod.LOGGER.error("[在线时间] 数据文件中的 UUID 格式无效: " + entry.getKey(), e);
                } catch (JsonParseException e) {
                    PlayerTimeMod.LOGGER.error("[在线时间] 解析玩家数据失败(UUID: " + entry.getKey() + ")", e);
                }
            }
            PlayerTimeMod.LOGGER.info("[在线时间] 成功加载了 {} 名玩家的数据，重置了 {} 名玩家的上次登录时间。", loadedCount, resetCount);
        } catch (IOException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法读取玩家在线时间数据文件 ({})", dataFile, e);
        } catch (JsonParseException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 玩家在线时间数据文件 ({}) 格式错误", dataFile, e);
        } catch (Exception e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 加载玩家在线时间数据时发生未知错误", e);
        }
    }

    /**
     * When the whitelist-only config is on and method_14587 rejects the profile, no record is
     * created or stamped. Otherwise the session start is set again even if one was already open,
     * so a second join without a leave restarts the count.
     */
    public void onPlayerJoin(class_3222 player) {
        UUID uuid = player.method_5667();

        if (config.isWhitelistOnly()) {
            GameProfile playerProfile = player.method_7334();
            if (!server.method_3760().method_14587(playerProfile)) {
                PlayerTimeMod.LOGGER.debug("[在线时间] 玩家 {} ({}) 不在白名单，且配置为仅记录白名单玩家，跳过加入处理。", player.method_5477().getString(), uuid);
                return;
            }
        }

        PlayerTimeData data = playerData.computeIfAbsent(uuid, k -> {
            PlayerTimeMod.LOGGER.info("[在线时间] 为新玩家 {} ({}) 创建数据。", player.method_5477().getString(), uuid);
            return new PlayerTimeData();
        });
        data.lastLogin = Instant.now().getEpochSecond();
        PlayerTimeMod.LOGGER.info("[在线时间] 玩家 {} ({}) 加入, 开始计时。", player.method_5477().getString(), uuid);
    }

    /**
     * Example: lastLogin 1000 and now 1600 add 600 to totalTime and add a 600-second entry stamped
     * 1600 to each window.
     */
    public void onPlayerLeave(class_3222 player) {
        UUID uuid = player.method_5667();
        PlayerTimeData data = playerData.get(uuid);

        if (data != null && data.lastLogin > 0) {
            long now = Instant.now().getEpochSecond();
            long sessionTime = now - data.lastLogin;

            if (sessionTime > 0) {
                data.totalTime += sessionTime;
                data.rolling30Days.addPlayTime(now, sessionTime);
                data.rolling7Days.addPlayTime(now, sessionTime);
                PlayerTimeMod.LOGGER.info("[在线时间] 玩家 {} ({}) 离开, 会话时间 {} 秒, 总计时间 {} 秒。", player.method_5477().getString(), uuid, sessionTime, data.totalTime);
            } else {
                PlayerTimeMod.LOGGER.warn("[在线时间] 玩家 {} ({}) 离开, 但计算出的会话时间不正常 ({}), 跳过时间累加。", player.method_5477().getString(), uuid, sessionTime);
            }
            // The reset happens even when the computed time is zero or negative, so a session
            // whose clock went backwards is dropped instead of staying open.
            data.lastLogin = 0;
        } else {
            PlayerTimeMod.LOGGER.debug("[在线时间] 玩家 {} ({}) 离开，但数据不存在或上次登录时间为0，跳过会话时间计算。", player.method_5477().getString(), uuid);
        }
    }

    /**
     * Returns true for any UUID that was ever loaded or joined, whether online or not and whatever
     * the whitelist says.
     */
    public boolean isPlayerTracked(UUID uuid) {
        return playerData.containsKey(uuid);
    }

    /**
     * Returns one snapshot row for each tracked player, sorted by total time with the largest
     * first. In whitelist mode, a whitelisted name that method_14515 cannot resolve adds no UUID,
     * so that player's row is left out.
     */
    public List<PlayerTimeStatsWithNames> getSortedPlayerStats() {
        long now = Instant.now().getEpochSecond();
        List<PlayerTimeStatsWithNames> statsList = new ArrayList<>();
        
        Set<UUID> whitelistUuids;
        boolean filterByWhitelist = config.isWhitelistOnly();

        if (filterByWhitelist) {
            whitelistUuids = new HashSet<>();
            if (server == null || server.method_3760() == null || server.method_3793() == null) {
                PlayerTimeMod.LOGGER.warn("[在线时间] UserCache 或 PlayerManager 不可用，无法获取白名单列表进行过滤!");
                 return Collections.emptyList();
            }
            for (String playerName : server.method_3760().method_14590().method_14636()) {
                server.method_3793().method_14515(playerName).ifPresent(profile -> whitelistUuids.add(profile.getId()));
            }
        } else {
            whitelistUuids = null;
        }

        for (Map.Entry<UUID, PlayerTimeData> entry : playerData.entrySet()) {
            UUID uuid = entry.getKey();
            PlayerTimeData data = entry.getValue();

            // filterByWhitelist was read from the config earlier. This check reads it again, and if
            // it is now on while the set is null, every entry is skipped.
            if (config.isWhitelistOnly() && (whitelistUuids == null || !whitelistUuids.contains(uuid))) {
                 continue;
            }

            // The live total adds the unsaved part of an open session for a player who is online,
            // for example stored 3000, lastLogin 5000, now 5300 give 3300. The window values lack
            // this part until the next leave or saveAll.
            long currentTotalTime = data.totalTime;
            if (data.lastLogin > 0 && server.method_3760().method_14602(uuid) != null) {
                long currentSessionTime = now - data.lastLogin;
                if (currentSessionTime > 0) {
                    currentTotalTime += currentSessionTime;
                }
            }
            // getTotalTime prunes expired entries, so reading stats also shrinks the stored
            // windows.
            long last30DaysTime = data.rolling30Days.getTotalTime(now);
            long last7DaysTime = data.rolling7Days.getTotalTime(now);
            String playerName = getPlayerName(uuid);

            statsList.add(new PlayerTimeStatsWithNames(uuid, playerName, currentTotalTime, last30DaysTime, last7DaysTime));
        }
        // List.sort is stable, so rows with equal totals keep the map's iteration order, which
        // ConcurrentHashMap does not define.
        statsList.sort(Comparator.comparingLong(PlayerTimeStatsWithNames::getTotalTime).reversed());
        return statsList;
    }

    /**
     * Tries an online player first, then a profile looked up by UUID through method_3793, and
     * finally falls back to the UUID text so a name is always returned.
     */
    public String getPlayerName(UUID uuid) {
        class_3222 player = server.method_3760().method_14602(uuid);
        if (player != null) {
            return player.method_5477().getString();
        }
        if (server != null && server.method_3793() != null) {
            Optional<GameProfile> profileOpt = server.method_3793().method_14512(uuid);
            if (profileOpt.isPresent()) {
                return profileOpt.get().getName();
            }
        } else {
             PlayerTimeMod.LOGGER.debug("[在线时间] 尝试通过 UUID 获取玩家名称时 UserCache 不可用: {}", uuid);
        }
        return uuid.toString();
    }

    /**
     * Runs in two passes: first it brings the records of online players up to now, then it builds
     * the JSON from the whole map and writes it.
     */
    public void saveAll() {
        PlayerTimeMod.LOGGER.info("[在线时间] 开始保存所有玩家数据...");
        long now = Instant.now().getEpochSecond();
        JsonObject root = new JsonObject();
        int savedCount = 0;

        for (class_3222 player : server.method_3760().method_14571()) {
            UUID uuid = player.method_5667();
            PlayerTimeData data = playerData.get(uuid);

            // Moving lastLogin up to now stops the next leave or save from counting the same
            // seconds twice. For example, a save at 1300 after a join at 1000 adds 300, and a
            // leave at 1500 adds only 200 more. An online player without a record is skipped.
            if (data != null && data.lastLogin > 0) {
                long sessionTime = now - data.lastLogin;
                if (sessionTime > 0) {
                    data.totalTime += sessionTime;
                    data.rolling30Days.addPlayTime(now, sessionTime);
                    data.rolling7Days.addPlayTime(now, sessionTime);
                    data.lastLogin = now;
                    PlayerTimeMod.LOGGER.debug("[在线时间] 定时保存：更新玩家 {} ({}) 会话时间 {} 秒。", player.method_5477().getString(), uuid, sessionTime);
                } else {
                    PlayerTimeMod.LOGGER.debug("[在线时间] 定时保存：玩家 {} ({}) 会话时间不正常 ({})，跳过更新。", player.method_5477().getString(), uuid, sessionTime);
                }
            }
        }

        for (Map.Entry<UUID, PlayerTimeData> entry : playerData.entrySet()) {
            UUID uuid = entry.getKey();
            PlayerTimeData data = entry.getValue();
            // With whitelist-only on, an offline player whose profile cannot be found stays not
            // whitelisted, so the record is left out of the file and will not come back on the
            // next load.
            boolean isWhitelisted = false;
            
             if (server != null && server.method_3760() != null) {
                class_3222 onlinePlayer = server.method_3760().method_14602(uuid);
                if (onlinePlayer != null) {
                    isWhitelisted = server.method_3760().method_14587(onlinePlayer.method_7334());
                } else if (server.method_3793() != null) {
                     Optional<GameProfile> profileOpt = server.method_3793().method_14512(uuid);
                     if (profileOpt.isPresent()) {
                         isWhitelisted = server.method_3760().method_14587(profileOpt.get());
                     }
                }
            } else {
                PlayerTimeMod.LOGGER.warn("[在线时间] UserCache 或 PlayerManager 不可用，无法在保存时检查白名单状态。");
                if (config.isWhitelistOnly()) {
                     PlayerTimeMod.LOGGER.debug("[在线时间] 无法检查白名单状态，且配置为仅记录白名单，跳过保存玩家 {} ({}) 的数据。", getPlayerName(uuid), uuid);
                     continue;
                }
            }
            if (config.isWhitelistOnly() && !isWhitelisted) {
                PlayerTimeMod.LOGGER.debug("[在线时间] 配置为仅记录白名单，跳过保存非白名单玩家 {} ({}) 的数据。", getPlayerName(uuid), uuid);
                continue;
            }

            root.add(uuid.toString(), GSON.toJsonTree(data));
            savedCount++;
        }

        try {
            Path dataDir = dataFile.getParent();
            if (dataDir != null) {
                Files.createDirectories(dataDir);
            } else {
                PlayerTimeMod.LOGGER.debug("[在线时间] 数据文件 {} 位于根目录，跳过创建父目录。", dataFile);
            }
            // Writing to a sibling temp file and then moving it over the target means a failed
            // write leaves the previous data file as it was.
            Path tempFile = dataFile.resolveSibling(dataFile.getFileName().toString() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tempFile, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(tempFile, dataFile, StandardCopyOption.REPLACE_EXISTING);
            PlayerTimeMod.LOGGER.info("[在线时间] 所有玩家数据 ({}) 已成功保存，共 {} 条记录。", dataFile, savedCount);
        } catch (Exception e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法保存所有玩家在线时间数据到 {}", dataFile, e);
        }
    }

    /**
     * Drops leftover seconds and clamps negatives to zero; for example 3725 gives "1h 02m", and
     * hours have no upper bound.
     */
    public static String formatTime(long seconds) {
        if (seconds < 0) seconds = 0;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        return String.format("%dh %02dm", hours, minutes);
    }

    /**
     * totalTime is cumulative seconds; lastLogin is the epoch second at which the open session
     * started, or 0 when no session is open.
     */
    public static class PlayerTimeData {
        long totalTime = 0;
        long lastLogin = 0;
        RollingTimeWindow rolling30Days = new RollingTimeWindow(30);
        RollingTimeWindow rolling7Days = new RollingTimeWindow(7);
    }

    /**
     * Credits each session as one entry stamped at the time it ended, so a long session that ended
     * just inside the window counts in full, and the whole entry drops out once that end time
     * falls before the cutoff.
     */
    private static class RollingTimeWindow {
        private final int days;
        private final List<TimeEntry> entries = new LinkedList<>();

        /**
         * Gson calls this private no-argument constructor and then fills days and entries from the
         * file, so a loaded window keeps its stored length.
         */
        private RollingTimeWindow() {
            days = 0;
        }

        public RollingTimeWindow(int days) {
            this.days = days;
        }

        /**
         * Non-positive durations are ignored, and pruning is measured against the new entry's
         * timestamp.
         */
        public void addPlayTime(long timestamp, long seconds) {
            if (seconds <= 0) return;
            entries.add(new TimeEntry(timestamp, seconds));
            cleanUp(timestamp);
        }

        public long getTotalTime(long currentTime) {
            cleanUp(currentTime);
            return entries.stream().mapToLong(e -> e.seconds).sum();
        }

        private void cleanUp(long currentTime) {
            // For example, days 7 gives 604800 seconds; with now at 1,000,000 the cutoff is
            // 395,200, and an entry stamped exactly at the cutoff is kept.
            long cutoff = currentTime - (days * 24 * 3600L);
            entries.removeIf(entry -> entry.timestamp < cutoff);
        }

        private static class TimeEntry {
            final long timestamp;
            final long seconds;

            /**
             * Exists only for deserialization and gives both fields zero before they are
             * overwritten.
             */
            private TimeEntry() {
                timestamp = 0L;
                seconds = 0L;
            }

            TimeEntry(long timestamp, long seconds) {
                this.timestamp = timestamp;
                this.seconds = seconds;
            }
        }
    }

    /**
     * A detached row for display; totalTime is reached only through the getter, which the sort
     * comparator uses.
     */
    public static class PlayerTimeStatsWithNames {
        public UUID uuid;
        public String playerName;
        private long totalTime;
        public long last30Days;
        public long last7Days;

        private PlayerTimeStatsWithNames() {}

        public PlayerTimeStatsWithNames(UUID uuid, String playerName, long totalTime, long last30Days, long last7Days) {
            this.uuid = uuid;
            this.playerName = playerName;
            this.totalTime = totalTime;
            this.last30Days = last30Days;
            this.last7Days = last7Days;
        }

        public long getTotalTime() {
            return totalTime;
        }
    }

    /**
     * The view blocks changes to the map itself, but it still shows later additions and hands out
     * the live PlayerTimeData objects.
     */
    public Map<UUID, PlayerTimeData> getPlayerData() {
        return Collections.unmodifiableMap(playerData);
    }

    public Path getDataFile() {
        return dataFile;
    }

    /**
     * Sorts online players into two lists by whether their UUID resolves from the names returned
     * by method_14636. When method_3793 is null the set stays empty, so every online player lands
     * in non_whitelisted. Each entry holds the name and the UUID string.
     */
    public Map<String, List<Map<String, String>>> getOnlinePlayersCategorized() {
        List<Map<String, String>> whitelisted = new ArrayList<>();
        List<Map<String, String>> nonWhitelisted = new ArrayList<>();
        class_3324 playerManager = server.method_3760();
        Set<UUID> whitelistUuids = new HashSet<>();
    
        if (server != null && server.method_3793() != null) {
            for (String playerName : playerManager.method_14590().method_14636()) {
                server.method_3793().method_14515(playerName).ifPresent(profile -> whitelistUuids.add(profile.getId()));
            }
        } else {
            PlayerTimeMod.LOGGER.warn("[在线时间] UserCache 不可用，无法获取白名单UUID用于在线玩家分类。");
        }
    
        for (class_3222 player : playerManager.method_14571()) {
            Map<String, String> playerInfo = new HashMap<>();
            playerInfo.put("name", player.method_5477().getString());
            playerInfo.put("uuid", player.method_5667().toString());
    
            if (whitelistUuids.contains(player.method_5667())) {
                whitelisted.add(playerInfo);
            } else {
                nonWhitelisted.add(playerInfo);
            }
        }
    
        Map<String, List<Map<String, String>>> result = new HashMap<>();
        result.put("whitelisted", whitelisted);
        result.put("non_whitelisted", nonWhitelisted);
        return result;
    }

    /**
     * Uses the same membership test as getOnlinePlayersCategorized, so total always equals
     * whitelisted plus non_whitelisted.
     */
    public Map<String, Integer> getOnlinePlayerCounts() {
        int total = 0;
        int whitelisted = 0;
        int nonWhitelisted = 0;
        class_3324 playerManager = server.method_3760();
        Set<UUID> whitelistUuids = new HashSet<>();

        if (server != null && server.method_3793() != null) {
            for (String playerName : playerManager.method_14590().method_14636()) {
                server.method_3793().method_14515(playerName).ifPresent(profile -> whitelistUuids.add(profile.getId()));
            }
        } else {
             PlayerTimeMod.LOGGER.warn("[在线时间] UserCache 不可用，无法获取白名单UUID用于玩家计数分类。");
        }

        for (class_3222 player : playerManager.method_14571()) {
            total++;
            if (whitelistUuids.contains(player.method_5667())) {
                whitelisted++;
            } else {
                nonWhitelisted++;
            }
        }
        Map<String, Integer> result = new HashMap<>();
        result.put("total", total);
        result.put("whitelisted", whitelisted);
        result.put("non_whitelisted", nonWhitelisted);
        return result;
    }
    
    /**
     * Returns one map for each name returned by method_14636, holding the name, a UUID string and
     * an online flag; it returns an empty list when method_3793 is null.
     */
    public List<Map<String, Object>> getWhitelistPlayers() {
        List<Map<String, Object>> whitelist = new ArrayList<>();
        class_3324 playerManager = server.method_3760();
        if (server != null && server.method_3793() != null) {
            for (String playerName : playerManager.method_14590().method_14636()) {
                Map<String, Object> player = new HashMap<>();
                player.put("name", playerName);
                Optional<GameProfile> profile = server.method_3793().method_14515(playerName);
                if (profile.isPresent()) {
                    UUID uuid = profile.get().getId();
                    player.put("uuid", uuid.toString());
                    class_3222 onlinePlayer = playerManager.method_14602(uuid);
                    // Online status is found by UUID, so a player who is online under a different
                    // UUID shows as offline here.
                    player.put("online", onlinePlayer != null);
                } else {
                    // Fall back to the offline-mode UUID derived from the name
                    UUID offlineUuid = class_4844.method_43344(playerName);
                     player.put("uuid", offlineUuid.toString());
                     class_3222 onlinePlayer = playerManager.method_14602(offlineUuid);
                     player.put("online", onlinePlayer != null);
                }
                whitelist.add(player);
            }
        } else {
            PlayerTimeMod.LOGGER.warn("[在线时间] UserCache 不可用，无法获取白名单列表。");
        }
        return whitelist;
    }
}
