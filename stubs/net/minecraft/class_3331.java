/* Stand-in for Minecraft 1.21.1's ServerConfigList (class_3331), the whitelist's base class. */
package net.minecraft;

public class class_3331 {
}
