/* Stand-in for Minecraft 1.21.1's GameOptions (class_315). */
package net.minecraft;

public class class_315 {
    public String field_1883 = "en_us";
}
