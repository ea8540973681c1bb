/* Stand-in for Minecraft 1.21.1's Whitelist (class_3337): the whitelisted profiles. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3337 extends class_3331 {
    private final List<GameProfile> profiles = new CopyOnWriteArrayList<>();

    /**
     * Unlike Minecraft, nothing is written to whitelist.json.
     */
    public void add(GameProfile profile) {
        if (!contains(profile)) {
            profiles.add(profile);
        }
    }

    public boolean contains(GameProfile profile) {
        return profiles.stream().anyMatch(entry -> entry.getId().equals(profile.getId()));
    }

    public String[] method_14636() {
        return profiles.stream().map(GameProfile::getName).toArray(String[]::new);
    }
}
