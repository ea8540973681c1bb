/* Stand-in for Minecraft 1.21.1's Formatting (class_124): RED, GOLD, GRAY. */
package net.minecraft;

public enum class_124 {
    field_1061, field_1065, field_1080
}
