/* Stand-in for Minecraft 1.21.1's MinecraftClient (class_310), made by the launcher's client mode. */
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public final class_315 field_1690 = new class_315();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }
}
