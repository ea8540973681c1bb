/* Stand-in for Minecraft 1.21.1's ServerCommandSource (class_2168): a player, or the console. */
package net.minecraft;

public class class_2168 {
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(class_3222 player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public class_3222 method_44023() {
        return player;
    }

    /**
     * Messages without a player print to standard output, where Minecraft logs them through the
     * server.
     */
    public void method_45068(class_2561 message) {
        if (player != null) {
            player.method_7353(message, false);
        } else {
            System.out.println("[Server] " + message.getString());
        }
    }
}
