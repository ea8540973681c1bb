/*
 * Connects the mod to the Fabric lifecycle. At startup it loads ModConfig and LocalizationManager,
 * starts a background update check, and registers server, connection and command callbacks.
 * SERVER_STARTING builds the PlayerTimeTracker and WebServer, and SERVER_STARTED loads saved data
 * and schedules periodic saves. Join and disconnect events feed the tracker, and SERVER_STOPPING
 * closes open sessions, saves, stops the web server and shuts the scheduler down. These callbacks
 * share the static fields, so those that use the tracker check it for null first.
 */
package org.pelrovex.playertime;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PlayerTimeMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("PlayerTimeTracker");
    /**
     * Null until the first SERVER_STARTING callback, then replaced by a new instance on each
     * server start.
     */
    private static PlayerTimeTracker timeTracker; 
    private static WebServer webServer; 
    private static ModConfig config;
    public static LocalizationManager localizationManager; // 自定义多语言文件读取

    /**
     * Read once when the class loads; the playertime.updateFeed system property overrides the
     * built-in feed address.
     */
    private static final String RSS_FEED_URL = System.getProperty("playertime.updateFeed", "https://updates.example/player-time/releases.rss");
    /**
     * Two threads shared by the update check and the periodic save; shut down when a server stops,
     * and made anew for the periodic save of the next server in the same game session.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    @Override
    public void onInitialize() {
        try {
            LOGGER.info("[在线时间] 初始化 玩家在线时长视奸Mod...");
            config = new ModConfig(FabricLoader.getInstance().getConfigDir());
            // The language comes from the config, so the config must be built first.
            localizationManager = new LocalizationManager(config.getLanguage());
            // Only submits a task to the scheduler, so initialization does not wait on the
            // network.
            checkForUpdates(); // 检查更新

            // 注册服务器启动事件
            ServerLifecycleEvents.SERVER_STARTING.register(server -> {
                LOGGER.info("[在线时间] 服务器启动中...");
                
                // 初始化追踪器 (在此阶段创建实例)
                timeTracker = new PlayerTimeTracker(server, config);

                // 启动Web服务器
                try {
                    // A failure here is only logged; tracking and saving still go ahead without
                    // the web server.
                    webServer = new WebServer(timeTracker, config.getWebPort(), server);
                    webServer.start();
                    LOGGER.info("[在线时间] Web服务器在端口 {} 启动", config.getWebPort());
                } catch (Exception e) {
                    LOGGER.error("[在线时间] 无法启动Web服务器", e);
                }
            });
            
            // 服务器完全启动后加载数据并启动定时保存
            ServerLifecycleEvents.SERVER_STARTED.register(server -> {
                LOGGER.info("[在线时间] 服务器已启动.");
                // 确保 timeTracker 已经被初始化
                if (timeTracker != null) {
                     // 加载现有数据
                    timeTracker.loadData();

                    // 启动定时保存任务
                    int saveInterval = config.getSaveIntervalMinutes();
                    // Zero or a negative value turns off periodic saving; data is then written
                    // only in SERVER_STOPPING.
                    if (saveInterval > 0) {
                        // SERVER_STOPPING calls shutdownNow, after which this executor rejects new
                        // tasks, so a second server in the same process needs a new pool.
                        if (scheduler.isShutdown()) {
                            scheduler = Executors.newScheduledThreadPool(2);
                        }
                        // The first save waits one full interval; with 5 it runs at 5, 10, 15
                        // minutes and so on.
                        scheduler.scheduleAtFixedRate(timeTracker::saveAll, 
                                saveInterval, saveInterval, TimeUnit.MINUTES);
                        LOGGER.info("[在线时间] 已安排每 {} 分钟定时保存玩家数据", saveInterval);
                    } else {
                        LOGGER.warn("[在线时间] 配置的保存间隔为 {} 分钟，定时保存已禁用。", saveInterval);
                    }
                } else {
                    // 理论上不应该发生，因为 SERVER_STARTED 在 SERVER_STARTING 之后
                    LOGGER.error("[在线时间] PlayerTimeTracker 未在 SERVER_STARTING 阶段成功初始化!");
                }
               
            });

            // 注册玩家加入事件
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
                // 确保 timeTracker 已经被初始化
                if (timeTracker != null) {
                    // When isWhitelistOnly() is true and the check on the joining player's profile
                    // returns false, the player is never passed to the tracker.
                    if (config.isWhitelistOnly() && !server.method_3760().method_14587(handler.field_14140.method_7334())) {
                        LOGGER.debug("[在线时间] 玩家 {} ({}) 不在白名单，且配置为仅记录白名单玩家，跳过跟踪。", handler.field_14140.method_5477().getString(), handler.field_14140.method_5667());
                        return; // 不在白名单且配置为仅记录白名单，则忽略
                    }
                    timeTracker.onPlayerJoin(handler.field_14140);
                }
            });

            // 注册玩家离开事件
            ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
                 // 确保 timeTracker 已经被初始化
                if (timeTracker != null) {
                    // 检查是否正在跟踪该玩家
                    if (timeTracker.isPlayerTracked(handler.field_14140.method_5667())) {
                        // Only tracked players reach onPlayerLeave, so players skipped at join are
                        // also skipped here.
                        timeTracker.onPlayerLeave(handler.field_14140);
                    } else {
                        LOGGER.debug("[在线时间] 玩家 {} ({}) 未被跟踪，跳过离开事件处理。", handler.field_14140.method_5477().getString(), handler.field_14140.method_5667());
                    }
                }
            });

            // 注册服务器停止事件
            ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
                LOGGER.info("[在线时间] 服务器停止中 - 正在保存数据...");

                // 确保 timeTracker 已经被初始化
                if (timeTracker != null) {
                    // 确保在关闭前将所有在线玩家的时间记录完整
                    for (class_3222 player : server.method_3760().method_14571()) {
                        // Ends the session of each tracked online player before saveAll, so time
                        // from the current session is included in the final save.
                        if (timeTracker.isPlayerTracked(player.method_5667())) {
                            timeTracker.onPlayerLeave(player);
                        }
                    }
                    
                    // 最后保存所有数据
                    timeTracker.saveAll();
                }
                
                if (webServer != null) {
                    webServer.stop();
                    LOGGER.info("[在线时间] Web服务器已停止.");
                }

                // 关闭定时任务
                scheduler.shutdownNow();
                LOGGER.info("[在线时间] 定时任务已关闭.");

                LOGGER.info("[在线时间] 数据保存完成，Mod 已停止.");
            });
            
        } catch (Exception e) {
            LOGGER.error("[在线时间] Mod初始化失败", e);
            // Rethrowing aborts mod loading; registerCommands below is then never reached.
            throw new RuntimeException("[在线时间] Mod初始化失败 ", e);
        }
        // Sits outside the try, so it runs only when every registration above succeeded.
        registerCommands();
    }
    
    /**
     * 获取配置实例
     */
    public static ModConfig getConfig() {
        return config;
    }
    
    /**
     * 获取时间追踪器 实例
     */
    public static PlayerTimeTracker getTimeTracker() {
        return timeTracker;
    }
    
    /**
     * 获取本地化管理器实例
     */
    public static LocalizationManager getLocalizationManager() {
        return localizationManager;
    }
    
    /**
     * 客户端初始化类
     */
    @Environment(EnvType.CLIENT)
    public static class ClientInitializer implements ClientModInitializer {
        /**
         * Empty; PlayerTimeModClient is a second ClientModInitializer and holds the client
         * logging.
         */
        @Override
        public void onInitializeClient() {
        }
    }

    private void registerCommands() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Bare /onlineTime shows page 1; /onlineTime <page> takes an integer, and
            // IntegerArgumentType.integer(1) rejects values below 1 before showOnlineTime runs.
            dispatcher.register(class_2170.method_9247("onlineTime")
                .requires(source -> source.method_9259(0))
                .executes(context -> showOnlineTime(context.getSource(), 1))
                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                    .executes(context -> showOnlineTime(context.getSource(), 
                        IntegerArgumentType.getInteger(context, "page")))));
            LOGGER.info("[在线时间] 已注册命令 /onlineTime");
        });
    }

    private int showOnlineTime(class_2168 source, int requestedPage) {
        class_3222 player = source.method_44023();
        // Null when the command source is not a player; an error is sent to the source and 0 is
        // returned.
        if (player == null) {
            source.method_45068(class_2561.method_43470(localizationManager.getString("playertime.command.error.player_only"))
                .method_27692(class_124.field_1061));
            return 0;
        }
        
        // Gathering and sending the stats runs as a task on the executor from
        // class_156.method_18349(), so the command returns before any rows are sent.
        class_156.method_18349().execute(() -> {
            PlayerTimeTracker tracker = getTimeTracker();
            if (tracker == null) {
                player.method_7353(class_2561.method_43470(localizationManager.getString("playertime.command.error.not_initialized"))
                    .method_27692(class_124.field_1061), false);
                return;
            }

            List<PlayerTimeTracker.PlayerTimeStatsWithNames> statsList = tracker.getSortedPlayerStats();
            sendPaginatedMessage(player, statsList, requestedPage);
        });
        
        // 1 means the request was accepted, not that the messages were delivered.
        return 1;
    }

    private void sendPaginatedMessage(class_3222 player, List<PlayerTimeTracker.PlayerTimeStatsWithNames> statsList, int requestedPage) {
        final int pageSize = 10;
        int totalEntries = statsList.size();
        // Ceiling division: 25 entries give (25 + 9) / 10 = 3 pages; 0 entries give 0 pages.
        int totalPages = (totalEntries + pageSize - 1) / pageSize;
        // Clamps the request into 1..pages: asking for page 7 of 3 shows page 3, and an empty list
        // shows page 1.
        int currentPage = Math.max(1, Math.min(requestedPage, Math.max(1,totalPages)));

        // For page 3 of 25 entries, fromIndex is 20 and toIndex is min(30, 25) = 25, so five rows
        // are sent.
        int fromIndex = (currentPage - 1) * pageSize;
        int toIndex = Math.min(fromIndex + pageSize, totalEntries);
        
        // max(1, totalPages) makes an empty list read as page 1 of 1 instead of 1 of 0.
        player.method_7353(
            class_2561.method_43470(localizationManager.getString("playertime.command.title", currentPage, Math.max(1, totalPages)))
                .method_27692(class_124.field_1065),
            false
        );
        
        // The title is still sent for an empty list; only the rows and footer are skipped.
        if (statsList.isEmpty()) {
            player.method_7353(
                class_2561.method_43470(localizationManager.getString("playertime.command.empty_stats"))
                .method_27692(class_124.field_1080),
                false
            );
            return;
        }
        
        for (int i = fromIndex; i < toIndex; i++) {
            PlayerTimeTracker.PlayerTimeStatsWithNames stats = statsList.get(i);
            // The format key receives three durations in order: total time, last 30 days, last 7
            // days.
            String formattedStats = localizationManager.getString("playertime.stats.format",
                PlayerTimeTracker.formatTime(stats.getTotalTime()),
                PlayerTimeTracker.formatTime(stats.last30Days),
                PlayerTimeTracker.formatTime(stats.last7Days)
            );
            
            player.method_7353(
                class_2561.method_43470(String.format("§e%s§r: %s", stats.playerName, formattedStats)),
                false
            );
        }
        
        class_5250 footer = class_2561.method_43470("");
        // Adds a leading space only on middle pages, those with both a previous and a next page.
        if (currentPage > 1 && currentPage < totalPages) {
            footer.method_27693(" ");
        }
        
        footer.method_10852(class_2561.method_43470(localizationManager.getString("playertime.command.total_players", totalEntries))
            .method_27692(class_124.field_1080));
        
        // currentPage < totalPages needs at least two pages, so totalEntries > 0 always holds
        // here. The trailing space is therefore added whenever a later page exists.
        if (currentPage < totalPages && (currentPage > 1 || totalEntries > 0)) {
            footer.method_27693(" ");
        }
        
        player.method_7353(footer, false);
    }
    
    /**
     * 检查模组更新
     */
    private void checkForUpdates() {
        // Every exception is caught inside the task, so failures are logged instead of staying
        // hidden in the unread Future.
        scheduler.submit(() -> {
            try {
                // Looks the mod up by the id playertime; without it there is no current version to
                // compare.
                Optional<ModContainer> modContainer = FabricLoader.getInstance().getModContainer("playertime");
                if (modContainer.isEmpty()) {
                    LOGGER.warn("[在线时间] 无法获取 Mod 容器，跳过更新检查。");
                    return;
                }
                Version currentVersion = modContainer.get().getMetadata().getVersion();
                String currentVersionString = currentVersion.getFriendlyString();

                LOGGER.info("[在线时间] 正在检查更新...");

                // 解析RSS Feed
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // 禁止解析外部实体与外部 DTD
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                // The builder is created after the features are set, so it parses with external
                // entities and DTD loading off. setFeature throws ParserConfigurationException if
                // the parser lacks a feature, and that is caught below.
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc;
                // try-with-resources closes the network stream once parsing ends, even if parse
                // throws.
                try (InputStream feed = new URL(RSS_FEED_URL).openStream()) {
                    doc = builder.parse(feed);
                }
                // Merges adjacent text nodes so getTextContent below returns each title and link
                // whole.
                doc.getDocumentElement().normalize();
                NodeList itemList = doc.getElementsByTagName("item");

                if (itemList.getLength() == 0) {
                    LOGGER.warn("[在线时间] RSS Feed 中没有找到任何发布项。");
                    return;
                }

                // 只获取 RSS 中的第一个作为最新版本信息
                Element latestItem = (Element) itemList.item(0);
                // The first item's title text is taken as the version string. If it has no title
                // or link element, item(0) is null and the call throws, which the generic catch
                // logs.
                String latestVersionString = latestItem.getElementsByTagName("title").item(0).getTextContent();
                String latestVersionLink = latestItem.getElementsByTagName("link").item(0).getTextContent();

                LOGGER.info("[在线时间] 当前版本: {}, 最新版本 (RSS): {}", currentVersionString, latestVersionString);

                // With a current version of 1.2.0, a feed title of v1.3 counts as newer, and 1.2
                // does not.
                if (isNewerVersion(latestVersionString, currentVersionString)) {
                    LOGGER.warn("==================================================");
                    LOGGER.warn("[在线时间] 发现新版本!");
                    LOGGER.warn("[在线时间] 当前版本: {}", currentVersionString);
                    LOGGER.warn("[在线时间] 最新版本: {}", latestVersionString);
                    LOGGER.warn("[在线时间] 下载链接: {}", latestVersionLink);
                    LOGGER.warn("==================================================");
                } else {
                     LOGGER.info("[在线时间] 当前已是最新版本。");
                }

            } catch (ParserConfigurationException e) {
                LOGGER.error("[在线时间] 更新检查失败: XML 解析器配置错误", e);
            } catch (SAXException e) {
                LOGGER.error("[在线时间] 更新检查失败: XML 解析错误", e);
            } catch (IOException e) {
                LOGGER.error("[在线时间] 更新检查失败: 网络或文件读取错误", e);
            } catch (Exception e) {
                LOGGER.error("[在线时间] 更新检查时发生未知错误", e);
            }
        });
    }

    /**
     * 比较版本号是否为新版本
     */
    private boolean isNewerVersion(String newVersion, String currentVersion) {
        // Missing or empty versions never report an update.
        if (newVersion == null || currentVersion == null || newVersion.isEmpty() || currentVersion.isEmpty()){
            return false; // 如果版本号缺失，则不认为有更新
        }
        // 移除版本号前的 'v' 或 'V' (如果存在)
        String cleanNewVersion = newVersion.toLowerCase().startsWith("v") ? newVersion.substring(1) : newVersion;
        // Lower-casing only for the test lets both v and V prefixes be stripped; the kept text
        // keeps its case.
        String cleanCurrentVersion = currentVersion.toLowerCase().startsWith("v") ? currentVersion.substring(1) : currentVersion;

        // Splits on a literal dot; the regex needs the escape because a bare dot matches any
        // character.
        String[] newParts = cleanNewVersion.split("\\.");
        String[] currentParts = cleanCurrentVersion.split("\\.");

        int maxLength = Math.max(newParts.length, currentParts.length);

        for (int i = 0; i < maxLength; i++) {
            // Missing parts count as 0, so 1.2 equals 1.2.0. Parts that are not plain integers
            // also become 0, so 1.3.0-beta against 1.3.0 compares 0 with 0 and is not newer.
            int newPart = (i < newParts.length) ? parseIntOrZero(newParts[i]) : 0;
            int currentPart = (i < currentParts.length) ? parseIntOrZero(currentParts[i]) : 0;

            if (newPart > currentPart) {
                return true;
            } else if (newPart < currentPart) {
                return false;
            }
        }
        // Every part matched, so the versions are equal and this is not an update.
        return false; // 版本号相同
    }

    /** 安全地将字符串解析为整数，失败则返回0 */
    private int parseIntOrZero(String s) {
        try {
            // Whitespace or a suffix such as 0-beta makes parseInt throw, which yields 0.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
