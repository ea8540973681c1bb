/* Stand-in for Cloth Config's ConfigBuilder, and the screen it builds. */
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class ConfigBuilder {
    private final List<ConfigCategory> categories = new ArrayList<>();
    /**
     * Empty by default here; Cloth Config's builder starts with its own translated title.
     */
    private class_2561 title = class_2561.method_43470("");
    private Runnable savingRunnable = () -> { };

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    /** The launcher's screens have no back button, so the parent is not kept. */
    public ConfigBuilder setParentScreen(class_437 parent) {
        return this;
    }

    public ConfigBuilder setTitle(class_2561 title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    public ConfigEntryBuilder entryBuilder() {
        return new ConfigEntryBuilder();
    }

    public ConfigCategory getOrCreateCategory(class_2561 name) {
        for (ConfigCategory category : categories) {
            if (category.getName().getString().equals(name.getString())) {
                return category;
            }
        }
        ConfigCategory category = new ConfigCategory(name);
        categories.add(category);
        return category;
    }

    public class_437 build() {
        return new Screen(title, categories, savingRunnable);
    }

    public static class Screen extends class_437 {
        private final class_2561 title;
        private final List<ConfigCategory> categories;
        private final Runnable savingRunnable;

        Screen(class_2561 title, List<ConfigCategory> categories, Runnable savingRunnable) {
            this.title = title;
            this.categories = categories;
            this.savingRunnable = savingRunnable;
        }

        public class_2561 getTitle() {
            return title;
        }

        public List<ConfigCategory> getCategories() {
            return categories;
        }

        public List<AbstractConfigListEntry<?>> getEntries() {
            List<AbstractConfigListEntry<?>> entries = new ArrayList<>();
            categories.forEach(category -> entries.addAll(category.getEntries()));
            return entries;
        }

        /**
         * Refused while an entry shows an error; otherwise each entry's save consumer gets its
         * value, then the saving runnable runs.
         */
        public boolean save() {
            List<AbstractConfigListEntry<?>> entries = getEntries();
            if (entries.stream().anyMatch(entry -> entry.getError() != null)) {
                return false;
            }
            entries.forEach(AbstractConfigListEntry::save);
            savingRunnable.run();
            return true;
        }
    }
}
