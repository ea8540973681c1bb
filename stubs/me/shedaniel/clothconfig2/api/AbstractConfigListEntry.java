/* Stand-in for Cloth Config's AbstractConfigListEntry: a field that takes typed text. */
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;

/**
 * Cloth Config's class is abstract; here one concrete class serves every kind of field.
 */
public class AbstractConfigListEntry<T> {
    private final class_2561 label;
    private final T defaultValue;
    private final class_2561[] tooltip;
    private final Function<String, T> parser;
    private final Consumer<T> saveConsumer;
    private T value;
    private String text;
    private String error;

    AbstractConfigListEntry(class_2561 label, T value, T defaultValue, class_2561[] tooltip, Function<String, T> parser, Consumer<T> saveConsumer) {
        this.label = label;
        this.value = value;
        this.text = String.valueOf(value);
        this.defaultValue = defaultValue;
        this.tooltip = tooltip;
        this.parser = parser;
        this.saveConsumer = saveConsumer;
    }

    /** Text the field refuses shows its error and leaves the last good value in place. */
    public void setText(String text) {
        this.text = text;
        try {
            value = parser.apply(text);
            error = null;
        } catch (IllegalArgumentException e) {
            error = e.getMessage();
        }
    }

    /**
     * Gives the message or null here, where Cloth Config's getError gives an Optional.
     */
    public String getError() {
        return error;
    }

    void save() {
        saveConsumer.accept(value);
    }

    @Override
    public String toString() {
        StringBuilder line = new StringBuilder(label.getString()).append(" = ").append(text)
                .append(" (default ").append(defaultValue).append(')');
        for (class_2561 part : tooltip) {
            line.append(" - ").append(part.getString());
        }
        return error == null ? line.toString() : line.append("  [").append(error).append(']').toString();
    }
}
