/*
 * Stand-in for Minecraft 1.21.1's UserCache (class_3312): every profile that joined or was
 * whitelisted, kept in usercache.json in the game dir as the game does, so restarts and other
 * worlds know them.
 */
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_3312 {
    private static final Gson GSON = new Gson();

    private final Map<UUID, GameProfile> profiles = new ConcurrentHashMap<>();
    private final Path file;

    public class_3312(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) {
                List<Map<String, String>> entries = GSON.fromJson(Files.readString(file), new TypeToken<List<Map<String, String>>>() { }.getType());
                for (Map<String, String> entry : entries) {
                    UUID id = UUID.fromString(entry.get("uuid"));
                    profiles.put(id, new GameProfile(id, entry.get("name")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
        // Entries are written without the expiry date Minecraft stores, and none expire.
        List<Map<String, String>> entries = profiles.values().stream()
                .map(known -> Map.of("name", known.getName(), "uuid", known.getId().toString())).toList();
        try {
            Files.writeString(file, GSON.toJson(entries));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A name not cached gives empty here; Minecraft's cache would also ask the profile service.
     */
    public Optional<GameProfile> method_14515(String name) {
        return profiles.values().stream().filter(profile -> profile.getName().equalsIgnoreCase(name)).findFirst();
    }

    public Optional<GameProfile> method_14512(UUID uuid) {
        return Optional.ofNullable(profiles.get(uuid));
    }
}
