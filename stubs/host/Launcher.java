/*
 * Stand-in host (see README): does a dedicated server's part, or with "client" a game client's, for
 * the mods on the classpath, and reads console lines from standard input until "stop".
 */
package host;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_156;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_437;
import net.minecraft.class_4844;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

public class Launcher {
    private final boolean client;
    private MinecraftServer server;
    private CommandDispatcher<class_2168> dispatcher;
    private ConfigBuilder.Screen screen;

    /** Sets up the loader, then calls the mods' main entrypoints and, on a client, their client ones. */
    public Launcher(Path gameDir, boolean client, String language) throws IOException {
        this.client = client;
        FabricLoader loader = FabricLoader.getInstance();
        loader.setup(client ? EnvType.CLIENT : EnvType.SERVER, gameDir);
        Files.createDirectories(gameDir);
        if (client) {
            new class_310().field_1690.field_1883 = language;
            class_5250.language = languageTable(language);
        }
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        if (client) {
            loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        }
    }

    /** Arguments: none for a dedicated server; "client" and a language (en_us by default) for a client. */
    public static void main(String[] args) throws Exception {
        boolean client = args.length > 0 && args[0].equals("client");
        Launcher launcher = new Launcher(Path.of("run"), client, args.length > 1 ? args[1] : "en_us");
        if (!client) {
            launcher.openWorld("world", "world");
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) {
                launcher.run(line.trim());
            }
        }
        launcher.closeWorld();
        // As the game does, ends the threads that mods leave behind.
        System.exit(0);
    }

    /** Starts a server in the game dir, the dedicated one or a client's world in saves/FOLDER, on its tick loop. */
    public void openWorld(String folder, String levelName) {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        server = new MinecraftServer(gameDir, client ? gameDir.resolve("saves").resolve(folder) : gameDir.resolve(folder));
        dispatcher = new CommandDispatcher<>();
        server.start();
        server.runOnTick(() -> {
            // The mod reads neither the registry access nor the environment, so none is handed on.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
            ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        });
        System.out.println(client ? "Opened world " + levelName : "Server started");
    }

    /** Stops the server as the game does: SERVER_STOPPING, then each online player's disconnect. */
    public void closeWorld() throws InterruptedException {
        if (server == null) {
            return;
        }
        server.runOnTick(() -> {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            server.method_3760().method_14571().forEach(this::disconnect);
        });
        server.halt();
        server = null;
        System.out.println(client ? "Closed the world" : "Server stopped");
    }

    /** Runs one console line (see README), then waits for the work it handed to the main worker. */
    public void run(String line) throws InterruptedException {
        String[] words = line.split("\\s+");
        try {
            if (client && words[0].equals("world")) {
                closeWorld();
                openWorld(words[1], words.length > 2 ? line.split("\\s+", 3)[2] : words[1]);
            } else if (client && words[0].equals("close")) {
                closeWorld();
            } else if (client && words[0].equals("screen")) {
                screen(words);
            } else if (server == null) {
                System.out.println("No world is open");
            } else {
                server.runOnTick(() -> serverLine(words, line));
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot run \"" + line + "\": " + e);
        }
        ((ForkJoinPool) class_156.method_18349()).awaitQuiescence(10, TimeUnit.SECONDS);
    }

    private void serverLine(String[] words, String line) {
        class_3222 player = words.length > 1 ? server.method_3760().method_14571().stream()
                .filter(online -> online.method_7334().getName().equals(words[1])).findFirst().orElse(null) : null;
        if (words[0].equals("join") && player == null) {
            join(words[1]);
        } else if ((words[0].equals("leave") || words[0].equals("as")) && player == null) {
            System.out.println(words[1] + " is not online");
        } else if (words[0].equals("leave")) {
            disconnect(player);
        } else if (words[0].equals("as")) {
            command(new class_2168(player, 0), line.split("\\s+", 3)[2]);
        } else if (line.matches("whitelist (on|off)")) {
            server.method_3760().setWhitelistEnabled(words[1].equals("on"));
            System.out.println("Whitelist is now turned " + words[1]);
        } else if (words[0].equals("whitelist") && words[1].equals("add")) {
            GameProfile profile = server.method_3793().method_14515(words[2])
                    .orElseGet(() -> new GameProfile(class_4844.method_43344(words[2]), words[2]));
            server.method_3793().add(profile);
            server.method_3760().method_14590().add(profile);
            System.out.println("Added " + words[2] + " to the whitelist");
        } else {
            command(new class_2168(null, 4), line);
        }
    }

    private void join(String name) {
        GameProfile profile = new GameProfile(class_4844.method_43344(name), name);
        server.method_3793().add(profile);
        class_3222 player = new class_3222(profile);
        server.method_3760().method_14571().add(player);
        System.out.println(name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), new PacketSender() { }, server);
    }

    private void disconnect(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
        server.method_3760().method_14571().remove(player);
        System.out.println(player.method_7334().getName() + " left the game");
    }

    private void command(class_2168 source, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.method_45068(class_2561.method_43470(e.getMessage()));
        }
    }

    /** "screen" opens the Mod Menu config screen; "screen set N VALUE" edits entry N; "screen save". */
    private void screen(String[] words) {
        if (words.length == 1) {
            ModMenuApi modMenu = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
            screen = (ConfigBuilder.Screen) modMenu.getModConfigScreenFactory().create(new class_437());
        } else if (screen == null) {
            System.out.println("No screen is open");
            return;
        } else if (words[1].equals("set")) {
            screen.getEntries().get(Integer.parseInt(words[2]) - 1).setText(words[3]);
        } else if (words[1].equals("save")) {
            System.out.println(screen.save() ? "Saved" : "Saving refused: an entry shows an error");
        }
        System.out.println("== " + screen.getTitle().getString());
        int number = 1;
        for (ConfigCategory category : screen.getCategories()) {
            System.out.println(category.getName().getString());
            for (Object entry : category.getEntries()) {
                System.out.println("  " + number++ + ". " + entry);
            }
        }
    }

    /** The game's language table: en_us, overlaid with the chosen language, from each mod's assets. */
    private static Map<String, String> languageTable(String language) throws IOException {
        Map<String, String> table = new HashMap<>();
        for (String code : List.of("en_us", language)) {
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                // Only the mods' own lang files are read here, while the game also reads its
                // built-in language files and those of resource packs.
                Optional<Path> file = mod.findPath("assets/" + mod.getId() + "/lang/" + code + ".json");
                if (file.isPresent()) {
                    try (Reader reader = Files.newBufferedReader(file.get(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(entry -> table.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        }
        return table;
    }
}
