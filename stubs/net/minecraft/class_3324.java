/* Stand-in for Minecraft 1.21.1's PlayerManager (class_3324): the online players and the whitelist. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final class_3337 whitelist = new class_3337();
    private volatile boolean whitelistEnabled;

    /**
     * Operators are not let through here, unlike Minecraft, which passes ops past an enabled
     * whitelist.
     */
    public boolean method_14587(GameProfile profile) {
        return !whitelistEnabled || whitelist.contains(profile);
    }

    public class_3222 method_14602(UUID uuid) {
        return players.stream().filter(player -> player.method_5667().equals(uuid)).findFirst().orElse(null);
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3337 method_14590() {
        return whitelist;
    }

    public boolean method_14614() {
        return whitelistEnabled;
    }

    public void setWhitelistEnabled(boolean enabled) {
        whitelistEnabled = enabled;
    }
}
