/* Stand-in for Minecraft 1.21.1's MutableText (class_5250): plain text with its appended parts. */
package net.minecraft;

import java.util.Map;

public class class_5250 implements class_2561 {
    /** The game's language table, which the launcher fills on a client. */
    public static Map<String, String> language = Map.of();

    private final StringBuilder text;

    class_5250(String text) {
        this.text = new StringBuilder(text);
    }

    /** The console shows plain text, so the colour is not kept. */
    public class_5250 method_27692(class_124 formatting) {
        return this;
    }

    public class_5250 method_27693(String suffix) {
        text.append(suffix);
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        text.append(sibling.getString());
        return this;
    }

    @Override
    public String getString() {
        return text.toString();
    }
}
