/* Stand-in for Minecraft 1.21.1's SaveProperties (class_5219). */
package net.minecraft;

public interface class_5219 {
    String method_150();
}
