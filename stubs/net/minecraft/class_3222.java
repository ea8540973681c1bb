/* Stand-in for Minecraft 1.21.1's ServerPlayerEntity (class_3222); its chat goes to the console. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public class class_3222 {
    private final GameProfile profile;

    public class_3222(GameProfile profile) {
        this.profile = profile;
    }

    public UUID method_5667() {
        return profile.getId();
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    public GameProfile method_7334() {
        return profile;
    }

    /**
     * Overlay is ignored; in Minecraft it puts the message above the hotbar.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[" + profile.getName() + "] " + message.getString());
    }
}
