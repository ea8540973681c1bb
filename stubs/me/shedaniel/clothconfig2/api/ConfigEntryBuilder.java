/* Stand-in for Cloth Config's ConfigEntryBuilder and its int field and toggle builders. */
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;

import net.minecraft.class_2561;

public class ConfigEntryBuilder {
    public IntFieldBuilder startIntField(class_2561 label, int value) {
        return new IntFieldBuilder(label, value);
    }

    public BooleanToggleBuilder startBooleanToggle(class_2561 label, boolean value) {
        return new BooleanToggleBuilder(label, value);
    }

    public abstract static class FieldBuilder<T, B extends FieldBuilder<T, B>> {
        private final class_2561 label;
        private final T value;
        private T defaultValue;
        private class_2561[] tooltip = {};
        private Consumer<T> saveConsumer = newValue -> { };

        FieldBuilder(class_2561 label, T value) {
            this.label = label;
            this.value = value;
        }

        abstract B self();

        /** The value of typed text; IllegalArgumentException with the message the field shows. */
        abstract T parse(String text);

        public B setDefaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return self();
        }

        public B setTooltip(class_2561... tooltip) {
            this.tooltip = tooltip;
            return self();
        }

        public B setSaveConsumer(Consumer<T> saveConsumer) {
            this.saveConsumer = saveConsumer;
            return self();
        }

        public AbstractConfigListEntry<T> build() {
            return new AbstractConfigListEntry<>(label, value, defaultValue, tooltip, this::parse, saveConsumer);
        }
    }

    public static class IntFieldBuilder extends FieldBuilder<Integer, IntFieldBuilder> {
        private int min = Integer.MIN_VALUE;
        private int max = Integer.MAX_VALUE;

        IntFieldBuilder(class_2561 label, int value) {
            super(label, value);
        }

        @Override
        IntFieldBuilder self() {
            return this;
        }

        public IntFieldBuilder setMin(int min) {
            this.min = min;
            return this;
        }

        public IntFieldBuilder setMax(int max) {
            this.max = max;
            return this;
        }

        @Override
        Integer parse(String text) {
            int number;
            try {
                // Cloth Config's int field shows translated error messages, not these English
                // ones.
                number = Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a number: " + text);
            }
            if (number < min) {
                throw new IllegalArgumentException("Value too small, the minimum is " + min);
            }
            if (number > max) {
                throw new IllegalArgumentException("Value too large, the maximum is " + max);
            }
            return number;
        }
    }

    public static class BooleanToggleBuilder extends FieldBuilder<Boolean, BooleanToggleBuilder> {
        BooleanToggleBuilder(class_2561 label, boolean value) {
            super(label, value);
        }

        @Override
        BooleanToggleBuilder self() {
            return this;
        }

        @Override
        Boolean parse(String text) {
            // Typed true or false stands in for clicking; Cloth Config's toggle is a button and
            // cannot hold a bad value.
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException("A toggle takes true or false");
            }
            return Boolean.valueOf(text);
        }
    }
}
