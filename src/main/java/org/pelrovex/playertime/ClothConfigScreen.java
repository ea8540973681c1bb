/*
 * Builds a Cloth Config screen with one general category whose three entries edit the web port,
 * the whitelist-only flag and the auto-save interval; each entry's save consumer writes its value
 * back to the config, and the saving runnable then calls saveConfig.
 */
package org.pelrovex.playertime;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;
import net.minecraft.class_2561;
import net.minecraft.class_437;

public class ClothConfigScreen {

    public static class_437 create(class_437 parent, ModConfig config) {
        // Because the saving runnable is saveConfig, confirming the screen also writes the file
        // and notifies every registered change listener.
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(class_2561.method_43471("title.playertime.config"))
                .setSavingRunnable(config::saveConfig);

        ConfigEntryBuilder entryBuilder = builder.entryBuilder();

        // 常规配置项
        ConfigCategory general = builder.getOrCreateCategory(class_2561.method_43471("category.playertime.general"));

        // 网页端口
        general.addEntry(entryBuilder.startIntField(class_2561.method_43471("option.playertime.webPort"), config.webPort)
                .setDefaultValue(60048)
                .setMin(1024)
                .setMax(65535)
                .setTooltip(class_2561.method_43471("tooltip.playertime.webPort"))
                .setSaveConsumer(newValue -> config.webPort = newValue)
                .build());

        // 白名单功能
        general.addEntry(entryBuilder.startBooleanToggle(class_2561.method_43471("option.playertime.whitelistOnly"), config.isWhitelistOnly())
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43471("tooltip.playertime.whitelistOnly"))
                .setSaveConsumer(newValue -> ModConfig.whitelistOnly = newValue)
                .build());

        // 自动保存间隔
        general.addEntry(entryBuilder.startIntField(class_2561.method_43471("option.playertime.saveIntervalMinutes"), config.getSaveIntervalMinutes())
                .setDefaultValue(5)
                .setMin(1)
                .setMax(60)
                .setTooltip(class_2561.method_43471("tooltip.playertime.saveIntervalMinutes"))
                .setSaveConsumer(newValue -> config.saveIntervalMinutes = newValue)
                .build());

        return builder.build();
    }
}
