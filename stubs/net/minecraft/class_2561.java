/* Stand-in for Minecraft 1.21.1's Text (class_2561); see README. */
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** The key is looked up in the game's language table; a key missing there shows as the key. */
    static class_5250 method_43471(String key) {
        return new class_5250(class_5250.language.getOrDefault(key, key));
    }
}
